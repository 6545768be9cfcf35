/*
 * Shows the cart as a list backed by a CursorLoader (loader id 0) that reads cart rows from the
 * order database, plus a summary line and order/clear buttons. setupCartList runs from
 * onActivityCreated and finds its views through the host activity rather than the fragment's own
 * view. Clearing, ordering, removing and changing a quantity all follow the same sequence: change
 * the database, refresh the totals held by AppHelper, invalidate the options menu, redraw the
 * summary and restart the loader. A long-press stores the row's details in productDetails and
 * opens AddToCartDialog; removeItem and updateQuantity then read the product name from that map
 * for their toast.
 */
package ru.ralbevel.ezcatalog_id00581;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.loader.app.LoaderManager;
import androidx.appcompat.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.util.HashMap;

import ru.ralbevel.ezcatalog_id00581.Helper.CustomNetworkImageView;
import ru.ralbevel.ezcatalog_id00581.OrderDetail.OrderDetailActivity;
import ru.ralbevel.ezcatalog_id00581.ProductDetail.ProductDetailActivity;
import ru.ralbevel.ezcatalog_id00581.dialogs.AddToCartDialog;

public class CartFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private ListView productList;
    private CartProductAdapter adapter;
    private Cursor cursor;
    private AddToCartDialog addToCartDialog;
    /**
     * Cart key passed to every order-database call here; no code in this class assigns it, so it
     * stays 0 unless set from outside.
     */
    public long cartId = 0;
    private String param1;
    private String param2;
    /**
     * Filled by the last long-press and read by removeItem and updateQuantity for the toast text,
     * so it is null until a row has been long-pressed.
     */
    public HashMap<String, String> productDetails;
    /**
     * Concatenated directly with the photo file name in bindView, with no separator added.
     */
    private String imageDirectory = AppHelper.getInstance().getImageCacheDir();
    private AlertDialog.Builder dialogBuilder;

    private void clearCart(){
        // An empty cart makes this a no-op, so no database call and no toast happen.
        if (AppHelper.getInstance().getTotalQuantity() > 0) {
            AppHelper.getInstance().getOrderDatabase().clearCart();
            AppHelper.getInstance().refreshOrderTotals();
            getActivity().supportInvalidateOptionsMenu();
            updateCartSummary();
            // restartLoader rather than initLoader, because initLoader would hand back the
            // existing loader's stale cursor instead of re-querying.
            getActivity().getSupportLoaderManager().restartLoader(0, null, this);
            Toast.makeText(getActivity().getApplicationContext(), "Корзина очищена", Toast.LENGTH_LONG).show();
        }
    }

    private void placeOrder() {
        // Ordering needs a selected customer whose getRightLocked is not 1; any other case opens
        // the login screen with request code 1 instead.
        if (AppHelper.getInstance().getCustomer().hasSelection() && AppHelper.getInstance().getCustomer().getRightLocked() != 1) {
            long orderId = AppHelper.getInstance().getOrderDatabase().createOrderFromCart(AppHelper.getInstance().getCustomer().getId());
            // A non-positive id leaves the cart untouched and shows nothing; only on success is
            // the cart emptied and the new order opened.
            if (orderId > 0) {
                AppHelper.getInstance().getOrderDatabase().clearCart();
                AppHelper.getInstance().refreshOrderTotals();
                getActivity().supportInvalidateOptionsMenu();
                updateCartSummary();
                getActivity().getSupportLoaderManager().restartLoader(0, null, this);
                Intent intent = new Intent(getActivity().getApplicationContext(), OrderDetailActivity.class);
                intent.putExtra("OrderID", orderId);
                startActivity(intent);
            }
        }else{
           AppHelper.getInstance().getCustomer().openLogin(getActivity(), 1);
        }
    }

    /**
     * Reads the global totals rather than the cursor, so it can run before the loader finishes;
     * for example, 3 items worth 450 produce "Товаров: 3. Сумма: " followed by the formatted 450,
     * while 0 items hide both buttons and show the cart_empty string.
     */
    private void updateCartSummary() {
        Button order =  (Button)getActivity().findViewById(R.id.cartorder);
        Button clear =  (Button)getActivity().findViewById(R.id.cartclear);
        TextView infoText  = (TextView)getActivity().findViewById(R.id.cartresults);
        String infoTextStr="";

        if (AppHelper.getInstance().getTotalQuantity() > 0) {
            order.setVisibility(View.VISIBLE);
            clear.setVisibility(View.VISIBLE);
            infoTextStr="Товаров: "+AppHelper.getInstance().getTotalQuantityText()+". Сумма: "+AppHelper.getInstance().getTotalAmountText();
        }else{
            order.setVisibility(View.GONE);
            clear.setVisibility(View.GONE);
            infoTextStr=getActivity().getString(R.string.cart_empty);
        }
        infoText.setText(infoTextStr);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CartLoader(getActivity());
    }

    public void setupCartList() {
        // During shutdown nothing is wired: no adapter, listeners or loader.
        if (!AppHelper.getInstance().isShutdown()) {
            String[] from = {"fname"};
            int[] to = {R.id.productname};
            // Starts with the cursor field, which this class never assigns, so rows come only from
            // the loader result passed to onLoadFinished.
            adapter = new CartProductAdapter(getActivity(), R.layout.fragment_cart_products_row, cursor, from, to, 0);
            productList = (ListView) getActivity().findViewById(R.id.cartproductslist);
            productList.setAdapter(adapter);
            registerForContextMenu(productList);
            AdapterView.OnItemClickListener onClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                    Cursor cursor = (Cursor) a.getItemAtPosition(position);
                    // The click path reads the product from the fproduct_id column, and rows with
                    // an id of 0 or less do not open a detail screen.
                    long productId = cursor.getLong(cursor.getColumnIndex("fproduct_id"));
                    if (productId > 0) {
                        Intent i = new Intent(getActivity().getApplicationContext(), ProductDetailActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("ProductID", productId);
                        i.putExtra("CategoryNAME","");
                        startActivity(i);
                    }
                }
            };
            productList.setOnItemClickListener(onClickListener);

            AdapterView.OnItemLongClickListener onLongClickListener = new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
                    // The long-press path uses the adapter row id, which a cursor adapter takes
                    // from the _id column, not fproduct_id as the click path does.
                    productDetails = AppHelper.getInstance().getOrderDatabase().getOrderProduct(cartId, id);
                    // All numbers arrive as strings in the map and are parsed here, so a missing
                    // or non-numeric value throws. The first argument is 1 where the search screen
                    // passes 0.
                    addToCartDialog = AddToCartDialog.newInstance(1, id, Long.parseLong(productDetails.get("fcategory_id")), Double.valueOf(productDetails.get("fprice")), Double.valueOf(productDetails.get("fqty")), productDetails.get("fpack").toString(), Double.valueOf(productDetails.get("fminorder")));
                    addToCartDialog.show(getActivity().getSupportFragmentManager(), "AddToCartDialogEdit");
                    return true;
                }
            };
            productList.setOnItemLongClickListener(onLongClickListener);
            // initLoader attaches to any existing loader; the restartLoader at the end of this
            // method then forces a fresh query so the list matches the database.
            getActivity().getSupportLoaderManager().initLoader(0, null, this);
            ConstraintLayout cartproductsbar = (ConstraintLayout) getActivity().findViewById(R.id.cartdetailorder);
            cartproductsbar.setBackgroundColor(AppHelper.getInstance().getSecondaryColor());
            Button orderButton = (Button) getActivity().findViewById(R.id.cartorder);
            orderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOrderDialog();
                }
            });
            Button clearButton = (Button) getActivity().findViewById(R.id.cartclear);
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showClearDialog();
                }
            });
            getActivity().getSupportLoaderManager().restartLoader(0, null, this);
        }
    }

    public void removeItem(long productId) {
        AppHelper.getInstance().getOrderDatabase().deleteCartProduct(cartId, productId);
        AppHelper.getInstance().refreshOrderTotals();
        getActivity().supportInvalidateOptionsMenu();
        updateCartSummary();
        getActivity().getSupportLoaderManager().restartLoader(0, null, this);
        // The name comes from productDetails, i.e. the row last long-pressed, not from a lookup by
        // productId.
        Toast.makeText(getActivity().getApplicationContext(), "Удален товар: \n" + productDetails.get("fname"), Toast.LENGTH_SHORT).show();
    }

    public void updateQuantity(long productId, Double qty, Double price) {
        // The price is stored as the caller passes it, and the amount becomes qty times price.
        AppHelper.getInstance().getOrderDatabase().updateOrderProductQty(cartId, productId, qty, price);
        // Totals are refreshed before the summary and menu so both show the new quantity.
        AppHelper.getInstance().refreshOrderTotals();
        getActivity().supportInvalidateOptionsMenu();
        updateCartSummary();
        getActivity().getSupportLoaderManager().restartLoader(0, null, this);
        Toast.makeText(getActivity().getApplicationContext(), "Изменено кол-во товара: \n" + productDetails.get("fname"), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // swapCursor returns the old cursor without closing it, leaving its lifetime to the loader
        // manager.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Detaches the adapter from the list rather than swapping in a null cursor.
        productList.setAdapter(null);
    }

    void showClearDialog(){
        dialogBuilder=new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.dialog_title_question);
        dialogBuilder.setMessage(R.string.dialog_cart_clear_message);
        dialogBuilder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearCart();
            }
        });
        dialogBuilder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialogBuilder.setCancelable(true);
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        dialogBuilder.show();

    }

    void showOrderDialog(){
        dialogBuilder=new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.dialog_title_question);
        dialogBuilder.setMessage(R.string.dialog_cart_order_message);
        dialogBuilder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                placeOrder();
            }
        });
        dialogBuilder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialogBuilder.setCancelable(true);
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        dialogBuilder.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupCartList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            param1 = getArguments().getString("param1");
            param2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cart, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the summary on each resume so totals changed on other screens are shown.
        updateCartSummary();
    }

    /**
     * Static, so the background load holds no reference to the fragment; it reaches the database
     * through the AppHelper singleton instead.
     */
    static class CartLoader extends CursorLoader {
        public CartLoader(Context context) {
            super(context);
        }

        // Loads the cart rows in the background
        @Override
        public Cursor loadInBackground() {
            return AppHelper.getInstance().getOrderDatabase().getCartProductsCursor();
        }
    }

    /**
     * bindView is overridden without calling the superclass, so the from/to mapping given to the
     * constructor is never applied; every field is set by hand.
     */
    class CartProductAdapter extends SimpleCursorAdapter {
        ImageLoader imageLoader = AppHelper.getInstance().getImageLoader();

        public CartProductAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView productName = (TextView) view.findViewById(R.id.cartproductname);
            productName.setText(cursor.getString(cursor.getColumnIndex("fname")));
            TextView productPrice = (TextView) view.findViewById(R.id.cartproductprice);
            // For example, fqty "3" and famount 450.0 give "3 поз. Сумма: " followed by
            // formatPrice(450.0).
            productPrice.setText(cursor.getString(cursor.getColumnIndex("fqty")) + " поз. Сумма: " + AppHelper.getInstance().formatPrice(cursor.getDouble(cursor.getColumnIndex("famount"))));
            CustomNetworkImageView productImageUrl = (CustomNetworkImageView) view.findViewById(R.id.cartproductimg);
            productImageUrl.setDefaultImageResId(R.mipmap.no_image);
            productImageUrl.setErrorImageResId(R.mipmap.no_image);
            // The photo name is fnumber plus ".jpg"; a cached local file is used in preference to
            // a network request.
            String photoName = cursor.getString(cursor.getColumnIndex("fnumber")) + ".jpg";
            if (new File(imageDirectory + photoName).exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap photo = BitmapFactory.decodeFile(imageDirectory + photoName, options);
                productImageUrl.setLocalImageBitmap(photo);
            } else {
                // Refetches the loader if it was null when the adapter was built.
                if (imageLoader == null) {
                    imageLoader = AppHelper.getInstance().getImageLoader();
                }
                productImageUrl.setImageUrl(AppHelper.getInstance().buildImageUrl(productImageUrl, cursor.getString(cursor.getColumnIndex("fnumber")), "", true), imageLoader);
            }
        }
    }
}
