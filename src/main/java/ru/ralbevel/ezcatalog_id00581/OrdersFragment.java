/*
 * Fills a list from the order database's orders cursor with a SimpleCursorAdapter. The cursor is
 * replaced on every resume, so returning from an order shows its new state. A tap opens
 * OrderDetailActivity with the tapped row's id.
 */
package ru.ralbevel.ezcatalog_id00581;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;

import ru.ralbevel.ezcatalog_id00581.OrderDetail.OrderDetailActivity;

/**
 * The customer's orders, newest first: number, date, state and sum. A tap opens the order.
 */
public class OrdersFragment extends Fragment {
    private SimpleCursorAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_orders, container, false);
        ListView list = root.findViewById(R.id.orderslist);
        list.setEmptyView(root.findViewById(R.id.orders_empty));
        // Created without a cursor and with flag 0, so it neither requeries nor observes content;
        // fresh data arrives only through onResume.
        adapter = new SimpleCursorAdapter(getActivity(), R.layout.fragment_orders_row, null,
                new String[]{"fnumber", "fdate", "fstate_name", "famount"},
                new int[]{R.id.ordernumber, R.id.orderdate, R.id.orderstate, R.id.orderamount}, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int column) {
                // Amounts are formatted by the app rather than shown as the raw double.
                if (view.getId() == R.id.orderamount) {
                    ((TextView) view).setText(AppHelper.getInstance().formatPrice(cursor.getDouble(column)));
                    return true;
                }
                // Empty numbers, which mark orders not yet sent, show a fixed label. Returning
                // false for every other view keeps the adapter's default text binding.
                if (view.getId() == R.id.ordernumber && cursor.getString(column).isEmpty()) {
                    ((TextView) view).setText(R.string.order_not_sent);
                    return true;
                }
                return false;
            }
        });
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
                // For a cursor adapter the id is the row's _id, so the cursor's _id column is the
                // order id passed on.
                intent.putExtra("OrderID", id);
                startActivity(intent);
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // swapCursor hands back the old cursor without closing it, so it is closed here.
        Cursor old = adapter.swapCursor(AppHelper.getInstance().getOrderDatabase().getOrdersCursor());
        if (old != null) {
            old.close();
        }
    }
}
