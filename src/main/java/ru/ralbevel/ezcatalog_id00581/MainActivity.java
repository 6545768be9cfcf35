/*
 * Hosts the catalog app's main screen: it builds a navigation drawer and toolbar, routes drawer
 * picks to catalog fragments or other screens, and talks to the exchange server over Volley. At
 * startup it compares the server's catalog hash with the local one and, if they differ, offers to
 * download and unpack a new catalog archive. A nested AsyncTask syncs product and category images
 * by comparing remote MD5 hashes with a cached hash map on disk. The download and the sync share
 * one progress dialog and the progressValue/progressMax counters. Customer selection goes through
 * CustomersActivity, a server check and then applyCustomerSelection.
 */
package ru.ralbevel.ezcatalog_id00581;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.LayoutInflaterCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.mikepenz.iconics.context.IconicsLayoutInflater2;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.ImageHolder;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ralbevel.ezcatalog_id00581.CustomerList.CustomersActivity;
import ru.ralbevel.ezcatalog_id00581.Helper.AppUpdater;
import ru.ralbevel.ezcatalog_id00581.Helper.FileDownloadService;
import ru.ralbevel.ezcatalog_id00581.Helper.OrderItem;
import ru.ralbevel.ezcatalog_id00581.Helper.PrefsHelper;
import ru.ralbevel.ezcatalog_id00581.Helper.SplitPaneLayout;
import ru.ralbevel.ezcatalog_id00581.Helper.ThemedActivity;
import ru.ralbevel.ezcatalog_id00581.Helper.ZipExtractor;
import ru.ralbevel.ezcatalog_id00581.ProductList.ProductListFragment;
import ru.ralbevel.ezcatalog_id00581.catalog.CategoryFragment;
import ru.ralbevel.ezcatalog_id00581.catalog.CategoryNode;
import ru.ralbevel.ezcatalog_id00581.category.CategoryGridFragment;
import ru.ralbevel.ezcatalog_id00581.data.CatalogDatabase;
import ru.ralbevel.ezcatalog_id00581.dialogs.AddToCartDialog;
import ru.ralbevel.ezcatalog_id00581.dialogs.SortDialog;

/**
 * Implements the add-to-cart and sort dialog callbacks, so those dialogs report back here and this
 * activity refreshes the product list fragment afterwards.
 */
public class MainActivity extends ThemedActivity implements AddToCartDialog.AddToCartListener, SortDialog.SortListener
{
    public static final String TAG = "MainActivity";
    /**
     * Drawer header that shows the current customer; refreshCustomerItem clears it and rebuilds
     * it.
     */
    private AccountHeader accountHeader;
    private Toolbar toolbar;
    private Bitmap headerBitmap;
    /**
     * Stays null when onCreate finds the app shut down; onBackPressed checks for this before
     * touching it.
     */
    private Drawer drawerResult = null;
    private DrawerBuilder drawerBuilder = null;
    private SplitPaneLayout splitPane;
    private AlertDialog.Builder dialogBuilder;
    /**
     * One dialog shared by the catalog download and the image sync; every dismiss also nulls it,
     * so callbacks test for null before using it.
     */
    private ProgressDialog progressDialog;
    /**
     * Set only by findProductsFragment, which callers run just before each use so the reference
     * matches the current fragment.
     */
    private ProductListFragment productsFragment;
    /**
     * Position in the customer's children list, set from onActivityResult and read later by
     * requestCustomerCheck and applyCustomerSelection, including inside its deferred getParams.
     */
    private int selectedCustomerIndex = 0;
    /**
     * Created in onCreate; holds the saved splitter position under "split_twopanes".
     */
    PrefsHelper prefs = null;

    /**
     * Rebuilds the drawer header: clear first, then add one profile only when a customer is
     * selected or the customer has children, so an empty customer leaves the header blank.
     */
    private void refreshCustomerItem()
    {
        accountHeader.clear();
        if (AppHelper.getInstance().getCustomer().hasSelection() || AppHelper.getInstance().getCustomer().children.size() > 0)
        {
            String customername = AppHelper.getInstance().getCustomer().getDisplayName();
            ProfileDrawerItem newCustomerItem;
            // List mode gets the multi-user icon and other modes the single-user icon; both use
            // identifier 999999996L, so there is only ever one profile.
            if (AppHelper.getInstance().getCustomer().getMode() == OrderItem.MODE_LIST)
                newCustomerItem = new ProfileDrawerItem()
                        .withName(customername)
                        .withIdentifier(999999996L)
                        .withIcon(new IconicsDrawable(this, FontAwesome.Icon.faw_users)
                                .actionBar()
                                .color(android.graphics.Color.WHITE));
            else
                newCustomerItem = new ProfileDrawerItem()
                        .withName(customername)
                        .withIdentifier(999999996L)
                        .withIcon(new IconicsDrawable(this, FontAwesome.Icon.faw_user)
                                .actionBar()
                                .color(android.graphics.Color.WHITE));
            accountHeader.addProfiles(newCustomerItem);
        }
    }

