/*
 * Supplies ProductListItemView rows for a list of Product objects. Each view is switched to the
 * product, category, description or header layout according to the item's type. The list given to
 * the constructor is shared with ArrayAdapter, so items appended through addAll, as
 * EndlessListView does, also show up in getCount and getView.
 */
package ru.ralbevel.ezcatalog_id00581.ProductList;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class ProductAdapter extends ArrayAdapter {

    private List<Product> products;
    private Context context;

    /**
     * The simple_list_item_1 layout given to super is never inflated, because getView builds its
     * own views. ArrayAdapter keeps the given list object itself, so it and the products field see
     * the same additions.
     */
    public ProductAdapter(List<Product> items,Context context) {
        super(context, android.R.layout.simple_list_item_1, items);
        this.products = items;
        this.context = context;
    }

    public Product getProduct(int position) {
        if (products!= null) {
            return products.get(position);
        } else {
         return null;
        }
    }

    @Override
    public int getCount() {
        if (products != null) {
            return products.size();
        } else return 0;
    }

    @Override
    public Object getItem(int position) {
        return getProduct(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from Product.hashCode, which Product does not override. Each Product instance
        // therefore gets an identity-based id, not one taken from productId.
        if (products != null)
            return products.get(position).hashCode();
        else {
            return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Product item = products.get(position);
        // A recycled view keeps all four inflated rows, so only the row visibility and contents
        // change below.
        if (convertView == null) {
            convertView = new ProductListItemView(getContext());
        }
        // A type outside 0 to 3 leaves a recycled view showing whatever it last displayed.
        switch (item.getType()) {
            case 0:
                ((ProductListItemView)convertView).showProduct(item); break;
            case 1:
                ((ProductListItemView)convertView).showCategory(item); break;
            case 2:
                ((ProductListItemView)convertView).showDescription(item); break;
            case 3:
                ((ProductListItemView)convertView).showHeader(item); break;
            default:
                break;
        }

        return convertView;
    }


}
