/*
 * Full-screen activity that pages through a product's images. onCreate reads the "ImageNAME"
 * extra, splits it on ';' into image names and hands them to FullScreenImageAdapter, with a
 * CirclePageIndicator tracking the pager. onSaveInstanceState saves the current page under
 * "imagesviewPager". restorePage reapplies that page both in onCreate and in
 * onRestoreInstanceState. The Up button closes the activity.
 */
package ru.ralbevel.ezcatalog_id00581.ProductDetail;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.ImageLoader;

import ru.ralbevel.ezcatalog_id00581.AppHelper;
import ru.ralbevel.ezcatalog_id00581.ImageSlider.CirclePageIndicator;
import ru.ralbevel.ezcatalog_id00581.R;

public class ProductDetailFullScreenImage extends AppCompatActivity {

    ImageLoader imageLoader = AppHelper.getInstance().getImageLoader();
    private String imageBaseUrl = AppHelper.getInstance().getImageCacheDir();
    private String imageNames;
    private int currentPage;

    /**
     * Moves the pager only to a valid index. With 3 images, pages 0 to 2 are applied while 3 or -1
     * are ignored; nothing is applied when there are no images.
     */
    private void restorePage(int pageNumber) {
        ViewPager pager = (ViewPager) findViewById(R.id.fullscreen_image_view_pager);
        if (pager != null) {
            if (pager.getAdapter().getCount() > 0 && pageNumber >= 0 && pageNumber < pager.getAdapter().getCount()) {
                pager.setCurrentItem(pageNumber);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail_fullscreenimage);
        Bundle extras = getIntent().getExtras();
        // Launchers must supply this extra as a ';'-separated list of image names.
        imageNames = extras.getString("ImageNAME");
        // "a.jpg;b.jpg" gives two pages, and a single name gives one.
        String[] imageUrls = imageNames.split("\\;");
        ViewPager pager = (ViewPager) findViewById(R.id.fullscreen_image_view_pager);
        pager.setAdapter(new FullScreenImageAdapter(this, imageUrls));
        CirclePageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(pager);
        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt("imagesviewPager");
            restorePage(currentPage);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id=item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
        // Skipped when the app helper reports shutdown; onCreate has already restored the page
        // from the same saved values.
        if (!AppHelper.getInstance().isShutdown()) {
            currentPage = outState.getInt("imagesviewPager");
            restorePage(currentPage);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle onsaveInstanceState) {
        super.onSaveInstanceState(onsaveInstanceState);
        ViewPager pager = (ViewPager) findViewById(R.id.fullscreen_image_view_pager);
        // Page 0 is saved when the pager cannot be found.
        int pageIndex = 0;
        if (pager != null) {
            pageIndex =  pager.getCurrentItem();
        }
        currentPage = pageIndex;
        onsaveInstanceState.putInt("imagesviewPager", currentPage);
    }
}
