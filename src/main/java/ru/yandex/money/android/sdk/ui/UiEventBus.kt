/*
 * Keeps a registry of callbacks grouped by event class, a single nullable value slot, and a family
 * of nested task objects that each bind one payload to one function. Every task implements () ->
 * Unit, which is exactly what uiExecutor accepts, so a built task can be handed to it and run
 * later on whatever thread or queue that executor uses. The value-task classes pair a non-null Any
 * with an (Any) -> Unit action. The generic callback-task classes hold an untyped callback and
 * cast it when run. Within each kind, all classes behave the same and differ only by the letter in
 * their name.
 */
package ru.yandex.money.android.sdk.ui

import kotlin.reflect.KClass

/**
 * Event bus
 *
 * @param uiExecutor runs the given task, used to deliver callbacks
 */
class UiEventBus(val uiExecutor: (() -> Unit) -> Unit) {

    /** callbacks registered per event class */
    val subscribers = mutableMapOf<KClass<*>, MutableList<Any>>()

    /**
     * Nullable and reassignable from outside. No task reads it, since each task gets its payload
     * through its own constructor, so changing this slot after a task is built leaves that task's
     * payload unchanged.
     */
    var value: Any? = null

    /** Passes [value] to [action] when invoked */
    class UiValueTaskG(
        private val value: Any,
        private val bus: UiEventBus,
        private val action: (Any) -> Unit
    ) : () -> Unit {
        /**
         * Runs with the value captured at construction, not what the bus holds at run time, so
         * building the task and running it through uiExecutor can happen at different moments.
         */
        override fun invoke() {
            // Any exception thrown by action leaves invoke and reaches whoever runs the task,
            // which is uiExecutor when the task was passed there.
            action(value)
        }
    }

    class UiValueTaskH(
        private val value: Any,
        private val bus: UiEventBus,
        private val action: (Any) -> Unit
    ) : () -> Unit {
        /**
         * The value is non-null by type, so action never receives null from this task.
         */
        override fun invoke() {
            action(value)
        }
    }

    class UiValueTaskI(
        private val value: Any,
        private val bus: UiEventBus,
        private val action: (Any) -> Unit
    ) : () -> Unit {
        override fun invoke() {
            action(value)
        }
    }

    class UiValueTaskT(
        private val value: Any,
        private val bus: UiEventBus,
        private val action: (Any) -> Unit
    ) : () -> Unit {
        override fun invoke() {
            action(value)
        }
    }

    class UiValueTaskS(
        private val value: Any,
        private val bus: UiEventBus,
        private val action: (Any) -> Unit
    ) : () -> Unit {
        override fun invoke() {
            action(value)
        }
    }

    class UiValueTaskJ(
        private val value: Any,
        private val bus: UiEventBus,
        private val action: (Any) -> Unit
    ) : () -> Unit {
        override fun invoke() {
            action(value)
        }
    }

    class UiValueTaskK(
        private val value: Any,
        private val bus: UiEventBus,
        private val action: (Any) -> Unit
    ) : () -> Unit {
        override fun invoke() {
            action(value)
        }
    }

    class UiValueTaskL(
        private val value: Any,
        private val bus: UiEventBus,
        private val action: (Any) -> Unit
    ) : () -> Unit {
        override fun invoke() {
            action(value)
        }
    }

    class UiValueTaskM(
        private val value: Any,
        private val bus: UiEventBus,
        private val action: (Any) -> Unit
    ) : () -> Unit {
        override fun invoke() {
            action(value)
        }
    }

    class UiValueTaskN(
        private val value: Any,
        private val bus: UiEventBus,
        private val action: (Any) -> Unit
    ) : () -> Unit {
        override fun invoke() {
            action(value)
        }
    }

    class UiValueTaskO(
        private val value: Any,
        private val bus: UiEventBus,
        private val action: (Any) -> Unit
    ) : () -> Unit {
        override fun invoke() {
            action(value)
        }
    }

    /** Casts [callback] to a one-argument function and invokes it with [value] */
    class UiCallbackTaskA<T>(
        private val callback: Any?,
        private val bus: UiEventBus,
        private val value: T
    ) : () -> Unit {
        /**
         * The callback must be a non-null one-argument function or this line throws. Because of
         * erasure, T itself is not checked. For example, a (String) -> Unit callback built with T
         * = Int and value 5 passes the cast and then throws ClassCastException when called.
         */
        override fun invoke() {
            (callback as (T) -> Unit).invoke(value)
        }
    }

    /**
     * Unlike the value tasks, value is typed T, so it may be null when T is a nullable type, and
     * the callback then receives null.
     */
    class UiCallbackTaskB<T>(
        private val callback: Any?,
        private val bus: UiEventBus,
        private val value: T
    ) : () -> Unit {
        override fun invoke() {
            (callback as (T) -> Unit).invoke(value)
        }
    }

    /**
     * T is fixed when the task is constructed, usually inferred from value. For example,
     * UiCallbackTaskC(cb, bus, "x") gives T = String, and cb is then treated as (String) -> Unit.
     */
    class UiCallbackTaskC<T>(
        private val callback: Any?,
        private val bus: UiEventBus,
        private val value: T
    ) : () -> Unit {
        override fun invoke() {
            (callback as (T) -> Unit).invoke(value)
        }
    }

