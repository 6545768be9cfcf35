/*
 * Shows a product's attributes as a two-column list of names and values. The data comes from the
 * owning ProductDetailActivity's product map rather than from this fragment's own product id.
 * newInstance stores the id in the arguments and onCreate reads it back, but onStart does the real
 * work. It splits the encoded attribute string into entries and maps each attribute id to its
 * display name by a linear search of the catalog database's attribute setup. The rows are then
 * bound through AttrAdapter. The fragment must be attached to a ProductDetailActivity whose
 * product map holds "fattrlist", since onStart casts the activity and reads that key directly.
 */
package ru.ralbevel.ezcatalog_id00581.ProductDetail;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.ralbevel.ezcatalog_id00581.AppHelper;
import ru.ralbevel.ezcatalog_id00581.R;

public class ProductAttrFragment extends Fragment {

    private long productId;
    private ListView attrList;
    private ProductDetailActivity activity;

    public static ProductAttrFragment newInstance(long productId) {
        ProductAttrFragment fragment = new ProductAttrFragment();
        Bundle args = new Bundle();
        args.putLong("ProductID", productId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            productId = getArguments().getLong("ProductID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_productdetail_attr, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Nothing is built once the app helper reports shutdown.
        if (!AppHelper.getInstance().isShutdown()) {
            activity = (ProductDetailActivity) getActivity();
            String attrList = activity.product.get("fattrlist");
            // An empty attribute string leaves the list without an adapter.
            if (!attrList.isEmpty()) {
                ArrayList<Map<String, Object>> attrNameItems;
                attrNameItems = AppHelper.getInstance().getCatalogDatabase().getAttributeSetup();
                // entries are separated by "~n", id and value within an entry by "~t"
                String[] productAttrs = attrList.split("\\~n");
                // The local String attrList shadows this field, hence the explicit this.
                this.attrList = (ListView) activity.findViewById(R.id.product_attrlist);
                ArrayList<Map<String, Object>> attrs = new ArrayList<Map<String, Object>>(productAttrs.length);
                for (int i=0; i<productAttrs.length; i++) {
                    // Every entry needs "~t", since attr[1] is read. The limit -1 keeps an empty
                    // value: "3~t" splits to "3" and "".
                    String[] attr = productAttrs[i].split("\\~t", -1);
                    // An id with no match in the attribute setup keeps an empty name, so the row
                    // shows only the value.
                    String attrName = "";
                    String attrId = attr[0];
                    // For the entry "3~tRed" the id is "3". Setup ids are compared as strings
                    // through toString, so a setup row whose id is 3 matches and its name is used.
                    for (int j=0; j<attrNameItems.size(); j++) {
                        Map<String, Object> attrNameItem = attrNameItems.get(j);
                        if (attrNameItem.get("id").toString().equals(attrId)) {
                            attrName = attrNameItem.get("name").toString();
                            break;
                        }
                    }
                    Map<String, Object> attrItem = new HashMap<String, Object>();
                    attrItem.put("name", attrName);
                    attrItem.put("value", attr[1]);
                    attrs.add(attrItem);
                }
                // Each key in from fills the view at the same index in the to array: name goes
                // into the name text and value into the value text.
                String[] from = {"name", "value"};
                AttrAdapter categoryAdapter = new AttrAdapter(getActivity(), attrs, R.layout.fragment_productdetail_attr_row, from, new int[] {R.id.product_attr_name, R.id.product_attr_value});
                this.attrList.setAdapter(categoryAdapter);
            }
        }
    }

    /**
     * Alternates row backgrounds by position, so rows 0, 2 and 4 are white and rows 1 and 3 use
     * the divider colour. The background is set on every call, including on recycled convert
     * views, so a reused row never keeps the colour from its old position.
     */
    public class AttrAdapter extends SimpleAdapter {

        public AttrAdapter(Context context, ArrayList<Map<String, Object>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // let our parent build the row view for us
            View view = super.getView(position, convertView, parent);
            // now we set our own colours according to our "zebra" striping
            if (position % 2 == 0)
                view.setBackgroundResource(R.color.color_white);
            else
                view.setBackgroundResource(R.color.data_list_divider);
            return view;
        }
    }
}
