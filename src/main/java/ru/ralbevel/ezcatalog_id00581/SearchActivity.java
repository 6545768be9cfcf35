/*
 * Runs a product search screen: each change to the text, sort key, start-of-line checkbox or
 * category checkbox re-runs the list adapter's filter, and the FilterQueryProvider turns the
 * current settings into a searchProducts query. Category filtering is only offered when the
 * activity was started with extras. Long-pressing a product opens AddToCartDialog, and this
 * activity, as its listener, saves the chosen quantity and price to the order database, refreshes
 * totals and rebuilds the menu so the cart badge updates. The sort key and start-of-line choice
 * are written both to AppHelper fields and to the order database through setConstValue.
 */
package ru.ralbevel.ezcatalog_id00581;

import androidx.fragment.app.DialogFragment;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;

import java.util.HashMap;

import ru.ralbevel.ezcatalog_id00581.Helper.ThemedActivity;
import ru.ralbevel.ezcatalog_id00581.ProductDetail.ProductDetailActivity;
import ru.ralbevel.ezcatalog_id00581.ProductList.ProductCursorAdapter;
import ru.ralbevel.ezcatalog_id00581.dialogs.AddToCartDialog;
import ru.ralbevel.ezcatalog_id00581.dialogs.SortDialog;

public class SearchActivity extends ThemedActivity  implements AddToCartDialog.AddToCartListener, SortDialog.SortListener {
    private ProductCursorAdapter productAdapter;
    /**
     * Never assigned here, so the adapter starts with no rows and the list is filled only by
     * filter results.
     */
    private Cursor cursor;
    private ListView productList;
    public long lastSelectedId = 0;
    private AddToCartDialog addToCartDialog;
    private LinearLayout searchParams;
    private Toolbar toolbar;
    private CheckBox startLineCheck,categoryCheck;
    /**
     * Last text typed, reused whenever a sort or checkbox change re-runs the filter.
     */
    private String searchText;
    private long categoryId;
    private String categoryName;
    /**
     * Read by runQuery to decide whether categoryId restricts the search.
     */
    private Boolean categoryFilterOn=false;

    @Override
    public void onAddToCart(DialogFragment dialog, long productId, long categoryId, Double qty, Double price, Double amount) {
        // The dialog returns only ids, quantity and price, so number, model, name, pack and
        // minimum order are looked up again from the catalog.
        HashMap< String, String > productDetails = AppHelper.getInstance().getCatalogDatabase().getProductDetails(productId, categoryId);
        AppHelper.getInstance().getOrderDatabase().saveCartProduct(productId, categoryId, productDetails.get("fnumber"), productDetails.get("fmodel"), productDetails.get("fname"), productDetails.get("fpack"), Double.parseDouble(productDetails.get("fminorder")), price, qty, false);
        AppHelper.getInstance().refreshOrderTotals();
        Toast.makeText(getApplicationContext(), "Добавлен товар: \n" + productDetails.get("fname"), Toast.LENGTH_SHORT).show();
        supportInvalidateOptionsMenu();
        // Rebinds visible rows without re-running the search query.
        productAdapter.notifyDataSetChanged();
        dialog.dismiss();
    }

    @Override
    public void onRemoveItem(DialogFragment dialog, long productId) {

    }

