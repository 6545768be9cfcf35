package ru.yandex.money.android.sdk.impl.format;

import androidx.core.graphics.ColorUtils;

public final class ColorContrast {

    /**
     * Shifts HSL lightness by 0.15 and stays within 0–1: 0.9 becomes 0.75, 0.5 becomes 0.65.
     */
    public static final int contrastColor(int color) {
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(color, hsl);

        // Light colors get darker, all others get lighter.
        hsl[2] = hsl[2] > 0.8 ? hsl[2] - 0.15f : hsl[2] + 0.15f;
        return ColorUtils.HSLToColor(hsl);
    }

}
