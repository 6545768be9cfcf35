package ru.yandex.money.android.sdk.impl

import ru.yandex.money.android.sdk.ui.UiEventBus

internal class SessionEventRef(val bus:UiEventBus): (Any) -> Unit {
    override fun invoke(event: Any) {
        // The bus value is set before any subscriber task is queued.
        bus.value = event
        // post the event to every subscriber registered for its type
        bus.subscribers.filterKeys { it.java.isInstance(event) }
            .values.asSequence().flatten().constrainOnce()
            .forEach {
                // Subscribers keyed by a supertype also match through isInstance; each one gets
                // its own task.
                bus.uiExecutor(UiEventBus.UiCallbackTaskC(it, bus, event))
            }
    }
}
