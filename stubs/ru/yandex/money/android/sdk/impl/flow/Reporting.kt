// Stand-in for the payment SDK's analytics reporting: events, the reporter, and the presenter
// decorator that reports what it presents.
package ru.yandex.money.android.sdk.impl.flow

/** One analytics parameter, "key=value". */
abstract class ReportEvent {
    abstract fun getKey(): String
    abstract fun getValue(): String
    override fun toString() = getKey() + "=" + getValue()
}

interface EventReporter {
    fun reportEvent(name: String, params: List<ReportEvent>?)
}

/** Presents an output model, then reports the action with its events when it should. */
abstract class ReportingPresenter<T>(
    private val presenter: (T) -> Any,
    private val reporter: EventReporter
) : (T) -> Any {
    protected abstract val actionName: String

    open fun getEvents(outputModel: T, viewModel: Any): List<ReportEvent>? = null

    open fun shouldReport(outputModel: T, viewModel: Any): Boolean = true

    override fun invoke(outputModel: T): Any {
        val viewModel = presenter(outputModel)
        if (shouldReport(outputModel, viewModel)) {
            reporter.reportEvent(actionName, getEvents(outputModel, viewModel))
        }
        return viewModel
    }
}

/** The payment method a token was made for. */
class TokenizeScheme(private val value: String) : ReportEvent() {
    override fun getKey() = "tokenizeScheme"
    override fun getValue() = value
}
