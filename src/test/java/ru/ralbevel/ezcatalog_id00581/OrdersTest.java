/*
 * Drives the cart, orders, order detail, customer detail, settings and discount screens against
 * the test server, whose URL the @Before method writes into the app for every test. Helpers fill a
 * fixed two-line cart, log a customer in and create orders straight in the order database, so each
 * test starts on the screen it checks. Screens are built with Robolectric from explicit intents
 * and confirmed through the latest AlertDialog. They are then checked on screen and in the order
 * and catalog databases after pause() or a save button stores them.
 */
package ru.ralbevel.ezcatalog_id00581;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.ralbevel.ezcatalog_id00581.ExchangeServer.nextStarted;
import static ru.ralbevel.ezcatalog_id00581.ExchangeServer.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;

import ru.ralbevel.ezcatalog_id00581.OrderDetail.OrderDetailActivity;
import ru.ralbevel.ezcatalog_id00581.ProductDetail.ProductDetailActivity;
import ru.ralbevel.ezcatalog_id00581.Settings.CustomerDiscountActivity;
import ru.ralbevel.ezcatalog_id00581.Settings.SettingsActivity;

/** Cart, orders, order detail, sending and accepting, customer details, settings and discounts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class OrdersTest {
    @Rule
    public final ExchangeServer server = new ExchangeServer();
    /**
     * The app helper returned by openApp(), shared by the helpers below and by every test.
     */
    private AppHelper app;

    @Before
    public void openApp() {
        // Runs before every test, so the app's databases are open and point at this test's server.
        app = server.openApp();
    }

    private void logIn() {
        // Adds the customer record that the other screens treat as logged in; the city, Москва, is
        // checked later by the customer detail test.
        app.getCustomer().addRecord("C-001", "Иван Петров", "demo@example.com", "1", "Москва", "+7 900", "", "", "fprice", "", 0.0, 0, 0);
    }

    private void fillCart() {
        // Two lines: 2 at 450 and 4 at 120, so 2 × 450 + 4 × 120 = 900 + 480 = 1380, the total the
        // tests expect.
        app.getOrderDatabase().saveCartProduct(101, 2, "H-100", "Молоток 500 г", "Молоток слесарный", "1", 1, 450, 2, false);
        app.getOrderDatabase().saveCartProduct(102, 2, "H-200", "Отвёртка PH2", "Отвёртка крестовая", "2", 2, 120, 4, false);
        // Recomputes the totals the screens read, since the lines were written straight to the
        // database.
        app.refreshOrderTotals();
    }

    private static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent intent(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    @Test
    public void theCartListsLinesEditsRemovesAndClears() throws Exception {
        fillCart();
        CartActivity cart = open(CartActivity.class, intent(CartActivity.class));
        assertEquals("Корзина", cart.getSupportActionBar().getTitle().toString());
        ListView lines = cart.findViewById(R.id.cartproductslist);
        // The list may fill after setup, so the wait checks both the adapter and its two lines;
        // the summary must then contain the 1380 total.
        waitFor(() -> lines.getAdapter() != null && lines.getAdapter().getCount() == 2);
        assertTrue(((TextView) cart.findViewById(R.id.cartresults)).getText().toString().contains(app.formatPrice(1380.0)));
        lines.performItemClick(null, 0, lines.getAdapter().getItemId(0));
        assertEquals(ProductDetailActivity.class.getName(), nextStarted().getComponent().getClassName());
        // A long click opens the line's dialog, whose neutral button deletes the line.
        lines.getOnItemLongClickListener().onItemLongClick(lines, null, 0, lines.getAdapter().getItemId(0));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        waitFor(() -> lines.getAdapter().getCount() == 1);
        assertEquals(1, lines.getAdapter().getCount());
        // Clearing asks first. After confirmation the summary shows the empty-cart text and the
        // order button is gone.
        cart.findViewById(R.id.cartclear).performClick();
        positive();
        assertEquals(cart.getString(R.string.cart_empty), ((TextView) cart.findViewById(R.id.cartresults)).getText().toString());
        assertEquals(View.GONE, cart.findViewById(R.id.cartorder).getVisibility());
    }

    @Test
    public void orderingFromTheCartCreatesAndOpensTheOrderOrAsksToLogIn() throws Exception {
        fillCart();
        CartActivity cart = open(CartActivity.class, intent(CartActivity.class));
        // With no customer yet, the confirmed order leads to the login screen with backMode 1.
        cart.findViewById(R.id.cartorder).performClick();
        positive();
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(1, login.getIntExtra("backMode", -1));
        logIn();
        // Once logged in, the same confirmation creates the order and opens its detail by OrderID.
        cart.findViewById(R.id.cartorder).performClick();
        positive();
        Intent order = nextStarted();
        assertEquals(OrderDetailActivity.class.getName(), order.getComponent().getClassName());
        HashMap<String, String> data = app.getOrderDatabase().getOrderDetails(order.getLongExtra("OrderID", 0));
        assertEquals("Новый", data.get("fstate_name"));
        assertEquals("1", data.get("fpayment_id"));
        assertEquals("1", data.get("fshipping_id"));
        // Ordering empties the cart, so the total quantity drops to zero.
        assertEquals(0.0, app.getTotalQuantity(), 0.001);
    }

    private long placeOrder() {
        logIn();
        fillCart();
        // Creates the order from the cart in the database, without the cart screen, and returns
        // its id.
        return app.getOrderDatabase().createOrderFromCart(app.getCustomer().getId());
    }

    @Test
    public void theOrdersListShowsTheCustomersOrdersAndOpensOne() throws Exception {
        long orderId = placeOrder();
        OrdersActivity orders = open(OrdersActivity.class, intent(OrdersActivity.class));
        assertEquals("Заказы", orders.getSupportActionBar().getTitle().toString());
        ListView list = orders.findViewById(R.id.orderslist);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // An unsent order shows the not-sent label instead of a number, the state "Новый" and the
        // 1380 total.
        assertEquals(orders.getString(R.string.order_not_sent), ((TextView) row.findViewById(R.id.ordernumber)).getText().toString());
        assertEquals("Новый", ((TextView) row.findViewById(R.id.orderstate)).getText().toString());
        assertEquals(app.formatPrice(1380.0), ((TextView) row.findViewById(R.id.orderamount)).getText().toString());
        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
        assertEquals(orderId, nextStarted().getLongExtra("OrderID", 0));
    }

    private static ActivityController<OrderDetailActivity> openOrder(long orderId) {
        // Built with the OrderID extra the detail screen reads; setup() takes it to resumed, so a
        // later pause() saves edits.
        return Robolectric.buildActivity(OrderDetailActivity.class, intent(OrderDetailActivity.class).putExtra("OrderID", orderId)).setup();
    }

    @Test
    public void anUnsentOrdersInfoIsEditedAndSaved() throws Exception {
        long orderId = placeOrder();
        ActivityController<OrderDetailActivity> controller = openOrder(orderId);
        OrderDetailActivity screen = controller.get();
        assertEquals("Иван Петров", ((TextView) screen.findViewById(R.id.orderclient)).getText().toString());
        assertEquals(app.formatPrice(1380.0), ((TextView) screen.findViewById(R.id.ordersum)).getText().toString());
        // The address field stays hidden until a shipping method that needs it is chosen.
        assertEquals(View.GONE, screen.findViewById(R.id.orderdetail_address).getVisibility());
        ((Spinner) screen.findViewById(R.id.orderpaymentmethod)).setSelection(1);
        Spinner shipping = screen.findViewById(R.id.ordershippingmethod);
        shipping.setSelection(1);
        // The listener is called directly with position 1 and id 2, as a user's choice would, so
        // the address field is shown at once.
        shipping.getOnItemSelectedListener().onItemSelected(shipping, null, 1, 2);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.orderdetail_address).getVisibility());
        ((EditText) screen.findViewById(R.id.orderdetail_address)).setText("ул. Ленина, 1");
        ((EditText) screen.findViewById(R.id.orderdetail_annotation)).setText("до обеда");
        // Pausing saves the edits, and the chosen position 1 in each spinner is stored as id "2".
        controller.pause();
        HashMap<String, String> data = app.getOrderDatabase().getOrderDetails(orderId);
        assertEquals("2", data.get("fpayment_id"));
        assertEquals("2", data.get("fshipping_id"));
        assertEquals("ул. Ленина, 1", data.get("fcustomer_addr"));
        assertEquals("до обеда", data.get("fannotation"));
    }

    @Test
    public void anUnsentOrdersLinesAreEditedAndRemovedOneByOneAfterARecreation() throws Exception {
        long orderId = placeOrder();
        ActivityController<OrderDetailActivity> controller = openOrder(orderId);
        controller.recreate(); // the phone is turned: the pages are restored, not made anew
        OrderDetailActivity screen = controller.get();
        ((ViewPager) screen.findViewById(R.id.orderdetail_pager)).setCurrentItem(1);
        ListView lines = screen.findViewById(R.id.orderdetail_productlist);
        waitFor(() -> lines.getAdapter() != null && lines.getAdapter().getCount() == 2);
        // Row order is not fixed, so the hammer's row is found by its fname column.
        int hammer = "Молоток слесарный".equals(((android.database.Cursor) lines.getAdapter().getItem(0)).getString(
                ((android.database.Cursor) lines.getAdapter().getItem(0)).getColumnIndexOrThrow("fname"))) ? 0 : 1;
        long rowId = lines.getAdapter().getItemId(hammer);
        lines.getOnItemLongClickListener().onItemLongClick(lines, null, hammer, rowId);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // One tap on increase raises that line from 2 to 3: 3 × 450 + 4 × 120 = 1830, with
        // quantity 3 + 4 = 7.
        dialog.findViewById(R.id.adtc_button_inc).performClick();
        positive();
        assertEquals(1830.0, Double.parseDouble(app.getOrderDatabase().getOrderDetails(orderId).get("famount")), 0.001);
        // Quantities may be shown as doubles, so ".0" is dropped before comparing.
        assertEquals("7", ((TextView) screen.findViewById(R.id.orderqty)).getText().toString().replace(".0", ""));
        assertEquals(app.formatPrice(1830.0), ((TextView) screen.findViewById(R.id.ordersum)).getText().toString());
        lines.getOnItemLongClickListener().onItemLongClick(lines, null, hammer, rowId);
        // Waits for a new dialog, not the one already confirmed, before pressing its neutral
        // button, which removes the line.
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        // With that line gone, only 4 × 120 = 480 remains.
        assertEquals("4", app.getOrderDatabase().getOrderDetails(orderId).get("fqty").replace(".0", ""));
        assertEquals(480.0, Double.parseDouble(app.getOrderDatabase().getOrderDetails(orderId).get("famount")), 0.001);
        assertEquals("4", ((TextView) screen.findViewById(R.id.orderqty)).getText().toString().replace(".0", ""));
        assertEquals(app.formatPrice(480.0), ((TextView) screen.findViewById(R.id.ordersum)).getText().toString());
        ((EditText) screen.findViewById(R.id.orderdetail_annotation)).setText("после обеда");
        controller.pause();
        // The annotation typed after the recreation is still saved on pause.
        assertEquals("после обеда", app.getOrderDatabase().getOrderDetails(orderId).get("fannotation"));
    }

    @Test
    public void theClientAcceptsTheServersInvoice() throws Exception {
        // SyncTest.sendOrder returns an order id. Syncing then waits until the server's reply has
        // moved the order to the waiting-for-client state.
        long orderId = SyncTest.sendOrder(app);
        app.syncDevice();
        waitFor(() -> AppHelper.statusWaitingClient.equals(app.getOrderDatabase().getOrderDetails(orderId).get("fstate_name")));
        // the manager invoiced 2 of the 3 hammers ordered
        app.getOrderDatabase().getDb().execSQL("UPDATE customer_order_product SET finvoice_qty=2, finvoice_amount=900 WHERE forder_id=?", new Object[]{orderId});
        ActivityController<OrderDetailActivity> controller = openOrder(orderId);
        OrderDetailActivity screen = controller.get();
        ((ViewPager) screen.findViewById(R.id.orderdetail_pager)).setCurrentItem(1);
        waitFor(() -> ((ListView) screen.findViewById(R.id.orderdetail_productlist)).getCount() == 1);
        // The menu is built by hand, inflated and passed through onCreateOptionsMenu, so item
        // visibility reflects this order's state.
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(screen);
        screen.getMenuInflater().inflate(R.menu.menu_order_detail, menu);
        screen.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.order_accept).isVisible());
        assertFalse(menu.findItem(R.id.order_send).isVisible());
        // Accepting adopts the invoiced figures as the order's own: the amount becomes 900 (2 ×
        // 450) and the invoice amount is set to zero.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.order_accept));
        HashMap<String, String> data = app.getOrderDatabase().getOrderDetails(orderId);
        assertEquals(AppHelper.statusConfirmedByClient, data.get("fstate_name"));
        assertEquals(0.0, Double.parseDouble(data.get("finvoice_amount")), 0.001);
        assertEquals(900.0, Double.parseDouble(data.get("famount")), 0.001);
        ShadowLooper.idleMainLooper(); // the recreation that recreate() posts
        // recreate() made a new activity, so the views are fetched again through the controller.
        ListView lines = controller.get().findViewById(R.id.orderdetail_productlist);
        waitFor(() -> lines.getAdapter() != null && lines.getCount() == 1);
        View row = lines.getAdapter().getView(0, null, lines);
        // The row reads the line count and sum; ".0 " is removed in case the count is shown as a
        // double.
        assertEquals("2 поз. Сумма: " + app.formatPrice(900.0), ((TextView) row.findViewById(R.id.orderproductprice)).getText().toString().replace(".0 ", " "));
    }

    @Test
    public void customerDetailsAreEditedAndSavedWithTheFieldsTheFlagsShow() throws Exception {
        logIn();
        // With showInn at 0, the register_orgninn field on the customer detail screen must be
        // hidden.
        app.showInn = 0;
        SettingsActivity settings = open(SettingsActivity.class, intent(SettingsActivity.class));
        assertEquals("Настройки", settings.getSupportActionBar().getTitle().toString());
        settings.findViewById(R.id.settings_btn_customerdetail).performClick();
        Intent details = nextStarted();
        // Settings opens the customer detail screen with DataMode 0.
        assertEquals(0, details.getIntExtra("DataMode", -1));
        CustomerDetailActivity screen = open(CustomerDetailActivity.class, details);
        assertEquals("Данные покупателя", screen.getTitle().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.register_orgninn).getVisibility());
        assertEquals("Москва", ((EditText) screen.findViewById(R.id.register_city)).getText().toString());
        ((EditText) screen.findViewById(R.id.register_city)).setText("Тула");
        screen.findViewById(R.id.btnsave).performClick();
        // Saving writes the edited city to the customer row with the logged-in id.
        assertEquals("Тула", app.getOrderDatabase().getCustomer(app.getCustomer().getId()).get("fcity"));
    }

    @Test
    public void settingsTurnNetworkImagesOffAndOpenAbout() throws Exception {
        SettingsActivity settings = open(SettingsActivity.class, intent(SettingsActivity.class));
        // No customer is logged in here, so the customer detail button is hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.settings_btn_customerdetail).getVisibility());
        CheckBox images = settings.findViewById(R.id.settings_download_images);
        assertTrue(images.isChecked());
        // Unchecking switches syncEnabled off at once and stores "0" in order constant 101.
        images.setChecked(false);
        assertEquals(0, app.syncEnabled);
        assertEquals("0", app.getOrderDatabase().getConstValue(101L));
        settings.findViewById(R.id.settings_btn_about).performClick();
        Activity about = open(AboutActivity.class, nextStarted());
        // The about screen formats the version, "1.0" here, into its string.
        assertEquals(about.getString(R.string.about_version, "1.0"), ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void discountsAreSavedAndAppliedToPrices() throws Exception {
        SettingsActivity settings = open(SettingsActivity.class, intent(SettingsActivity.class));
        settings.findViewById(R.id.setting_btn_customerdiscount).performClick();
        CustomerDiscountActivity screen = open(CustomerDiscountActivity.class, nextStarted());
        assertEquals("Скидки", screen.getTitle().toString());
        ((EditText) screen.findViewById(R.id.setting_discountcatalog)).setText("3");
        ListView tree = screen.findViewById(R.id.listView);
        // Expanding row 0 makes row 1 its first child, category 2. A "-" is typed into its field
        // first and then replaced, and only the final 10 is saved.
        tree.getAdapter().getView(0, null, tree).findViewById(R.id.catalogpadding).performClick();
        View handTools = tree.getAdapter().getView(1, null, tree);
        ((EditText) handTools.findViewById(R.id.cat_p_count)).setText("-");
        ((EditText) handTools.findViewById(R.id.cat_p_count)).setText("10");
        screen.findViewById(R.id.btnsave).performClick();
        assertEquals("3.0", app.getOrderDatabase().getConstValue(104L));
        // Category values are stored as "id:value;" entries.
        assertEquals("2:10.0;", app.getOrderDatabase().getConstValue(105L));
        // The values add and raise the price: a product in category 2 gets 3 + 10 = 13, so 450 ×
        // 1.13. One in category 3 gets only the catalog's 3, so 3500 × 1.03.
        assertEquals(450.0 * 1.13, app.getCatalogDatabase().getProductPrice(101, 2), 0.001);
        assertEquals(3500.0 * 1.03, app.getCatalogDatabase().getProductPrice(103, 3), 0.001);
    }

    @Test
    public void theDiscountTreeIsThereInGridModeToo() {
        // treeMode 0 and cleared categories leave no loaded tree, yet the discount screen must
        // still build and show its two top rows.
        app.treeMode = 0;
        app.categories = null;
        CustomerDiscountActivity screen = open(CustomerDiscountActivity.class, intent(CustomerDiscountActivity.class));
        assertEquals(2, ((ListView) screen.findViewById(R.id.listView)).getAdapter().getCount());
    }
}
