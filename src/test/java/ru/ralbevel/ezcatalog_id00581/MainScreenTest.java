/*
 * Drives MainActivity against the test server, with a new server for every test through the
 * ExchangeServer rule. Each test points the app at the server with openApp(), sometimes after
 * writing order constants first. It then builds the activity and waits for catalog text to appear
 * before acting. Views are found by walking the window's tree for an exact text, drawer rows are
 * clicked through their RecyclerView row, and started activities are read back one at a time from
 * the application's started-intent queue. Checks cover the drawer, back handling, the category
 * tree and grid in one and two panes, catalog, image and app updates, and choosing a customer as a
 * dealer.
 */
package ru.ralbevel.ezcatalog_id00581;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.ralbevel.ezcatalog_id00581.ExchangeServer.nextStarted;
import static ru.ralbevel.ezcatalog_id00581.ExchangeServer.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import ru.ralbevel.ezcatalog_id00581.CustomerList.CustomersActivity;
import ru.ralbevel.ezcatalog_id00581.Helper.SplitPaneLayout;
import ru.ralbevel.ezcatalog_id00581.ProductList.ProductListFragment;
import ru.ralbevel.ezcatalog_id00581.ProductList.ProductsActivity;
import ru.ralbevel.ezcatalog_id00581.data.OrderDatabase;

