/*
 * Shows one catalog product: a toolbar titled with the category, tabs with a matching pager, an
 * image slider, the price, and a quantity editor bound to the cart. onCreate reads the product and
 * category ids from the intent, loads the product's cart quantity and details, and builds the tabs
 * and pager. It wires the buttons and the text field so that each quantity change goes through
 * saveQuantity, which writes the cart, refreshes app-wide totals and updates the cart summary and
 * menu. As an AddToCartListener the activity also saves products chosen in add-to-cart dialogs. A
 * confirm dialog turns the cart into an order and opens that order. The image-slider page is saved
 * and restored across re-creation.
 */
package ru.ralbevel.ezcatalog_id00581.ProductDetail;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.text.DecimalFormat;
import java.util.HashMap;

import ru.ralbevel.ezcatalog_id00581.AppHelper;
import ru.ralbevel.ezcatalog_id00581.Helper.ThemedActivity;
import ru.ralbevel.ezcatalog_id00581.ImageSlider.CirclePageIndicator;
import ru.ralbevel.ezcatalog_id00581.OrderDetail.OrderDetailActivity;
import ru.ralbevel.ezcatalog_id00581.ProductList.ProductListFragment;
import ru.ralbevel.ezcatalog_id00581.R;
import ru.ralbevel.ezcatalog_id00581.dialogs.AddToCartDialog;

