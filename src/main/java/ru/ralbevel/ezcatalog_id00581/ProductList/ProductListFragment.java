/*
 * Shows a paged list of products for one category, or of the products related to one product, plus
 * a search panel whose results come from the local catalog database through a filtered cursor
 * adapter. onCreate reads the arguments, onCreateView inflates the layout, and onActivityCreated
 * finds both lists, wires their listeners and starts in NORMAL mode. Pages come either from the
 * local database on a background task or from a server POST, chosen by serverPaging. Both paths
 * share offset and totalCount: the first page sets totalCount, each page advances offset, and an
 * empty page sets offset to -1 so later load-more calls do nothing. Taps open a product or
 * subcategory screen, and long presses open the add-to-cart dialog.
 */
package ru.ralbevel.ezcatalog_id00581.ProductList;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ralbevel.ezcatalog_id00581.AppHelper;
import ru.ralbevel.ezcatalog_id00581.ProductDetail.ProductDetailActivity;
import ru.ralbevel.ezcatalog_id00581.R;
import ru.ralbevel.ezcatalog_id00581.dialogs.AddToCartDialog;

/**
 * Implements LoadMoreListener so that the endless list can ask for the next page through
 * onLoadMore.
 */
public class ProductListFragment extends Fragment implements EndlessListView.LoadMoreListener {

    private static final String TAG = ProductListFragment.class.getSimpleName();

    public enum ViewMode {
        NORMAL,
        SEARCH
    }
    /**
     * Static, so one value is shared by every instance of this fragment; it changes only inside
     * setViewMode.
     */
    public static ViewMode currentMode;
    private EndlessListView productsList = null;
    private ProductAdapter productsAdapter = null;
    private ListView searchResultsList = null;
    /** fields for filtering */
    private ProductCursorAdapter searchAdapter = null;
    private LinearLayout searchParamsLayout = null;
    private EditText searchText = null;
    private CheckBox searchStartLineCheckBox = null;
    private Button hideSearchButton = null;
    /**
     * Stays null here; the search adapter starts with it and receives real cursors from its filter
     * query provider.
     */
    private Cursor cursor = null;
    /**
     * Last filter text, reapplied by refreshSearch and when the line-start checkbox changes.
     */
    public String searchQuery = "";

    /**
     * Read from a boolean resource in onCreate and passed on to loadCategoryProducts.
     */
    public boolean hasTwoPanes = false;
    public long categoryId = 0;
    private String categoryName = "";
    /**
     * When non-zero, loadProductsPage loads related products for this id instead of a category
     * page.
     */
    public long productId = 0;
    public int relatedMode = 0;

    /**
     * Written only while offset is 0, so it holds the count reported for the first page.
     */
    public int totalCount = 0;
    /**
     * Start position of the next page: 0 means the first page, and -1 means an empty page came
     * back and loading has stopped.
     */
    private int offset = 0;

    public long pendingId = 0;

    private AddToCartDialog cartDialog;


    /**
     * Category id 0 and an empty name, with a non-zero product id, send loadProductsPage down the
     * related-products path; for example newInstanceForProduct(42, 1) leads to
     * loadRelatedProducts(42, 1, ...).
     */
    public static ProductListFragment newInstanceForProduct(long productId, int relatedMode) {
        ProductListFragment f = new ProductListFragment();
        Bundle args = new Bundle();
        args.putLong("CategoryID", 0);
        args.putString("CategoryNAME", "");
        args.putLong("ProductID", productId);
        args.putInt("RelatedMode", relatedMode);
        f.setArguments(args);
        return f;
    }

