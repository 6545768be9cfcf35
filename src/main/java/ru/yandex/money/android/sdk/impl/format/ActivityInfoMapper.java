/*
 * A reusable one-argument function that takes a ResolveInfo and returns its activityInfo field, so
 * it can be passed wherever a Function1 mapping is expected.
 */
package ru.yandex.money.android.sdk.impl.format;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import android.content.pm.ResolveInfo;

public final class ActivityInfoMapper extends Lambda implements Function1 {

    public static final ActivityInfoMapper INSTANCE = new ActivityInfoMapper();

    /**
     * super(1) records that this function takes exactly one argument.
     */
    ActivityInfoMapper() {
        super(1);
    }

    @Override
    public final Object invoke(Object resolveInfo) {
        // Any argument that is not a ResolveInfo fails here with ClassCastException.
        return ((ResolveInfo) resolveInfo).activityInfo;
    }
}