    /**
     * The callback parameter is Any?, so an entry taken from a subscribers list, which holds Any,
     * can be passed in without casting first.
     */
    class UiCallbackTaskD<T>(
        private val callback: Any?,
        private val bus: UiEventBus,
        private val value: T
    ) : () -> Unit {
        override fun invoke() {
            (callback as (T) -> Unit).invoke(value)
        }
    }

    class UiCallbackTaskE<T>(
        private val callback: Any?,
        private val bus: UiEventBus,
        private val value: T
    ) : () -> Unit {
        override fun invoke() {
            (callback as (T) -> Unit).invoke(value)
        }
    }

    class UiCallbackTaskF<T>(
        private val callback: Any?,
        private val bus: UiEventBus,
        private val value: T
    ) : () -> Unit {
        override fun invoke() {
            (callback as (T) -> Unit).invoke(value)
        }
    }

    class UiCallbackTaskG<T>(
        private val callback: Any?,
        private val bus: UiEventBus,
        private val value: T
    ) : () -> Unit {
        override fun invoke() {
            (callback as (T) -> Unit).invoke(value)
        }
    }

    class UiCallbackTaskH<T>(
        private val callback: Any?,
        private val bus: UiEventBus,
        private val value: T
    ) : () -> Unit {
        override fun invoke() {
            (callback as (T) -> Unit).invoke(value)
        }
    }

    class UiCallbackTaskI<T>(
        private val callback: Any?,
        private val bus: UiEventBus,
        private val value: T
    ) : () -> Unit {
        /**
         * The task keeps no record that it ran. Passing the same instance to uiExecutor twice
         * delivers value to the callback twice.
         */
        override fun invoke() {
            (callback as (T) -> Unit).invoke(value)
        }
    }

    /**
     * The action takes Any, so it must downcast the payload itself if it needs a specific type. A
     * wrong downcast fails inside the action, not here.
     */
    class UiValueTaskA(
        private val value: Any,
        private val bus: UiEventBus,
        private val action: (Any) -> Unit
    ) : () -> Unit {
        override fun invoke() {
            // No state is changed here, so the same task can be run again and passes the same
            // payload each time.
            action(value)
        }
    }

    class UiValueTaskB(
        private val value: Any,
        private val bus: UiEventBus,
        private val action: (Any) -> Unit
    ) : () -> Unit {
        override fun invoke() {
            action(value)
        }
    }

    class UiValueTaskC(
        private val value: Any,
        private val bus: UiEventBus,
        private val action: (Any) -> Unit
    ) : () -> Unit {
        override fun invoke() {
            action(value)
        }
    }

    class UiValueTaskD(
        private val value: Any,
        private val bus: UiEventBus,
        private val action: (Any) -> Unit
    ) : () -> Unit {
        override fun invoke() {
            action(value)
        }
    }

    class UiValueTaskE(
        private val value: Any,
        private val bus: UiEventBus,
        private val action: (Any) -> Unit
    ) : () -> Unit {
        override fun invoke() {
            action(value)
        }
    }

    class UiValueTaskF(
        private val value: Any,
        private val bus: UiEventBus,
        private val action: (Any) -> Unit
    ) : () -> Unit {
        override fun invoke() {
            action(value)
        }
    }

    class UiValueTaskU(
        private val value: Any,
        private val bus: UiEventBus,
        private val action: (Any) -> Unit
    ) : () -> Unit {
        override fun invoke() {
            action(value)
        }
    }

    class UiValueTaskV(
        private val value: Any,
        private val bus: UiEventBus,
        private val action: (Any) -> Unit
    ) : () -> Unit {
        override fun invoke() {
            action(value)
        }
    }

    /**
     * Holding bus keeps the whole bus, including subscribers, reachable for as long as the task
     * object is referenced, for example while it waits in the executor.
     */
    class UiValueTaskW(
        private val value: Any,
        private val bus: UiEventBus,
        private val action: (Any) -> Unit
    ) : () -> Unit {
        override fun invoke() {
            action(value)
        }
    }

    class UiValueTaskX(
        private val value: Any,
        private val bus: UiEventBus,
        private val action: (Any) -> Unit
    ) : () -> Unit {
        override fun invoke() {
            action(value)
        }
    }

    class UiValueTaskY(
        private val value: Any,
        private val bus: UiEventBus,
        private val action: (Any) -> Unit
    ) : () -> Unit {
        override fun invoke() {
            action(value)
        }
    }

    class UiValueTaskZ(
        private val value: Any,
        private val bus: UiEventBus,
        private val action: (Any) -> Unit
    ) : () -> Unit {
        override fun invoke() {
            action(value)
        }
    }

    class UiValueTaskP(
        private val value: Any,
        private val bus: UiEventBus,
        private val action: (Any) -> Unit
    ) : () -> Unit {
        override fun invoke() {
            action(value)
        }
    }

    class UiValueTaskQ(
        private val value: Any,
        private val bus: UiEventBus,
        private val action: (Any) -> Unit
    ) : () -> Unit {
        override fun invoke() {
            action(value)
        }
    }

    class UiValueTaskR(
        private val value: Any,
        private val bus: UiEventBus,
        private val action: (Any) -> Unit
    ) : () -> Unit {
        override fun invoke() {
            // The action runs synchronously on the thread that calls invoke. Any switch to another
            // thread comes only from how uiExecutor schedules the task.
            action(value)
        }
    }
}