/** The main screen: drawer, catalog, info pages, catalog and image updates, app update, dealer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class MainScreenTest {
    /**
     * The rule starts a new server before each test and stops it after.
     */
    @Rule
    public final ExchangeServer server = new ExchangeServer();

    /**
     * Depth-first search that returns the first view whose whole text equals the given text.
     * contentEquals compares any CharSequence, styled text included, so a partial text never
     * matches.
     */
    static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the drawer row that shows this text. */
    static void clickDrawerItem(MainActivity activity, String text) {
        View row = findText(activity.getWindow().getDecorView(), text);
        assertNotNull(text, row);
        // The matched text sits inside the row; climbing until the parent is the RecyclerView
        // reaches the row's item view, which is the view clicked.
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    static View decor(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private MainActivity openMain() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for a top category name, that is, until the catalog has loaded into the screen.
        waitFor(() -> findText(decor(activity), "Инструменты") != null);
        return activity;
    }

    private static String started() throws Exception {
        // Consumes the next intent started through the application, so each call matches the click
        // just before it.
        return nextStarted().getComponent().getClassName();
    }

    @Test
    public void opensOnTheCatalogWithTheCustomerInTheHeader() throws Exception {
        // Adds a customer record before the screen opens. The header is expected to show the
        // record's organisation field, not the personal name.
        server.openApp().getCustomer().addRecord("C-001", "Иван Петров", "demo@example.com", "1", "", "", "ООО «Ромашка»", "", "fprice", "", 0.0, 0, 0);
        MainActivity activity = openMain();
        // The catalog fragment is looked up under this tag even though it is a CategoryFragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("CategoryGridFragment") instanceof ru.ralbevel.ezcatalog_id00581.catalog.CategoryFragment);
        assertNotNull(findText(decor(activity), "Крепёж"));
        assertNotNull(findText(decor(activity), "ООО «Ромашка»"));
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        server.openApp();
        MainActivity activity = openMain();
        // Each click is followed by started(), which pops that click's intent, so every assertion
        // checks exactly the screen its own click opened.
        clickDrawerItem(activity, "Поиск");
        assertEquals(SearchActivity.class.getName(), started());
        clickDrawerItem(activity, "Корзина");
        assertEquals(CartActivity.class.getName(), started());
        clickDrawerItem(activity, "Заказы");
        assertEquals(OrdersActivity.class.getName(), started());
        clickDrawerItem(activity, "Настройки");
        assertEquals(ru.ralbevel.ezcatalog_id00581.Settings.SettingsActivity.class.getName(), started());
        clickDrawerItem(activity, "Выход");
        assertEquals(LoginActivity.class.getName(), started());
        // findText matches the whole text, so this label must read exactly this, with nothing
        // after it.
        assertNotNull(findText(decor(activity), "Обновлено "));
    }

    /**
     * The same depth-first walk as findText, returning the first DrawerLayout in the window.
     */
    static DrawerLayout drawerLayout(View view) {
        if (view instanceof DrawerLayout) {
            return (DrawerLayout) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                DrawerLayout found = drawerLayout(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void backClosesTheDrawerThenReturnsToTheCatalogThenLeaves() throws Exception {
        server.openApp();
        MainActivity activity = openMain();
        DrawerLayout layout = drawerLayout(decor(activity));
        // Passing false opens the drawer without animation, so it is open at once.
        layout.openDrawer(Gravity.START, false);
        assertTrue(layout.isDrawerOpen(Gravity.START));
        activity.onBackPressed();
        // Robolectric draws nothing, so the closing slide is stepped here as a frame would
        waitFor(() -> {
            layout.computeScroll();
            return !layout.isDrawerOpen(Gravity.START);
        });
        assertTrue(!layout.isDrawerOpen(Gravity.START) && !activity.isFinishing());
        // Opening settings from the drawer leaves this activity running. The first back press must
        // not finish it; the second must.
        clickDrawerItem(activity, "Настройки");
        activity.onBackPressed();
        assertTrue(!activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void infoPageOpensFromTheDrawer() throws Exception {
        server.openApp();
        clickDrawerItem(openMain(), "Доставка и оплата");
        Intent info = nextStarted();
        // This drawer entry carries content id 2, whose text the info screen shows in info_text.
        assertEquals(2L, info.getLongExtra("ContentID", 0));
        Activity page = Robolectric.buildActivity(InfoActivity.class, info).setup().get();
        assertEquals("Доставка по городу — на следующий день.", ((TextView) page.findViewById(R.id.info_text)).getText().toString().trim());
    }

    @Test
    public void treeExpandsAndACategoryTapOpensItsProducts() throws Exception {
        server.openApp();
        MainActivity activity = openMain();
        ListView list = activity.findViewById(R.id.listView);
        // Two top categories show collapsed. Tapping the padding area of row 0 expands it to four
        // rows (two children), and a second tap collapses it again.
        assertEquals(2, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).findViewById(R.id.catalogpadding).performClick();
        assertEquals(4, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).findViewById(R.id.catalogpadding).performClick();
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is the second top category, id 4. Tapping the row itself, not its padding, opens
        // its products with the id and name as extras.
        list.performItemClick(null, 1, 0);
        Intent products = nextStarted();
        assertEquals(ProductsActivity.class.getName(), products.getComponent().getClassName());
        assertEquals(4L, products.getLongExtra("CategoryID", 0));
        assertEquals("Крепёж", products.getStringExtra("CategoryNAME"));
    }

    @Test
    public void gridModeShowsTheTopCategories() throws Exception {
        // Written before openApp() so it is read when the app loads; with this value the main
        // screen is expected to show a grid instead of the tree.
        ExchangeServer.setOrderConst(8, "0");
        server.openApp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.categorygrid);
        // The grid adapter may not be set right after setup, so the wait checks both that it
        // exists and that it holds the two top categories.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        assertEquals(2, grid.getAdapter().getCount());
        // Item 0 of the grid is the category with id 1, which the started intent must carry.
        grid.performItemClick(null, 0, 1);
        assertEquals(1L, nextStarted().getLongExtra("CategoryID", 0));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void twoPanesShowTheTappedCategorysProductsAndKeepTheSplitterAndDrawer() throws Exception {
        server.openApp();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> findText(decor(controller.get()), "Инструменты") != null);
        ListView list = controller.get().findViewById(R.id.listView);
        list.performItemClick(null, 1, 0);
        // The wait polls the fragment's category id until the tapped category, 4, is shown.
        waitFor(() -> ((ProductListFragment) controller.get().getSupportFragmentManager().findFragmentByTag("ProductsFragment")).getCategoryId() == 4);
        assertEquals(4, ((ProductListFragment) controller.get().getSupportFragmentManager().findFragmentByTag("ProductsFragment")).getCategoryId());
        ((SplitPaneLayout) controller.get().findViewById(R.id.split_twopanes)).setSplitterPosition(321);
        drawerLayout(decor(controller.get())).openDrawer(Gravity.START, false);
        controller.recreate();
        assertEquals(321, ((SplitPaneLayout) controller.get().findViewById(R.id.split_twopanes)).getSplitterPosition());
        assertTrue(drawerLayout(decor(controller.get())).isDrawerOpen(Gravity.START));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void twoPanesWithTheGridShowTheTappedCategorysProducts() throws Exception {
        ExchangeServer.setOrderConst(8, "0");
        server.openApp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.categorygrid);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        // Position 1 with id 4 is the second top category; the details pane is then expected to
        // list a product from it.
        grid.performItemClick(null, 1, 4);
        View details = activity.findViewById(R.id.details);
        waitFor(() -> findText(details, "Гайка шестигранная") != null);
        assertNotNull(findText(details, "Гайка шестигранная"));
        assertEquals(4, ((ProductListFragment) activity.getSupportFragmentManager().findFragmentByTag("ProductsFragment")).getCategoryId());
    }

    private static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns a dialog only if it is a showing AlertDialog, else null, so waitFor can poll
        // this and a dismissed dialog counts as gone.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    @Test
    public void anUpdatedCatalogIsDownloadedInstalledAndNotOfferedAgain() throws Exception {
        AppHelper app = server.openApp();
        openMain();
        // On opening, the app finds a newer catalog on the server and asks; the positive button
        // starts the download.
        waitFor(() -> latestAlert() != null);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Three products in category 4 show that the downloaded catalog has been installed.
        waitFor(() -> app.getCatalogDatabase().countProducts(4) == 3);
        assertEquals(3, app.getCatalogDatabase().countProducts(4));
        // Constant 201 is filled when the install finishes. Constant 200 must then hold the same
        // hash as catalogHash, and the completion toast must have been shown.
        waitFor(() -> !app.getOrderDatabase().getConstValue(201L).isEmpty());
        assertEquals(app.catalogHash, app.getOrderDatabase().getConstValue(200L));
        assertTrue(ShadowToast.showedToast("Загрузка завершена"));
        // Old dialogs and the in-memory hash are cleared, so the next checks only see what the
        // reloaded settings produce.
        ShadowDialog.reset();
        app.catalogHash = "";
        app.init(); // what the next start runs: the settings are loaded again
        MainActivity again = openMain();
        // Turns the looper for 1.5 s so the server's reply can arrive; with the stored hash
        // matching, no dialog may appear.
        ExchangeServer.settle(1500);
        assertEquals(null, latestAlert());
        // A manual refresh still asks the server, and reports with a toast that nothing is newer.
        again.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        waitFor(() -> ShadowToast.showedToast("Нет обновлений"));
        assertTrue(ShadowToast.showedToast("Нет обновлений"));
    }

    @Test
    public void loadImagesFetchesEachChangedImage() throws Exception {
        AppHelper app = server.openApp();
        // Both caches are emptied first, so every image on the server counts as changed and is
        // fetched.
        File products = new File(app.getImageCacheDir()), categories = new File(app.getCategoryCacheDir());
        for (File dir : new File[]{products, categories}) {
            for (File f : dir.listFiles()) {
                f.delete();
            }
        }
        clickDrawerItem(openMain(), "Загрузить изображения");
        String[] wanted = {"H-100.jpg", "H-100-2.jpg", "H-200.jpg", "E-300.jpg"};
        // Waits for a category image, the last product image and the fileslist.crc written with
        // them; after that every expected file must be non-empty.
        waitFor(() -> new File(categories, "4.jpg").exists() && new File(products, "E-300.jpg").exists() && new File(products, "fileslist.crc").exists());
        for (String name : wanted) {
            assertTrue(name, new File(products, name).length() > 0);
        }
        // Category images are named by category id, 1.jpg to 4.jpg.
        for (int id = 1; id <= 4; id++) {
            assertTrue(new File(categories, id + ".jpg").length() > 0);
        }
    }

    @Test
    public void aNewerAppIsDownloadedAndHandedToTheInstaller() throws Exception {
        AppHelper app = server.openApp();
        // Opening the main screen is enough for the app to find a newer package and download it.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // the package stays in the app's own cache; the installer reads it through the app's provider
        assertEquals("content", install.getData().getScheme());
        // The read grant is what lets the installer open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The package is saved in the app's cache under download/catalog.apk.
        assertTrue(new File(app.getCacheDir(), "download/catalog.apk").length() > 0);
        // Reading one byte through the content resolver shows the provider serves the file.
        // ExchangeServer clears FileProvider's cached paths so they resolve to this test's
        // folders.
        assertTrue(app.getContentResolver().openInputStream(install.getData()).read() != -1);
    }

    @Test
    public void aDealerChoosesACustomerWhoIsCheckedAppliedAndRepricesTheCart() throws Exception {
        // Order constant 6 gets the same value, 77, as the last field of both saved customers. The
        // customers are saved before openApp(), so the chooser lists both.
        ExchangeServer.setOrderConst(6, "77");
        OrderDatabase orders = new OrderDatabase(RuntimeEnvironment.getApplication());
        orders.saveCustomer("X-9", "Другой клиент", "other@example.com", "0", "", "", "", "", "fprice", "", 0.0, 0, 77);
        orders.saveCustomer("C-001", "Иван Петров", "demo@example.com", "1", "", "", "", "", "fprice", "", 0.0, 0, 77);
        orders.close();
        AppHelper app = server.openApp();
        // One cart line at price 450 is in place before the customer is chosen.
        app.getOrderDatabase().saveCartProduct(101, 2, "H-100", "Молоток 500 г", "Молоток слесарный", "1", 1, 450, 2, false);
        MainActivity activity = openMain();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.select_customer));
        // The main screen starts the chooser for a result, and its intent is replayed into a
        // CustomersActivity built here.
        Intent pick = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity chooser = Robolectric.buildActivity(CustomersActivity.class, pick).setup().get();
        ListView list = chooser.findViewById(R.id.customerslist);
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 picks the second customer, and the chooser's result intent is then delivered
        // back to the main activity as RESULT_OK.
        list.performItemClick(null, 1, 1);
        org.robolectric.Shadows.shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(chooser).getResultIntent());
        waitFor(() -> ShadowToast.showedToast("Выбран клиент: Иван Петров"));
        // The header name now comes from the chosen customer's organisation field.
        assertEquals("ООО «Ромашка»", app.getCustomer().getDisplayName());
        Cursor cart = app.getOrderDatabase().getCartProductsCursor();
        cart.moveToFirst();
        // Choosing the customer has repriced the cart line from 450 to 420.
        assertEquals(420.0, cart.getDouble(cart.getColumnIndexOrThrow("fprice")), 0.001);
        cart.close();
    }
}
