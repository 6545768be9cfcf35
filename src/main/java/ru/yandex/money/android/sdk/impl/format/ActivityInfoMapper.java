package ru.yandex.money.android.sdk.impl.format;

import android.content.pm.ResolveInfo;

public final class ActivityInfoMapper extends a.d.b.k implements a.d.a.b {

    /**
     * Stateless, so one shared instance serves all callers.
     */
    public static final ActivityInfoMapper INSTANCE = new ActivityInfoMapper();

    ActivityInfoMapper() {
        super(1);
    }

    @Override
    public final Object a(Object resolveInfo) {
        return ((ResolveInfo) resolveInfo).activityInfo;
    }
}
