package ru.yandex.money.android.sdk.impl.format

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * Whether the view is visible.
 */
internal val View.isVisible: Boolean
    get() = visibility == View.VISIBLE

/**
 * Shows or hides the view.
 */
internal fun View.setVisible(isVisible: Boolean) {
    // GONE rather than INVISIBLE, so a hidden view takes no layout space.
    visibility = if (isVisible) View.VISIBLE else View.GONE
}

/**
 * Shows the soft keyboard for this view.
 */
internal fun View.showKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

/**
 * Hides the soft keyboard.
 */
internal fun View.hideKeyboard() {
    (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.takeIf {
        // Only acts when the input method is active.
        it.isActive
    } ?. apply {
        // Flag 0 hides the keyboard even when it was shown explicitly.
        hideSoftInputFromWindow(windowToken, 0)
    }
}
