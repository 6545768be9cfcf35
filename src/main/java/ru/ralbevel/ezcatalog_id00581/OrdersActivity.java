/*
 * Hosts the orders list. onCreate sets up the toolbar with an up button and places an
 * OrdersFragment, tagged "OrdersFragment", in the content frame. Up navigation and a shutdown flag
 * checked in onResume both finish the activity.
 */
package ru.ralbevel.ezcatalog_id00581;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import ru.ralbevel.ezcatalog_id00581.Helper.ThemedActivity;

public class OrdersActivity extends ThemedActivity {
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setTitle(R.string.title_fragment_orders);
        OrdersFragment ordersFragment = new OrdersFragment();

        FragmentTransaction ordersFragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace swaps out any fragment already in the frame, including one restored after
        // recreation, so only one OrdersFragment is shown at a time.
        ordersFragmentTransaction.replace(R.id.orders_content_frame, ordersFragment, "OrdersFragment");
        ordersFragmentTransaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is checked on every resume, so the screen closes as soon as AppHelper reports a
        // shutdown.
        if (AppHelper.getInstance().isShutdown()){
            finish();
        }
    }
}
