/*
 * Shows the product list of a single category on one-pane screens. It hosts a ProductListFragment
 * tagged "ProductsFragment" and fills the toolbar with search, sort and a cart item carrying a
 * count badge. Callbacks from AddToCartDialog and SortDialog update the order database or the sort
 * key, then refresh the fragment, which is found by that tag. When the app is shut down, or the
 * layout has two panes, the activity finishes at once.
 */
package ru.ralbevel.ezcatalog_id00581.ProductList;

import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.mikepenz.iconics.context.IconicsLayoutInflater2;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.LayoutInflaterCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.HashMap;

import ru.ralbevel.ezcatalog_id00581.AppHelper;
import ru.ralbevel.ezcatalog_id00581.CartActivity;
import ru.ralbevel.ezcatalog_id00581.Helper.ThemedActivity;
import ru.ralbevel.ezcatalog_id00581.R;
import ru.ralbevel.ezcatalog_id00581.dialogs.AddToCartDialog;
import ru.ralbevel.ezcatalog_id00581.dialogs.SortDialog;

public class ProductsActivity extends ThemedActivity implements AddToCartDialog.AddToCartListener, SortDialog.SortListener {
    private Toolbar toolbar = null;
    private long categoryId=0;
    private String categoryName;

    private ProductListFragment productsFragment;

    /**
     * Opens CartActivity on top of this screen.
     */
    private void openCart() {
        Intent myCartActivity = new Intent(getApplicationContext(), CartActivity.class);
        startActivity(myCartActivity);
    }


    /**
     * Remove requests from the dialog are ignored on this screen.
     */
    @Override
    public void onRemoveItem(DialogFragment dialog, long id) {

    }

    /**
     * Looks up the product's details for the given category, saves the chosen quantity and price
     * to the cart and recomputes the order totals. It then shows a toast naming the product and
     * refreshes the menu badge and the list adapters.
     */
    @Override
    public void onAddToCart(DialogFragment dialog,long productId,long categoryId,Double qty,Double price, Double amount) {
        HashMap<String,String> item = AppHelper.getInstance().getCatalogDatabase().getProductDetails(productId, categoryId);
        // fminorder is parsed with Double.parseDouble. A missing or non-numeric value throws here,
        // before the totals, badge and list are updated.
        AppHelper.getInstance().getOrderDatabase().saveCartProduct(productId,categoryId,item.get("fnumber"),item.get("fmodel"),item.get("fname"),
                item.get("fpack"),Double.parseDouble(item.get("fminorder")),price,qty,false);
        AppHelper.getInstance().refreshOrderTotals();

        Toast.makeText(getApplicationContext(), "Добавлен товар: \n" + item.get("fname"), Toast.LENGTH_SHORT).show();
        // Rebuilds the options menu so onCreateOptionsMenu recounts the cart badge.
        supportInvalidateOptionsMenu();
        // The fragment is found by the tag given in onCreate. It is null on this activity if that
        // transaction did not run, for example in two-pane mode.
        ProductListFragment fragment = (ProductListFragment) getSupportFragmentManager().findFragmentByTag("ProductsFragment");
        if (fragment != null)
            fragment.refreshAdapters();
        dialog.dismiss();
    }

    @Override
    public void onSortSelected(DialogFragment dialog,String sortField) {
        AppHelper.getInstance().sortKey = sortField;
        AppHelper.getInstance().getOrderDatabase().setConstValue(100L,sortField);
        ProductListFragment fragment = (ProductListFragment) getSupportFragmentManager().findFragmentByTag("ProductsFragment");
        if (fragment != null)
            fragment.refreshSearch();
    }

    /**
     * Opens the sort dialog with the current key, so the dialog can show which one is in use.
     */
    protected void showSortDialog() {
        SortDialog sortDialog = SortDialog.newInstance(AppHelper.getInstance().sortKey);
        sortDialog.show(getSupportFragmentManager(), "SortProductDialog");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Iconics inflater factory is installed before super.onCreate. A LayoutInflater
        // accepts only one factory, and the AppCompat delegate is wrapped so its view handling is
        // kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LayoutInflaterCompat.setFactory2(getLayoutInflater(), new IconicsLayoutInflater2(getDelegate()));
        } else {
            LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);
        // The starting intent must carry extras with CategoryID and CategoryNAME, otherwise
        // getLong fails on null.
        Bundle extras = getIntent().getExtras();
        categoryId = extras.getLong("CategoryID");
        categoryName = extras.getString("CategoryNAME");

        //If twopane - we need to close this activity and show categories and products on one screen
        if (getResources().getBoolean(R.bool.has_two_panes)) {
            // Returning right after finish skips the toolbar and fragment setup.
            finish();
            return;
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(categoryName);

        // replace with the "ProductsFragment" tag is what later lookups by tag rely on.
        // productsFragment keeps a direct reference for the search action.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        productsFragment = new ProductListFragment();
        productsFragment.setCategoryId(categoryId);
        productsFragment.setCategoryName(categoryName);
        transaction.replace(R.id.products_content_frame,productsFragment,"ProductsFragment");
        transaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_products, menu);

        menu.findItem(R.id.search).setIcon(new IconicsDrawable(this, FontAwesome.Icon.faw_search)
                .actionBar()
                .color(Color.WHITE));

        MenuItem cartItem = menu.findItem(R.id.cart);

        // The cast truncates the total quantity: 2.7 gives a badge of 2, and 0.5 gives 0, which
        // shows no badge.
        int totalcount = (int) AppHelper.getInstance().getTotalQuantity();

        if (totalcount>0) {
            ActionItemBadge.update(this, cartItem, FontAwesome.Icon.faw_shopping_cart,
                    ActionItemBadge.BadgeStyles.DARK_GREY, totalcount);
        } else {
            // Integer.MIN_VALUE is the count ActionItemBadge takes to show the cart icon without a
            // number.
            ActionItemBadge.update(this, cartItem, FontAwesome.Icon.faw_shopping_cart,
                    ActionItemBadge.BadgeStyles.DARK_GREY, Integer.MIN_VALUE);
        }

        menu.findItem(R.id.sort).setIcon(new IconicsDrawable(this, FontAwesome.Icon.faw_sort_alpha_asc)
                .actionBar()
                .color(Color.WHITE));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home has no early return. After finish, the checks below run and the call falls through
        // to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        if (item.getItemId() == R.id.cart) {
            openCart();
            return true;
        }

        if (item.getItemId() == R.id.search) {
            // Switches the fragment created in onCreate into search mode.
            productsFragment.setViewMode(ProductListFragment.ViewMode.SEARCH);
            return true;
        }

        if (item.getItemId() == R.id.sort) {
            showSortDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A shut-down app closes this screen before any refresh.
        if (AppHelper.getInstance().isShutdown()) {
            finish();
            return;
        }
        //refresh view data
        supportInvalidateOptionsMenu();
        // Refreshes the list on each resume, so cart quantities changed on other screens appear in
        // the rows.
        ProductListFragment fragment = (ProductListFragment) getSupportFragmentManager().findFragmentByTag("ProductsFragment");
        if (fragment != null) fragment.refreshAdapters();
    }
}
