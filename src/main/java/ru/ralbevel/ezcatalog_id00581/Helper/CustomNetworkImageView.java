/*
 * Lets one image view switch between Volley network loading and a bitmap from local storage,
 * keeping a single flag in step with whichever was set last.
 */
package ru.ralbevel.ezcatalog_id00581.Helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

/**
 * A NetworkImageView that can also show a bitmap read from a local file. A local bitmap drops any
 * pending or earlier URL, so a recycled row does not get the previous row's network image, and it
 * stays through layout passes (NetworkImageView's reload there would put the default image back)
 * until a URL is set again.
 */
public class CustomNetworkImageView extends NetworkImageView {
    private boolean localImage;

    public CustomNetworkImageView(Context context) {
        super(context);
    }

    public CustomNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLocalImageBitmap(Bitmap bitmap) {
        // Clearing the URL goes through the override below, which resets the flag, so the flag
        // must be set after this call, not before.
        setImageUrl(null, null);
        localImage = true;
        setImageBitmap(bitmap);
    }

    @Override
    public void setImageUrl(String url, ImageLoader imageLoader) {
        localImage = false;
        super.setImageUrl(url, imageLoader);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // With a URL set, layout passes go through to NetworkImageView so Volley can start or
        // refresh the load once the view has a size.
        if (!localImage) {
            super.onLayout(changed, left, top, right, bottom);
        }
    }
}
