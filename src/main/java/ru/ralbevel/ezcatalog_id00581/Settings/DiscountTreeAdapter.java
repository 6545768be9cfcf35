/*
 * Shows a category tree as a flat, expandable ListView in which every row carries an editable
 * discount for its category. The constructor first applies the stored "id:value;" string to the
 * nodes with loadDiscounts, then flattens the tree into rows. toggleCategory changes the set of
 * expanded nodes and rebuilds that flat list. getView binds each row and attaches a text watcher
 * that writes parsed numbers straight into the node's price, and serializeDiscounts walks the same
 * nodes to produce the string again. Between loading and serializing, edits live only in the node
 * prices.
 */
package ru.ralbevel.ezcatalog_id00581.Settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import ru.ralbevel.ezcatalog_id00581.AppHelper;
import ru.ralbevel.ezcatalog_id00581.Helper.CustomNetworkImageView;
import ru.ralbevel.ezcatalog_id00581.Helper.PositionTextWatcher;
import ru.ralbevel.ezcatalog_id00581.R;
import ru.ralbevel.ezcatalog_id00581.catalog.CategoryNode;

public class DiscountTreeAdapter extends BaseAdapter {

    /**
     * Taken from the title of the first row inflated; rows that are not highlighted get this color
     * back when a view is recycled.
     */
    int defaultTextColor;
    int primaryColor;
    /**
     * Nodes whose children are currently shown. Membership is tested with contains, so each lookup
     * is linear in the number of expanded nodes.
     */
    private LinkedList<CategoryNode> expandedCategories;
    private LayoutInflater inflater;
    private ArrayList<CategoryNode> categories;

    private CategoryNode selectedCategory = null;
    Drawable expandIcon = new IconicsDrawable(AppHelper.getInstance().getApplicationContext(), FontAwesome.Icon.faw_plus_square).sizeDp(32).paddingDp(8).color(Color.GRAY);
    Drawable collapseIcon = new IconicsDrawable(AppHelper.getInstance().getApplicationContext(), FontAwesome.Icon.faw_minus_square).sizeDp(32).paddingDp(8).color(Color.GRAY);
    Drawable leafIcon = new IconicsDrawable(AppHelper.getInstance().getApplicationContext(), FontAwesome.Icon.faw_angle_right).sizeDp(32).paddingDp(8).color(Color.GRAY);

    /* for images */
    ImageLoader imageLoader = AppHelper.getInstance().getImageLoader();
    private String imageDir;

    Context context;


    /**
     * The visible tree flattened in display order; a row's ListView position is its index here.
     */
    public ArrayList<TreeRow> rows;

    static class ViewHolder {
        TextView titleView;
        TextView countView;
        TextView paddingView;
        CustomNetworkImageView imageView;
        PositionTextWatcher watcher;
    }

    private class TreeRow {
        CategoryNode category;
        int depth;

        TreeRow (CategoryNode category, int depth) {
            this.category = category;
            this.depth = depth;
        }
    }

    /**
     * Depth-first and pre-order, so each node comes right before its visible children. Example: A
     * (expanded) with children B and C, then D, gives rows A/0, B/1, C/1, D/0.
     */
    private void buildRows (ArrayList<CategoryNode> categoryList, int depth) {
        for (CategoryNode category : categoryList) {
            rows.add (new TreeRow (category, depth));
            if (expandedCategories.contains (category)) {
                buildRows(category.getChildren(), depth + 1);
            }
        }
    }

    /**
     * Returns true only if the node was expanded. In that case every expanded descendant is
     * removed as well, so expanding the node again shows its children collapsed.
     */
    private boolean collapseCategory (CategoryNode category) {
        if (expandedCategories.remove(category)) {
            for (CategoryNode child : category.getChildren()) {
                collapseCategory (child);
            }
            return true;
        }
        return false;
    }

    /**
     * A node with no children gets the arrow; otherwise minus when expanded and plus when
     * collapsed.
     */
    private Drawable iconFor (CategoryNode category) {
        if (category.getChildren().size() == 0) {
            return leafIcon;
        }
        if (expandedCategories.contains(category)) {
            return collapseIcon;
        }
        return expandIcon;
    }

    /**
     * Clears first because buildRows only appends.
     */
    private void rebuildRows () {
        rows.clear();
        buildRows (categories, 0);
    }

    /**
     * loadDiscounts must run before rebuildRows. discounts must not be null, because loadDiscounts
     * calls isEmpty on it.
     */
    public DiscountTreeAdapter(Context context, ArrayList<CategoryNode> categories, String discounts) {
        this.context  = context;
        inflater = LayoutInflater.from(context);
        imageDir = AppHelper.getInstance().getCategoryCacheDir();
        this.categories = categories;
        rows = new ArrayList<TreeRow>();

        expandedCategories = new LinkedList<> ();
        loadDiscounts(discounts);

        rebuildRows();
    }

    public String serializeDiscounts () {

        return (serializeCategories (categories));
    }

    /**
     * Walks pre-order, the same order as buildRows, and writes only nonzero prices. Example: node
     * 5 at 10.0 with child 7 at 2.5 and child 8 at 0.0 gives "5:10.0;7:2.5;".
     */
    public String serializeCategories (ArrayList<CategoryNode> categories) {

        String discounts = "";
        for (CategoryNode category : categories) {
            if (category.getPrice() != 0.0) {
                discounts = discounts + String.valueOf(category.getId()) + ":" + category.getPrice().toString() + ";";
            }
            discounts += serializeCategories(category.getChildren());
        }
        return discounts;
    }

