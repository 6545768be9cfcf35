/*
 * Serves as the process-wide Application object of a catalog and ordering client, and keeps a
 * static reference to itself that the rest of the code reaches through getInstance(). The first
 * call to getOrderDatabase() runs init(). init() reads the catalog and order database constants
 * into fields, builds the category tree when treeMode is 1, totals the cart and starts a
 * five-minute sync timer. Network calls go through two lazily built Volley queues that share one
 * disk cache. Each sync either registers the device or fetches a session token, then pulls order
 * status changes and posts one notification per changed order. Fields filled by init() keep their
 * declared defaults until it has run.
 */
package ru.ralbevel.ezcatalog_id00581;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.Iconics;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ralbevel.ezcatalog_id00581.Helper.BitmapLruCache;
import ru.ralbevel.ezcatalog_id00581.Helper.DiskCache;
import ru.ralbevel.ezcatalog_id00581.Helper.OrderItem;
import ru.ralbevel.ezcatalog_id00581.Settings.SettingsActivity;
import ru.ralbevel.ezcatalog_id00581.catalog.Category;
import ru.ralbevel.ezcatalog_id00581.catalog.CategoryNode;
import ru.ralbevel.ezcatalog_id00581.data.CatalogDatabase;
import ru.ralbevel.ezcatalog_id00581.data.DatabaseHelper;
import ru.ralbevel.ezcatalog_id00581.data.OrderDatabase;

/**
 * Keeps itself in the static instance field from onCreate() onward; getInstance() returns null
 * before that, and getAppContext() dereferences it, so both need onCreate() to have run.
 */
public class AppHelper extends Application {

    /**
     * Экземпляр приложения (singleton)
     */
    public static AppHelper instance;
    /**
     * Also serves as the default Volley request tag used by addRequest() when a caller passes an
     * empty tag.
     */
    public final static String TAG = AppHelper.class.getSimpleName();
    /**
     * Set by loadConfig() to a space followed by the default currency's right-hand symbol;
     * formatPrice() appends it to every formatted amount.
     */
    private String currencySuffix;
    public String companyName;
    public String contactInfo;
    public int constValue20, constValue21, constValue22, showCity, showPhone, showCompany, showInn;
    public String extraText="";
    public Boolean extraOption = false;
    public int imageSyncMode = 0;
    public String catalogConst202 = "";
    public String roundingLabel = "";
    public int catalogConst203 = 0;

    /**
     * Replaced by registerDevice() and fetchSessionToken() from the server reply, and hashed into
     * every device token by createDeviceToken().
     */
    public static String sessionId = "";
    /**
     * Настройки аккаунта
     */
    public String apiPass;

    /**
     * Мобильное устройство
     */
    public static String deviceUid;
    /**
     * Zero means the device has no server id yet, which makes syncDevice() register it;
     * loadSettings() loads it from order constant 30 and registerDevice() saves it there.
     */
    public long deviceId = 0;

    /**
     * Используемая база
     */
    public CatalogDatabase catalogDatabase;

    public OrderDatabase orderDatabase;

    public DatabaseHelper configDatabase;

    /**
     * Клиент (покупатель)
     */
    public OrderItem customer;

    /**
     * Holds only the top-level categories built by loadCategories(); deeper ones hang under their
     * parents through addChild().
     */
    public ArrayList<CategoryNode> categories;

    /**
     * Настройки отображения продуктов в каталоге
     */
    public int thumbWidth = 300;
    public int thumbHeight = 300;
    public int gridLayout = 1;
    /**
     * Most of these come from the order database in loadSettings(); relatedTabsMode,
     * pricingEnabled and priceMode come from the catalog database in loadConfig(), and init() may
     * override searchFromLineStart from priceMode.
     */
    public int loginRequired, priceMode, pricingEnabled, searchFromLineStart, relatedTabsMode, orderMode, showPaymentMethods, showShippingMethods, searchKeyField, stockMode;

    public int syncEnabled = 1, discountSettingsMode;
    public Double discountValue = 0.0;
    public long singleCustomerId, selectedCustomerId, dealerId;
    /**
     * catalogHash and sortKey are loaded from order constants 200 and 100, and groupDiscounts from
     * 105; sortKey keeps "fname" when that row is absent.
     */
    public String catalogHash = "", remoteCatalogHash = "", groupDiscounts = "", sortKey = "fname", relatedTabTitles = "";

    /**
     * Built in loadConfig() from catalog constant 100; exchangeUrl also serves as the base of the
     * image URLs, and exchangeUrl2 as the endpoint for device and order sync.
     */
    public String exchangeUrl;
    public String exchangeUrl2;
    public String catalogUrl;
    /**
     * Kept as a string because formatPrice() splices it straight into the format pattern, so "2"
     * becomes "%.2f".
     */
    private String decimalPlaces = "2";
    public int authMode = 0;
    /**
     * Passed to getCategoryList() as the root of the tree that loadCategories() reads.
     */
    public long rootCategoryId = -1;
    public int serverPaging, treeMode;

