/*
 * Binds catalogue rows from a database cursor into fragment_products_row views. It shows name,
 * model, state, a customer-specific price, the cart quantity on the cart button and a product
 * image. newView inflates a row and caches both its child views and the cursor column indices in a
 * ProductViewHolder tag. bindView then reads the current cursor row through that holder. When a
 * search filter is set, each space-separated word is highlighted in the name. getView repeats the
 * cursor move, new-or-reuse and bind steps itself.
 */
package ru.ralbevel.ezcatalog_id00581.ProductList;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.android.volley.toolbox.ImageLoader;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.ralbevel.ezcatalog_id00581.AppHelper;
import ru.ralbevel.ezcatalog_id00581.Helper.CustomNetworkImageView;
import ru.ralbevel.ezcatalog_id00581.R;

public class ProductCursorAdapter extends SimpleCursorAdapter {

    /**
     * Empty means no highlighting. setFilter replaces it, and the new value takes effect only when
     * rows are bound again.
     */
    private String filter="";

    /**
     * The two icons look the same. They differ only in where bindView places them: at the bottom
     * when the product is in the cart, on the right when it is not.
     */
    Drawable stockIcon = new IconicsDrawable(AppHelper.getInstance().getApplicationContext(), FontAwesome.Icon.faw_cart_plus)
            .sizeDp(32)
            .paddingDp(4)
            .color(AppHelper.getInstance().getSecondaryColor());
    Drawable emptyStockIcon = new IconicsDrawable(AppHelper.getInstance().getApplicationContext(), FontAwesome.Icon.faw_cart_plus)
            .sizeDp(32)
            .paddingDp(4)
            .color(AppHelper.getInstance().getSecondaryColor());


    private String imageDir;

    ImageLoader imageLoader;


    private List<Product> products = new ArrayList<>();