    /**
     * Downloads the catalog archive into CatalogDatabase.dbDirectory, then unpacks it over the
     * database files and records the new hash and the update time.
     */
    private void downloadCatalog()
    {
        try
        {
            String serial = "";
            // If encoding fails, serial stays empty and the request is still sent with an empty
            // pass value.
            try {
                serial = URLEncoder.encode(AppHelper.getInstance().apiPass, "UTF-8");
            } catch (Exception e1)
            {
                e1.printStackTrace();
            }

            String downloadurl = AppHelper.getInstance().exchangeUrl + "/download_offline_catalog&pass=" + serial;
            String downloadto = CatalogDatabase.dbDirectory + "catalog.zip";

            AppHelper.getInstance().prepareCatalogDownload();
            // The listener callbacks drive the shared progress dialog and do the unpacking when
            // the download completes.
            FileDownloadService.Downloader.create(new FileDownloadService.DownloadRequest(downloadurl, downloadto, "", ""), new FileDownloadService.DownloadListener() {
                 @Override
                 public void onStart()
                 {
                 // Called before download starts
                          progressDialog = new ProgressDialog(MainActivity.this);
                          // Values from onProgress are shown against a fixed maximum of 100.
                          progressDialog.setMessage(getString(R.string.downloading_database));
                          progressDialog.setIndeterminate(false);
                          progressDialog.setMax(100);
                          progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                          progressDialog.setCancelable(false);
                          progressDialog.show();

                          // Keeps the screen on while downloading; both onComplete and onError
                          // clear the flag.
                          getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                 }

                 // The dialog may already be gone, so progress is written only while it is
                 // non-null and showing.
                 @Override
                 public void onProgress(int progress)
                 {
                     // Update download progress
                     if (progressDialog != null)
                         if (progressDialog.isShowing())
                             progressDialog.setProgress(progress);
                 }

                 @Override
                 public void onComplete(String path, String fileName)
                 {
                      // Called on download complete
                      // Dismiss dialog
                      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                      if (progressDialog != null)
                      {
                          progressDialog.dismiss();
                          progressDialog = null;
                      }
                      // The catalog database is closed before unzip writes into the same
                      // directory, and it is reopened further down.
                      AppHelper.getInstance().getCatalogDatabase().close();
                      ZipExtractor zip = new ZipExtractor();
                      try
                      {
                          zip.unzip(CatalogDatabase.dbDirectory + "catalog.zip", CatalogDatabase.dbDirectory);
                          // The new hash is stored under 200L and in catalogHash, so the next
                          // checkCatalogHash finds the two hashes equal and does not offer the
                          // update again.
                          AppHelper.getInstance().getOrderDatabase().setConstValue(200L, AppHelper.getInstance().remoteCatalogHash);
                          AppHelper.getInstance().catalogHash = AppHelper.getInstance().remoteCatalogHash;
                          Date currentDate = Calendar.getInstance().getTime();
                          // The timestamp is saved under 201L; onCreate reads the same key to
                          // label the update-date drawer item.
                          SimpleDateFormat sDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                          String strLastUpdate  = sDateFormat.format(currentDate);
                          //set last update date
                          AppHelper.getInstance().getOrderDatabase().setConstValue(201L, strLastUpdate);
                          StringHolder newItem = new StringHolder(getString(R.string.title_update_date)+strLastUpdate);
                          // Relabels the non-selectable update-date drawer item in place instead
                          // of rebuilding the drawer.
                          drawerResult.updateName(999999998L, newItem);

                          // The archive is deleted only after a successful unzip; if extraction
                          // throws, the zip stays on disk.
                          File f = new File(CatalogDatabase.dbDirectory + "catalog.zip");
                          if (f.exists())
                              f.delete();
                      }
                      catch (Exception e)
                      {
                          e.printStackTrace();
                      }
                      // Sits outside the try, so the database is reopened even when extraction
                      // failed.
                      AppHelper.getInstance().getCatalogDatabase().openDatabase();
                      // Only tree mode 1 keeps categories loaded in memory, so only that mode
                      // needs them reloaded from the new data.
                      if (AppHelper.getInstance().treeMode == 1)
                          AppHelper.getInstance().loadCategories();
                      Toast.makeText(getApplicationContext(), "Загрузка завершена", Toast.LENGTH_LONG).show();
                      // Passing true makes the catalog branch build new fragments rather than
                      // reuse ones showing the old catalog.
                      dispatchMenuAction(999999991L, true);
                 }

                 @Override
                 public void onError()
                 {
                     // Failure undoes the same screen flag and dialog as completion, but stores no
                     // hash, so a later check still sees the catalog as outdated.
                     getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                     if (progressDialog != null)
                     {
                         progressDialog.dismiss();
                         progressDialog = null;
                     }
                     // Called when download failed
                     Toast.makeText(getApplicationContext(), "Ошибка загрузки", Toast.LENGTH_LONG).show();
                 }
             }).start(this);
        }
        catch (Exception e) {}
    }



