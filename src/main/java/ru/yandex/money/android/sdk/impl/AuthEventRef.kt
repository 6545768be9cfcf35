package ru.yandex.money.android.sdk.impl

import ru.yandex.money.android.sdk.ui.UiEventBus
import ru.yandex.money.android.sdk.ui.UiEventBus.AuthEventTask

internal class AuthEventRef(val bus:UiEventBus): (Any) -> Unit {
    override fun invoke(event: Any) {
        // The bus value is set before any subscriber task is queued.
        bus.setValue(event)
        // post the event to every subscriber registered for its type
        bus.subscribers.filterKeys { it.java.isInstance(event) }
            .values.asSequence().constrainOnce()
            .forEach {
                // Subscribers keyed by a supertype also match, because matching uses isInstance;
                // each match gets its own task.
                bus.uiExecutor.execute(AuthEventTask(it, bus, event))
            }
    }
}
