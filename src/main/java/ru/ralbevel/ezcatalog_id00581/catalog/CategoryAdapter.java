/*
 * Flattens a category tree into list rows for a ListView, listing a node's children only while
 * that node is expanded. The expanded list is the shared state: toggleRow adds a node to it or
 * removes it along with its open descendants, then rebuildRows walks the roots depth-first to
 * regenerate rows and the list is notified. getView binds each flat row to a recycled view,
 * indenting by depth, highlighting the selected node, choosing a plus, minus or arrow icon from
 * expansion state and loading the category image from a local file or the network.
 */
package ru.ralbevel.ezcatalog_id00581.catalog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import ru.ralbevel.ezcatalog_id00581.R;

public class CategoryAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<CategoryNode> categories;
    /**
     * One entry per visible node in depth-first order; list positions index straight into this.
     */
    public ArrayList<FlatRow> rows;
    /**
     * Nodes currently open; contains and remove use equals, which for Category is object identity
     * since it does not override it.
     */
    private LinkedList<CategoryNode> expanded;

    static class ViewHolder {
        TextView titleView;
        TextView countView;
        TextView indentView;
        CustomNetworkImageView imageView;
    }

    ImageLoader imageLoader = AppHelper.getInstance().getImageLoader();

    /**
     * Set each time a new row view is inflated, then reused when binding recycled views.
     */
    int defaultTextColor, selectedTextColor;

    private CategoryNode selectedCategory = null;
    private String imageDir = AppHelper.getInstance().getCategoryCacheDir();

    /**
     * Pairs a node with its depth so getView can indent without walking the tree again.
     */
    private class FlatRow {
        CategoryNode category;
        int depth;

        FlatRow(CategoryNode category, int depth) {
            this.category = category;
            this.depth = depth;
        }
    }

    Context context;

    public CategoryAdapter(Context context, ArrayList<CategoryNode> categories) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.categories = categories;
        rows = new ArrayList<FlatRow>();
        expanded = new LinkedList<>();
        rebuildRows();
    }

    /**
     * Must run after any change to expanded, since getView and getCount read rows directly.
     */
    private void rebuildRows() {
        rows.clear();
        addRows(categories, 0);
    }

    /**
     * Pre-order walk: a node's row comes before its children's, and children are visited only when
     * the node is expanded. Example: roots A (expanded, child B) and C give rows A at depth 0, B
     * at 1, C at 0.
     */
    private void addRows(ArrayList<CategoryNode> list, int depth) {
        for (CategoryNode category: list) {
            rows.add(new FlatRow(category, depth));
            if (expanded.contains(category)) {
                addRows(category.getChildren(), depth + 1);
            }
        }
    }

    /**
     * Returns true if the node was open, and then also closes each open descendant so reopening
     * shows its children collapsed; returns false, changing nothing, if it was closed.
     */
    private boolean collapseCategory(CategoryNode category) {
        if (expanded.remove(category)) {
            for (CategoryNode child: category.getChildren()) {
                collapseCategory(child);
            }
            return true;
        } else {
            return false;
        }
    }

    Drawable plusIcon, minusIcon, arrowIcon;

    {
        plusIcon = new IconicsDrawable(AppHelper.getInstance().getApplicationContext(), FontAwesome.Icon.faw_plus_square)
                .sizeDp(32)
                .paddingDp(8)
                .color(Color.GRAY);
        minusIcon = new IconicsDrawable(AppHelper.getInstance().getApplicationContext(), FontAwesome.Icon.faw_minus_square)
                .sizeDp(32)
                .paddingDp(8)
                .color(Color.GRAY);
        arrowIcon= new IconicsDrawable(AppHelper.getInstance().getApplicationContext(), FontAwesome.Icon.faw_angle_right)
                .sizeDp(32)
                .paddingDp(8)
                .color(Color.GRAY);

    }

    /**
     * A childless node gets the arrow whatever its state; otherwise minus when open and plus when
     * closed.
     */
    private Drawable iconFor(CategoryNode category) {
        if (category.getChildren().size() == 0) {
            return arrowIcon;
        } else if (expanded.contains(category)) {
            return minusIcon;
        } else {
            return plusIcon;
        }
    }

    /**
     * Collapsing is tried first; only a node that was not open is added to expanded. Opening a
     * leaf puts it in expanded but adds no rows.
     */
    public void toggleRow(int pos) {
        CategoryNode category = rows.get(pos).category;

        if (!collapseCategory(category)) {
            expanded.add(category);
        }

        rebuildRows();
        notifyDataSetChanged();
    }

    public void setSelectedCategory(final CategoryNode category) {
        this.selectedCategory = category;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position).category;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // View lookups and the click listener are set up once per inflated view; the listener
        // reads the position from the tag at click time, so it follows whatever row the recycled
        // view now shows.
        if(convertView==null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.fragment_catalog_row, null);
            holder.titleView = (TextView)convertView.findViewById(R.id.title);
            holder.countView = (TextView)convertView.findViewById(R.id.cat_p_count);
            holder.indentView = (TextView)convertView.findViewById(R.id.catalogpadding);
            holder.imageView = (CustomNetworkImageView) convertView.findViewById(R.id.catalogtimg);
            holder.imageView.setDefaultImageResId(R.mipmap.folder);
            holder.imageView.setErrorImageResId(R.mipmap.folder);
            convertView.setTag(holder);

            holder.indentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // the tag holds the row position
                    toggleRow((int) v.getTag());
                }
            });

            defaultTextColor = holder.titleView.getCurrentTextColor();
            selectedTextColor = AppHelper.getInstance().getSecondaryColor();
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        FlatRow row = rows.get(position);
        // Indent grows with depth: depth 2 with a 16 px margin dimension gives shift 32 and left
        // padding 42, while depth 0 gets padding 10.
        int shift = row.depth * convertView.getResources().getDimensionPixelSize(
                R.dimen.fragment_catalog_margin);

        if (shift>0) {
            holder.indentView.setPadding(shift+10, 0, 0, 0);

        } else {
            holder.indentView.setPadding(10, 0, 0, 0);
        }

        holder.titleView.setText(row.category.getName());
            // Reference comparison, so only the exact selected node object is highlighted.
            if ((selectedCategory != null) && (selectedCategory == row.category)) {
                holder.titleView.setTextColor(selectedTextColor);
            } else {
                holder.titleView.setTextColor(defaultTextColor);
            }

        int cnt= row.category.getCount();
        // Counts of zero or below show nothing; a count of 5 shows "  (5)  ".
        String cntstr= (cnt>0?"  ("+String.valueOf(cnt)+")  ":"");
        holder.countView.setText(cntstr);
        holder.countView.setTextColor(AppHelper.getInstance().getSecondaryColor());

        holder.indentView.setCompoundDrawablesWithIntrinsicBounds(null, null, iconFor(row.category), null);
        // Refreshed on every bind so the click listener toggles the row this view currently shows.
        holder.indentView.setTag(position);

        // A cached file named after the category id, at imageDir joined directly with that name,
        // is decoded and shown; otherwise a URL is built and fetched through the shared
        // ImageLoader.
        final String imagef= row.category.getId() + ".jpg";
        if((new File(imageDir + imagef)).exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(imageDir + imagef, options);
            holder.imageView.setLocalImageBitmap(bitmap);
        } else {
            holder.imageView.setImageUrl(AppHelper.getInstance().buildImageUrl(holder.imageView, String.valueOf(row.category.getId()), "category", true), imageLoader);
        }

        return convertView;
    }

}