    public static String statusWaitingManager = "\u041e\u0436\u0438\u0434\u0430\u0435\u0442 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u0435 \u043c\u0435\u043d\u0435\u0434\u0436\u0435\u0440\u0430";
    public static String statusConfirmedByManager = "\u0417\u0430\u043a\u0430\u0437 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d \u043c\u0435\u043d\u0435\u0434\u0436\u0435\u0440\u043e\u043c";
    public static String statusWaitingClient = "\u041e\u0436\u0438\u0434\u0430\u0435\u0442 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u0435 \u043a\u043b\u0438\u0435\u043d\u0442\u0430";
    public static String statusWaitingPayment = "\u041e\u0436\u0438\u0434\u0430\u0435\u0442 \u043e\u043f\u043b\u0430\u0442\u044b";
    public static String statusConfirmedByClient = "\u0417\u0430\u043a\u0430\u0437 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d \u043a\u043b\u0438\u0435\u043d\u0442\u043e\u043c";
    public static String statusCancelledByClient = "\u0417\u0430\u043a\u0430\u0437 \u043e\u0442\u043c\u0435\u043d\u0435\u043d \u043a\u043b\u0438\u0435\u043d\u0442\u043e\u043c";

    /**
     * Set by onTerminate() and read by isShutdown().
     */
    private boolean shutdown=false;

    /**
     * Defaults that loadSettings() replaces when order constants 12 and 13 hold hex colour values.
     */
    private int primaryColor = Color.parseColor("#2397f3");
    private int secondaryColor = Color.parseColor("#65b5f6");
    private int accentColor = Color.parseColor("#ffbb33");

    /**
     * One DiskCache shared by both request queues; init() creates it, and each queue getter also
     * creates it if it is still null. The size 2000 * 1024 * 1024 is 2,097,152,000 bytes, which
     * still fits in an int.
     */
    private Cache cache = null;
    private RequestQueue requestQueue;
    private RequestQueue imageRequestQueue;
    private ImageLoader imageLoader;

    /**
     * Итоги текущей корзины
     */
    private double totalQuantity;
    /**
     * Totals of the open cart, recomputed only by refreshOrderTotals().
     */
    private double totalAmount;

    /**
     * Нотификации приложения
     */
    private NotificationManager notificationManager;
    /**
     * Incremented before each notify() call, so the first status notification uses id 2 and each
     * later one gets a fresh id instead of replacing an earlier one.
     */
    private int notificationId = 1;

    private DisplayMetrics displayMetrics;
    public boolean processing = false;

