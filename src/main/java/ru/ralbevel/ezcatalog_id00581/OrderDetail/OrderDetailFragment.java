/*
 * Shows the products of one order as a list, loaded by a background cursor loader from the order
 * database and bound row by row with name, quantity, amount and image. onCreate reads the order id
 * from the "OrderID" argument. onStart then picks the row layout from the owning
 * OrderDetailActivity's order state, attaches the adapter, sets up long-click editing and starts
 * loader 0 on the activity's loader manager. updateCartItem and removeItem write to the database,
 * recalculate the order totals and restart that loader so the list reloads. The fragment must sit
 * in an OrderDetailActivity, because several methods cast getActivity() to it.
 */
package ru.ralbevel.ezcatalog_id00581.OrderDetail;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.util.HashMap;

import ru.ralbevel.ezcatalog_id00581.AppHelper;
import ru.ralbevel.ezcatalog_id00581.Helper.CustomNetworkImageView;
import ru.ralbevel.ezcatalog_id00581.R;
import ru.ralbevel.ezcatalog_id00581.dialogs.AddToCartDialog;

public class OrderDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Read once when the fragment is constructed. bindView appends "<fnumber>.jpg" to it directly,
     * so a cached file is found only if this directory string ends with a path separator.
     */
    private String imagePath = AppHelper.getInstance().getImageCacheDir();

    private long orderId;

    private Cursor cursor;

    private ListView productList;
    private ProductAdapter productAdapter;

    public HashMap<String, String> selectedProduct;
    private AddToCartDialog addToCartDialog;

    /**
     * The id goes into the arguments Bundle, which onCreate reads back under the same "OrderID"
     * key, so the fragment gets it again when it is re-created.
     */
    public static OrderDetailFragment newInstance(long orderId) {
        OrderDetailFragment fragment = new OrderDetailFragment();
        Bundle args = new Bundle();
        args.putLong("OrderID", orderId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id passed in is ignored: every loader built here queries the products of the current
        // orderId.
        return new ProductCursorLoader(getActivity(), orderId);
    }

    /**
     * Static, so the loader holds no reference to the fragment, only the context and the order id
     * it was built with.
     */
    static class ProductCursorLoader extends CursorLoader {

        private long orderId;

        public ProductCursorLoader(Context context, long orderId) {
            super(context);
            this.orderId = orderId;
        }

        @Override
        public Cursor loadInBackground() {
            // Runs off the main thread; the cursor it returns is handed to onLoadFinished.
            return AppHelper.getInstance().getOrderDatabase().getOrderProductsCursor(orderId);
        }
    }

    /**
     * Long-click editing is offered only while the order's "fnumber" is empty; otherwise any
     * earlier listener is removed. productList must already be assigned, which onStart does before
     * calling this.
     */
    public void setupLongClick (){
        if (((OrderDetailActivity) getActivity()).orderData.get("fnumber").isEmpty()) {
            productList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long id) {
                // The id from the adapter is the row id of the cursor row, and it is used here as
                // the product id within this order.
                selectedProduct = AppHelper.getInstance().getOrderDatabase().getOrderProduct(orderId, id);
                // Opens the dialog in mode 1, prefilled from the stored row. parseLong and valueOf
                // throw if "fcategory_id", "fprice", "fqty" or "fminorder" are missing or not
                // numeric.
                addToCartDialog = AddToCartDialog.newInstance(1, id, Long.parseLong(selectedProduct.get("fcategory_id")), Double.valueOf(selectedProduct.get("fprice")), Double.valueOf(selectedProduct.get("fqty")), selectedProduct.get("fpack").toString(), Double.valueOf(selectedProduct.get("fminorder")));
                addToCartDialog.show(getActivity().getSupportFragmentManager(), "AddToCartDialogEdit");
                return true;
                }
            });
        }
        else {
            productList.setOnItemLongClickListener(null);
        }
    }

    /**
     * Totals are recalculated only after the row is updated, so they include the new quantity and
     * price. The menu is then invalidated and the loader restarted so the list shows the new
     * values.
     */
    public void updateCartItem(long productId, Double qty, Double price) {
        AppHelper.getInstance().getOrderDatabase().updateOrderProductQty(orderId, productId, qty, price);
        AppHelper.getInstance().getOrderDatabase().recalcOrderTotals(orderId);
        getActivity().supportInvalidateOptionsMenu();
        restartLoader();
    }

    /**
     * Same order of steps as updateCartItem: delete the row, recalculate totals from the remaining
     * rows, then refresh the menu and the list.
     */
    public void removeItem(long productId) {
        AppHelper.getInstance().getOrderDatabase().deleteCartProduct(orderId, productId);
        AppHelper.getInstance().getOrderDatabase().recalcOrderTotals(orderId);
        getActivity().supportInvalidateOptionsMenu();
        restartLoader();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor returns the old cursor without closing it, which leaves closing it to the
        // loader that owns it.
        productAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // On reset the adapter is detached from the list instead of being given a null cursor.
        productList.setAdapter(null);
    }

    public void restartLoader() {
        // Uses the same id 0 and the activity's loader manager as onStart. The old loader is
        // discarded, and onCreateLoader builds a fresh query.
        getActivity().getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            orderId = getArguments().getLong("OrderID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(
                R.layout.fragment_orderdetail_products, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Binds every view itself in bindView, reading columns by name from the current cursor row.
     */
    class ProductAdapter extends SimpleCursorAdapter {
        ImageLoader imageLoader = AppHelper.getInstance().getImageLoader();

        public ProductAdapter(Context context, int layout, Cursor c,
                                         String[] from, int[] to, int flags)
        {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            TextView productNameTextView = (TextView) view.findViewById(R.id.orderproductname);
            productNameTextView.setText(cursor
                    .getString(cursor.getColumnIndex("fname")));

            TextView productPriceTextView = (TextView) view.findViewById(R.id.orderproductprice);
            // Example: fqty "3" and famount 150.0 give "3 поз. Сумма: " followed by
            // formatPrice(150.0).
            productPriceTextView.setText(cursor
                    .getString(cursor.getColumnIndex("fqty")) + " поз. Сумма: " + AppHelper.getInstance().formatPrice(cursor.getDouble(cursor.getColumnIndex("famount"))) );

            TextView productInvoiceTextView = (TextView) view.findViewById(R.id.orderproductinvoice);
            // The invoice line is filled only when the inflated row layout contains that view.
            if (productInvoiceTextView != null)
                productInvoiceTextView.setText(cursor
                    .getString(cursor.getColumnIndex("finvoice_qty")) + " поз. Сумма: " + AppHelper.getInstance().formatPrice(cursor.getDouble(cursor.getColumnIndex("finvoice_amount"))) );

            CustomNetworkImageView networkImage = (CustomNetworkImageView) view.findViewById(R.id.orderproductimg);

            // The placeholder and error images are set before any source is assigned, so a reused
            // row shows no_image until its own picture arrives.
            networkImage.setDefaultImageResId(R.mipmap.no_image);
            networkImage.setErrorImageResId(R.mipmap.no_image);

            String filename = cursor.getString(cursor.getColumnIndex("fnumber")) + ".jpg";

            // A locally cached "<fnumber>.jpg" is preferred; only when it is absent is the image
            // requested over the network.
            File fl = new File(imagePath + filename);
            if (fl.exists()) {
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bm = BitmapFactory.decodeFile(imagePath + filename, bmOptions);
                networkImage.setLocalImageBitmap(bm);
            } else {
                // The loader field may still be null if AppHelper returned none when the adapter
                // was built, so it is fetched again on each bind.
                if (imageLoader == null)
                    imageLoader = AppHelper.getInstance().getImageLoader();
                networkImage.setImageUrl(AppHelper.getInstance().buildImageUrl(networkImage,
                        cursor.getString(cursor.getColumnIndex("fnumber")), "", true), imageLoader);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        OrderDetailActivity oda = (OrderDetailActivity) getActivity();

        String[] from = new String[] {"fname"};
        int[] to = new int[] {R.id.productname};
        // Orders whose state name equals statusWaitingClient use the confirm row layout; every
        // other state uses the plain row layout.
        if (oda.orderData.get("fstate_name").equals(AppHelper.statusWaitingClient)) {
            productAdapter = new ProductAdapter(oda, R.layout.activity_order_products_confirm_row, cursor, from, to, 0);
        }
        else {
            productAdapter = new ProductAdapter(oda, R.layout.activity_order_products_row, cursor, from, to, 0);
        }

        productList = (ListView) oda.findViewById(R.id.orderdetail_productlist);
        productList.setAdapter(productAdapter);

        setupLongClick();

        // initLoader reuses an existing loader 0 if there is one; otherwise it calls
        // onCreateLoader. Either way, the data arrives in onLoadFinished and is swapped into the
        // adapter.
        oda.getSupportLoaderManager().initLoader(0, null, this);
    }
}