public class ProductDetailActivity extends ThemedActivity
        implements AddToCartDialog.AddToCartListener {

    private Toolbar toolbar;

    private ViewPager pager;
    private ProductDetailPagerAdapter pagerAdapter;

    private TabLayout tabLayout;

    private long productId;
    private long categoryId;

    public HashMap<String, String> product;

    private Double price;
    /**
     * This product's quantity in the cart, kept in step with qtyEdit; 0 means the product is not
     * in the cart.
     */
    private Double quantity = 0.0;
    private Double defaultQty = 0.0;
    private String pack;
    private Double minOrder;
    private String categoryName;

    private TextView newBadgeView;
    private TextView topBadgeView;
    private TextView stateView;
    private TextView priceNewView;
    private TextView priceOldView;
    private TextView pricePercentView;
    private TextView priceView;
    private TextView nameView;
    private TextView cartInfoCountView;
    private TextView cartInfoTotalView;
    private EditText qtyEdit;
    private Button decButton;
    private Button incButton;
    private Button addToCartButton;

    /**
     * True while the quantity field has focus. Text changes are saved only then, and saveQuantity
     * rewrites the field only when it is false.
     */
    private boolean qtyFocused = false;

    private AlertDialog.Builder dialogBuilder;

    /**
     * Index of the current image-slider page, saved under "imagesviewPager".
     */
    private int imagePage;

    private ProductListFragment productListFragment;

    /**
     * Out-of-range pages are ignored. Example: with 3 images, page 2 is selected but page 3 is
     * not.
     */
    private void selectPage(int page) {

        ViewPager pager = (ViewPager) findViewById(R.id.view_pager);
        if (pager != null) {
            if (pager.getAdapter().getCount() > 0 && page >= 0 && page < pager.getAdapter().getCount()) {
                pager.setCurrentItem(page);
            }
        }

    }

    /**
     * A quantity of 0 deletes the product from order 0. Any other quantity saves the full cart row
     * from the product map, with the current quantity.
     */
    private void saveQuantity() {
        if (quantity == 0)
            AppHelper.getInstance().getOrderDatabase().deleteOrderProduct(0, productId);
        else
            AppHelper.getInstance().getOrderDatabase().saveCartProduct(productId, categoryId, product.get("fnumber"), product.get("fmodel"), product.get("fname"), product.get("fpack"), Double.parseDouble(product.get("fminorder")), Double.parseDouble(product.get("fprice")), quantity, true);

        // While the user is typing, the field is left alone. Calling setText then would fire the
        // focused watcher again, and that would save and rewrite the text once more.
        if (!qtyFocused) {
            if (quantity != 0) {
                // Example: 3.0 shows "3", 2.5 shows "2.5" and 1.234 shows "1.23".
                DecimalFormat df = new DecimalFormat("##.##");
                qtyEdit.setText(df.format(quantity));
            } else {
                qtyEdit.setText("");
            }
        }
        // Totals are refreshed before updateCartInfo reads them, and the menu is invalidated so
        // the cart badge is rebuilt from the new total.
        AppHelper.getInstance().refreshOrderTotals();
        updateCartInfo();
        supportInvalidateOptionsMenu();
    }

    /**
     * Tag attached to each tab. This activity uses type 2 for the description, 1 for order data
     * and 5 for related products, with index 0 to 4 selecting the related group.
     */
    class TabInfo {
        int type = 0;
        int index = 0;

        public TabInfo(int type, int index) {
            this.type = type;
            this.index = index;
        }
    }

    @Override
    public void onRemoveItem(DialogFragment dialog, long productId) {

    }

    /**
     * The branch is chosen by which dialog tag is present in the fragment manager. If both tags
     * are present, both branches run. The dialog is dismissed in every case.
     */
    @Override
    public void onAddToCart(DialogFragment dialog, long productId, long categoryId, Double qty, Double price, Double amount) {

        FragmentManager fm = getSupportFragmentManager();

        AddToCartDialog dialogAdd = (AddToCartDialog) fm.findFragmentByTag("AddToCartDialog");
        AddToCartDialog dialogAddEdit = (AddToCartDialog) fm.findFragmentByTag("AddToCartDialogAdd");

        if (dialogAdd != null) {
                // Saves this activity's own product (this.productId and the product field), but
                // with the category, price and quantity that came from the dialog.
                AppHelper.getInstance().getOrderDatabase().saveCartProduct(this.productId, categoryId, product.get("fnumber"), product.get("fmodel"), product.get("fname"), product.get("fpack"), Double.parseDouble(product.get("fminorder")), price, qty, false);

                AppHelper.getInstance().refreshOrderTotals();

                Toast.makeText(getApplicationContext(),
                        "Товар добавлен в корзину", Toast.LENGTH_SHORT)
                        .show();

                supportInvalidateOptionsMenu();
        }

        if (dialogAddEdit != null) {

                // This local map shadows the product field and holds the details of the product id
                // passed in by the dialog.
                HashMap<String, String> product = AppHelper.getInstance().getCatalogDatabase().getProductDetails(productId, categoryId);

                AppHelper.getInstance().getOrderDatabase().saveCartProduct(productId, categoryId, product.get("fnumber"), product.get("fmodel"), product.get("fname"), product.get("fpack"), Double.parseDouble(product.get("fminorder")), price, qty, false);

                AppHelper.getInstance().refreshOrderTotals();

                Toast.makeText(getApplicationContext(),
                        "Добавлен товар: \n" + product.get("fname"), Toast.LENGTH_SHORT)
                        .show();

                supportInvalidateOptionsMenu();

                // The visible page is refreshed only when it is a product list, so it shows the
                // new cart state.
                if (findProductListFragment())
                    productListFragment.refreshAdapters();
        }

        dialog.dismiss();
    }

    /**
     * Only the positive button leads to checkoutOrder; the negative button, back and touching
     * outside all leave the cart as it is.
     */
    void showOrderConfirm() {

        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.dialog_title_question);
        dialogBuilder.setMessage(R.string.dialog_cart_order_message);

        dialogBuilder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                checkoutOrder();
            }
        });

        dialogBuilder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        dialogBuilder.setCancelable(true);
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Canceled.
            }
        });

        dialogBuilder.show();
    }

    /**
     * An order is created only when a customer is selected; otherwise the login screen opens with
     * request code 1 and the cart is kept. The cart is cleared only after createOrderFromCart
     * returns a positive id, so a failed creation leaves the cart intact.
     */
    private void checkoutOrder() {
        if (AppHelper.getInstance().getCustomer().hasSelection()) {
            long orderId = AppHelper.getInstance().getOrderDatabase().createOrderFromCart(AppHelper.getInstance().getCustomer().getId());
            if (orderId > 0) {
                AppHelper.getInstance().getOrderDatabase().clearCart();
                AppHelper.getInstance().refreshOrderTotals();
                supportInvalidateOptionsMenu();
                // The cart is empty now: the card's quantity and summary follow it.
                quantity = 0.0;
                qtyEdit.setText("");
                updateCartInfo();

                Intent intent = new Intent(getApplicationContext(),
                        OrderDetailActivity.class);
                // The new order's id is passed under "OrderID".
                intent.putExtra("OrderID", orderId);
                startActivity(intent);
            }
        }
        else
            AppHelper.getInstance().getCustomer().openLogin(this, 1);
    }

    /**
     * The checkout button is visible only while the cart's total quantity is above 0. This method
     * reads views assigned in onCreate, so it must not run before they are set.
     */
    public void updateCartInfo() {
        if (AppHelper.getInstance().getTotalQuantity() > 0)
            addToCartButton.setVisibility(View.VISIBLE);
        else
            addToCartButton.setVisibility(View.GONE);

        cartInfoCountView.setText(AppHelper.getInstance().getTotalQuantityText() + " товара(ов) в корзине");
        cartInfoTotalView.setText(AppHelper.getInstance().getTotalAmountText());
    }

    /**
     * The reference is reset first so a stale fragment is not reused. It is kept only if the pager
     * adapter's item at the current position is a ProductListFragment.
     */
    public boolean findProductListFragment () {
        productListFragment = null;
        if (pagerAdapter.getItem(pager.getCurrentItem()) instanceof ProductListFragment)
            productListFragment = ((ProductListFragment) pagerAdapter.getItem(pager.getCurrentItem()));
        return productListFragment != null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);

        // When the app is shut down, the activity returns right after setContentView and leaves
        // every field unset; onResume then finishes the activity.
        if (AppHelper.getInstance().isShutdown())
            return;

        Bundle extras = getIntent().getExtras();
        // The intent must carry extras, and "CategoryNAME" must be present, because isEmpty is
        // called on it below.
        productId = extras.getLong("ProductID");
        categoryId = extras.getLong("CategoryID");
        categoryName = extras.getString("CategoryNAME");

        // Starts from the quantity already in the cart, so reopening a product shows its cart
        // amount.
        quantity = AppHelper.getInstance().getOrderDatabase()
                .getCartProductQty(productId);

        product = AppHelper.getInstance().getCatalogDatabase().getProductDetails(productId, categoryId);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        if (!categoryName.isEmpty())
            getSupportActionBar().setTitle(categoryName);

        tabLayout = (TabLayout) findViewById(R.id.productdetailtab_layout);
        // The description tab is always first. The order-data tab is added only when fattrlist is
        // non-empty, and related tabs only in relatedTabsMode 1.
        tabLayout.addTab(tabLayout.newTab().setText("Описание").setTag(new TabInfo(2, 0)));
        if (!product.get("fattrlist").isEmpty()) {
            tabLayout.addTab(tabLayout.newTab().setText("Данные для заказа").setTag(new TabInfo(1, 0)));
        }
        if (AppHelper.getInstance().relatedTabsMode == 1) {
            HashMap<String, String> titles = new HashMap<>();
            // The regex "\\~n" splits on the literal text "~n". Example: "A~nB" maps "0" to A and
            // "1" to B; a related tab with no matching title gets none.
            String[] values = AppHelper.getInstance().relatedTabTitles.split("\\~n");
            for (int i = 0; i < values.length; i++) {
                titles.put(String.valueOf(i), values[i]);
            }

            // A related_type value of "0" means no tab for that group. A missing key makes
            // toString throw.
            if (!product.get("related_type_0").toString().equals("0")) {
                tabLayout.addTab(tabLayout.newTab().setText(titles.get("0")).setTag(new TabInfo(5, 0)));
            }
            if (!product.get("related_type_1").toString().equals("0")) {
                tabLayout.addTab(tabLayout.newTab().setText(titles.get("1")).setTag(new TabInfo(5, 1)));
            }
            if (!product.get("related_type_2").toString().equals("0")) {
                tabLayout.addTab(tabLayout.newTab().setText(titles.get("2")).setTag(new TabInfo(5, 2)));
            }
            if (!product.get("related_type_3").toString().equals("0")) {
                tabLayout.addTab(tabLayout.newTab().setText(titles.get("3")).setTag(new TabInfo(5, 3)));
            }
            if (!product.get("related_type_4").toString().equals("0")) {
                tabLayout.addTab(tabLayout.newTab().setText(titles.get("4")).setTag(new TabInfo(5, 4)));
            }
        }

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        pager = (ViewPager) findViewById(R.id.productdetailpager);
        // The pager gets the final tab count, so each tab maps to the page at the same position.
        pagerAdapter = new ProductDetailPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount(), productId);
        pagerAdapter.tabLayout = tabLayout;
        pager.setAdapter(pagerAdapter);

        // Together with the tab listener below, this keeps the pager and the tabs in step in both
        // directions: a swipe selects the tab, and a tab tap moves the pager.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        String productName = product.get("fname");
        String productImages = product.get("fimages");
        Double productState = Double.parseDouble(product.get("fstate"));

        Integer productNew = 0;
        Integer productTop = 0;

        ConstraintLayout bottomContainer = (ConstraintLayout) findViewById(R.id.productdetailorder);
        bottomContainer.setBackgroundColor(AppHelper.getInstance().getSecondaryColor());

        // The price, pack and minimum order come from the product map; parseDouble throws if
        // "fprice" or "fminorder" is not numeric.
        price = Double.parseDouble(product.get("fprice"));
        pack = product.get("fpack");
        minOrder = Double.parseDouble(product.get("fminorder"));

        nameView = (TextView) findViewById(R.id.productdetailname);
        nameView.setText(productName);

        cartInfoCountView = (TextView) findViewById(R.id.productdetailcartinfo1);
        cartInfoTotalView = (TextView) findViewById(R.id.productdetailcartinfo2);

        newBadgeView = (TextView) findViewById(R.id.productdetailnew);
        if (productNew > 0)
            newBadgeView.setVisibility(View.VISIBLE);
        else
            newBadgeView.setVisibility(View.GONE);

        topBadgeView = (TextView) findViewById(R.id.productdetailtop);
        if (productTop > 0)
            topBadgeView.setVisibility(View.VISIBLE);
        else
            topBadgeView.setVisibility(View.GONE);

        priceView = (TextView) findViewById(R.id.productdetailprice);
        priceView.setText(AppHelper.getInstance().formatPrice(price));

        stateView = (TextView) findViewById(R.id.productdetailstate);

        priceOldView = (TextView) findViewById(R.id.productdetailpriceold);
        priceOldView.setVisibility(View.GONE);

        priceNewView = (TextView) findViewById(R.id.productdetailpricenew);
        priceNewView.setVisibility(View.GONE);

        pricePercentView = (TextView) findViewById(R.id.productdetailpricepercent);
        pricePercentView.setVisibility(View.GONE);

        qtyEdit = (EditText) findViewById(R.id.productdetailqty);

        // The field is formatted the same way saveQuantity formats it, and a quantity of 0 leaves
        // it blank.
        if (quantity != 0) {
            DecimalFormat df = new DecimalFormat("##.##");
            qtyEdit.setText(df.format(quantity));
        } else {
            qtyEdit.setText("");
        }

        decButton = (Button) this
                .findViewById(R.id.productdetail_button_dec);
        decButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clamped at 0. Example: 0.5 minus 1 gives -0.5, which becomes 0, and the product
                // is removed.
                quantity = quantity - 1;

                if (quantity < 0)
                    quantity = 0.0;

                // The flag is cleared for the save so the field is rewritten even while it has
                // focus, and so the watcher does not save a second time. It is then set back to
                // the real focus state.
                qtyFocused = false;
                saveQuantity();
                qtyFocused = qtyEdit.hasFocus();

            }
        });

        incButton = (Button) this
                .findViewById(R.id.productdetail_button_inc);
        incButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // There is no upper limit. Example: 2.5 becomes 3.5.
                quantity = quantity + 1;
                qtyFocused = false;
                saveQuantity();
                qtyFocused = qtyEdit.hasFocus();
            }
        });

        qtyEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Tracks focus so the watcher can tell typing apart from programmatic setText
                // calls.
                qtyFocused = hasFocus;
            }
        });

        qtyEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Only edits made while focused are saved. An empty field counts as 0 and removes
                // the product; text that is no number yet, such as ".", saves nothing.
                if (qtyFocused) {
                    if (s.toString().isEmpty()) {
                        quantity = 0.0;
                    } else try {
                        quantity = Double.parseDouble(s.toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    saveQuantity();
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        // Despite its name, this button opens the order confirmation for the whole cart.
        addToCartButton = (Button) findViewById(R.id.productdetailaddtocart);

        addToCartButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showOrderConfirm();
            }
        });

        updateCartInfo();

        // Splits the image list on ";"; the names and the original string both go to the slider
        // adapter.
        String[] imageNames = productImages.split("\\;");

        //Create the image adapter
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        ProductImageAdapter productImageAdapter = new ProductImageAdapter(this, imageNames, productImages);

        //Set Adapter to create Image Slider
        viewPager.setAdapter(productImageAdapter);

        //Create an  Indicator
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);

        //Set ViewPager to create pager indexed.
        indicator.setViewPager(viewPager);

        // The slider page is restored here, again in onRestoreInstanceState, and once more in
        // onResume.
        if (savedInstanceState != null) {
            imagePage = savedInstanceState.getInt("imagesviewPager");
            selectPage(imagePage);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_product_detail, menu);

        MenuItem menuSearch = menu.findItem(R.id.search);
        menuSearch.setIcon(new IconicsDrawable(this, FontAwesome.Icon.faw_search).actionBar().color(Color.WHITE));

        MenuItem menuCart = menu.findItem(R.id.cart);
        // The total is truncated to an int. Example: 0.5 in the cart gives 0 and takes the
        // empty-cart branch.
        int quantity = (int) AppHelper.getInstance().getTotalQuantity();
        if (quantity > 0)
            ActionItemBadge.update(this, menuCart, FontAwesome.Icon.faw_shopping_cart, ActionItemBadge.BadgeStyles.DARK_GREY, quantity);
        else
            ActionItemBadge.update(this, menuCart, FontAwesome.Icon.faw_shopping_cart, ActionItemBadge.BadgeStyles.DARK_GREY, Integer.MIN_VALUE);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The cart summary is refreshed on every menu selection, before the action runs.
        updateCartInfo();
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.search:
                AppHelper.getInstance().openSearch();
                return true;
            case R.id.cart: {
                AppHelper.getInstance().openCart();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The saved page is read only when the app is not shut down.
        if (AppHelper.getInstance().isShutdown())
            return;

        imagePage = savedInstanceState.getInt("imagesviewPager");
        selectPage(imagePage);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This also covers the case where onCreate returned early because of a shutdown.
        if (AppHelper.getInstance().isShutdown()) {
            finish();
            return;
        }

        // The menu is rebuilt on each resume so the cart badge shows changes made on other
        // screens.
        supportInvalidateOptionsMenu();
        selectPage(imagePage);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        // The page is saved as 0 when no slider view is found.
        if (viewPager != null)
            imagePage = viewPager.getCurrentItem();
        else
            imagePage = 0;

        outState.putInt("imagesviewPager", imagePage);
    }
}
