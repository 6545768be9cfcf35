/*
 * Lists the display names of the children of the app's current customer record. A tap finishes the
 * screen with RESULT_OK and that child's id in the result intent.
 */
package ru.ralbevel.ezcatalog_id00581.CustomerList;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.ralbevel.ezcatalog_id00581.AppHelper;
import ru.ralbevel.ezcatalog_id00581.Helper.OrderItem;
import ru.ralbevel.ezcatalog_id00581.Helper.ThemedActivity;
import ru.ralbevel.ezcatalog_id00581.R;

/**
 * A dealer's customers; the one tapped goes back to the caller as "CustomerID".
 */
public class CustomersActivity extends ThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customers);
        setTitle(R.string.title_activity_customers);
        // Final because the click listener reads it. The names list is built from it in the same
        // order, so one list position indexes both.
        final List<OrderItem> customers = AppHelper.getInstance().getCustomer().children;
        List<String> names = new ArrayList<>();
        for (OrderItem customer : customers) {
            names.add(customer.getDisplayName());
        }
        ListView list = findViewById(R.id.customerslist);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is taken from the record at the tapped position, not from the adapter's
                // row id, which for an ArrayAdapter is just the position.
                setResult(RESULT_OK, new Intent().putExtra("CustomerID", customers.get(position).getId()));
                finish();
            }
        });
    }
}