    @Override
    public void onSortSelected(DialogFragment dialog, String sortKey) {
        // The in-memory key is what runQuery reads, and the stored copy keeps the choice for later
        // sessions.
        AppHelper.getInstance().sortKey = sortKey;
        AppHelper.getInstance().getOrderDatabase().setConstValue(100, sortKey);
        // Re-runs the current search so the new sort order takes effect.
        productAdapter.getFilter().filter(searchText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        searchParams = (LinearLayout) findViewById(R.id.searchparams);
        searchParams.setBackgroundColor(AppHelper.getInstance().getSecondaryColor());


        String[] from = {"fname"};
        int[] to = {R.id.productname};
        productAdapter = new ProductCursorAdapter(this, R.layout.fragment_products_row, cursor, from, to);
        productList = (ListView) findViewById(R.id.searchproductslist);
        productList.setAdapter(productAdapter);
        productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent i = new Intent(getApplicationContext(), ProductDetailActivity.class);
                // The adapter row id is passed as the product id, with an empty category name.
                i.putExtra("ProductID", id);
                i.putExtra("CategoryNAME","");
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });
        productList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
                Cursor c = (Cursor) productList.getItemAtPosition(position);
                Double fprice = c.getDouble(c.getColumnIndexOrThrow("fprice"));
                String fnumber = c.getString(c.getColumnIndexOrThrow("fnumber"));
                String fpricing = c.getString(c.getColumnIndexOrThrow("fpricing"));
                String fpack = c.getString(c.getColumnIndexOrThrow("fpack"));
                Double fminorder = c.getDouble(c.getColumnIndexOrThrow("fminorder"));
                Long fcategory_id = c.getLong(c.getColumnIndexOrThrow("fcategory_id"));
                // The dialog gets the customer-specific price from calculatePrice, not the raw
                // fprice column.
                Double finalPrice = AppHelper.getInstance().getCustomer().calculatePrice(fnumber, fpricing, fprice, fcategory_id);
                // fminorder is passed both as the starting quantity and as the minimum, so a
                // product with fminorder 6 opens the dialog at quantity 6.
                addToCartDialog = AddToCartDialog.newInstance(0, id, fcategory_id, finalPrice, fminorder, fpack, fminorder);
                addToCartDialog.show(getSupportFragmentManager(), "AddToCartDialogAdd");
                return true;
            }
        });

        startLineCheck = (CheckBox) findViewById(R.id.searchstartline);

        // When hidden, the checkbox's checked state is still read by runQuery, so the restored
        // searchFromLineStart keeps affecting results.
        if (AppHelper.getInstance().priceMode != 0) {
            startLineCheck.setVisibility(View.GONE);
        }

        // The saved setting is 1 for on, and any other value leaves the box unchecked.
        startLineCheck.setChecked(AppHelper.getInstance().searchFromLineStart == 1);
        startLineCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppHelper.getInstance().searchFromLineStart = isChecked ? 1 : 0;
                // Persists the new choice, then re-runs the filter so results follow it at once.
                AppHelper.getInstance().getOrderDatabase().setConstValue(103, String.valueOf(AppHelper.getInstance().searchFromLineStart));
                productAdapter.getFilter().filter(searchText);
            }
        });

        categoryCheck = (CheckBox) findViewById(R.id.searchcategorycheck);
        Bundle bundle = getIntent().getExtras();
        // Any extras bundle turns the category filter on; a bundle without CategoryID yields 0
        // through getLong's default.
        if (bundle != null) {
            categoryId = bundle.getLong("CategoryID");
            categoryName = bundle.getString("CategoryNAME");
            categoryFilterOn=true;
            categoryCheck.setVisibility(View.VISIBLE);
            categoryCheck.setText(categoryName);
            categoryCheck.setChecked(categoryFilterOn);
            categoryCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    categoryFilterOn = isChecked;
                    productAdapter.getFilter().filter(searchText);
                }
            });
        } else {
            categoryFilterOn=false;
            categoryCheck.setVisibility(View.GONE);
        }

        EditText searchTextView = (EditText) findViewById(R.id.searchtext);
        searchTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchText=s.toString();
                // Gives the text to the adapter as well as running the filter on it.
                productAdapter.setFilter(searchText);
                productAdapter.getFilter().filter(searchText);
            }
        });

        searchTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Results already update on every keystroke, so the GO key only hides the keyboard
                // and consumes the event; other actions fall through with false.
                if(actionId == EditorInfo.IME_ACTION_GO){
                    EditText searchText = (EditText) findViewById(R.id.searchtext);
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });



        productAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // With the category filter off, -1 is passed as the category; rootCategoryId is
                // passed in both cases.
                return categoryFilterOn ? AppHelper.getInstance().getCatalogDatabase().searchProducts(constraint.toString(), AppHelper.getInstance().sortKey, startLineCheck.isChecked(),categoryId,AppHelper.getInstance().rootCategoryId) : AppHelper.getInstance().getCatalogDatabase().searchProducts(constraint.toString(), AppHelper.getInstance().sortKey, startLineCheck.isChecked(),-1,AppHelper.getInstance().rootCategoryId);
            }
        });
    }

    private void refreshList(){

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem item = menu.findItem(R.id.cart);
        // The cart total is truncated to int, so a total of 2.7 shows a badge of 2.
        int cnt = (int) AppHelper.getInstance().getTotalQuantity();
        if (cnt > 0) {
            ActionItemBadge.update(this, item, FontAwesome.Icon.faw_shopping_cart, ActionItemBadge.BadgeStyles.DARK_GREY, cnt);
        } else {
            ActionItemBadge.update(this, item, FontAwesome.Icon.faw_shopping_cart, ActionItemBadge.BadgeStyles.DARK_GREY, Integer.MIN_VALUE);
        }
        menu.findItem(R.id.sort).setIcon(new IconicsDrawable(this, FontAwesome.Icon.faw_sort).actionBar().color(Color.WHITE));
        return true;
    }

    private void openCart() {
        startActivity(new Intent(getApplicationContext(), CartActivity.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishing does not return, so the remaining checks run and the superclass handler is
        // still called.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        if (item.getItemId() == R.id.cart) {
            openCart();
            return true;
        }
        if (item.getItemId() == R.id.sort) {
            showSortDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void showSortDialog() {
        String sortKey = AppHelper.getInstance().sortKey;
        SortDialog dialog = SortDialog.newInstance(sortKey);
        dialog.show(getSupportFragmentManager(), "SortProductDialog");
    }

    @Override
    public void onResume() {
        super.onResume();
        // A shut-down app closes this screen on resume instead of refreshing it.
        if (AppHelper.getInstance().isShutdown()) {
            finish();
        } else {
            refreshList();
            productAdapter.notifyDataSetChanged();
        }
    }
}
