/*
 * Robolectric tests of the app's exchange with the ExchangeServer rule: device registration on
 * first start, sending an order, and the order-status sync that updates orders, their history and
 * notifications. sendOrder is shared by the status tests. It waits until the device has an id and
 * a session, builds an order from a one-line cart and sends it from the order screen. Background
 * work is awaited with waitFor, or with a fixed settle when a test checks that nothing changes.
 */
package ru.ralbevel.ezcatalog_id00581;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.ralbevel.ezcatalog_id00581.ExchangeServer.waitFor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import ru.ralbevel.ezcatalog_id00581.OrderDetail.OrderDetailActivity;

/** Device registration, sessions, sending an order and the order-status sync. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Rule
    public final ExchangeServer server = new ExchangeServer();

    @Test
    public void firstStartRegistersTheDeviceOnceAndKeepsItsId() throws Exception {
        // This test uses pointApp, not openApp, and InitActivity then runs the first start that
        // registers the device.
        AppHelper app = server.pointApp();
        Robolectric.buildActivity(InitActivity.class).setup();
        waitFor(() -> app.deviceId != 0);
        // The device id is kept in order constant 30.
        assertEquals(String.valueOf(app.deviceId), app.getOrderDatabase().getConstValue(30L));
        // After a pause, a fresh registration request receives device_id 2, which shows the app
        // registered exactly once and took the first id.
        ExchangeServer.settle(1000);
        JSONObject next = new JSONObject(server.post("update/exchange2", "task=device_register&pass=ezcatalog-demo-key&dev_uid=x&dev_type=ANDROID&dev_info="));
        assertEquals("2", next.getString("device_id"));
    }

    /** An order with one line, sent to the server from the order screen. */
    static long sendOrder(AppHelper app) throws Exception {
        // The wait requires both a nonzero device id and a non-empty session before the order is
        // built.
        waitFor(() -> app.deviceId != 0 && !AppHelper.sessionId.isEmpty());
        // The cart line has quantity 3 at price 450, which the status test later sees as an
        // invoice amount of 1350.
        app.getOrderDatabase().saveCartProduct(101, 2, "H-100", "Молоток 500 г", "Молоток слесарный", "1", 1, 450, 3, false);
        app.getCustomer().addRecord("C-001", "Иван Петров", "demo@example.com", "1", "Москва", "", "", "", "fprice", "", 0.0, 0, 0);
        long orderId = app.getOrderDatabase().createOrderFromCart(app.getCustomer().getId());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class).putExtra("OrderID", orderId);
        OrderDetailActivity screen = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.order_send));
        // A non-empty order number shows the server has accepted the order.
        waitFor(() -> !app.getOrderDatabase().getOrderDetails(orderId).get("fnumber").isEmpty());
        return orderId;
    }

    @Test
    public void statusChangeIsSavedToTheOrderAndItsHistoryAndNotified() throws Exception {
        AppHelper app = server.openApp();
        long orderId = sendOrder(app);
        // The server numbers the orders it accepts with an EZ- prefix.
        assertTrue(app.getOrderDatabase().getOrderDetails(orderId).get("fnumber").startsWith("EZ-"));
        app.syncDevice();
        // syncDevice pulls the status change. The order gets the waiting-client status and an
        // invoice amount of 3 × 450 = 1350, plus a history row with the server's comment and a
        // notification that opens OrdersActivity.
        waitFor(() -> AppHelper.statusWaitingClient.equals(app.getOrderDatabase().getOrderDetails(orderId).get("fstate_name")));
        assertEquals(AppHelper.statusWaitingClient, app.getOrderDatabase().getOrderDetails(orderId).get("fstate_name"));
        assertEquals(1350.0, Double.parseDouble(app.getOrderDatabase().getOrderDetails(orderId).get("finvoice_amount")), 0.001);
        Cursor history = app.getOrderDatabase().getDb().rawQuery("select fcomment from customer_order_state_history where forder_id=?", new String[]{String.valueOf(orderId)});
        assertTrue(history.moveToFirst());
        assertEquals("Счёт выставлен", history.getString(0));
        history.close();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(AppHelper.statusWaitingClient, shadowOf(notification).getContentText());
        assertEquals(OrdersActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aStatusChangeForAnOrderThisDeviceNoLongerHoldsLeavesTheCartAlone() throws Exception {
        AppHelper app = server.openApp();
        long orderId = sendOrder(app);
        // The sent order is deleted locally and a new cart line of quantity 2 is saved; cart lines
        // carry order id 0.
        app.getOrderDatabase().getDb().execSQL("delete from customer_order where _id=?", new Object[]{orderId});
        app.getOrderDatabase().saveCartProduct(101, 2, "H-100", "Молоток 500 г", "Молоток слесарный", "1", 1, 450, 2, false);
        app.syncDevice();
        // A fixed settle is used because success here means nothing changes: the cart keeps 2.0
        // and no history row is written for order id 0.
        ExchangeServer.settle(1500);
        Cursor cart = app.getOrderDatabase().getDb().rawQuery("select fqty from customer_order_product where forder_id=0", null);
        assertTrue(cart.moveToFirst());
        assertEquals(2.0, cart.getDouble(0), 0.001);
        cart.close();
        Cursor history = app.getOrderDatabase().getDb().rawQuery("select count(*) from customer_order_state_history where forder_id=0", null);
        history.moveToFirst();
        assertEquals(0, history.getInt(0));
        history.close();
    }

    @Test
    public void aBadDeviceTokenGetsNoStatusChanges() throws Exception {
        AppHelper app = server.openApp();
        long orderId = sendOrder(app);
        // With a stale session id, the status sync brings no change, so the order stays "Новый".
        AppHelper.sessionId = "stale";
        app.syncOrders();
        ExchangeServer.settle(1000);
        assertEquals("Новый", app.getOrderDatabase().getOrderDetails(orderId).get("fstate_name"));
    }
}
