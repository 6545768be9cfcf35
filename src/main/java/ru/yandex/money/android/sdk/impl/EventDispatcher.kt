/*
 * Publishes each event to a UI event bus by storing it as the bus's latest value and then queueing
 * every matching handler on the bus's UI executor.
 */
package ru.yandex.money.android.sdk.impl

import ru.yandex.money.android.sdk.ui.UiEventBus

internal class EventDispatcher(
        private val bus: UiEventBus
) : (Any) -> Unit {

    override fun invoke(event: Any) {
        bus.value = event
        // subscribers registered for the event's class (or a supertype of it)
        val handlers = bus.subscribers
                .filter { it.key.java.isInstance(event) }
                .values
                .asSequence()
        // Handler lists of all matching classes are merged without removing duplicates, so a
        // handler registered under two matching classes is queued twice.
        handlers.flatten().constrainOnce().forEach {
            bus.uiExecutor(UiEventBus.UiCallbackTaskC(it, bus, event))
        }
    }
}
