/*
 * Acts as one recyclable list cell that holds four inflated layouts, for header, product, category
 * and description, stacked in a FrameLayout. Each show method makes exactly one of them visible
 * and fills it from a Product. Product rows get a price, cart quantity and image. Category rows
 * get a name and image. Description rows render the Product's name as HTML. Images come from local
 * cache files when present and otherwise through the Volley ImageLoader.
 */
package ru.ralbevel.ezcatalog_id00581.ProductList;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.io.File;
import java.text.DecimalFormat;

import org.xml.sax.XMLReader;

import ru.ralbevel.ezcatalog_id00581.AppHelper;
import ru.ralbevel.ezcatalog_id00581.Helper.CustomNetworkImageView;
import ru.ralbevel.ezcatalog_id00581.R;

public class ProductListItemView extends FrameLayout {
    private View productRow=null;
    private View categoryRow=null;
    private View descriptionRow=null;
    private View headerRow=null;

    private TextView descriptionText=null;
    private TextView categoryNameText=null;
    private CustomNetworkImageView categoryImage=null;
    private TextView productNameText=null;
    private TextView productNumberText=null;
    private TextView productStateText=null;
    private TextView productPriceText=null;
    private CustomNetworkImageView productImage=null;
    private TextView headerTitleText=null;
    private TextView cartButtonText=null;

    /**
     * Both icons look the same. showProduct places cartIcon at the bottom of the cart button when
     * the quantity is non-zero, and emptyCartIcon on the right when it is zero.
     */
    Drawable cartIcon = new IconicsDrawable(AppHelper.getInstance().getApplicationContext(), FontAwesome.Icon.faw_cart_plus)
            .sizeDp(32)
            .paddingDp(4)
            .color(AppHelper.getInstance().getSecondaryColor());

    Drawable emptyCartIcon = new IconicsDrawable(AppHelper.getInstance().getApplicationContext(), FontAwesome.Icon.faw_cart_plus)
            .sizeDp(32)
            .paddingDp(4)
            .color(AppHelper.getInstance().getSecondaryColor());


    /**
     * Product images are looked up by product number in imageDir, and category images by category
     * id in categoryImageDir. In both cases the file name is appended directly, so each directory
     * must end with a separator.
     */
    private String imageDir = AppHelper.getInstance().getImageCacheDir();
    private String categoryImageDir = AppHelper.getInstance().getCategoryCacheDir();

    ImageLoader imageLoader = AppHelper.getInstance().getImageLoader();

    /**
     * Returns no drawable for any img source, so the description HTML loads no images.
     */
    Html.ImageGetter imageGetter = new Html.ImageGetter() {
        public Drawable getDrawable(String source) {
            return null;
        }
    };

    /**
     * Does nothing, so tags Html does not know are skipped while their inner text is kept.
     */
    Html.TagHandler tagHandler = new Html.TagHandler() {
        public void handleTag(boolean opening, String tag, Editable output,
                              XMLReader xmlReader) {
        }
    };


    /**
     * All four rows are inflated once per view and kept. Switching types on a recycled view then
     * only toggles visibility.
     */
    public ProductListItemView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null root means layout_ attributes on each row's root are ignored, and addView gives
        // each row FrameLayout's default layout params.
        headerRow = inflater.inflate(R.layout.fragment_data_header,null);
        productRow = inflater.inflate(R.layout.fragment_products_row,null);
        categoryRow = inflater.inflate(R.layout.fragment_category_list_row,null);
        descriptionRow = inflater.inflate(R.layout.fragment_category_description,null);
        this.addView(headerRow);
        this.addView(productRow);
        this.addView(categoryRow);
        this.addView(descriptionRow);


        // Only productRow is left visible until one of the show methods runs.
        headerRow.setVisibility(GONE);
        categoryRow.setVisibility(GONE);
        descriptionRow.setVisibility(GONE);

        descriptionText = (TextView) descriptionRow.findViewById(R.id.category_descr);

        categoryNameText = (TextView) categoryRow.findViewById(R.id.categorylistname);
        categoryNameText.setCompoundDrawablesWithIntrinsicBounds(0,0,R.mipmap.ic_action_next_item,0);
        categoryImage = (CustomNetworkImageView) categoryRow.findViewById(R.id.categorylisttimg);
        categoryImage.setDefaultImageResId(R.mipmap.no_image);
        categoryImage.setErrorImageResId(R.mipmap.no_image);