    /**
     * Routes a drawer identifier to its action. resetCatalog=true forces new catalog fragments in
     * two-pane mode; false lets existing ones be reused.
     */
    private void dispatchMenuAction(long id, Boolean resetCatalog)
    {
        // All fixed identifiers are below Integer.MAX_VALUE (2147483647), and info-page ids come
        // from Integer.parseInt, so the int cast loses nothing.
        switch ((int) id)
        {
            case 999999991:
            {
                CategoryFragment fragment;
                getSupportActionBar().setTitle(R.string.title_fragment_catalog);
                // treeMode 0 shows the category grid; treeMode 1 shows the tree, as two panes or
                // one depending on the layout; any other value only sets the title.
                if (AppHelper.getInstance().treeMode == 0)
                    getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new CategoryGridFragment(), "CategoryGridFragment").commit();
                else
                if (AppHelper.getInstance().treeMode == 1)
                {
                    if (getResources().getBoolean(R.bool.has_two_panes))
                    {
                        CategoryFragment categoryFragment;
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        // Both catalog fragment kinds share the tag "CategoryGridFragment", and on
                        // reset the lookup is skipped so a fresh fragment replaces the old one.
                        categoryFragment = (!resetCatalog ? (CategoryFragment) getSupportFragmentManager().findFragmentByTag("CategoryGridFragment") : null);
                        if (categoryFragment == null)
                        {
                            categoryFragment = new CategoryFragment();
                            transaction.replace(R.id.frame_container, categoryFragment, "CategoryGridFragment");
                        }

                        // The right pane holds the product list under "ProductsFragment", the tag
                        // findProductsFragment searches for.
                        ProductListFragment productFragment = (!resetCatalog ? (ProductListFragment) getSupportFragmentManager().findFragmentByTag("ProductsFragment") : null);
                        if (productFragment == null)
                        {
                            //Create if missing or if a reset is requested
                            long catid = -1;
                            String catname = "";
                            // Starts on the first category, or on id -1 with an empty name when no
                            // categories are loaded.
                            if (AppHelper.getInstance().categories.size()>0)
                            {
                                CategoryNode nd = AppHelper.getInstance().categories.get(0);
                                catid = nd.getId();
                                catname = nd.getName();
                            }

                            productFragment = ProductListFragment.newInstanceForCategory(catid, catname);
                            transaction.replace(R.id.details, productFragment, "ProductsFragment");
                        }

                        // Category and product replacements go into one transaction, so both panes
                        // change together.
                        transaction.commit();
                        if (splitPane!=null)
                        {
                            // -1 means no position was ever saved, so the layout keeps its default
                            // splitter.
                            int savedpos = prefs.getInt("split_twopanes", -1);
                            if (savedpos != -1)
                                splitPane.setSplitterPosition(savedpos);
                        }
                    }
                    else
                    {
                        // A single-pane layout always gets a new category fragment; resetCatalog
                        // has no effect here.
                        fragment = new CategoryFragment();
                        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment, "CategoryGridFragment").commit();
                    }
                }
                break;
            }
            case 999999992: AppHelper.getInstance().openSearch(); break;
            case 999999993: AppHelper.getInstance().openCart(); break;
            case 999999994: AppHelper.getInstance().openOrders(); break;
            case 999999995: AppHelper.getInstance().openSettings(); break;
            case 999999997: startImageSync(); break;
            // The update-date item only shows text, so picking it does nothing.
            case 999999998: break;
            case 999999999: AppHelper.getInstance().logout(); break;
            // Any other identifier is an info page from listContentByType(0), and ContentID passes
            // that id to InfoActivity.
            default:
                Intent intent = new Intent(getApplicationContext(), InfoActivity.class);
                intent.putExtra("ContentID", id);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
        }
    }

    @Override
    public void onRemoveItem(DialogFragment dialog, long productId)
    {
    }

    /**
     * Looks up the product row again and saves it to the cart using the dialog's price and qty;
     * amount is not stored.
     */
    @Override
    public void onAddToCart(DialogFragment dialog, long productId, long categoryId, Double qty, Double price, Double amount)
    {
        HashMap<String, String> product = AppHelper.getInstance().getCatalogDatabase().getProductDetails(productId, categoryId);

        // fminorder must hold numeric text, since Double.parseDouble throws on null or non-numbers
        // and the cart is then not saved.
        AppHelper.getInstance().getOrderDatabase().saveCartProduct(
                    productId,
                    categoryId,
                    product.get("fnumber"),
                    product.get("fmodel"),
                    product.get("fname"),
                    product.get("fpack"),
                    Double.parseDouble(product.get("fminorder")),
                    price, qty, false);
        //refresh cart
        AppHelper.getInstance().refreshOrderTotals();
        Toast.makeText(getApplicationContext(), "Добавлен товар: \n"+product.get("fname"), Toast.LENGTH_SHORT).show();

        // Redraws the options menu so the cart badge shows the new total quantity.
        supportInvalidateOptionsMenu();
        if (findProductsFragment())
            productsFragment.refreshAdapters();

        dialog.dismiss();
    }

    /**
     * Stores the sort key both in memory and under 100L in the order database, then reruns the
     * product search if a list is showing.
     */
    @Override
    public void onSortSelected(DialogFragment dialog, String sortField)
    {
        AppHelper.getInstance().sortKey = sortField;
        AppHelper.getInstance().getOrderDatabase().setConstValue(100L, sortField);
        if (findProductsFragment())
            productsFragment.refreshSearch();
    }

    /**
     * Opens the sort dialog preselected with the current key; the choice comes back through
     * onSortSelected.
     */
    protected void showSortDialog()
    {
        SortDialog newFragment = SortDialog.newInstance(AppHelper.getInstance().sortKey);
        newFragment.show(getSupportFragmentManager(), "SortProductDialog");
    }


    /**
     * Asks the server to confirm the customer picked at selectedCustomerIndex; every outcome
     * except a JSON parse failure ends in applyCustomerSelection.
     */
    public void requestCustomerCheck()
    {
        StringRequest strReq = new StringRequest(Request.Method.POST, AppHelper.getInstance().exchangeUrl,
            new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jObj = new JSONObject(response);
                        // getBoolean throws if "error" is missing; the catch below then skips
                        // applyCustomerSelection, so the selection is not applied.
                        boolean error = jObj.getBoolean("error");

                        // Check for error node in json
                        if (!error) {
                            JSONObject jCust = jObj.getJSONObject("customer");
                            if (jCust==null)
                                return;

                            // Server values overwrite the local customer fields, and a missing key
                            // throws before cust.save(), so a partial update is never saved.
                            OrderItem cust = AppHelper.getInstance().getCustomer().children.get(selectedCustomerIndex);
                            cust.setNumber(jCust.getString("number"));
                            cust.setName(jCust.getString("name"));
                            cust.setEmail(jCust.getString("email"));
                            cust.setCity(jCust.getString("city"));
                            cust.setPhone(jCust.getString("phone"));
                            cust.setCompany(jCust.getString("company"));
                            cust.setPriceType(jCust.getString("price_type"));
                            // discount_value and right_locked arrive as strings and are parsed
                            // here; non-numeric text throws NumberFormatException, which the
                            // JSONException catch does not handle.
                            cust.setDiscount(Double.valueOf(jCust.getString("discount_value")));
                            cust.setRightLocked(Integer.parseInt(jCust.getString("right_locked")));
                            cust.setPricing(jCust.getString("pricing"));
                            cust.save();

                            // An error flag from the server still applies the selection, only
                            // without refreshed data.
                            applyCustomerSelection();
                        }
                        else
                            applyCustomerSelection();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

                // A network failure still applies the selection, using the customer data already
                // stored locally.
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Check Error: " + error.getMessage());
                    applyCustomerSelection();
                }
            }) {

                @Override
                protected Map<String, String> getParams() {
                    // Posting parameters to sync url
                    OrderItem cust = AppHelper.getInstance().getCustomer().children.get(selectedCustomerIndex);
                    // getParams runs when Volley sends the request, so it reads whatever
                    // selectedCustomerIndex holds at that moment.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("task", "customer_check");
                    params.put("pass", AppHelper.getInstance().apiPass);
                    params.put("email", cust.getEmail());
                    params.put("sync_id", String.valueOf(cust.getSyncId()));
                    params.put("num", cust.getNumber());
                    return params;
                }

        };

        // Adding request to volley request queue
        AppHelper.getInstance().addRequest(strReq, "customer_dealer_check");
    }

    /**
     * Commits the chosen customer: selects it by id, rebuilds the header, recalculates the order,
     * shows a toast and reruns the product search so lists reflect that customer.
     */
    public void applyCustomerSelection()
    {
        AppHelper.getInstance().getCustomer().selectById(
                AppHelper.getInstance().getCustomer().children.get(selectedCustomerIndex).getId()
        );
        refreshCustomerItem();
        // The order is recalculated right after the switch so totals follow the newly selected
        // customer.
        AppHelper.getInstance().recalculateOrder(0L);
        Toast.makeText(getApplicationContext(), "Выбран клиент: " +
                AppHelper.getInstance().getCustomer().children.get(selectedCustomerIndex).getName(),
                Toast.LENGTH_LONG).show();
        if (findProductsFragment())
            productsFragment.refreshSearch();
    }



    /**
     * Manual update check from the refresh menu: unlike checkCatalogHash it downloads at once when
     * the hash differs and shows a toast when nothing changed or the server failed.
     */
    public void checkCatalogUpdate()
    {
        StringRequest strReq = new StringRequest(Request.Method.POST, AppHelper.getInstance().exchangeUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jObj = new JSONObject(response);
                            boolean error = jObj.getBoolean("error");

                            // Check for error node in json
                            if (!error)
                            {
                                // Example: local "a1" and remote "b2" start a download; remote ""
                                // or remote "a1" shows the no-updates toast.
                                AppHelper.getInstance().remoteCatalogHash = jObj.getString("hash");
                                //try to download database
                                if (!AppHelper.getInstance().remoteCatalogHash.isEmpty() && !AppHelper.getInstance().catalogHash.equals(AppHelper.getInstance().remoteCatalogHash))
                                    downloadCatalog();
                                else
                                    Toast.makeText(getApplicationContext(), "Нет обновлений", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Check Error: " + error.getMessage());
                        Toast.makeText(getApplicationContext(), "Ошибка обновления! Сервер недоступен.",
                                Toast.LENGTH_LONG).show();
                    }
                }) {

            // Same request as checkCatalogHash: the hash of catalog.zip.
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to sync url
                Map<String, String> params = new HashMap<String, String>();
                params.put("task", "get_file_hash");
                params.put("pass", AppHelper.getInstance().apiPass);
                params.put("filename", "catalog.zip");

                return params;
            }

        };

        // Adding request to volley request queue
        AppHelper.getInstance().addRequest(strReq, "update_catalog_check");
    }


    /* Customer select callback */
    public final int customerRequestCode = 1;
    /**
     * Handles only the customer picker. Any other request code, a non-OK result or a missing
     * CustomerID (-1) is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        Log.d("myLogs", "requestCode = " + requestCode + ", resultCode = " + resultCode);
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case customerRequestCode:
                    long cuID = intent.getLongExtra("CustomerID", -1);
                    // Outside list mode the result is ignored and the customer does not change.
                    if (cuID != -1)
                        if (AppHelper.getInstance().getCustomer().getMode() == OrderItem.MODE_LIST)
                        {
                            //check full access cuID
                            //and set selection after response
                            selectedCustomerIndex = AppHelper.getInstance().getCustomer().selectById(cuID);
                            // selectById returns the index, which is kept so the async check and
                            // the later apply refer to the same child.
                            requestCustomerCheck();
                        }
                    break;
            }
        }
    }


    /**
     * Back closes an open drawer first, then returns to the catalog item, and leaves the activity
     * only when the catalog is already selected.
     */
    @Override
    public void onBackPressed()
    {
        if (drawerResult!=null)
        {
            if (drawerResult.isDrawerOpen())
                drawerResult.closeDrawer();
            else
            if (drawerResult!=null)
                if (drawerResult.getCurrentSelection() != 999999991L) {
                    // Passing true fires the click listener, so dispatchMenuAction loads the
                    // catalog view.
                    drawerResult.setSelection(999999991L, true);
                } else
                    super.onBackPressed();
        }
        else
            super.onBackPressed();
    }

    /**
     * Counters shared between ImageSyncTask and updateProgressDialog; progressValue counts
     * finished downloads, whether they succeeded or failed.
     */
    public int progressValue = 0;
    public int progressMax = 0;
    /**
     * Reentrancy guard: while one update is running, further calls return at once.
     */
    public boolean updatingProgress = false;
    /**
     * Moves the shared dialog to progressValue and dismisses it once the count reaches
     * progressMax.
     */
    public void updateProgressDialog()
    {
        if (updatingProgress)
            return;

        updatingProgress = true;
        try{
            if (progressDialog != null)
            {
                // Example: with progressMax 3, values 1 and 2 move the bar and value 3 dismisses
                // the dialog and nulls it, leaving nothing for onPostExecute to dismiss.
                if (progressValue >= progressMax)
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                else
                if (progressDialog.isShowing())
                    progressDialog.setProgress(progressValue);
            }
        }
        catch (Exception e) {progressDialog = null;}

        // The guard is reset after the catch, so a thrown exception cannot leave it set.
        updatingProgress = false;
    }

    /**
     * Brings the local image caches up to date: fetches remote name-to-MD5 lists, compares them
     * with cached or computed hashes, downloads what differs and saves the updated hash maps.
     */
    public class ImageSyncTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * These count changes to each hash map; a value above zero is what makes syncImages save
         * that map.
         */
        int addedCount = 0;
        int addedCategoryCount = 0;
        /**
         * Replaced in syncImages by the maps loaded from disk, then updated as files download.
         */
        HashMap<String, String> imageHashes = new HashMap<String, String>();
        HashMap<String, String> categoryHashes = new HashMap<String, String>();

        /**
         * Two hex digits per byte: adding 0x100 forces three digits and substring(1) drops the
         * leading 1. Example: 0x0A gives 266, "10a", "0a"; -1 gives 511, "1ff", "ff".
         */
        private String toHexString(byte[] bytes) {
            String hex = "";
            for( int i = 0; i < bytes.length; i++) {
                hex += Integer.toString( ( bytes[i] & 0xff ) + 0x100, 16).substring( 1 );
            }
            return hex;
        }

        /**
         * Returns the "fileslist" object from the server's JSON, or null when the body is empty or
         * anything fails.
         */
        private JSONObject fetchRemoteList(String dir, String folder)
        {
            JSONObject filesList = null;
            String serial = "";
            try {
                serial = URLEncoder.encode(AppHelper.getInstance().apiPass, "UTF-8");
            } catch (Exception e1)
            {
                e1.printStackTrace();
            }

            // A non-empty folder adds an f parameter; "category" selects the category image list.
            String downloadurl = AppHelper.getInstance().exchangeUrl + "/get_image_list&pass="+serial;
            if (!folder.isEmpty())
                downloadurl += "&f="+folder;

            try
            {
                int count;
                URL url = new URL(downloadurl);
                URLConnection  connection = url.openConnection();
                // Long timeouts here, since the list describes a whole directory and may be large.
                connection.setConnectTimeout(60000);
                connection.setReadTimeout(30000);
                connection.connect();
                InputStream input = new BufferedInputStream(connection.getInputStream());
                //fetch the remote file list
                String crcfile = dir + "remotelist.crc";
                // The response is written to remotelist.crc in the target directory first and
                // parsed from that file afterwards.
                OutputStream output = new FileOutputStream(crcfile);
                byte data[] = new byte[1024];
                long total = 0;

                while ((count = input.read(data)) != -1)
                {
                    total += count;
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

                // An empty body skips parsing and leaves filesList null.
                if (total > 0)
                {
                    try
                    {
                        FileInputStream in = new FileInputStream(dir + "remotelist.crc");
                        InputStreamReader inputStreamReader = new InputStreamReader(in);
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                        StringBuffer sb = new StringBuffer();
                        char[] cbuf = new char[1024];
                        int rsz;
                        while ((rsz = bufferedReader.read(cbuf)) > 0) {
                            sb.append(cbuf,0, rsz);
                        }
                        bufferedReader.close();
                        in.close();
                        JSONObject jObj = new JSONObject(sb.toString());
                        // optJSONObject returns null when the key is missing, so syncImages treats
                        // that like a failed fetch.
                        filesList = jObj.optJSONObject("fileslist");
                    }
                    catch (Exception e) { e.printStackTrace(); }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return filesList;
        }

        /**
         * Resolves both paths canonically, so ".." segments and symlinks are resolved before the
         * prefix test.
         */
        private boolean isInsideDir(String dir, String filePath) throws IOException {
            String base = new File(dir).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            // The trailing separator matters: base "/c/img" must not match "/c/img2/x". Example:
            // "/c/img/" plus "../x.jpg" resolves to "/c/x.jpg", which fails the test.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }

        /**
         * Downloads one file and records its hash. Any exception (including a rejected name) skips
         * recording but still advances the progress.
         */
        private void downloadFile(String dir, String filename, String filehash, String downloadurl, boolean isCategory) {
            try
            {
                // Names come from server data and catalog rows, so each is checked to stay inside
                // dir before anything is written.
                if (!isInsideDir(dir, dir + filename))
                    throw new IOException("Invalid file name: " + filename);
                int count;
                URL url = new URL(downloadurl);
                URLConnection  connection = url.openConnection();
                // Short per-file timeouts, so one slow image does not hold up the loop for long.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.connect();

                // A length of 0 skips writing, yet the hash is still recorded below, so the name
                // counts as up to date.
                int fileLength = connection.getContentLength();

                // -1 is a reply without a length (chunked): it is written too
                if (fileLength!=0)
                {
                    InputStream input = new BufferedInputStream(connection.getInputStream());
                    String filePath = dir + filename;
                    File tf = new File(filePath);
                    // Deleted first so the new content fully replaces the old file.
                    if (tf.exists())
                        tf.delete();
                    OutputStream output = new FileOutputStream(filePath);

                    byte data[] = new byte[1024];
                    long total = 0;

                    try {
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            output.write(data, 0, count);
                        }

                        output.flush();
                    } finally {
                        output.close();
                        input.close();
                    }
                }
                // Reached only after a successful write; the map takes the server's hash instead
                // of rehashing the new file.
                if (!isCategory)
                {
                    if (imageHashes.containsKey(filename))
                        imageHashes.remove(filename);
                    imageHashes.put(filename, filehash);
                    addedCount++;
                }
                else {
                    if (categoryHashes.containsKey(filename))
                        categoryHashes.remove(filename);
                    categoryHashes.put(filename, filehash);
                    addedCategoryCount++;
                }

                // progressValue is the field read by updateProgressDialog; the published value
                // itself is not used.
                progressValue++;
                publishProgress(progressValue);
            }
            catch (Exception e)
            {
                // A failure advances the count too, so progressValue still reaches progressMax and
                // the dialog closes.
                e.printStackTrace();
                progressValue++;
                publishProgress(progressValue);
            }
        }

        /**
         * Writes the whole map to fileslist.crc in dir with Java serialization; failures are only
         * printed, leaving the previous file in place.
         */
        private void saveHashes(HashMap<String, String> hashes, String dir)
        {
            try
            {
                FileOutputStream fout = new FileOutputStream(dir + "fileslist.crc");
                ObjectOutputStream oos = new ObjectOutputStream(fout);
                oos.writeObject(hashes);
                oos.close();
                fout.close();
            }
            catch (Exception e) { e.printStackTrace(); }
        }

        /**
         * Reads fileslist.crc under the given prefix. A missing or unreadable file gives an empty
         * map, so every existing file is then MD5-hashed.
         */
        private HashMap<String, String> loadHashes(String keyfile)
        {
            HashMap<String, String> filehashes = new HashMap<String, String>();
            File f = new File(keyfile + "fileslist.crc");
            try
            {
                if (f.exists())
                {
                    FileInputStream fin = new FileInputStream(keyfile + "fileslist.crc");
                    ObjectInputStream ois = new ObjectInputStream(fin);
                    filehashes = (HashMap<String, String>) ois.readObject();
                    ois.close();
                    fin.close();
                }
            }
            catch (Exception e) { e.printStackTrace(); }
            return filehashes;
        }


        /**
         * Pins the current orientation so rotation does not recreate the activity while the task
         * still uses it and its dialog.
         */
        private void lockOrientation(){
            int currentOrientation = getResources().getConfiguration().orientation;
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }

        /**
         * Hands orientation back to the sensor once the sync ends.
         */
        private void restoreOrientation()
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        /**
         * Runs on the AsyncTask worker thread. Nothing happens unless the image list was fetched;
         * a missing category list only makes category lookups fail.
         */
        public Boolean syncImages(Void... params) {

            ArrayList<String> needsDownload = new ArrayList<String>();
            ArrayList<String> categoryDownload = new ArrayList<String>();
            String imgdirectory = AppHelper.getInstance().getImageCacheDir();
            String catdirectory = AppHelper.getInstance().getCategoryCacheDir();
            Boolean refreshlist = false;

            JSONObject imgList = fetchRemoteList(imgdirectory, "");
            JSONObject catList = fetchRemoteList(catdirectory, "category");

            if (imgList!=null)
            {
                //read local files list crc
                imageHashes = loadHashes(imgdirectory);
                categoryHashes = loadHashes(catdirectory);

                // Counters restart here so only changes from this run decide whether a map is
                // saved.
                addedCount = 0;
                addedCategoryCount = 0;

                // Rows give fnumber and fimagefolder for everything under rootCategoryId; an empty
                // folder marks product images and a non-empty one a category image.
                Cursor cur = AppHelper.getInstance().getCatalogDatabase().getImageSources(AppHelper.getInstance().rootCategoryId);
                if (cur!=null)
                {
                    int fnameindex = cur.getColumnIndexOrThrow("fnumber");
                    int fimagefolder = cur.getColumnIndexOrThrow("fimagefolder");

                    while (cur.moveToNext())
                    {
                        String fnumber = cur.getString(fnameindex);
                        String catfolder = cur.getString(fimagefolder);
                        if (catfolder.isEmpty()) {
                            //image files
                            String[] imgparts = fnumber.split("\\;");
                            // A product's fnumber can list several image names split by ';', so
                            // names never contain ';', and the "name;hash" entries below split
                            // back cleanly.
                            for (int i = 0; i < imgparts.length; i++) {
                                String filename = imgparts[i];
                                String filepath = imgdirectory + filename;
                                Boolean needtoadd = false;
                                String remotehash = "";
                                String filehash = "";
                                // getString throws for names the server does not list, leaving
                                // remotehash empty, so those files are skipped.
                                try {
                                    remotehash = imgList.getString(filename);
                                } catch (Exception e) {
                                    remotehash = "";
                                }

                                if (!remotehash.isEmpty()) {
                                    //if file not exists on local machine - just download it
                                    if (!new File(filepath).exists()) {
                                        needtoadd = true;
                                        // A stale entry for a missing file is removed and counted,
                                        // so the map gets saved even if the download then fails.
                                        if (imageHashes.containsKey(filename)) {
                                            imageHashes.remove(filename);
                                            addedCount++;
                                        }
                                    } else
                                        //file already downloaded - check hash
                                    {
                                        // A cached hash is trusted without rereading the file;
                                        // only files with no cached hash are hashed now.
                                        if (imageHashes.containsKey(filename))
                                            filehash = imageHashes.get(filename);

                                        //not fast for large images
                                        if (filehash.isEmpty())
                                            filehash = computeMd5(filepath);

                                        // Any difference, including an older cached hash, queues
                                        // the file for download.
                                        if (!remotehash.equals(filehash))
                                            needtoadd = true;
                                    }

                                    // Queued as "name;hash" and split again in the download loops.
                                    if (needtoadd)
                                        needsDownload.add(filename + ";" + remotehash);
                                }
                            }
                        }
                        else
                        {
                            //category list
                            String filename = fnumber + ".jpg";
                            // Category images are stored as fnumber + ".jpg" in the category cache
                            // directory.
                            String filepath = catdirectory + filename;
                            Boolean needtoadd = false;
                            String remotehash = "";
                            String filehash = "";

                            // Also covers a null catList: the exception is caught and the category
                            // image is skipped.
                            try {
                                remotehash = catList.getString(filename);
                            } catch (Exception e) {
                                remotehash = "";
                            }

                            if (!remotehash.isEmpty()) {
                                //if file not exists on local machine - just download it
                                if (!new File(filepath).exists()) {
                                    needtoadd = true;
                                    if (categoryHashes.containsKey(filename)) {
                                        categoryHashes.remove(filename);
                                        addedCategoryCount++;
                                    }
                                } else
                                //file already downloaded - check hash
                                {
                                    if (categoryHashes.containsKey(filename))
                                        filehash = categoryHashes.get(filename);

                                    //not fast for large images
                                    if (filehash.isEmpty())
                                        filehash = computeMd5(filepath);

                                    if (!remotehash.equals(filehash))
                                        needtoadd = true;
                                }

                                if (needtoadd)
                                    categoryDownload.add(filename + ";" + remotehash);
                            }
                        }
                        // Updated after every row so the dialog's maximum grows while the queues
                        // fill.
                        progressMax = needsDownload.size() + categoryDownload.size();
                        progressDialog.setMax(progressMax);
                    }
                    cur.close();
                }

                progressMax = needsDownload.size() + categoryDownload.size();
                progressDialog.setMax(progressMax);
                // Restarts the count that downloadFile advances and updateProgressDialog compares
                // with progressMax.
                progressValue = 0;
                try {
                    // Category images download first, then product images; both add to the same
                    // progressValue.
                    for (int i=0; i<categoryDownload.size(); i++) {
                        String[] ssp = categoryDownload.get(i).split("\\;");
                        String nameonly = ssp[0];
                        String hash = ssp[1];
                        downloadFile(catdirectory, nameonly, hash, AppHelper.getInstance().buildImageUrl(null, nameonly, "category", false), true);
                    }

                    for (int i=0; i<needsDownload.size(); i++) {
                        String[] ssp = needsDownload.get(i).split("\\;");
                        String nameonly = ssp[0];
                        String hash = ssp[1];
                        downloadFile(imgdirectory, nameonly, hash, AppHelper.getInstance().buildImageUrl(null, nameonly, "", false), false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs after the loops even if one throws, so hashes recorded so far are kept.
                    // Each map is saved only when its counter shows a change.
                    if (addedCount > 0) {
                        saveHashes(imageHashes, AppHelper.getInstance().getImageCacheDir());
                        addedCount = 0;
                    }
                    if (addedCategoryCount > 0) {
                        saveHashes(categoryHashes, AppHelper.getInstance().getCategoryCacheDir());
                        addedCategoryCount = 0;
                    }
                }
            }
            return true;
        }

        /**
         * Read buffer size for computeMd5.
         */
        static final int BUF_SIZE = 1024;
        /**
         * Streams the file through MD5 and returns lowercase hex. Any failure, such as an
         * unreadable file, returns null.
         */
        public String computeMd5(String absolutePath) {
            MessageDigest md5;
            InputStream is = null;
            try {
                is = new FileInputStream(absolutePath);
                byte[] buf = new byte[BUF_SIZE];
                md5 = MessageDigest.getInstance("MD5");
                int len = 0;

                // Reads until read returns -1; a zero-length read simply loops again.
                while (len != -1) {
                    len = is.read(buf);
                    if (len > 0) {
                        md5.update(buf, 0, len);
                    }
                }
                return toHexString(md5.digest());
            } catch (Exception e) {
                return null;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        /**
         * Everything in syncImages runs off the main thread here.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            return syncImages(params);
        }

        /**
         * Sets the app-wide processing flag, pins orientation and shows an indeterminate dialog
         * before the worker starts.
         */
        @Override
        protected void onPreExecute() {
            AppHelper.getInstance().processing = true;
            lockOrientation();
            super.onPreExecute();
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setMessage(getString(R.string.title_images_load_first));
            // Indeterminate until the first progress update, which switches to a counted bar.
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        /**
         * Undoes everything onPreExecute set up. The dialog may already be gone through
         * updateProgressDialog, hence the null check.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            AppHelper.getInstance().processing = false;
            restoreOrientation();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            super.onPostExecute(result);
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (Exception e) { progressDialog = null; }
        }

        /**
         * Ignores the published values and lets updateProgressDialog read progressValue; the
         * message and bar mode change on every update.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            if (progressDialog != null) {
                progressDialog.setMessage(getString(R.string.title_images_load_last));
                progressDialog.setIndeterminate(false);
                updateProgressDialog();
            }
        }
    }

    /**
     * Starts the image sync only when a network is active; otherwise shows the server-unavailable
     * toast.
     */
    public void startImageSync()
    {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (isConnected)
            new ImageSyncTask().execute();
        else
            Toast.makeText(getApplicationContext(), "Ошибка обновления! Сервер недоступен.",
                    Toast.LENGTH_LONG).show();
    }

    /**
     * Builds the toolbar, drawer and window colors, then starts the catalog hash check. When the
     * app is shut down only the layout is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The icon-aware inflater factory must be installed before super.onCreate; it wraps the
        // AppCompat delegate so AppCompat views are still created.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            LayoutInflaterCompat.setFactory2(getLayoutInflater(), new IconicsLayoutInflater2(
                    getDelegate()));
        } else {
            LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(
                    getDelegate()));
        }
        super.onCreate(savedInstanceState);
        prefs = new PrefsHelper(this);

        setContentView(R.layout.activity_main);
        // May be null when the layout has no split pane; every splitter access checks this.
        splitPane = (SplitPaneLayout) findViewById(R.id.split_twopanes);

        // When the app is shut down the drawer is never built, so drawerResult stays null and
        // onResume finishes the activity.
        if (!AppHelper.getInstance().isShutdown())
        {
            int colorPrimary = AppHelper.getInstance().getPrimaryColor();
            int colorAccent = AppHelper.getInstance().getSecondaryColor();

            //create toolbar
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);

            // A plain bitmap filled with the accent color serves as the drawer header background.
            headerBitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
            headerBitmap.eraseColor(colorAccent);

            //create drawer
            accountHeader = new AccountHeaderBuilder()
                    .withActivity(this)
                    .withCompactStyle(true)
                    .withHeaderBackground(new ImageHolder(headerBitmap))
                    .withTranslucentStatusBar(true)
                    .withSelectionListEnabledForSingleProfile(false)
                    .build();

            // Items are added in display order; each identifier must match a case in
            // dispatchMenuAction.
            this.drawerBuilder = new DrawerBuilder();
            this.drawerBuilder.withActivity(this);
            this.drawerBuilder.withToolbar(toolbar);
            this.drawerBuilder.withActionBarDrawerToggle(true);
            this.drawerBuilder.withActionBarDrawerToggleAnimated(true);
            this.drawerBuilder.withAccountHeader(accountHeader);
            this.drawerBuilder.addDrawerItems
                    (
                            new PrimaryDrawerItem().withName(R.string.title_fragment_catalog)
                                    .withSelectedTextColor(colorPrimary).withSelectedIconColor(colorAccent)
                                    .withIcon(FontAwesome.Icon.faw_folder_open).withIdentifier(999999991L),
                            new PrimaryDrawerItem().withName(R.string.title_activity_search)
                                    .withSelectedTextColor(colorPrimary).withSelectedIconColor(colorAccent)
                                    .withIcon(FontAwesome.Icon.faw_search).withIdentifier(999999992L),
                            new PrimaryDrawerItem().withName(R.string.title_activity_cart)
                                    .withSelectedTextColor(colorPrimary).withSelectedIconColor(colorAccent)
                                    .withIcon(FontAwesome.Icon.faw_shopping_cart).withIdentifier(999999993L),
                            new PrimaryDrawerItem().withName(R.string.title_fragment_orders)
                                    .withSelectedTextColor(colorPrimary).withSelectedIconColor(colorAccent)
                                    .withIcon(FontAwesome.Icon.faw_file).withIdentifier(999999994L)
                    );

            // Rows from listContentByType(0) become info items; the section header appears only
            // when there is at least one.
            ArrayList<Map<String, Object>> listdata = AppHelper.getInstance().getOrderDatabase().listContentByType(0);
            if (listdata.size() > 0)
                this.drawerBuilder.addDrawerItems(
                       new SectionDrawerItem().withName(R.string.title_activity_info) //header for static pages
                );

            for (int i = 0; i < listdata.size(); i++)
            {
                Map<String, Object> menudata = listdata.get(i);
                // The row's id becomes the drawer identifier, which dispatchMenuAction's default
                // case passes to InfoActivity; it must parse as an int.
                this.drawerBuilder.addDrawerItems(new PrimaryDrawerItem()
                                .withName(menudata.get("title").toString())
                                        .withSelectedTextColor(colorAccent).withSelectedIconColor(colorPrimary)
                                        .withIcon(FontAwesome.Icon.faw_info_circle).withIdentifier((long) Integer.parseInt(menudata.get("id").toString()))
                );
            }
            this.drawerBuilder.addDrawerItems(new DividerDrawerItem()); //divider

            // The image download entry appears only when imageSyncMode is 1.
            if (AppHelper.getInstance().imageSyncMode == 1) //show option for image sync
                this.drawerBuilder.addDrawerItems(
                    new SecondaryDrawerItem().withName(R.string.title_images_load) //download images
                            .withSelectedTextColor(colorPrimary).withSelectedIconColor(colorPrimary)
                            .withIcon(FontAwesome.Icon.faw_file_image_o).withIdentifier(999999997L)
                );


            this.drawerBuilder.addDrawerItems(
                    new SecondaryDrawerItem().withName(R.string.title_fragment_settings) //settings
                            .withSelectedTextColor(colorPrimary).withSelectedIconColor(colorAccent)
                            .withIcon(FontAwesome.Icon.faw_wrench).withIdentifier(999999995L)
            );

            // The sign-out item is left out in customer list mode.
            if (AppHelper.getInstance().getCustomer().getMode() != OrderItem.MODE_LIST)
            {
                this.drawerBuilder.addDrawerItems(
                        new SecondaryDrawerItem().withName(R.string.title_activity_autch) //signout
                                .withSelectedTextColor(colorPrimary).withSelectedIconColor(colorAccent)
                                .withIcon(FontAwesome.Icon.faw_sign_out).withIdentifier(999999999L)
                );
            }

            // The label joins the title with the timestamp stored under 201L; downloadCatalog
            // relabels it after each update.
            this.drawerBuilder.addDrawerItems(
                    new DividerDrawerItem(), //divider
                    new SecondaryDrawerItem().withName(getString(R.string.title_update_date) + AppHelper.getInstance().getOrderDatabase().getConstValue(201L))
                            .withSelectedTextColor(colorPrimary).withSelectedIconColor(colorPrimary)
                            .withIcon(FontAwesome.Icon.faw_calendar).withIdentifier(999999998L)
                            .withSelectable(false)
            );



            this.drawerBuilder.withOnDrawerListener(new Drawer.OnDrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                }
            });


            // Every click goes to dispatchMenuAction without a reset, so existing catalog
            // fragments may be reused.
            this.drawerBuilder.withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                @Override
                public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                    if (drawerItem != null)
                    {
                        dispatchMenuAction(drawerItem.getIdentifier(), false);
                    }
                    // Returning false leaves the drawer's own click handling in place.
                    return false;
                }
            });

            // No automatic first click; the explicit setSelection below fires it once, so the
            // catalog loads.
            this.drawerBuilder.withFireOnInitialOnClick(false);
            this.drawerBuilder.withSavedInstance(savedInstanceState);


            this.drawerResult = this.drawerBuilder.build();
            this.drawerResult.setSelection(999999991L, true);

            // Navigation and status bar colors can only be set from API 21 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                getWindow().setNavigationBarColor(AppHelper.getInstance().getSecondaryColor());
                getWindow().setStatusBarColor(AppHelper.getInstance().getPrimaryColor());
            }

            // Constructed only for its work with this activity; the reference is not kept.
            new AppUpdater(this);

            // Async; when the server hash differs, showUpdateDialog asks before anything is
            // downloaded.
            checkCatalogHash();
        }
    }

    /**
     * Asks before updating. Yes runs checkCatalogUpdate, which asks the server again and then
     * downloads; cancel and dismiss do nothing.
     */
    void showUpdateDialog()
    {
        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.dialog_title_question);
        dialogBuilder.setMessage(R.string.dialog_question_update_catalog);
        dialogBuilder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                checkCatalogUpdate();
            }
        });
        dialogBuilder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        dialogBuilder.setCancelable(true);
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        dialogBuilder.show();
    }

    /**
     * Silent startup check: it only sets remoteCatalogHash and shows the dialog on a mismatch, and
     * errors are only logged.
     */
    public void checkCatalogHash()
    {
        StringRequest strReq = new StringRequest(Request.Method.POST, AppHelper.getInstance().exchangeUrl,
            new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jObj = new JSONObject(response);
                        boolean error = jObj.getBoolean("error");

                        // Check for error node in json
                        if (!error) {
                            AppHelper.getInstance().remoteCatalogHash = jObj.getString("hash");

                            // An empty remote hash never triggers the dialog, even though it
                            // differs from the local value.
                            if (!AppHelper.getInstance().remoteCatalogHash.isEmpty() && !AppHelper.getInstance().catalogHash.equals(AppHelper.getInstance().remoteCatalogHash))
                                showUpdateDialog();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Check Hash Error: " + error.getMessage());
                }
            })
        {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to sync url
                Map<String, String> params = new HashMap<String, String>();
                params.put("task", "get_file_hash");
                params.put("pass", AppHelper.getInstance().apiPass);
                params.put("filename", "catalog.zip");

                return params;
            }
        };

        // Adding request to volley request queue
        AppHelper.getInstance().addRequest(strReq, "update_catalog_hashcheck");
    }



    /**
     * In two-pane layouts the splitter position is saved to prefs so it survives into the next
     * run.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (getResources().getBoolean(R.bool.has_two_panes))
            if (splitPane!=null)
                prefs.putInt("split_twopanes", splitPane.getSplitterPosition());
    }

    /**
     * Finishes when the app has shut down; otherwise redraws the cart badge and product lists,
     * picking up cart changes made in other screens.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (AppHelper.getInstance().isShutdown())
            finish();
        else
        {
            supportInvalidateOptionsMenu();
            if (findProductsFragment())
                productsFragment.refreshAdapters();
        }
    }

    /**
     * Rebuilt after every supportInvalidateOptionsMenu call, so visibility, the cart badge and the
     * header always follow the current state.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem selClient = menu.findItem(R.id.select_customer);
        // The customer picker appears only in list mode; the menu resource decides its default
        // visibility.
        if (AppHelper.getInstance().getCustomer().getMode() == OrderItem.MODE_LIST)
        {
            selClient.setVisible(true);
            selClient.setIcon(new IconicsDrawable(this, FontAwesome.Icon.faw_users).actionBar().color(android.graphics.Color.WHITE));
        }

        MenuItem itemSearch = menu.findItem(R.id.search);
        Drawable drawable = new IconicsDrawable(this, FontAwesome.Icon.faw_search).actionBar().color(android.graphics.Color.WHITE);
        itemSearch.setIcon(drawable);

        MenuItem itemSort = menu.findItem(R.id.sort);
        Drawable drawableSort = new IconicsDrawable(this, FontAwesome.Icon.faw_sort).actionBar().color(android.graphics.Color.WHITE);
        itemSort.setIcon(drawableSort);
        // Sort is offered only in two-pane layouts, where the product list shares the screen.
        itemSort.setVisible(getResources().getBoolean(R.bool.has_two_panes));

        MenuItem itemCart = menu.findItem(R.id.cart);
        // The quantity is cut to an int; an empty cart passes Integer.MIN_VALUE instead of a
        // count.
        int count = (int) AppHelper.getInstance().getTotalQuantity();
        if (count>0)
            ActionItemBadge.update(this, itemCart, FontAwesome.Icon.faw_shopping_cart, ActionItemBadge.BadgeStyles.DARK_GREY, count);
        else
            ActionItemBadge.update(this, itemCart, FontAwesome.Icon.faw_shopping_cart, ActionItemBadge.BadgeStyles.DARK_GREY, Integer.MIN_VALUE);

        MenuItem itemRefresh = menu.findItem(R.id.refresh);
        // Manual catalog refresh is hidden when the server pages data (serverPaging 1) or no
        // exchange URL is set.
        if (AppHelper.getInstance().serverPaging == 1 || AppHelper.getInstance().exchangeUrl.isEmpty())
            itemRefresh.setVisible(false);
        else {
            itemRefresh.setIcon(new IconicsDrawable(this, FontAwesome.Icon.faw_download).actionBar().color(android.graphics.Color.WHITE));
            itemRefresh.setVisible(true);
        }


        // Rebuilding the header here keeps it in step with customer changes that trigger a menu
        // refresh.
        refreshCustomerItem();
        return true;
    }

    /**
     * Handles the toolbar actions; anything else goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.select_customer)
        {
             // The result comes back in onActivityResult under customerRequestCode.
             startActivityForResult(new Intent(this, CustomersActivity.class), customerRequestCode);
            return true;
        }

        if (id == R.id.cart)
        {
            AppHelper.getInstance().openCart();
            return true;
        }

        if (id == R.id.search)
        {
            // Two-pane layouts switch the visible product list to search mode instead of opening
            // the search screen.
            if (getResources().getBoolean(R.bool.has_two_panes))
            {
                if (findProductsFragment())
                    productsFragment.setViewMode(ProductListFragment.ViewMode.SEARCH);
            }
            else
                AppHelper.getInstance().openSearch();
            return true;
        }

        if (id == R.id.refresh)
        {
            checkCatalogUpdate();
            return true;
        }

        if (item.getItemId() == R.id.sort)
        {
            showSortDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Restores the saved splitter position after the framework restores view state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if (getResources().getBoolean(R.bool.has_two_panes))
        {
            if (splitPane!=null)
            {
                int savedpos = prefs.getInt("split_twopanes", -1);
                if (savedpos != -1)
                    splitPane.setSplitterPosition(savedpos);
            }
        }
    }

    /**
     * Puts the drawer's selection state into the bundle, and also saves the splitter position to
     * prefs.
     */
    @Override
    protected void onSaveInstanceState(Bundle outstate)
    {
        outstate = drawerResult.saveInstanceState(outstate);
        //save splitter position
        if (splitPane!=null)
            prefs.putInt("split_twopanes", splitPane.getSplitterPosition());
        super.onSaveInstanceState(outstate);
    }

    /**
     * Looks up the "ProductsFragment" tag, stores the result in productsFragment and reports
     * whether one exists; callers use the field only when it returns true.
     */
    public boolean findProductsFragment()
    {
        productsFragment = (ProductListFragment) getSupportFragmentManager().findFragmentByTag("ProductsFragment");
        if (productsFragment!=null)
            return true;
        else
            return false;
    }

}
