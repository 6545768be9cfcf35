/*
 * Shows one stored order in two tabs, its info form and its lines, and offers send, accept and
 * cart actions in the toolbar. The order row read in onCreate decides the title, which actions are
 * shown and whether edits are saved. Changes on the lines page come back through the
 * AddToCartListener callbacks and are pushed into the info page. Send and accept write to the
 * database and call recreate so every part reloads that row.
 */
package ru.ralbevel.ezcatalog_id00581.OrderDetail;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.tabs.TabLayout;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import ru.ralbevel.ezcatalog_id00581.AppHelper;
import ru.ralbevel.ezcatalog_id00581.Helper.ThemedActivity;
import ru.ralbevel.ezcatalog_id00581.R;
import ru.ralbevel.ezcatalog_id00581.dialogs.AddToCartDialog;

/**
 * One order, "OrderID": its info page and its lines page. An order without a number can be
 * edited and sent to the server; an order whose invoice waits for the client can be accepted.
 */
public class OrderDetailActivity extends ThemedActivity implements AddToCartDialog.AddToCartListener {
    /**
     * Read once per creation from the database; after a send or accept the activity is recreated,
     * so this map matches the stored row again.
     */
    public HashMap<String, String> orderData;
    private long orderId;
    private OrderDetailPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        orderId = getIntent().getLongExtra("OrderID", 0);
        orderData = AppHelper.getInstance().getOrderDatabase().getOrderDetails(orderId);
        // For an unsent order fnumber is empty, so the title is only the order title string.
        getSupportActionBar().setTitle(getString(R.string.title_activity_order) + " " + orderData.get("fnumber"));

        ViewPager pager = findViewById(R.id.orderdetail_pager);
        pagerAdapter = new OrderDetailPagerAdapter(getSupportFragmentManager(), 2, orderId);
        pager.setAdapter(pagerAdapter);
        TabLayout tabs = findViewById(R.id.orderdetail_tabs);
        // setupWithViewPager rebuilds the tabs from the adapter, so the tab texts must be set
        // after it or they would be replaced.
        tabs.setupWithViewPager(pager);
        tabs.getTabAt(0).setText(R.string.title_activity_order);
        tabs.getTabAt(1).setText(R.string.title_order_lines);
    }

    private boolean isUnsent() {
        // An empty order number marks an order not yet sent; only such orders are saved on pause
        // and offer the send action.
        return orderData.get("fnumber").isEmpty();
    }

    @Override
    protected void onPause() {
        // The info page is saved only while it is resumed, when its form exists; sent orders are
        // not saved here.
        if (isUnsent() && pagerAdapter.orderInfoFragment != null && pagerAdapter.orderInfoFragment.isResumed()) {
            pagerAdapter.orderInfoFragment.saveOrder();
        }
        super.onPause();
    }

    @Override
    public void onAddToCart(DialogFragment dialog, long aPid, long aCid, Double aQty, Double aPrice, Double aTotal) {
        // Only the edit dialog changes a line here; a dialog with any other tag is just dismissed.
        if ("AddToCartDialogEdit".equals(dialog.getTag())) {
            pagerAdapter.productsFragment.updateCartItem(aPid, aQty, aPrice);
            refreshInfo();
        }
        dialog.dismiss();
    }

    @Override
    public void onRemoveItem(DialogFragment dialog, long aPid) {
        pagerAdapter.productsFragment.removeItem(aPid);
        refreshInfo();
        dialog.dismiss();
    }

    /** The info page shows the totals that a line change wrote; what was typed there is saved first. */
    private void refreshInfo() {
        if (pagerAdapter.orderInfoFragment != null && pagerAdapter.orderInfoFragment.isResumed()) {
            pagerAdapter.orderInfoFragment.saveOrder();
            pagerAdapter.orderInfoFragment.fillForm();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_order_detail, menu);
        menu.findItem(R.id.order_send).setVisible(isUnsent());
        menu.findItem(R.id.order_accept).setVisible(AppHelper.statusWaitingClient.equals(orderData.get("fstate_name")));
        // The total is truncated: 2.5 shows 2, and 0.5 gives 0, which passes Integer.MIN_VALUE so
        // ActionItemBadge hides the badge.
        int count = (int) AppHelper.getInstance().getTotalQuantity();
        ActionItemBadge.update(this, menu.findItem(R.id.cart), FontAwesome.Icon.faw_shopping_cart,
                ActionItemBadge.BadgeStyles.DARK_GREY, count > 0 ? count : Integer.MIN_VALUE);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.cart) {
            AppHelper.getInstance().openCart();
            return true;
        }
        if (id == R.id.order_send) {
            // Saving first puts what was typed into the database, which getOrderJson reads when
            // the request is built.
            if (pagerAdapter.orderInfoFragment != null && pagerAdapter.orderInfoFragment.isResumed()) {
                pagerAdapter.orderInfoFragment.saveOrder();
            }
            sendOrder();
            return true;
        }
        if (id == R.id.order_accept) {
            // finalizeOrder runs before the status change. recreate then rereads the row, so the
            // accept action disappears once the stored state is no longer the waiting one.
            AppHelper.getInstance().getOrderDatabase().finalizeOrder(orderId);
            AppHelper.getInstance().getOrderDatabase().saveOrderStatus(orderId, 0, AppHelper.statusConfirmedByClient, "", "", false, "", null);
            // The loader outlives recreate(); without this the lines page gets its old cursor back.
            getSupportLoaderManager().destroyLoader(0);
            recreate();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the order's JSON; the server's number and order id are stored, so the status sync finds
     * the order by that id.
     */
    private void sendOrder() {
        final AppHelper app = AppHelper.getInstance();
        app.addRequest(new StringRequest(Request.Method.POST, app.exchangeUrl2, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    // A reply with error false carries the new number; recreate rereads the row so
                    // the title shows it and the send action disappears.
                    if (!jObj.getBoolean("error")) {
                        app.getOrderDatabase().updateOrderNumberSync(orderId, jObj.getString("order_id"), jObj.getString("number"));
                        recreate();
                    } else {
                        Toast.makeText(getApplicationContext(), jObj.getString("error_msg"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(AppHelper.TAG, "Send Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(), R.string.order_send_error, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Built when Volley assembles the body, so the order JSON reflects the database at
                // send time, including the save done just before.
                Map<String, String> params = new HashMap<String, String>();
                params.put("task", "order_send");
                params.put("pass", app.apiPass);
                params.put("dev_id", String.valueOf(app.deviceId));
                // The device token is made for this task name, matching the task parameter.
                params.put("dev_token", app.createDeviceToken("order_send"));
                params.put("order", app.getOrderDatabase().getOrderJson(orderId, String.valueOf(app.deviceId)).toString());
                return params;
            }
        }, "order_send");
    }
}