        productNameText = (TextView) productRow.findViewById(R.id.productname);
        productNumberText = (TextView) productRow.findViewById(R.id.productnumber);
        productStateText = (TextView) productRow.findViewById(R.id.productstate);
        productPriceText = (TextView) productRow.findViewById(R.id.productprice);
        productImage = (CustomNetworkImageView) productRow.findViewById(R.id.productimg);
        productImage.setDefaultImageResId(R.mipmap.no_image);
        productImage.setErrorImageResId(R.mipmap.no_image);
        cartButtonText = (TextView) productRow.findViewById(R.id.btnaddtocart);
        // Forwards a tap on the cart button to the long-click handling of the button's direct
        // parent.
        cartButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View parent = (View) v.getParent();
                parent.performLongClick();
            }
        });

        headerTitleText = (TextView) headerRow.findViewById(R.id.header_list_title);

        if (imageLoader == null)
            imageLoader = AppHelper.getInstance().getImageLoader();

    }

    /**
     * Copies a Spanned into a new mutable Spannable with the same text. Every span is copied with
     * its original start, end and flags, walking from the last span to the first.
     */
    final Spannable toSpannable(Spanned spanned)  {
        Object[] spans = spanned.getSpans(0, spanned.length(), Object.class);
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(spanned.toString());

        if (spans != null && spans.length > 0) {
            for(int index = spans.length - 1; index >= 0; index--) {
                spannable.setSpan(spans[index], spanned.getSpanStart(spans[index]), spanned.getSpanEnd(spans[index]), spanned.getSpanFlags(spans[index]));
            }
        }

        return spannable;
    }

    /**
     * Hides the other three rows and shows the item's name as a title in the app's secondary
     * colour.
     */
    public void showHeader(Product header) {
        descriptionRow.setVisibility(GONE);
        categoryRow.setVisibility(GONE);
        productRow.setVisibility(GONE);
        headerRow.setVisibility(VISIBLE);
        headerTitleText.setText(header.getName());
        headerTitleText.setTextColor(AppHelper.getInstance().getSecondaryColor());
    }

    /**
     * Helper for a tag handler. Calling it when a tag opens leaves a zero-width SPAN_MARK_MARK
     * span of wrap's class at the current end. Calling it when the tag closes turns the latest
     * such mark into a real span.
     */
    void applySpan(boolean opening,Editable output, Object wrap) {
        int len = output.length();
        if (opening) {
            // Opening tag, just mark the beginning
            output.setSpan(wrap, len, len, Spannable.SPAN_MARK_MARK);
        } else {
            // Closing tag, apply the wrap from the mark to the end
            Object[] list = output.getSpans(0, len, wrap.getClass());

            // where stays at len unless a mark is found, and where equal to len means no span is
            // applied.
            int where = len;
            if (list.length > 0) {
                for (int i = list.length - 1; i >= 0; i--) {
                    // Searching from the end of the span list finds the most recent matching mark.
                    // That mark is removed so a later closing tag cannot reuse it.
                    if (output.getSpanFlags(list[i]) == Spannable.SPAN_MARK_MARK) {
                        where = output.getSpanStart(list[i]);
                        output.removeSpan(list[i]);
                        break;
                    }
                }
            }
            // Worked example: with output "ab" an opening call marks 2, then "cd" is appended. The
            // closing call spans 2 to 4, covering "cd". An empty tag gives a mark at len, so
            // nothing is applied.
            if (where != len) output.setSpan(wrap, where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

    }

    /**
     * Fills the product row from the Product's fields. The quantity comes from a live cart lookup
     * through getQuantity.
     */
    public void showProduct(Product product) {
        headerRow.setVisibility(GONE);
        descriptionRow.setVisibility(GONE);
        categoryRow.setVisibility(GONE);
        productRow.setVisibility(VISIBLE);
        productNameText.setText(product.getName());
        productNumberText.setText(product.getModel());
        productStateText.setText(product.getStateText());
        productPriceText.setText(AppHelper.getInstance().formatPrice(product.getPrice()));
        // The cache file name uses the product number, while categories use the id.
        String filename = product.getNumber() + ".jpg";
        File imageFile = new File(imageDir + filename);
        if (imageFile.exists()) {
            Bitmap bm = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bm = BitmapFactory.decodeFile(imageDir + filename, options);
            productImage.setLocalImageBitmap(bm);
        } else {
            String url = AppHelper.getInstance().buildImageUrl(productImage, product.getNumber(), "", true);
            productImage.setImageUrl(url, imageLoader);
        }
        double qty = product.getQuantity();

        // "##.##" shows 2.5 as "(2.5)" and 3.0 as "(3)". A zero quantity clears the text and moves
        // the icon from the bottom to the right.
        if (qty != 0) {
            DecimalFormat df = new DecimalFormat("##.##");
            cartButtonText.setText("("+df.format(qty) + ")");
            cartButtonText.setCompoundDrawablesWithIntrinsicBounds(null,null,null,cartIcon);
        } else {
            cartButtonText.setText("");
            cartButtonText.setCompoundDrawablesWithIntrinsicBounds(null,null,emptyCartIcon,null);
        }
    }


    /**
     * The name gets a trailing next-item arrow, which the constructor set once for all rows.
     */
    public void showCategory(Product category) {
        headerRow.setVisibility(GONE);
        descriptionRow.setVisibility(GONE);
        productRow.setVisibility(GONE);
        categoryRow.setVisibility(VISIBLE);
        categoryNameText.setText(category.getName());

        // The image is looked up by category id. When there is no cached file, a URL is built with
        // the "category" kind instead of a product number.
        String filename = category.getId() + ".jpg";
        File imageFile = new File(categoryImageDir + filename);
        if (imageFile.exists()) {
            Bitmap bm = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bm = BitmapFactory.decodeFile(categoryImageDir + filename, options);
            categoryImage.setLocalImageBitmap(bm);
        } else {
            String url = AppHelper.getInstance().buildImageUrl(categoryImage, String.valueOf(category.getId()), "category", true);
            categoryImage.setImageUrl(url, imageLoader);

        }

    }

    /**
     * For description rows, the HTML is taken from the Product's name field.
     */
    public void showDescription(Product product) {
        headerRow.setVisibility(GONE);
        productRow.setVisibility(GONE);
        categoryRow.setVisibility(GONE);
        descriptionRow.setVisibility(VISIBLE);
        // Html.fromHtml uses the inert imageGetter and tagHandler. The result is then copied into
        // a plain Spannable before it is shown.
        Spanned html = Html.fromHtml(product.getName(),imageGetter,tagHandler);
        Spannable raw = toSpannable(html);
        descriptionText.setText(raw);
    }
}
