/*
 * Supplies the image slider pages on the product info tab, one per image name. Each page first
 * looks for the image file in the app's image cache directory and decodes it directly if it is
 * there. Otherwise the page loads a URL built by buildImageUrl through the shared Volley image
 * loader. Pages are added to the pager container and returned as their own key, which
 * isViewFromObject compares by identity and destroyItem removes. Tapping any page opens the
 * full-screen viewer with the whole ';'-separated image string, not only the tapped name.
 */
package ru.ralbevel.ezcatalog_id00581.ProductDetail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;

import com.android.volley.toolbox.ImageLoader;

import java.io.File;

import ru.ralbevel.ezcatalog_id00581.AppHelper;
import ru.ralbevel.ezcatalog_id00581.Helper.CustomNetworkImageView;
import ru.ralbevel.ezcatalog_id00581.R;

public class ProductImageAdapter extends PagerAdapter {

    ImageLoader imageLoader = AppHelper.getInstance().getImageLoader();
    private String baseDir = AppHelper.getInstance().getImageCacheDir();
    AppCompatActivity activity;
    String[] imageUrls;
    /**
     * The unsplit image list as received, passed on unchanged to the full-screen activity, which
     * splits it again.
     */
    String imageName;


    public ProductImageAdapter(AppCompatActivity activity, String[] imageUrls, String imageName) {
        this.activity = activity;
        this.imageUrls = imageUrls;
        this.imageName = imageName;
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
        return this.imageUrls.length;
    }

    public View createPageView(final ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewLayout = inflater.inflate(R.layout.viewpage_image, container, false);
        CustomNetworkImageView imageView = (CustomNetworkImageView) viewLayout.findViewById(R.id.image_display);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent nextActivity = new Intent(activity.getApplicationContext(), ProductDetailFullScreenImage.class);
                nextActivity.putExtra("ImageNAME",imageName);
                activity.startActivity(nextActivity);
            }
        });
        imageView.setDefaultImageResId(R.mipmap.no_image);
        imageView.setErrorImageResId(R.mipmap.no_image);
        if (imageLoader == null) imageLoader = AppHelper.getInstance().getImageLoader();
        String baseImageName = imageUrls[position].toString();
        // prefer a locally cached copy of the image over loading it from the network
        File f = new File( baseDir + baseImageName );
        if (f.exists()) {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // ARGB_8888 stores four bytes per pixel, so a 1000 by 1000 image takes about 4 MB once
            // decoded.
            bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            imageView.setLocalImageBitmap(BitmapFactory.decodeFile(baseDir + baseImageName, bmOptions));
        } else {
            // Reached only when no cached file exists; the default and error images set above
            // cover the loading and failure states.
            String imageUrl = AppHelper.getInstance().buildImageUrl(imageView, baseImageName, "", false);
            imageView.setImageUrl(imageUrl, imageLoader);
        }
        container.addView(viewLayout);
        return viewLayout;
    }
}
