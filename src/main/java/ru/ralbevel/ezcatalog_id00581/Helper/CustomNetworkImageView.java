package ru.ralbevel.ezcatalog_id00581.Helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A NetworkImageView that can also show a bitmap read from a local file. A local bitmap drops any
 * pending or earlier URL, so a recycled row does not get the previous row's network image.
 */
public class CustomNetworkImageView extends NetworkImageView {
    public CustomNetworkImageView(Context context) {
        super(context);
    }

    public CustomNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLocalImageBitmap(Bitmap bitmap) {
        setImageUrl(null, null);
        setImageBitmap(bitmap);
    }
}
