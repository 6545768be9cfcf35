/*
 * Robolectric tests that drive the catalog's product screens against the ExchangeServer rule,
 * which supplies the app and its catalog through openApp. Most tests build ProductsActivity or
 * ProductDetailActivity with intent extras and use waitFor until background loading fills a
 * ListView. They then act on rows, menus and dialogs and check both the screen and the catalog or
 * order database. Started activities are read back with nextStarted, and dialogs are read through
 * ShadowDialog after idling the main looper so posted work runs. Helpers find rows by product
 * name, so the tests don't depend on where a product sits in the list.
 */
package ru.ralbevel.ezcatalog_id00581;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.ralbevel.ezcatalog_id00581.ExchangeServer.nextStarted;
import static ru.ralbevel.ezcatalog_id00581.ExchangeServer.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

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

import ru.ralbevel.ezcatalog_id00581.ProductDetail.ProductDetailActivity;
import ru.ralbevel.ezcatalog_id00581.ProductDetail.ProductDetailFullScreenImage;
import ru.ralbevel.ezcatalog_id00581.ProductList.Product;
import ru.ralbevel.ezcatalog_id00581.ProductList.ProductListFragment;
import ru.ralbevel.ezcatalog_id00581.ProductList.ProductsActivity;

/** Product lists, search, sort, the add-to-cart dialog, the product card and customer prices. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class ProductsTest {
    /**
     * JUnit applies a rule only through a public field; every test gets its app from this rule.
     */
    @Rule
    public final ExchangeServer server = new ExchangeServer();
    private AppHelper app;

    /**
     * Builds and sets up the category screen with the two extras it reads, then blocks until the
     * adapter reports more than one entry, because rows load in the background. The adapter count
     * includes footer views, which is why other tests subtract getFooterViewsCount.
     */
    private ProductsActivity openCategory(long id, String name) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductsActivity.class)
                .putExtra("CategoryID", id).putExtra("CategoryNAME", name);
        ProductsActivity activity = Robolectric.buildActivity(ProductsActivity.class, intent).setup().get();
        waitFor(() -> rows(activity).getAdapter().getCount() > 1);
        return activity;
    }

    /**
     * Finds the product list in an activity; the Fragment overload further down does the same for
     * pager pages.
     */
    private static ListView rows(Activity activity) {
        return activity.findViewById(R.id.productslist);
    }

    /**
     * Casts the adapter item directly, so it throws ClassCastException if the position holds
     * anything other than a Product.
     */
    private static Product row(ListView list, int position) {
        return (Product) list.getAdapter().getItem(position);
    }

    /**
     * Calls the long-click listener directly, with a null view and the adapter's id for that
     * position, instead of simulating a touch.
     */
    private static void longPress(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getAdapter().getItemId(position));
    }

    /**
     * Linear scan by exact name that returns -1 when the name is absent; with waitFor, -1 also
     * means the row hasn't loaded yet. The instanceof check skips entries that are not products.
     */
    private static int positionOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Product && name.equals(row(list, i).getName())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void aCategoryListsItsProductsAndARowOpensTheCard() throws Exception {
        app = server.openApp();
        // Category 2 lists products, so its first row has type 2, while subcategory rows have type
        // 1 (see below).
        ListView list = rows(openCategory(2, "Ручной инструмент"));
        assertEquals(2, row(list, 0).getType());
        int hammer = positionOf(list, "Молоток слесарный");
        assertEquals(450.0, row(list, hammer).getPrice(), 0.001);
        // The shown price text must contain the app's own formatting of 450.0, not a raw number.
        TextView price = list.getAdapter().getView(hammer, null, list).findViewById(R.id.productprice);
        assertTrue(price.getText().toString().contains(app.formatPrice(450.0)));
        // The click passes id 101 explicitly; the started card carries that id as ProductID and
        // the current category as CategoryID.
        list.performItemClick(null, hammer, 101);
        Intent card = nextStarted();
        assertEquals(ProductDetailActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(101L, card.getLongExtra("ProductID", 0));
        assertEquals(2L, card.getLongExtra("CategoryID", 0));
    }

    /** The height of the picture that a row shows after a layout pass; the placeholder is 48. */
    private static int rowImageHeight(ListView list, int position) {
        // A ListView keeps children only for visible rows, so the child index is the position
        // minus the first visible position. Layout is requested and the main looper idled so that
        // pending layout and posted image work run before the drawable is read. Any drawable that
        // is not a BitmapDrawable counts as height 0.
        list.getChildAt(position - list.getFirstVisiblePosition()).requestLayout();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        ImageView image = list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.productimg);
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() : 0;
    }

    @Test
    public void aStoredPictureStaysInItsRowAfterLayoutAndOthersComeFromTheServer() throws Exception {
        app = server.openApp();
        // A 200x120 picture is stored under the name H-100 in the image cache and H-200 is
        // removed, so one row has a stored picture and the other has none.
        java.io.File stored = new java.io.File(app.getImageCacheDir(), "H-100.jpg");
        new java.io.File(app.getImageCacheDir(), "H-200.jpg").delete();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(stored)) {
            Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ListView list = rows(openCategory(2, "Ручной инструмент"));
        int hammer = positionOf(list, "Молоток слесарный"), screwdriver = positionOf(list, "Отвёртка крестовая");
        // The stored file is deleted after the list has loaded, so a height of 120 can only come
        // from the bitmap the row already holds, not from reading the file again.
        stored.delete();
        assertEquals(120, rowImageHeight(list, hammer));
        // The other row starts with the 48-pixel placeholder; once it is taller, a picture fetched
        // from the server has replaced it.
        waitFor(() -> rowImageHeight(list, screwdriver) > 48);
        assertTrue(rowImageHeight(list, screwdriver) > 48);
    }

    @Test
    public void subcategoryRowsOpenTheirOwnList() throws Exception {
        server.openApp();
        ListView list = rows(openCategory(1, "Инструменты"));
        // Category 1 lists category 3 as a type 1 row; clicking it with id 3 starts a list whose
        // CategoryID is 3.
        int sub = positionOf(list, "Электроинструмент");
        assertEquals(1, row(list, sub).getType());
        list.performItemClick(null, sub, 3);
        assertEquals(3L, nextStarted().getLongExtra("CategoryID", 0));
    }

    @Test
    public void pagesOf50AreLoadedAsTheListScrolls() throws Exception {
        app = server.openApp();
        // Sixty products, "Шуруп 00" to "Шуруп 59", are inserted straight into category 4 so that
        // it holds more than one page.
        for (int i = 0; i < 60; i++) {
            app.getCatalogDatabase().getDatabase().execSQL("INSERT INTO products (_id, fnumber, fname, fsearchtext, fprice) VALUES (?, ?, ?, '', 1)",
                    new Object[]{1000 + i, "P-" + i, String.format("Шуруп %02d", i)});
            app.getCatalogDatabase().getDatabase().execSQL("INSERT INTO product_to_category VALUES (?, 4)", new Object[]{1000 + i});
        }
        ProductsActivity activity = openCategory(4, "Крепёж");
        ListView list = rows(activity);
        // Footer views are subtracted so that only data rows count; the first page holds 50.
        assertEquals(50, list.getAdapter().getCount() - list.getFooterViewsCount());
        ((ProductListFragment) activity.getSupportFragmentManager().findFragmentByTag("ProductsFragment")).onLoadMore();
        // 62 is the 60 inserted rows plus the two products category 4 already holds, so the second
        // page brings the remaining 12.
        waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 62);
        assertEquals(62, list.getAdapter().getCount() - list.getFooterViewsCount());
    }

    @Test
    public void inServerModePagesComeFromTheServerAndAreStored() throws Exception {
        // Order constant 1 is set to "1" before the app opens; with it, the list is filled from
        // server pages.
        ExchangeServer.setOrderConst(1, "1");
        app = server.openApp();
        ListView list = rows(openCategory(4, "Крепёж"));
        waitFor(() -> positionOf(list, "Шайба увеличенная") >= 0);
        assertTrue(positionOf(list, "Шайба увеличенная") >= 0);
        // Product 107 was never opened, yet its number K-700 is in the local catalog afterwards,
        // which shows that loaded pages are written to the database.
        assertEquals("K-700", app.getCatalogDatabase().getProductDetails(107, 4).get("fnumber"));
    }

    @Test
    public void searchInTheListFiltersAndFromTheStartNarrowsIt() throws Exception {
        app = server.openApp();
        ProductsActivity activity = openCategory(4, "Крепёж");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.search));
        ListView found = activity.findViewById(R.id.searchproductslist);
        ((EditText) activity.findViewById(R.id.searchtext)).setText("айка");
        waitFor(() -> found.getAdapter().getCount() == 1);
        assertEquals(1, found.getAdapter().getCount());
        android.text.Spanned name = (android.text.Spanned) ((TextView) found.getAdapter().getView(0, null, found).findViewById(R.id.productname)).getText();
        android.text.style.UnderlineSpan[] marks = name.getSpans(0, name.length(), android.text.style.UnderlineSpan.class);
        assertEquals("айка", name.subSequence(name.getSpanStart(marks[0]), name.getSpanEnd(marks[0])).toString());
        ((CheckBox) activity.findViewById(R.id.searchstartline)).setChecked(true);
        waitFor(() -> found.getAdapter().getCount() == 0);
        assertEquals(0, found.getAdapter().getCount());
        assertEquals("1", app.getOrderDatabase().getConstValue(103L));
    }

    @Test
    public void theSearchScreenFindsOpensAndAddsToTheCart() throws Exception {
        app = server.openApp();
        // SearchActivity is built without any extras and titles itself "Поиск".
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        assertEquals("Поиск", activity.getSupportActionBar().getTitle().toString());
        ListView found = activity.findViewById(R.id.searchproductslist);
        // A query made only of spaces gives null rather than an empty result.
        assertNull(app.getCatalogDatabase().searchProducts("   ", app.sortKey, false, -1, -1));
        ((EditText) activity.findViewById(R.id.searchtext)).setText("дрель");
        // The adapter can be null until the first search runs, hence the null check inside the
        // wait.
        waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
        found.performItemClick(null, 0, 103);
        assertEquals(103L, nextStarted().getLongExtra("ProductID", 0));
        // Long-press opens the add-to-cart dialog; confirming its default quantity stores 1.0 for
        // product 103, and the app total follows.
        longPress(found, 0);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(1.0, app.getOrderDatabase().getCartProductQty(103), 0.001);
        assertEquals(1.0, app.getTotalQuantity(), 0.001);
    }

    @Test
    public void sortReordersTheListAndIsRemembered() throws Exception {
        app = server.openApp();
        ProductsActivity activity = openCategory(3, "Электроинструмент");
        ListView list = rows(activity);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.sort));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The sort dialog offers three orders with the first one checked. Choosing position 1 and
        // confirming sets sortKey to "fprice desc", saves it as order constant 100 and reloads the
        // list with the dearest product first.
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        dialog.getListView().performItemClick(null, 1, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("fprice desc", app.sortKey);
        assertEquals("fprice desc", app.getOrderDatabase().getConstValue(100L));
        waitFor(() -> "Шуруповёрт аккумуляторный".equals(row(list, 0).getName()));
        assertEquals("Шуруповёрт аккумуляторный", row(list, 0).getName());
    }

    @Test
    public void theAddToCartDialogStepsByPackKeepsTheMinimumAndStoresTheLine() throws Exception {
        app = server.openApp();
        ProductsActivity activity = openCategory(2, "Ручной инструмент");
        // The dialog for "Отвёртка крестовая" (product 102) opens at 2.0 and each plus click adds
        // 2. An amount of 480 at 4.0 means a unit price of 120.
        longPress(rows(activity), positionOf(rows(activity), "Отвёртка крестовая"));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText qty = dialog.findViewById(R.id.adtc_qty);
        assertEquals("2.0", qty.getText().toString());
        dialog.findViewById(R.id.adtc_button_inc).performClick();
        assertEquals("4.0", qty.getText().toString());
        assertEquals(app.formatPrice(480.0), ((TextView) dialog.findViewById(R.id.adtc_amount)).getText().toString());
        // Two steps down from 4.0 stop at 2.0, not 0.0, so the quantity stays at the dialog's
        // starting minimum.
        dialog.findViewById(R.id.adtc_button_dec).performClick();
        dialog.findViewById(R.id.adtc_button_dec).performClick();
        assertEquals("2.0", qty.getText().toString());
        // Even with the field emptied, the next plus click still gives 4.0.
        qty.setText("");
        dialog.findViewById(R.id.adtc_button_inc).performClick();
        assertEquals("4.0", qty.getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(4.0, app.getOrderDatabase().getCartProductQty(102), 0.001);
        assertEquals(4.0, app.getTotalQuantity(), 0.001);
    }

    /**
     * Opens the product card directly from product and category ids, with an empty category name.
     */
    private ProductDetailActivity openCard(long productId, long categoryId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class)
                .putExtra("ProductID", productId).putExtra("CategoryID", categoryId).putExtra("CategoryNAME", "");
        return Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
    }

    @Test
    public void theCardShowsTheProductAndItsQuantityWritesTheCartAndPlacesAnOrder() throws Exception {
        app = server.openApp();
        // A customer with price type fprice is added first, and the card then shows the base price
        // of 450.
        app.getCustomer().addRecord("C-001", "Иван Петров", "demo@example.com", "1", "", "", "", "", "fprice", "", 0.0, 0, 0);
        // The attribute list uses the ~t and ~n separators; this value yields two attribute rows.
        app.getCatalogDatabase().getDatabase().execSQL("UPDATE products_descr SET fattrlist='1~tСталь~n2~t' WHERE product_id=101");
        ProductDetailActivity card = openCard(101, 2);
        assertEquals(2, ((ListView) card.findViewById(R.id.product_attrlist)).getAdapter().getCount());
        assertEquals("Молоток слесарный", ((TextView) card.findViewById(R.id.productdetailname)).getText().toString());
        assertEquals(app.formatPrice(450.0), ((TextView) card.findViewById(R.id.productdetailprice)).getText().toString());
        com.google.android.material.tabs.TabLayout tabs = card.findViewById(R.id.productdetailtab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Сопутствующие товары", tabs.getTabAt(2).getText().toString());
        // Each plus click writes the cart at once: two clicks give 2.0, and the cart info text
        // starts with "2 ".
        card.findViewById(R.id.productdetail_button_inc).performClick();
        card.findViewById(R.id.productdetail_button_inc).performClick();
        assertEquals(2.0, app.getOrderDatabase().getCartProductQty(101), 0.001);
        assertTrue(((TextView) card.findViewById(R.id.productdetailcartinfo1)).getText().toString().startsWith("2 "));
        // Add-to-cart followed by confirming the dialog creates an order from the cart and starts
        // its screen; the order line keeps the quantity 2.0.
        card.findViewById(R.id.productdetailaddtocart).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Intent order = nextStarted();
        long orderId = order.getLongExtra("OrderID", 0);
        assertEquals(2.0, Double.parseDouble(app.getOrderDatabase().getOrderDetails(orderId).get("fqty")), 0.001);
        // The cart is empty after the order, so a single click gives 1.0.
        card.findViewById(R.id.productdetail_button_inc).performClick();
        assertEquals(1.0, app.getOrderDatabase().getCartProductQty(101), 0.001);
        EditText field = card.findViewById(R.id.productdetailqty);
        field.requestFocus();
        // An unparsable "." is typed first; the text "5" that follows is written to the cart as
        // 5.0.
        field.setText(".");
        field.setText("5");
        assertEquals(5.0, app.getOrderDatabase().getCartProductQty(101), 0.001);
    }

    @Test
    public void eachRelatedTabListsItsOwnProducts() throws Exception {
        server.openApp();
        ProductDetailActivity card = openCard(103, 3);
        ViewPager pager = card.findViewById(R.id.productdetailpager);
        // Selecting page 2 makes the pager create pages 2 and 3; each is a ProductListFragment
        // that lists a different related set for product 103.
        pager.setCurrentItem(2);
        ProductListFragment analogs = (ProductListFragment) ((androidx.fragment.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(2);
        ProductListFragment accessories = (ProductListFragment) ((androidx.fragment.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(3);
        waitFor(() -> analogs.getView() != null && accessories.getView() != null
                && rows(analogs).getAdapter().getCount() > 0 && rows(accessories).getAdapter().getCount() > 0);
        assertEquals("Шуруповёрт аккумуляторный", row(rows(analogs), 0).getName());
        assertEquals("Винт с потайной головкой", row(rows(accessories), 0).getName());
    }

    /**
     * Reads the list from the fragment's view, which is null until the fragment's view exists; the
     * wait above checks getView first.
     */
    private static ListView rows(Fragment fragment) {
        return fragment.getView().findViewById(R.id.productslist);
    }

    @Test
    public void theFullScreenGalleryKeepsItsPage() {
        // The image names travel as one semicolon-separated string, which gives three pages; after
        // recreate the pager is back on page 2.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailFullScreenImage.class).putExtra("ImageNAME", "a.jpg;b.jpg;c.jpg");
        ActivityController<ProductDetailFullScreenImage> controller = Robolectric.buildActivity(ProductDetailFullScreenImage.class, intent).setup();
        ((ViewPager) controller.get().findViewById(R.id.fullscreen_image_view_pager)).setCurrentItem(2);
        controller.recreate();
        assertEquals(2, ((ViewPager) controller.get().findViewById(R.id.fullscreen_image_view_pager)).getCurrentItem());
    }

    @Test
    public void customerPricesFollowPriceTypePriceListRulesAndDiscounts() throws Exception {
        app = server.openApp();
        // Price type fprice_opt makes product 101 cost 400 instead of 450.
        app.getCustomer().addRecord("C-001", "Иван", "demo@example.com", "1", "", "", "", "", "fprice_opt", "", 0.0, 0, 0);
        assertEquals(400.0, app.getCatalogDatabase().getProductPrice(101, 2), 0.001);
        // The customer discount is 5, the app value is 1 and the group entry gives 10 for category
        // 2. The expected price for product 101 is therefore 400 × 1.16, while product 103 in
        // category 3, which has no group entry, expects 3200 × 1.06. The three figures add up and
        // raise the price.
        app.getCustomer().setDiscount(5.0);
        app.discountValue = 1.0;
        app.setGroupDiscounts("2:10");
        assertEquals(400.0 * 1.16, app.getCatalogDatabase().getProductPrice(101, 2), 0.001);
        assertEquals(3200.0 * 1.06, app.getCatalogDatabase().getProductPrice(103, 3), 0.001);
        // A pricing line with the pricemode flag that maps H-100 to 333 overrides the price to
        // exactly 333.
        app.getCustomer().setPricing("flags: pricemode\nH-100/333");
        assertEquals(333.0, app.getCatalogDatabase().getProductPrice(101, 2), 0.001);
        // With pricingEnabled set, the product's own fpricing and the customer's rule line with
        // the nodiscount flag together give 570.
        app.pricingEnabled = 1;
        app.getCatalogDatabase().getDatabase().execSQL("UPDATE products SET fpricing='<G> 7=500 </G><PN>Молоток</PN>' WHERE _id=101");
        app.getCustomer().setPricing("flags: nodiscount\n7\t100\t900\tRule\t10/20\t\t\t\t0/0");
        assertEquals(570.0, app.getCatalogDatabase().getProductPrice(101, 2), 0.001);
    }
}
