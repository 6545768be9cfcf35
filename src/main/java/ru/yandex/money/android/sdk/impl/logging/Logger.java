/*
 * Logging contract that also acts as a Kotlin (String, Exception) -> Unit function.
 */
package ru.yandex.money.android.sdk.impl.logging;

import kotlin.jvm.functions.Function2;
import kotlin.Unit;

public interface Logger extends Function2<String, Exception, Unit> {

    void log(String message, Exception exception);
}