    /**
     * Product id 0 makes loadProductsPage read category pages for the given id.
     */
    public static ProductListFragment newInstanceForCategory(long categoryId, String categoryName) {
        ProductListFragment f = new ProductListFragment();
        Bundle args = new Bundle();
        args.putLong("CategoryID", categoryId);
        args.putString("CategoryNAME", categoryName);
        args.putLong("ProductID", 0);
        args.putInt("RelatedMode", 0);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onLoadMore() {
        // Does nothing once an empty page has set offset to -1.
        if (offset != -1) loadProducts();
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * Needs searchAdapter, which initSearchViews creates only when the layout has the search list.
     * The adapter's filter calls the query provider set in initSearchViews, which returns a new
     * cursor for the text.
     */
    public void applySearchQuery(String newFilter) {

        searchAdapter.setFilter(newFilter);
        searchAdapter.getFilter().filter(newFilter);
        this.searchQuery = newFilter;
    }

    public void setViewMode(ViewMode mode) {
        // Nothing changes, and currentMode keeps its old value, unless both lists were found in
        // this fragment's view.
        if ((productsList != null) && (searchResultsList != null)) {
            if (mode == ProductListFragment.ViewMode.NORMAL) {
                searchResultsList.setVisibility(ListView.GONE);
                productsList.setVisibility(ListView.VISIBLE);
                searchParamsLayout.setVisibility(LinearLayout.GONE);
            }
            if (mode == ProductListFragment.ViewMode.SEARCH) {
                productsList.setVisibility(ListView.GONE);
                searchParamsLayout.setVisibility(LinearLayout.VISIBLE);
                searchResultsList.setVisibility(ListView.VISIBLE);
                // Focuses the text field and asks for the soft keyboard, so typing can begin at
                // once in search mode.
                searchText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
            }
            currentMode = mode;
        }
    }

    public long getCategoryId() {
        return this.categoryId;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /**
     * Needs getView(), so it must run after onCreateView. Every view here is looked up and wired
     * only when the search list exists in the layout.
     */
    public void initSearchViews() {

        searchResultsList = (ListView)getView().findViewById(R.id.searchproductslist);
        if (searchResultsList != null) {

            // The desired columns to be bound
            String[] columns = new String[] { "fname" };

            // the XML defined views which the data will be bound to
            int[] to = new int[] { R.id.productname };

            searchParamsLayout = (LinearLayout)getView().findViewById(R.id.searchparams);
            searchParamsLayout.setBackgroundColor(AppHelper.getInstance().getSecondaryColor());

            // The adapter starts with the field cursor; rows appear only after the filter runs a
            // query.
            searchAdapter = new ProductCursorAdapter(getActivity(), R.layout.fragment_products_row,
                    cursor, columns, to);

            // Reads categoryId, sortKey, rootCategoryId and the line-start setting when each query
            // runs, so changes to them take effect on the next filter.
            searchAdapter.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence charSequence) {
                    return AppHelper.getInstance().getCatalogDatabase().searchProducts(charSequence.toString(),
                            AppHelper.getInstance().sortKey, AppHelper.getInstance().searchFromLineStart == 1,
                            categoryId, AppHelper.getInstance().rootCategoryId);
                }
            });

            searchResultsList.setAdapter(searchAdapter);


            searchText = (EditText)getView().findViewById(R.id.searchtext);

            // Each text change refilters at once with the full current text.
            searchText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence newText, int start, int before, int count) {
                    applySearchQuery(newText.toString());
                }

                @Override
                public void afterTextChanged(Editable s) { }
            });

            searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // The GO action only hides the keyboard, as the list already follows each
                    // keystroke; returning true consumes it, while other actions return false and
                    // keep their default handling.
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        EditText searchText = (EditText)getView().findViewById(R.id.searchtext);
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);

                        handled = true;
                    }
                    return handled;
                }
            });

            hideSearchButton = (Button)getView().findViewById(R.id.btnhidesearch);
            IconicsDrawable hideSearchIcon = new IconicsDrawable(AppHelper.getInstance().getApplicationContext(), FontAwesome.Icon.faw_angle_right).sizeDp(32).paddingDp(8).color(Color.WHITE);
            hideSearchButton.setBackground(hideSearchIcon);
            // Empties the field and the stored query, filters with the empty text, then shows the
            // normal list again.
            hideSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchQuery = "";
                    searchText.setText(searchQuery);
                    applySearchQuery(searchQuery);
                    setViewMode(ViewMode.NORMAL);
                }
            });

            searchResultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long productId) {

                    Intent i = new Intent(getActivity().getApplicationContext(), ProductDetailActivity.class);

                    i.putExtra("ProductID", productId);
                    i.putExtra("CategoryNAME", "");
                    // These flags bring back a detail screen already on the stack instead of
                    // stacking a second one.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    startActivity(i);
                }
            });

            searchResultsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                    // The adapter returns its cursor moved to the pressed row;
                    // getColumnIndexOrThrow throws if a column is missing from the search query.
                    Cursor c = (Cursor) searchResultsList.getItemAtPosition(position);
                    Double basePrice = c.getDouble(c.getColumnIndexOrThrow("fprice"));
                    String number = c.getString(c.getColumnIndexOrThrow("fnumber"));
                    String pricing = c.getString(c.getColumnIndexOrThrow("fpricing"));
                    String pack = c.getString(c.getColumnIndexOrThrow("fpack"));
                    Double buyUnit = c.getDouble(c.getColumnIndexOrThrow("fminorder"));
                    Long categoryid = c.getLong(c.getColumnIndexOrThrow("fcategory_id"));

                    // The shown price comes from the customer's pricing for this product number,
                    // pricing text, base price and category.
                    Double price = AppHelper.getInstance().getCustomer().calculatePrice(number, pricing, basePrice, categoryid);

                    // The row id is passed as the product id, and buyUnit fills two parameters.
                    // Returning true keeps the long press from also counting as a click.
                    cartDialog = AddToCartDialog.newInstance(0, id, categoryid, price, buyUnit, pack, buyUnit);
                    cartDialog.show(getActivity().getSupportFragmentManager(), "AddToCartDialogAdd");
                    return true;
                }
            });

            searchStartLineCheckBox = (CheckBox)getView().findViewById(R.id.searchstartline);
            // A non-zero priceMode hides the checkbox, but it is still set from the saved setting
            // below.
            if (AppHelper.getInstance().priceMode != 0) {
                searchStartLineCheckBox.setVisibility(CheckBox.GONE);
            }

            searchStartLineCheckBox.setChecked(AppHelper.getInstance().searchFromLineStart == 1);
            searchStartLineCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // The new mode is saved as setting 103 and the search is rerun, because
                    // runQuery passes searchFromLineStart == 1 to the database.
                    AppHelper.getInstance().searchFromLineStart = checked ? 1 : 0;
                    AppHelper.getInstance().getOrderDatabase().setConstValue(103L, String.valueOf(AppHelper.getInstance().searchFromLineStart));
                    applySearchQuery(searchQuery);
                }
            });

        }

    }

    public void initProductsList() {
        // The adapter is created even if the layout has no products list, so refreshAdapters and
        // resetList can check the list itself.
        productsAdapter = new ProductAdapter(new ArrayList<Product>(), getActivity());

        productsList = (EndlessListView)getView().findViewById(R.id.productslist);
        if (productsList != null) {

            productsList.setLoadingView(R.layout.loading_layout);
            productsList.setAdapter(productsAdapter);
            productsList.setListener(this);

            // Lets the activity build a context menu for rows of this list.
            registerForContextMenu(productsList);

            AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {

                    Intent i;
                    String myTitle = "";

                    // Type 1 rows are categories and open another product list with that row's id
                    // and name; type 0 rows are products and open the detail screen under the
                    // current category; rows of any other type are ignored.
                    if (productsAdapter.getProduct(pos).getType() == 1) {
                        i = new Intent(getActivity().getApplicationContext(), ProductsActivity.class);
                        i.putExtra("CategoryID", productsAdapter.getProduct(pos).getId());
                        myTitle = productsAdapter.getProduct(pos).getName();

                    } else if (productsAdapter.getProduct(pos).getType() == 0) {
                        i = new Intent(getActivity().getApplicationContext(), ProductDetailActivity.class);
                        i.putExtra("ProductID", productsAdapter.getProduct(pos).getId());
                        i.putExtra("CategoryID", categoryId);
                        myTitle = categoryName;
                    } else return;

                    i.putExtra("CategoryNAME", myTitle);

                    startActivity(i);
                }
            };
            productsList.setOnItemClickListener(itemClickListener);

            // создание обработчика клика с удержанием
            AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long id) {
                    // Only products (type 0) open the cart dialog, but true is returned for every
                    // row, so a long press never also counts as a click.
                    Product selectedProduct = (Product)productsList.getItemAtPosition(pos);

                    if (selectedProduct.getType() == 0) {
                        // Passes the product id, the fragment's category, the computed price, the
                        // base price, the pricing text, and the base price again.
                        cartDialog = AddToCartDialog.newInstance(0, selectedProduct.getId(),
                                categoryId, selectedProduct.getPrice(),
                                selectedProduct.getBasePrice(), selectedProduct.getPricing(),
                                selectedProduct.getBasePrice());
                        cartDialog.show(getActivity().getSupportFragmentManager(), "AddToCartDialogAdd");
                    }

                    return true;
                }
            };
            productsList.setOnItemLongClickListener(itemLongClickListener);

            // Both callbacks are empty, so selection changes have no effect.
            AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView parent, View v, int position, long id) {
                }

                @Override
                public void onNothingSelected(AdapterView parent) {
                }
            };

            productsList.setOnItemSelectedListener(onItemSelectedListener);
        }
    }

    /**
     * Reruns the search filter, then reloads the main list from its first page.
     */
    public void refreshSearch() {
        applySearchQuery(searchQuery);
        resetList();
    }

    /**
     * Example: serverPaging 1 posts to the server, and serverPaging 0 or 2 reads the local
     * database.
     */
    public void loadProducts() {

        // A serverPaging of exactly 1 selects server loading. Every other value reads from the
        // local catalog database.
        if (AppHelper.getInstance().serverPaging == 1) {
            loadProductsFromServer();
        } else {
            loadProductsAsync();
        }
    }

    /**
     * Setting offset to 0 makes the next page set totalCount again and starts paging from the
     * first row. The loading view is added back as a footer before the first page is requested.
     */
    public void resetList() {
        offset = 0;

        if (productsList != null) {
            productsAdapter.clear();
            productsList.addFooterView(productsList.loadingView);
            loadProducts();
        }
    }
    /**
     * Redraws rows from the data already loaded without running a new load.
     */
    public void refreshAdapters() {
        if (productsAdapter != null) {
            productsAdapter.notifyDataSetChanged();
        }
        if (searchAdapter != null) {
            searchAdapter.notifyDataSetChanged();
        }
    }
    public void loadProductsAsync() {
        // Each call starts a new task; the task reads and updates offset and totalCount from its
        // worker thread.
        new LoadProductsTask().execute();
    }

    /**
     * Reads a page from the catalog database on a worker thread and appends it to the list on the
     * UI thread.
     */
    class LoadProductsTask extends AsyncTask<String, String, List<Product>> {

        @Override
        protected List<Product> doInBackground(String... args) {
            return loadProductsPage(args);
        }

        protected List<Product> loadProductsPage(String... args) {

            List<Product> ret = new ArrayList<Product>();
            int count = 0;

            if (productId != 0) {
                // The related-products call takes no offset or page size.
                count = AppHelper.getInstance().getCatalogDatabase().loadRelatedProducts(productId, relatedMode, AppHelper.getInstance().sortKey, ret);
            } else {
                // Reads up to 50 rows starting at offset; for example, offset 0 gives rows 0 to 49
                // and leaves offset at 50, and offset 50 gives rows 50 to 99.
                count = AppHelper.getInstance().getCatalogDatabase().loadCategoryProducts(categoryId, hasTwoPanes, offset, 50, AppHelper.getInstance().sortKey, ret);
            }

            // Only the first page's count becomes the total shown by the list.
            if (offset == 0) totalCount = count;

            // сформируем нумерацию список к след запросу
            offset += 50;

            // если длина коллекции == 0, прекратим загрузку,
            // чтобы не было лишних запросов
            if (ret.size() == 0) offset = -1;
            return ret;
        }

        @Override
        protected void onPostExecute(List<Product> result) {
            showResults(result);
        }

        protected void showResults(List<Product> result) {
            // AsyncTask's own onPostExecute does nothing, so this step only forwards the list to
            // appendItems.
            super.onPostExecute(result);
            productsList.appendItems(result, totalCount);
        }
    }

    public void loadProductsFromServer() {
        // Posts a page request to the exchange URL and queues it under the tag get_products.
        StringRequest postRequest = new StringRequest(com.android.volley.Request.Method.POST, AppHelper.getInstance().exchangeUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseProducts(response);
                    }

                    protected void parseProducts(String response) {
                        List<Product> ret = new ArrayList<Product>();
                        // importProducts fills ret from the response text and returns a count; the
                        // last argument is true only for the first page.
                        int count = AppHelper.getInstance().getCatalogDatabase().importProducts(ret, response, categoryId, offset == 0);
                        if (offset == 0) totalCount = count;

                        // сформируем нумерацию список к след запросу
                        offset += ret.size();

                        // если длина коллекции == 0, прекратим загрузку,
                        // чтобы не было лишних запросов
                        if (ret.size() == 0) offset = -1;

                        productsList.appendItems(ret, totalCount);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On error offset is left unchanged, and an empty list with total 0 is
                        // appended, so the list still receives a result.
                        Log.e(TAG, "GetProducts Error: " + error.getMessage());
                        List<Product> list = new ArrayList<Product>();
                        productsList.appendItems(list, 0);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<String, String>();

                params.put("task", "get_products");
                params.put("pass", AppHelper.getInstance().apiPass);
                params.put("category_id", String.valueOf(categoryId));
                params.put("start", String.valueOf(offset));
                params.put("limit", "50");

                return params;
            }
        };

        // отправляем запрос на сервер
        AppHelper.getInstance().addRequest(postRequest, "get_products");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The view exists at this point, so findViewById calls in both init methods work.
        super.onActivityCreated(savedInstanceState);

        // creating ListView
        initProductsList();

        // The search views are looked up in this fragment's own view.
        initSearchViews();

        // Must follow both init methods, because setViewMode changes nothing unless both lists
        // were found.
        setViewMode(ViewMode.NORMAL);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the field defaults stay: category 0, empty name, product 0, mode 0.
        if (getArguments() != null) {
            categoryId = getArguments().getLong("CategoryID");
            categoryName = getArguments().getString("CategoryNAME");
            productId = getArguments().getLong("ProductID");
            relatedMode = getArguments().getInt("RelatedMode");
        }
        // The resource value can differ between device configurations.
        hasTwoPanes = getResources().getBoolean(R.bool.has_two_panes);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_products, container, false);
    }

    /**
     * Adds nothing beyond the base class's onStart.
     */
    @Override
    public void onStart() {
        super.onStart();
    }
}
