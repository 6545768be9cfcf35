package ru.ralbevel.ezcatalog_id00581.ImageSlider;

import androidx.viewpager.widget.ViewPager;

/**
 * Adds no methods of its own; implementers supply everything declared by ViewPager.OnPageChangeListener.
 */
public interface SliderPageListener extends ViewPager.OnPageChangeListener {
}