    /**
     * Returns the MD5 digest of s as lowercase hex, 32 characters for the 16 digest bytes.
     */
    public static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes() without an argument uses the platform default charset, so non-ASCII input
            // hashes according to that charset.
            digest.update(s.getBytes());
            byte byteData[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < byteData.length; i++)
            {
                // Masking with 0xff turns the signed byte into 0..255, so byte -1 gives "ff"
                // rather than "ffffffff".
                String hex = Integer.toHexString(0xff & byteData[i]);

                // Pads single-digit values: byte 0x0a yields "a" and becomes "0a", which keeps
                // every byte at two characters.
                while (hex.length() < 2){
                    hex = "0" + hex;
                }

                hexString.append(hex);
            }
            return hexString.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        // Reached only when the MD5 algorithm is unavailable; the stack trace is printed and the
        // empty string is returned.
        return "";
    }

    // гетер для получения экземпляра приложения
    public static AppHelper getInstance() {
        return instance;
    }
    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public void openSearch() {
        Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context rather than an activity. CLEAR_TOP with SINGLE_TOP brings an existing instance
        // forward and closes the activities above it; the same flags are used by the other open
        // methods and by logout().
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void openCart() {

        Intent intent = new Intent(getApplicationContext(), CartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void openOrders() {

        Intent intent = new Intent(getApplicationContext(), OrdersActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void openSettings() {

        Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void logout() {
        // Clears the customer selection before the login screen opens; getCustomer() creates the
        // customer object first if none exists yet.
        getCustomer().resetSelection();
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("backMode", 0);
        startActivity(intent);
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getSecondaryColor() {
        return secondaryColor;
    }

    /**
     * Reads the catalog database constants table and dispatches on each row's _id. Ids not listed
     * are ignored, and a repeated id leaves the value of its last row. Opening the catalog
     * database through getCatalogDatabase() happens here on demand.
     */
    private void loadConfig() {

        Cursor cursor = getCatalogDatabase().getConstants();
        int icn = cursor.getColumnIndexOrThrow("_id");
        int icv = cursor.getColumnIndexOrThrow("fvalue");

        int iid;
        while (cursor.moveToNext()) {
            iid = cursor.getInt(icn);
            switch (iid) {
                case 100:
                    // All three endpoints are derived from one base: a base X/ gives
                    // X/index.php?route=update/exchange, X/index.php?route=update/exchange2 and
                    // X/index.php?route=update/catalog, so the stored value needs its trailing
                    // slash.
                    exchangeUrl = cursor.getString(icv) + "index.php?route=update/exchange";
                    exchangeUrl2 = cursor.getString(icv) + "index.php?route=update/exchange2";
                    catalogUrl = cursor.getString(icv) + "index.php?route=update/catalog";
                    break;
                case 101:
                    apiPass = cursor.getString(icv);
                    break;
                case 102:
                    thumbWidth = cursor.getInt(icv);
                    break;
                case 103:
                    thumbHeight = cursor.getInt(icv);
                    break;
                case 104:
                    relatedTabsMode = cursor.getInt(icv);
                    break;
                case 105:
                    relatedTabTitles = cursor.getString(icv);
                    break;
                case 106:
                    pricingEnabled = cursor.getInt(icv);
                    // без break: это же значение задаёт и режим цен
                case 107:
                    priceMode = cursor.getInt(icv);
                    break;
                case 111:
                    companyName = cursor.getString(icv);
                    break;
                case 112:
                    contactInfo = cursor.getString(icv);
                    break;
                case 201:
                    imageSyncMode = cursor.getInt(icv);
                    break;
                case 202:
                    catalogConst202 = cursor.getString(icv);
                    break;
                case 203:
                    catalogConst203 = cursor.getInt(icv);
                    // без break: это же значение попадает и в roundingLabel
                case 204:
                    roundingLabel = cursor.getString(icv);
                    break;
            }
        }
        cursor.close();

        // The default currency row supplies both the symbol appended to prices and the number of
        // decimal places used by formatPrice().
        HashMap<String, String> defCur = getCatalogDatabase().getDefaultCurrency();
        currencySuffix = " " + defCur.get("fsymbol_righ");
        decimalPlaces = defCur.get("fdecimal_place");

    }
    /**
     * Reads the order database constants table, keyed by _id like loadConfig(). Row 0 holds the
     * schema version. Ids 104, 105, 30 and -1 are also written back by setGroupDiscounts(),
     * registerDevice() and getDeviceUid().
     */
    private void loadSettings() {

        Cursor cursor = getOrderDatabase().getConstants();
        int icn = cursor.getColumnIndexOrThrow("_id");
        int icv = cursor.getColumnIndexOrThrow("fvalue");

        // ver stays 0 when the table has no row 0, and that value is then passed to
        // upgradeDatabase().
        int iid, ver=0;
        while (cursor.moveToNext()) {
            iid = cursor.getInt(icn);
            switch (iid) {
                case 0:
                    ver = cursor.getInt(icv);
                    break;
                case 1:
                    serverPaging = cursor.getInt(icv);
                    break;
                case 2:
                    loginRequired = cursor.getInt(icv);
                    break;
                case 3:
                    showPaymentMethods = cursor.getInt(icv);
                    break;
                case 4:
                    showShippingMethods = cursor.getInt(icv);
                    break;
                case 5:
                    singleCustomerId = cursor.getLong(icv);
                    break;
                case 6:
                    dealerId = cursor.getLong(icv);
                    break;
                case 7:
                    orderMode = cursor.getInt(icv);
                    break;
                case 8:
                    treeMode = cursor.getInt(icv);
                    break;
                case 9:
                    stockMode = cursor.getInt(icv);
                    break;
                case 10:
                    discountSettingsMode = cursor.getInt(icv);
                    break;
                case 12:
                    // The stored value is hex without a leading '#', e.g. "2397f3" is parsed as
                    // "#2397f3".
                    primaryColor = Color.parseColor("#" + cursor.getString(icv));
                    break;
                case 13:
                    secondaryColor = Color.parseColor("#" + cursor.getString(icv));
                    break;
                case 14:
                    gridLayout = cursor.getInt(icv);
                    break;
                case 15:
                    authMode = cursor.getInt(icv);
                    break;
                case 16:
                    searchKeyField = cursor.getInt(icv);
                    break;
                case 20:
                    constValue20 = cursor.getInt(icv);
                    break;
                case 21:
                    constValue21 = cursor.getInt(icv);
                    break;
                case 22:
                    constValue22 = cursor.getInt(icv);
                    break;
                case 23:
                    showCity = cursor.getInt(icv);
                    break;
                case 24:
                    showPhone = cursor.getInt(icv);
                    break;
                case 25:
                    showCompany = cursor.getInt(icv);
                    break;
                case 26:
                    showInn = cursor.getInt(icv);
                    break;
                case 30:
                    // A nonzero value here tells syncDevice() that the device is already
                    // registered.
                    deviceId = cursor.getInt(icv);
                    break;
                case 100:
                    sortKey = cursor.getString(icv);
                    break;
                case 101:
                    syncEnabled = cursor.getInt(icv);
                    break;
                case 102:
                    selectedCustomerId = cursor.getLong(icv);
                    break;
                case 103:
                    searchFromLineStart = cursor.getInt(icv);
                    break;
                case 104:
                    discountValue = cursor.getDouble(icv);
                    break;
                case 105:
                    groupDiscounts = cursor.getString(icv);
                    break;
                case 200:
                    catalogHash = cursor.getString(icv);
                    break;

            }

        }
        cursor.close();
        // Runs after every constant has been read, with the stored schema version or 0 when none
        // was stored.
        getOrderDatabase().upgradeDatabase(ver);
    }

    /**************** Заказ методы *********************/
    public String getPricingSelect() {
        // Returns a SQL select fragment: with pricing enabled it reads p.fpricing, otherwise it
        // selects an empty literal aliased fpricing, so the result has an fpricing column either
        // way.
        return (pricingEnabled != 0) ? " p.fpricing " : " '' as fpricing ";
    }

    /**
     * The order of these steps matters. loadSettings() reads searchFromLineStart, and the priceMode
     * rule below must override it afterwards. getCustomer() must run before setGroupDiscounts(),
     * which uses the customer field directly.
     */
    public void init() {
        // Fetched here because syncOrders() posts notifications through this manager.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        displayMetrics = getAppContext().getResources().getDisplayMetrics();
        cache = new DiskCache(getAppContext().getCacheDir(), 2000 * 1024 * 1024);
        // Loads or creates the device UID before any sync request is built, since registerDevice()
        // sends it.
        getDeviceUid();
        loadConfig();
        loadSettings();

        // priceMode 1 forces searchFromLineStart 0 and priceMode 2 forces 1. Any other priceMode
        // keeps the searchFromLineStart read from the order database.
        if (priceMode==1) searchFromLineStart = 0;
        else if(priceMode==2) searchFromLineStart = 1;

        getCustomer();
        setGroupDiscounts(groupDiscounts);

        // Only treeMode 1 builds the category tree in memory; otherwise categories stays as it
        // was.
        if (treeMode==1) {
            loadCategories();
        }

        // Computes the cart totals once at startup so the total text getters have values from the
        // start.
        refreshOrderTotals();
        // Обмен данными
        syncTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        syncDevice();
                    }
                });
            }
        }, 0, (60 * 1000) * 5);
    }

    /**
     * Builds the pattern from decimalPlaces, e.g. "2" gives "%.2f", so 12.5 becomes "12.50" plus
     * the currency suffix. String.format uses the default locale, so the decimal separator follows
     * it.
     */
    public String formatPrice(double value) {
        return String.format("%." + decimalPlaces + "f", value) + getCurrencySuffix();
    }

    /**
     * Reprices every cart row at the current catalog price for its product and category, writes
     * quantity and price through updateOrderProductQty() for the given orderId, and then
     * recomputes the cart totals. A null cursor skips the loop but still refreshes the totals.
     */
    public void recalculateOrder(long orderId) {

        Cursor cur = getOrderDatabase().getCartProductsCursor();
        if (cur != null) {
            int iid = cur.getColumnIndexOrThrow("_id");
            int iproduct_id = cur.getColumnIndexOrThrow("fproduct_id");
            int icategory_id = cur.getColumnIndexOrThrow("fcategory_id");
            int iqty = cur.getColumnIndexOrThrow("fqty");
            while (cur.moveToNext()) {
                long pid = cur.getLong(iid);
                long product_id = cur.getLong(iproduct_id);
                long category_id = cur.getLong(icategory_id);
                double qty = cur.getDouble(iqty);

                double price = getCatalogDatabase().getProductPrice(product_id, category_id);
                getOrderDatabase().updateOrderProductQty(orderId, pid, qty, price);
            }
            cur.close();
        }
        refreshOrderTotals();
    }
    /**
     * Tags the request so it can later be matched by tag on the shared queue, and falls back to
     * TAG when tag is null or empty.
     */
    public <T> void addRequest(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    /**
     * Builds an image URL on exchangeUrl, which already holds the route, so "/get_image" extends
     * that route and the rest are query parameters. For name "p1", forCell true, a 300x300
     * thumbnail and an empty typeName, the URL ends with "&n=p1.jpg&w=300&h=300". An encoding
     * failure is printed and the pass parameter goes out with no value.
     */
    public String buildImageUrl(ImageView imageView, String imageName, String typeName, Boolean forCell) {

        String encodedKey="";
        try {
            encodedKey = URLEncoder.encode(apiPass, "UTF-8");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        String imageUrl = exchangeUrl + "/get_image&pass=" + encodedKey + "&n=" + imageName;
        if (forCell) {
            imageUrl = imageUrl + ".jpg";
        }
        imageUrl = imageUrl + "&w=" + String.valueOf(thumbWidth) + "&h=" + String.valueOf(thumbHeight);
        if (!typeName.isEmpty()) {
            imageUrl = imageUrl + "&f=" + typeName;
        }
        return imageUrl;
    }

    /**
     * Same as buildImageUrl() except that it sends w=-1 and no height in place of the thumbnail
     * size.
     */
    public String buildImageUrlNoSize(ImageView imageView, String imageName, String typeName, Boolean forCell) {

        String encodedKey="";
        try {
            encodedKey = URLEncoder.encode(apiPass, "UTF-8");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        String imageUrl = exchangeUrl + "/get_image&pass=" + encodedKey + "&w=-1&n=" + imageName;
        if (forCell) {
            imageUrl = imageUrl + ".jpg";
        }
        if (!typeName.isEmpty()) {
            imageUrl = imageUrl + "&f=" + typeName;
        }
        return imageUrl;
    }

    /**
     * Hashes the session id, device UID, device id, the word ANDROID and the action, joined by
     * colons. For session "s1", UID "u", device 7 and action "device_sync", the input is
     * "s1:u:7:ANDROID:device_sync". syncOrders() sends the result as dev_token.
     */
    public String createDeviceToken(String action) {
        return md5(sessionId + ":" + deviceUid + ":" + Long.toString(deviceId) + ":ANDROID:" + action).toLowerCase();
    }
    /**************** Методы получения объектов *********************/
    public OrderItem getCustomer() {
        if (customer==null) {
            customer = new OrderItem(true);
        }
        return customer;
    }

    /**
     * A RuntimeException (such as an SQLiteException) is printed and not rethrown, and the field
     * keeps whatever was assigned before it.
     */
    public CatalogDatabase getCatalogDatabase() {
        if (catalogDatabase == null) {
            try {
                catalogDatabase = new CatalogDatabase(getAppContext());
                catalogDatabase.getDatabase();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return catalogDatabase;
    }

    /**
     * Expects customer to be non-null. The discount is written under id 104 on every call, and the
     * discount string under id 105 only when it changes. loadSettings() reads both ids back.
     */
    public void setGroupDiscounts(String discounts) {
        customer.setGroupDiscount(discountValue, discounts);
        getOrderDatabase().setConstValue(104L, discountValue);
        if (!groupDiscounts.equals(discounts)) {
            getOrderDatabase().setConstValue(105L, discounts);
            groupDiscounts = discounts;
        }
    }

    /**
     * init() runs right after the field is first assigned, so the getOrderDatabase() calls made
     * inside init() find it set and return without running init() again. A RuntimeException while
     * opening is printed and init() still runs.
     */
    public OrderDatabase getOrderDatabase() {
        if (orderDatabase == null) {
            try {
                orderDatabase = new OrderDatabase(getAppContext());
                orderDatabase.getDb();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            init();
        }
        return orderDatabase;
    }

    /**
     * Opened lazily like the catalog database; a RuntimeException is printed and the field keeps
     * its previous value.
     */
    public DatabaseHelper getConfigDatabase() {
        if (configDatabase == null) {
            try {
                configDatabase = new DatabaseHelper(getAppContext());
                configDatabase.getDatabase();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return configDatabase;
    }
    /**
     * Reports shutdown after onTerminate() or when the order database is null; the call to
     * getOrderDatabase() can itself open that database and run init().
     */
    public boolean isShutdown() {
        return shutdown || getOrderDatabase()==null;
    }
    /**
     * Returns the cached static UID or reads it from order constant -1. When neither holds a
     * value, it generates a random UUID and stores it under -1, so the same UID survives restarts.
     */
    public String getDeviceUid() {
        if (deviceUid==null || deviceUid.isEmpty()) {
            deviceUid = getOrderDatabase().getConstValue(-1L);
            if (deviceUid==null || deviceUid.isEmpty()) {
                deviceUid = UUID.randomUUID().toString();
                getOrderDatabase().setConstValue(-1L, deviceUid);
            }
        }
        return deviceUid;
    }

    /*
        Loader
     */
    public void resetQueues() {
        imageRequestQueue = null;
        imageLoader = null;
    }
    /**
     * Builds the image queue on the shared disk cache. With syncEnabled other than 1 the queue is
     * given no network, so image requests have only the disk cache to draw from.
     */
    public RequestQueue getImageQueue() {
        if (imageRequestQueue==null) {
            if (cache==null) {
                cache = new DiskCache(getAppContext().getCacheDir(), 2000 * 1024 * 1024);
            }
            BasicNetwork network = null;
            if (getInstance().syncEnabled==1)  {
                network = new BasicNetwork(new HurlStack());
            }
            imageRequestQueue = new RequestQueue(cache, network);
            imageRequestQueue.start();
        }
        return imageRequestQueue;
    }
    /**
     * Builds the general request queue on the same disk cache, always with a network stack, and
     * starts it once.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            if (cache == null) {
                cache = new DiskCache(getAppContext().getCacheDir(), 2000 * 1024 * 1024);
            }
            BasicNetwork network = new BasicNetwork(new HurlStack());
            requestQueue = new RequestQueue(cache, network);
            requestQueue.start();
        }
        return requestQueue;
    }
    /**
     * Makes sure the image queue exists first, because the loader is bound to that queue when it
     * is created and resetQueues() clears both together.
     */
    public ImageLoader getImageLoader() {
        getImageQueue();
        if (imageLoader == null) {
            imageLoader = new ImageLoader(this.imageRequestQueue, new BitmapLruCache());
        }
        return imageLoader;
    }
    public double getTotalQuantity() {
        return totalQuantity;
    }
    public String getTotalQuantityText() {
        // Rounds to a whole number for display; 2.5 items gives "3", since Java's formatter rounds
        // halves up.
        return String.format("%.0f", totalQuantity);
    }
    public String getTotalAmountText() {
        return formatPrice(totalAmount);
    }
    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;
        Iconics.init(AppHelper.getInstance().getApplicationContext());
        Iconics.registerFont(new GoogleMaterial());
    }
    @Override public void onTerminate() {
        shutdown = true;
        super.onTerminate();
    }
    public String getCurrencySuffix() {
        return currencySuffix;
    }
    /**
     * Sums quantity and amount over order lines whose forder_id is 0, which the query treats as
     * the open cart. Both totals are reset to 0 first and stay 0 when the cursor is null or has no
     * row.
     */
    public void refreshOrderTotals() {
        totalQuantity = 0;
        totalAmount  = 0;
        String sql = "select sum(fqty) as qty_result, sum(famount) as anount_result"
                + " from customer_order_product op where op.forder_id=0";

        Cursor cursor = getOrderDatabase().getDb().rawQuery(sql, null);
        if(cursor != null && cursor.moveToFirst()) {
            totalQuantity = cursor.getDouble(cursor.getColumnIndexOrThrow("qty_result"));
            totalAmount = cursor.getDouble(cursor.getColumnIndexOrThrow("anount_result"));
            cursor.close();
        }
    }

    /**
     * Drops a catalog.zip left by an interrupted download, so the next one starts clean.
     */
    public void prepareCatalogDownload() {
        new File(CatalogDatabase.dbDirectory + "catalog.zip").delete();
    }

    /**
     * Opens all three databases; opening the order database last runs init(), which also needs the
     * catalog database opened just before.
     */
    public void openDatabases()  {

        getCatalogDatabase();
        getConfigDatabase();
        getOrderDatabase();
    }
    /**
     * Drives the five-minute sync scheduled in init().
     */
    Timer syncTimer = new Timer();
    /**
     * Created with the looper of the thread that builds the application object; init()'s timer
     * task posts syncDevice() through it.
     */
    final Handler mainHandler = new Handler();

    /**
     * Rebuilds categories from rows given in tree order, each with its depth in flevel starting at
     * 1. The stack holds the parent chain, with null at the bottom standing for the top level. For
     * levels 1, 2, 2, 1 as A, B, C, D, A and D become top-level and B and C become children of A.
     */
    public void loadCategories() {
        categories = new ArrayList<>();

        final Stack<Category>  stack = new Stack<>();
        stack.push(null);

        int level = 1;
        long id;
        String name;
        Category parentCategory = null;
        Category currentCategory = null;

        int iid, iname, ilevel, ipcount;
        Cursor cursor = getCatalogDatabase().getCategoryList(rootCategoryId);
        if(cursor != null) {

            iid = cursor.getColumnIndex("_id");
            iname = cursor.getColumnIndex("fname");
            ilevel = cursor.getColumnIndex("flevel");
            ipcount = cursor.getColumnIndex("fpcount");

            while(cursor.moveToNext()) {
                id = cursor.getLong(iid);
                name = cursor.getString(iname);
                int newLevel = cursor.getInt(ilevel);
                int pcount = cursor.getInt(ipcount);

                if(newLevel > level) {
                    // Going one level deeper makes the previous row the parent: the stack receives
                    // it, and its children are added until the depth drops again.
                    stack.push(currentCategory);
                    parentCategory = currentCategory;
                    level = newLevel;
                } else if(newLevel < level) {
                    // Pops one entry per level climbed, so returning from level 3 to level 1 pops
                    // twice and leaves the parent at that depth on top.
                    while (level > newLevel) {
                        stack.pop();
                        level--;
                    }
                    // The top of the stack is the parent for the new depth; it is null when the
                    // row belongs at the top level.
                    parentCategory = stack.get(stack.size() - 1);
                }

                currentCategory = new Category(id, name, newLevel, pcount);
                // A row at the same depth as the previous one keeps the current parent, so
                // siblings share it without any stack change.
                if(parentCategory == null) {
                    categories.add(currentCategory);
                } else {
                    parentCategory.addChild(currentCategory);
                }
            }
            cursor.close();
        }
    }


    /**
     * Sends a customer_check request only when the customer has a selection, and expects the
     * customer field to be set. On a reply without error, it copies the returned profile fields
     * into the customer and saves it. A JSONException is printed and leaves the customer as it
     * was.
     */
    public void syncCustomer() {

        if (customer.hasSelection()) {
            addRequest(new StringRequest(Request.Method.POST, getInstance().exchangeUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {

                                JSONObject jObj = new JSONObject(response);
                                boolean error = jObj.getBoolean("error");

                                if (!error) {
                                    JSONObject customerInfo = jObj.getJSONObject("customer");
                                    if (customerInfo != null) {

                                        customer.setNumber(customerInfo.getString("number"));
                                        customer.setName(customerInfo.getString("name"));
                                        customer.setEmail(customerInfo.getString("email"));
                                        customer.setCity(customerInfo.getString("city"));
                                        customer.setPhone(customerInfo.getString("phone"));
                                        customer.setCompany(customerInfo.getString("company"));
                                        customer.setPriceType(customerInfo.getString("price_type"));
                                        // discount_value and right_locked arrive as strings and
                                        // are parsed to a double and an int before they are
                                        // stored.
                                        customer.setDiscount(Double.parseDouble(customerInfo.getString("discount_value")));
                                        customer.setRightLocked(Integer.parseInt(customerInfo.getString("right_locked")));
                                        customer.setPricing(customerInfo.getString("pricing"));
                                        customer.save();
                                    }

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Check Error: " + error.getMessage());
                }
            }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("task", "customer_check");
                    params.put("pass", apiPass);
                    params.put("email", customer.getEmail());
                    params.put("sync_id", String.valueOf(customer.getSyncId()));
                    params.put("num", customer.getNumber());
                    params.put("search_key_field", String.valueOf(searchKeyField));
                    return params;
                }

            }, "customer_check");
        }

    }
    /**
     * Picks the sync step from deviceId: 0 registers the device, any other value only fetches a
     * new session token. Both paths call syncOrders() after a successful reply.
     */
    public void syncDevice() {

        if (deviceId == 0) {
            registerDevice();
        } else {
            fetchSessionToken();
        }
    }
    /**
     * Posts device_register with the API pass and the device UID. On success it keeps the returned
     * device id and session id, then pulls order changes at once.
     */
    public void registerDevice() {
        addRequest(new StringRequest(Request.Method.POST, getInstance().exchangeUrl2,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {

                            JSONObject jObj = new JSONObject(response);
                            boolean error = jObj.getBoolean("error");
                            if (!error) {
                                String deviceIdString = jObj.getString("device_id");
                                deviceId = Integer.parseInt(deviceIdString);
                                sessionId = jObj.getString("session_id");

                                // Persisting the id under order constant 30 lets loadSettings()
                                // restore it on the next start, so later syncs take the session
                                // token path.
                                orderDatabase.setConstValue(30L, deviceIdString);
                                syncOrders();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Sync Error: " + error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("task", "device_register");
                params.put("pass", apiPass);
                params.put("dev_uid", deviceUid);
                params.put("dev_type", "ANDROID");
                params.put("dev_info", "");
                return params;
            }

        }, "device_register");
    }


    /**
     * Gets a fresh session id for the known device id; createDeviceToken() uses it when
     * syncOrders() signs its request.
     */
    public void fetchSessionToken() {
        addRequest(new StringRequest(Request.Method.POST, getInstance().exchangeUrl2,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {

                            JSONObject jObj = new JSONObject(response);
                            boolean error = jObj.getBoolean("error");
                            if (!error) {

                                sessionId = jObj.getString("session_id");
                                syncOrders();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Sync Error: " + error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("task", "get_session_token");
                params.put("pass", apiPass);
                params.put("dev_id", String.valueOf(deviceId));

                return params;
            }

        }, "device_register");
    }

    /**
     * Posts device_sync with a token signed by the current session. Each returned entry of
     * sync_type "100" whose status_sign is not "200" is written to the local order and announced
     * in a notification. A JSONException on any entry is printed and stops the remaining entries.
     */
    public void syncOrders() {
        addRequest(new StringRequest(Request.Method.POST, getInstance().exchangeUrl2,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {

                            JSONObject jObj = new JSONObject(response);
                            boolean error = jObj.getBoolean("error");
                            if (!error) {

                                JSONArray syncData = jObj.getJSONArray("sync_data");
                                if (syncData != null) {

                                    String orderId;
                                    String statusSign, statusName, syncType, comment, syncDate, syncTime;
                                    JSONObject orderInfo;
                                    JSONArray jline;
                                    for (int i=0; i < syncData.length(); i++) {
                                        orderInfo = syncData.getJSONObject(i);
                                        syncType = orderInfo.getString("sync_type");
                                        syncDate = orderInfo.getString("sync_date");
                                        syncTime = orderInfo.getString("sync_time");

                                        if (syncType.equals("100")) {
                                            orderId = orderInfo.getString("order_id");
                                            statusName = orderInfo.getString("status_name");
                                            statusSign = orderInfo.getString("status_sign");
                                            comment = orderInfo.getString("comment");
                                            jline = orderInfo.getJSONArray("products");
                                            if (!statusSign.equals("200")) {

                                                // Обновляем данные локальной версии заказа
                                                syncDate = syncDate + " " + syncTime;
                                                // saveOrderStatus() returns the local order id for
                                                // the server order, and 0 when no local order
                                                // matches; the order number for the title is then
                                                // read from that local order.
                                                long orderLocalId = getOrderDatabase().saveOrderStatus(Long.parseLong(orderId), 0, statusName,  comment, syncDate, true, statusSign, jline);
                                                // No local order carries this sync id
                                                if (orderLocalId == 0)
                                                    continue;

                                                String notificationTitle = "\u0417\u0430\u043a\u0430\u0437 \u2116 " + (String) AppHelper.getInstance().getOrderDatabase().getOrderDetails(orderLocalId).get("fnumber");
                                                ++notificationId;
                                                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(AppHelper.getInstance().getApplicationContext(), "EZ_CATALOG");

                                                Intent intent = new Intent(AppHelper.getInstance().getApplicationContext(), OrdersActivity.class);
                                                PendingIntent contentIntent = PendingIntent.getActivity(AppHelper.getInstance().getApplicationContext(), 0, intent, 0);

                                                new NotificationCompat.BigTextStyle();

                                                notificationBuilder.setContentIntent(contentIntent);
                                                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
                                                notificationBuilder.setContentTitle(notificationTitle);
                                                notificationBuilder.setContentText(statusName);
                                                notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                                                notificationBuilder.setAutoCancel(true);

                                                // Notification channels exist from API level 26; the
                                                // channel is created with the same id the builder
                                                // was given, and recreating an existing channel id
                                                // leaves it in place.
                                                if (Build.VERSION.SDK_INT >= 26) {
                                                    String CHANNEL_ID = "EZ_CATALOG";
                                                    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                                                            NotificationManager.IMPORTANCE_DEFAULT);
                                                    notificationManager.createNotificationChannel(channel);
                                                    notificationBuilder.setChannelId(CHANNEL_ID);
                                                }
                                                // Tapping the notification opens OrdersActivity, and
                                                // auto-cancel removes the notification once it is
                                                // tapped.
                                                notificationManager.notify(notificationId, notificationBuilder.build());


                                            }
                                        }
                                    }
                                }

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Sync Error: " + error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("task", "device_sync");
                params.put("pass", apiPass);
                params.put("dev_id", String.valueOf(deviceId));
                params.put("dev_token", createDeviceToken("device_sync"));
                return params;
            }

        }, "device_sync");
    }

    /**
     * Returns the product image directory under the app's cache path, with a trailing slash, and
     * creates it on first use.
     */
    public String getImageCacheDir() {
        String dir = String.format("/data/data/%s/cache/pimages/", getAppContext().getPackageName());
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return dir;
    }

    /**
     * Same as getImageCacheDir() but for category images in a separate pcategory directory.
     */
    public String getCategoryCacheDir() {
        String dir = String.format("/data/data/%s/cache/pcategory/", getAppContext().getPackageName());
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return dir;
    }
}
