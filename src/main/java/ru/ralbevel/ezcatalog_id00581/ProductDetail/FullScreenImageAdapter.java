/*
 * Supplies the pages of the full-screen image pager, one page per image name. Each page is
 * inflated from the single-image layout and loaded over the network through the app-wide Volley
 * image loader. instantiateItem hands off to createPageView, which adds the page to the container
 * and returns the page view itself as the key object. isViewFromObject therefore compares by
 * identity, and destroyItem removes that same view. Tapping a page opens the full-screen activity
 * again with only the tapped image's name as its extra.
 */
package ru.ralbevel.ezcatalog_id00581.ProductDetail;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;

import com.android.volley.toolbox.ImageLoader;

import ru.ralbevel.ezcatalog_id00581.AppHelper;
import ru.ralbevel.ezcatalog_id00581.Helper.CustomNetworkImageView;
import ru.ralbevel.ezcatalog_id00581.R;

public class FullScreenImageAdapter extends PagerAdapter {

    /**
     * Taken from the app-wide helper when the adapter is built; createPageView asks for it again
     * if it was still null at that point.
     */
    ImageLoader imageLoader = AppHelper.getInstance().getImageLoader();
    private String imageBaseUrl = AppHelper.getInstance().getImageCacheDir();
    AppCompatActivity activity;
    String[] imageNames;


    public FullScreenImageAdapter(AppCompatActivity activity, String[] imageNames) {
        this.activity = activity;
        this.imageNames = imageNames;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return createPageView(container, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return this.imageNames.length;
    }

    public View createPageView(final ViewGroup container, final int position) {
        LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewLayout = inflater.inflate(R.layout.viewpage_image, container, false);
        final CustomNetworkImageView imageView = (CustomNetworkImageView) viewLayout.findViewById(R.id.image_display);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent nextActivity = new Intent(activity.getApplicationContext(), ProductDetailFullScreenImage.class);
                // Passes a single name, so the launched activity splits it on ';' into a
                // one-element array and shows just this image.
                nextActivity.putExtra("ImageNAME",imageNames[position].toString());
                activity.startActivity(nextActivity);
            }
        });
        // The same no-image resource is shown while loading and when the load fails.
        imageView.setDefaultImageResId(R.mipmap.no_image);
        imageView.setErrorImageResId(R.mipmap.no_image);
        if (imageLoader == null) imageLoader = AppHelper.getInstance().getImageLoader();
        String baseImageName = imageNames[position].toString();
        String imageUrl = AppHelper.getInstance().buildImageUrlNoSize(imageView, baseImageName, "", false);
        imageView.setImageUrl(imageUrl, imageLoader);
        // PagerAdapter expects instantiateItem to add its page to the container; destroyItem later
        // removes it.
        container.addView(viewLayout);
        return viewLayout;
    }
}