    public ProductCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
        imageDir = AppHelper.getInstance().getImageCacheDir();
        imageLoader = AppHelper.getInstance().getImageLoader();
    }



    /**
     * Per-row cache kept in the view tag so bindView avoids findViewById and column-name lookups
     * on every bind.
     */
    static class ProductViewHolder
    {
        TextView nameView;
        TextView numberView;
        TextView priceView;
        TextView stateView;
        TextView cartButton;
        CustomNetworkImageView imageView;
        int idColumn;
        int nameColumn;
        int priceColumn;
        int pricingColumn;
        int numberColumn;
        int modelColumn;
        int stateColumn;
        int categoryColumn;
    }

    /**
     * Inflates with a null parent, so layout_ attributes on the row's root view are ignored.
     */
    @Override
    public View newView(Context context, Cursor cur, ViewGroup parent)
    {
        LayoutInflater li = LayoutInflater.from(context);
        View v = li.inflate(R.layout.fragment_products_row, null);
        ProductViewHolder viewHolder = new ProductViewHolder();
        viewHolder.nameView = (TextView)v.findViewById(R.id.productname);
        viewHolder.numberView = (TextView)v.findViewById(R.id.productnumber);
        viewHolder.priceView = (TextView)v.findViewById(R.id.productprice);
        viewHolder.stateView = (TextView)v.findViewById(R.id.productstate);
        viewHolder.imageView = (CustomNetworkImageView)v.findViewById(R.id.productimg);
        viewHolder.cartButton = (TextView)v.findViewById(R.id.btnaddtocart);
        viewHolder.imageView.setDefaultImageResId(R.mipmap.no_image);
        viewHolder.imageView.setErrorImageResId(R.mipmap.no_image);
        // Column indices are looked up once per inflated view. Every cursor later bound to that
        // view must therefore have the same column layout. A missing column throws
        // IllegalArgumentException here.
        viewHolder.idColumn = cur.getColumnIndexOrThrow("_id");
        viewHolder.nameColumn = cur.getColumnIndexOrThrow("fname");
        viewHolder.priceColumn = cur.getColumnIndexOrThrow("fprice");
        viewHolder.pricingColumn = cur.getColumnIndexOrThrow("fpricing");
        viewHolder.numberColumn = cur.getColumnIndexOrThrow("fnumber");
        viewHolder.modelColumn = cur.getColumnIndexOrThrow("fmodel");
        viewHolder.stateColumn = cur.getColumnIndexOrThrow("fstatetext");
        viewHolder.categoryColumn = cur.getColumnIndexOrThrow("fcategory_id");
        // A tap on the cart button is passed on as a long click of the button's direct parent.
        // Whatever long-click handling that parent has then runs, as it would for a long press.
        viewHolder.cartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View parent = (View) v.getParent();
                parent.performLongClick();
            }
        });
        v.setTag(viewHolder);
        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor cur)
    {
        ProductViewHolder viewHolder = (ProductViewHolder)v.getTag();
        viewHolder.nameView.setText(cur.getString(viewHolder.nameColumn));
        // The number text view shows the fmodel column. fnumber is used below for pricing and for
        // the image file name.
        viewHolder.numberView.setText(cur.getString(viewHolder.modelColumn));
        viewHolder.stateView.setText(cur.getString(viewHolder.stateColumn));
        // The price is worked out per customer from the product number, pricing text, base price
        // and category, rather than shown straight from fprice.
        Double price = AppHelper.getInstance().getCustomer().calculatePrice(cur.getString(viewHolder.numberColumn),
                cur.getString(viewHolder.pricingColumn),cur.getDouble(viewHolder.priceColumn),cur.getLong(viewHolder.categoryColumn));


        viewHolder.priceView.setText(AppHelper.getInstance().formatPrice(price));
        long productId = cur.getLong(viewHolder.idColumn);
        double qty = AppHelper.getInstance().getOrderDatabase().getCartProductQty(productId);

        // DecimalFormat "##.##" keeps at most two decimals and drops trailing zeros. A quantity of
        // 3.0 shows as "(3)", 2.5 as "(2.5)" and 1.234 as "(1.23)".
        if (qty != 0) {
            DecimalFormat df = new DecimalFormat("##.##");
            viewHolder.cartButton.setText("("+df.format(qty) + ")");
            viewHolder.cartButton.setCompoundDrawablesWithIntrinsicBounds(null,null,null,stockIcon);
        } else {
            viewHolder.cartButton.setText("");
            viewHolder.cartButton.setCompoundDrawablesWithIntrinsicBounds(null,null,emptyStockIcon,null);
        }


        // This replaces the plain name set above with a spanned copy.
        if (!filter.isEmpty()) {
            String filterText = cur.getString(viewHolder.nameColumn);
            SpannableStringBuilder word = new SpannableStringBuilder(filterText);
            // For filter "red cap" and name "Red Cap Hat", the case-insensitive literal search
            // marks 0 to 3 and 4 to 7 in red with an underline.
            String[] filters = filter.split(" ");
            for (int i = 0; i < (filters.length); i++) {
                // filter words are matched literally
                Pattern pattern = Pattern.compile(Pattern.quote(filters[i]), Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(filterText);
                while (matcher.find()) {
                    word.setSpan(new ForegroundColorSpan(Color.RED), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    word.setSpan(new UnderlineSpan(), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
            viewHolder.nameView.setText(word);
        }

        // The loader is fetched again here if it was null when the constructor ran.
        if (imageLoader == null)
            imageLoader = AppHelper.getInstance().getImageLoader();

        // The local cache file is named after the product number. Because the path is built by
        // plain concatenation, imageDir must end with its own separator.
        String filename = cur.getString(viewHolder.numberColumn) + ".jpg";
        File imageFile = new File(imageDir + filename);
        if (imageFile.exists()) {
            Bitmap bm = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bm = BitmapFactory.decodeFile(imageDir + filename, options);
            viewHolder.imageView.setLocalImageBitmap(bm);
        } else {
            // When no cached file exists, the image is loaded from a URL through the Volley
            // ImageLoader, and no_image shows by default or on error.
            String url = AppHelper.getInstance().buildImageUrl(viewHolder.imageView, cur.getString(viewHolder.numberColumn), "", true);
            viewHolder.imageView.setImageUrl(url, imageLoader);
        }
    }

    /**
     * Call before the list rebinds, for example before notifyDataSetChanged or a cursor swap, so
     * the highlighting matches the new filter.
     */
    public void setFilter(String filterString) {
        filter = filterString;
    }

    /**
     * Does the same work as CursorAdapter's own getView using its protected mDataValid, mCursor
     * and mContext fields. It moves the cursor to the position, reuses convertView or calls
     * newView, then always calls bindView.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // Calling this without a valid cursor throws IllegalStateException.
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        // A position past the cursor's row count fails to move and throws IllegalStateException
        // instead of binding a stale row.
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        View v;
        if (convertView == null) {
            v = newView(mContext, mCursor, parent);
        } else {
            v = convertView;
        }
        bindView(v, mContext, mCursor);
        return v;
    }
}