    /**
     * The result of collapseCategory decides the action: an expanded node is collapsed with its
     * subtree, otherwise it is added. notifyDataSetChanged after the rebuild makes the ListView
     * query getCount and getView again.
     */
    public void toggleCategory (int position) {
        CategoryNode category = rows.get(position).category;
        if (!collapseCategory(category)) {
            expandedCategories.add(category);
        }
        rebuildRows();
        notifyDataSetChanged();
    }

    /**
     * String.split drops trailing empty strings, so the final ";" adds no entry. Example:
     * "5:10.0;7:2.5;" splits into "5:10.0" and "7:2.5", and then node 5 gets 10.0 and node 7 gets
     * 2.5. An id not found in the tree changes nothing.
     */
    public void loadDiscounts (String discounts) {
        if (!discounts.isEmpty()) {
            String [] params = discounts.split ("\\;");
            for (int i=0; i<params.length; i++) {
                String [] discodent = params [i].split("\\:");
                Long cat_id = Long.parseLong(discodent [0]);
                Double discval = Double.parseDouble(discodent[1]);
                applyDiscount (categories, cat_id, discval);
            }
        }
    }

    /**
     * Depth-first search that sets the price on the first matching node and returns true. That
     * true breaks the loop at every level up to the root. False means no node in this list or
     * below it has the id.
     */
    public boolean applyDiscount (ArrayList<CategoryNode> categories, Long inputId, Double discount) {

        boolean result = false;

        for (CategoryNode c: categories) {
            if (c.getId() == inputId) {
                result = true;
                c.setPrice(discount);
            } else {
                result = applyDiscount(c.getChildren(), inputId, discount);
            }

            if (result) {
                break;
            }
        }
        return result;
    }



    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int i) {
        return rows.get(i).category;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;

        // New view: look up its children once and keep them in the holder through the tag. The
        // click listener is set only here. It reads the position from the tag, which is reset on
        // every bind, so a recycled row toggles the category it shows now.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.activity_customerdiscount_row, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.countView = (TextView) convertView.findViewById(R.id.cat_p_count);
            holder.paddingView = (TextView) convertView.findViewById(R.id.catalogpadding);
            holder.imageView = (CustomNetworkImageView) convertView.findViewById(R.id.catalogtimg);
            holder.imageView.setDefaultImageResId(R.mipmap.folder);
            holder.imageView.setErrorImageResId(R.mipmap.folder);
            convertView.setTag(holder);

            holder.paddingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (Integer) v.getTag();
                    toggleCategory(position);
                }
            });


            defaultTextColor = holder.titleView.getCurrentTextColor();
            primaryColor = context.getResources().getColor(R.color.colorPrimary);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        TreeRow row = rows.get(position);
        // Indent is depth times the dimension, plus 10 px. Example: depth 2 with a 16 px dimension
        // gives left padding 42; a top-level row gets 10.
        int margin = row.depth * convertView.getResources().getDimensionPixelSize(R.dimen.fragment_catalog_margin);
        if (margin>0)
        {
            holder.paddingView.setPadding(margin + 10, 0, 0, 0);
        }
        else
        {
            holder.paddingView.setPadding(10, 0, 0, 0);
        }

        holder.titleView.setText(row.category.getName());

        if (selectedCategory!=null && selectedCategory==row.category)
        {
            holder.titleView.setTextColor(primaryColor);
        }
        else
        {
            holder.titleView.setTextColor(defaultTextColor);
        }

        // The old watcher must be detached before setText. Otherwise writing this row's value
        // would fire it and store the number in the category the recycled view showed before.
        if (holder.watcher != null) {
            holder.countView.removeTextChangedListener(holder.watcher);
        }

        Double c = row.category.getPrice();
        String countS = "";
        // A zero price is shown as "0.0"; any other value is shown with String.valueOf.
        if (c != 0) {
            countS = String.valueOf(c);
        }
        else {
            countS = "0.0";
        }
        holder.countView.setText(countS);

        holder.paddingView.setCompoundDrawablesWithIntrinsicBounds(null, null, iconFor(row.category), null);
        holder.paddingView.setTag(position);

        // Looks for a cached "<id>.jpg" in imageDir, joined with no separator added. If the file
        // exists, it is decoded as ARGB_8888 synchronously in getView. Otherwise a URL is built
        // and loaded through Volley's ImageLoader, showing the folder icon by default and on
        // error.
        String imgName = String.valueOf(row.category.getId()) + ".jpg";
        if ((new File(imageDir + imgName)).exists()) {
            BitmapFactory.Options bfOtions = new BitmapFactory.Options();
            bfOtions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bmImg = BitmapFactory.decodeFile(imageDir + imgName, bfOtions);
            holder.imageView.setLocalImageBitmap(bmImg);
        }
        else {
            String imgUrl = AppHelper.getInstance().buildImageUrl (holder.imageView, String.valueOf(row.category.getId()), "category", true);
            holder.imageView.setImageUrl(imgUrl, imageLoader);
        }

        // A fresh watcher is made on every bind with this row's index and added only after
        // setText, so binding the row never changes a price.
        holder.watcher = new PositionTextWatcher(position) {
            @Override
            public void beforeChanged(CharSequence s, int start, int count, int after, int thisPosition) {

            }

            @Override
            public void onChanged(CharSequence s, int start, int before, int count, int thisPosition) {
                TreeRow row = rows.get(thisPosition);
                String s1 = s.toString();

                // Clearing the field stores 0.0, which serializeCategories then omits. Text that is
                // no number yet, such as "-" or ".", leaves the node as it is.
                Double countI=0.0;
                if (!s1.isEmpty()) {
                    try {
                        countI = Double.parseDouble(s1);
                    } catch (NumberFormatException e) {
                        return;
                    }
                }

                row.category.setPrice(countI);
            }

            @Override
            public void afterChanged(Editable s, int thisPosition) {

            }
        };

        holder.countView.addTextChangedListener(holder.watcher);

        return convertView;
    }
}
