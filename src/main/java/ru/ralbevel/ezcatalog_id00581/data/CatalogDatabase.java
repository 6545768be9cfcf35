/*
 * Serves a prebuilt SQLite catalog that ships in the app's assets. The constructor derives the
 * databases directory, copies the asset file there when it is absent, and otherwise opens the file
 * directly. Read methods query the products, category, description, related-product, attribute and
 * currency tables. They splice in the customer's price column and pricing select from AppHelper,
 * and return Product objects, string maps or raw cursors, with prices passed through the
 * customer's calculatePrice. The import and delete methods write inside non-exclusive
 * transactions. Every query goes through getDatabase, which reuses the database field or falls
 * back to the helper's own connection.
 */
package ru.ralbevel.ezcatalog_id00581.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ralbevel.ezcatalog_id00581.AppHelper;
import ru.ralbevel.ezcatalog_id00581.ProductList.Product;

/**
 * The schema and data come only from the asset copy. The helper callbacks below create or migrate
 * nothing.
 */
public class CatalogDatabase extends SQLiteOpenHelper {
    /**
     * Holds the absolute directory of catalog.sqlite3 with a trailing slash, so appending the file
     * name rebuilds the full path. It is static, so each new instance overwrites the value shared
     * by all instances.
     */
    public static String dbDirectory;
    public final Context context;
    /**
     * Set by openDatabase or lazily by getDatabase, and closed in close. It stays null after a
     * fresh copy until the first getDatabase call.
     */
    public SQLiteDatabase database;

    public CatalogDatabase(Context context) {
        super(context, "catalog.sqlite3", null, 1);
        this.context = context;
        // The full file path is reduced to its parent and a slash is appended. For example,
        // /data/.../databases/catalog.sqlite3 becomes /data/.../databases/.
        File databasePath = context.getDatabasePath("catalog.sqlite3");
        dbDirectory = databasePath.getAbsolutePath();
        dbDirectory = new File(dbDirectory).getParent() + "/";
        // On first run the file is only copied here, not opened. The first getDatabase call then
        // opens it through getWritableDatabase, which uses the same getDatabasePath location.
        if (isDatabasePresent()) {
            openDatabase();
        } else {
            System.out.println("База данных не существует!");
            ensureDatabase();
        }
    }

    /**
     * Checks only that the file exists on disk; the file's contents are not examined.
     */
    private boolean isDatabasePresent() {
        boolean exists;
        try {
            exists = new File(dbDirectory + "catalog.sqlite3").exists();
        } catch (SQLiteException e) {
            System.out.println("База данных не существует!");
            exists = false;
        }
        return exists;
    }

    /**
     * Left empty because the tables already exist in the copied asset file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * With the version fixed at 1, no migration step runs here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Runs only for connections the helper opens through getWritableDatabase, not for the one that
     * openDatabase creates directly. It keeps that connection out of write-ahead logging mode.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        db.disableWriteAheadLogging();
    }

    /**
     * Streams the asset into dbDirectory in 1024-byte chunks, overwriting any file already at that
     * path. An IOException is printed and swallowed, so ensureDatabase receives no signal that the
     * copy failed.
     */
    private void copyDatabaseFromAssets() {
        Log.i("Database", "Новая база данных копируется на устройство!");
        byte[] buffer = new byte[1024];
        try {
            InputStream input = this.context.getAssets().open("catalog.sqlite3");
            FileOutputStream fileOutputStream = new FileOutputStream(dbDirectory + "catalog.sqlite3");
            while (true) {
                int read = input.read(buffer);
                // InputStream.read returns -1 at the end of the stream, which takes the else
                // branch and ends the copy.
                if (read > 0) {
                    fileOutputStream.write(buffer, 0, read);
                } else {
                    fileOutputStream.close();
                    fileOutputStream.flush();
                    input.close();
                    Log.i("Database", "Новая база данных скопирована на устройство");
                    return;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The price column name comes from getPriceType and is placed into the SQL. The pricing
     * column sits third, so it is read by index here: 0 fnumber, 1 fprice, 2 pricing. Returns 0.0
     * when the product does not exist.
     */
    public double getProductPrice(long productId, long categoryId) {
        Cursor rawQuery = getDatabase().rawQuery("select p.fnumber, p." + AppHelper.getInstance().getCustomer().getPriceType() + " as fprice, " + AppHelper.getInstance().getPricingSelect() + " from products p where p._id=? limit 1", new String[]{String.valueOf(productId)});
        double price = 0.0d;
        if (rawQuery != null) {
            // The result of moveToFirst is ignored. The getCount check guards the column reads, so
            // the price stays 0.0 when no row matches.
            rawQuery.moveToFirst();
            if (rawQuery.getCount() > 0) {
                price = AppHelper.getInstance().getCustomer().calculatePrice(rawQuery.getString(0), rawQuery.getString(2), rawQuery.getDouble(1), categoryId);
            }
            rawQuery.close();
        }
        return price;
    }

    /**
     * Appends one Product per related row of the given relation type and returns how many it
     * added. The where clause on r2p2 columns drops products with no link, so the LEFT JOIN acts
     * like an inner join. orderField follows "p." and must name a products column.
     */
    public int loadRelatedProducts(long productId, int type, String orderField, List<Product> productList) {
        Cursor rawQuery = getDatabase().rawQuery("select p._id, p.fname, p.fnumber, p.fmodel,  p.fimages, p.fstate , p.fstatetext , p.fpack, p.fminorder, p." + AppHelper.getInstance().getCustomer().getPriceType() + " as fprice, " + AppHelper.getInstance().getPricingSelect() + " from products p LEFT JOIN related_products r2p2 ON (p._id = r2p2.related_id) where r2p2.product_id=? and r2p2.related_type=? order by p." + orderField, new String[]{String.valueOf(productId), String.valueOf(type)});
        int i = 0;
        if (rawQuery != null) {
            // Indexes are resolved once, before the loop. getPricingSelect must yield a column
            // named fpricing, or getColumnIndexOrThrow throws IllegalArgumentException.
            int idIndex = rawQuery.getColumnIndexOrThrow("_id");
            int nameIndex = rawQuery.getColumnIndexOrThrow("fname");
            int numberIndex = rawQuery.getColumnIndexOrThrow("fnumber");
            int modelIndex = rawQuery.getColumnIndexOrThrow("fmodel");
            int imagesIndex = rawQuery.getColumnIndexOrThrow("fimages");
            int stateIndex = rawQuery.getColumnIndexOrThrow("fstate");
            int stateTextIndex = rawQuery.getColumnIndexOrThrow("fstatetext");
            int packIndex = rawQuery.getColumnIndexOrThrow("fpack");
            int minOrderIndex = rawQuery.getColumnIndexOrThrow("fminorder");
            int priceIndex = rawQuery.getColumnIndexOrThrow("fprice");
            int pricingIndex = rawQuery.getColumnIndexOrThrow("fpricing");
            while (rawQuery.moveToNext()) {
                i++;
                // Passes category 0 because related products are listed here without a category
                // context.
                Double price = AppHelper.getInstance().getCustomer().calculatePrice(rawQuery.getString(numberIndex), rawQuery.getString(pricingIndex), rawQuery.getDouble(priceIndex), 0L);
                // Constructor arguments as used in this file: id, row kind, name, number, model,
                // state text, state, pack, min order, price, images. For the row kind, 0 marks a
                // product, 1 a subcategory, 2 a description and 3 a section header.
                productList.add(new Product(rawQuery.getLong(idIndex), 0, rawQuery.getString(nameIndex), rawQuery.getString(numberIndex), rawQuery.getString(modelIndex), rawQuery.getString(stateTextIndex), rawQuery.getDouble(stateIndex), rawQuery.getString(packIndex), rawQuery.getDouble(minOrderIndex), price, rawQuery.getString(imagesIndex)));
            }
            rawQuery.close();
        }
        return i;
    }

    /**
     * Returns the number of list rows for the whole category, not for the page. Only offset 0
     * computes it; later pages return 0. Trace: 10 products, a non-empty description and 3
     * subcategories give 10+1+1 = 12 before the product query. The "ПОЗИЦИИ РАЗДЕЛА" header then
     * adds 3+1, giving 16.
     */
    public int loadCategoryProducts(long categoryId, boolean withSubCategories, int offset, int limit, String orderField, List<Product> productList) {
        String category_id = String.valueOf(categoryId);
        int subcategoryCount = 0;
        int total = 0;
        // The first page also carries the category description and its subcategories
        if (offset == 0) {
            total = countProducts(categoryId);
            String description = getCategoryDescription(categoryId);
            // The description row counts toward total. The subcategory rows are counted later, and
            // only once a product row arrives.
            if (!description.isEmpty()) {
                total++;
                productList.add(new Product(0, 2, description, "", "", "", 0.0, "", 0.0, 0.0, ""));
            }
            // Subcategory rows are listed only when subcategory products are not merged into this
            // view.
            if (!withSubCategories) {
                Cursor subcategories = getSubcategories(categoryId);
                if (subcategories != null) {
                    if (subcategories.getCount() > 0) {
                        productList.add(new Product(0, 3, "ПОДРАЗДЕЛЫ", "", "", "", 0.0, "", 0.0, 0.0, ""));
                        total++;
                    }
                    while (subcategories.moveToNext()) {
                        productList.add(new Product(subcategories.getLong(0), 1, subcategories.getString(1), "", "", "", 0.0, "", 0.0, 0.0, ""));
                        subcategoryCount++;
                    }
                    subcategories.close();
                }
            }
        }
        // SQLite's "LIMIT a,b" skips a rows and returns at most b rows. For example, offset 40 and
        // limit 20 give product rows 41 to 60. The offset counts product rows only, not the
        // header, description or subcategory rows added above.
        Cursor rawQuery = getDatabase().rawQuery("select p._id, p.fname, p.fnumber, p.fmodel,  p.fimages, p.fstate , p.fstatetext , p.fpack, p.fminorder, p." + AppHelper.getInstance().getCustomer().getPriceType() + " as fprice, " + AppHelper.getInstance().getPricingSelect() + "  from products p LEFT JOIN product_to_category p2c ON (p._id = p2c.product_id) where p2c.category_id=? order by p." + orderField + " LIMIT  " + String.valueOf(offset) + "," + String.valueOf(limit), new String[]{category_id});
        if (rawQuery != null) {
            int idIndex = rawQuery.getColumnIndexOrThrow("_id");
            int nameIndex = rawQuery.getColumnIndexOrThrow("fname");
            int numberIndex = rawQuery.getColumnIndexOrThrow("fnumber");
            int modelIndex = rawQuery.getColumnIndexOrThrow("fmodel");
            int imagesIndex = rawQuery.getColumnIndexOrThrow("fimages");
            int stateIndex = rawQuery.getColumnIndexOrThrow("fstate");
            int stateTextIndex = rawQuery.getColumnIndexOrThrow("fstatetext");
            int packIndex = rawQuery.getColumnIndexOrThrow("fpack");
            int minOrderIndex = rawQuery.getColumnIndexOrThrow("fminorder");
            int priceIndex = rawQuery.getColumnIndexOrThrow("fprice");
            int pricingIndex = rawQuery.getColumnIndexOrThrow("fpricing");
            while (rawQuery.moveToNext()) {
                // The second header is added just before the first product row, so it appears only
                // when subcategories were listed and the page has products. Resetting the count
                // makes the header appear once. If the query returns no rows, the subcategory rows
                // stay in the list but are not added to total.
                if (subcategoryCount > 0) {
                    productList.add(new Product(0, 3, "ПОЗИЦИИ РАЗДЕЛА", "", "", "", 0.0, "", 0.0, 0.0, ""));
                    total += subcategoryCount + 1;
                    subcategoryCount = 0;
                }
                Double price = AppHelper.getInstance().getCustomer().calculatePrice(rawQuery.getString(numberIndex), rawQuery.getString(pricingIndex), rawQuery.getDouble(priceIndex), categoryId);
                productList.add(new Product(rawQuery.getLong(idIndex), 0, rawQuery.getString(nameIndex), rawQuery.getString(numberIndex), rawQuery.getString(modelIndex), rawQuery.getString(stateTextIndex), rawQuery.getDouble(stateIndex), rawQuery.getString(packIndex), rawQuery.getDouble(minOrderIndex), price, rawQuery.getString(imagesIndex)));
            }
            rawQuery.close();
        }
        return total;
    }

    /**
     * Optionally clears the category, then parses {"total": n, "products": [...]} and inserts each
     * product plus its category link. It returns the JSON "total", not the number of rows
     * inserted. A failing insert, such as a duplicate _id, is printed and skipped, and that item
     * is not added to list.
     */
    public int importProducts(List<Product> list, String json, long categoryId, boolean clearCategory) {
        SQLiteDatabase db = getDatabase();
        int total = 0;
        SQLiteStatement insertProduct = db.compileStatement("INSERT INTO products (_id,fnumber,fmodel,fname,fsearchtext,fimages,fstate,"
                + "fstatetext, fpack,fminorder, fprice) VALUES (?,?,?,?,?,?,?,?,?,?,?);");
        SQLiteStatement insertLink = db.compileStatement("INSERT INTO product_to_category (product_id,category_id) VALUES (?,?)");
        if (clearCategory) {
            // The delete runs in its own transaction and commits before this one begins, so it
            // stays done even if the import fails.
            deleteCategoryProducts(categoryId);
        }
        db.beginTransactionNonExclusive();
        try {
            // A JSON error stops the import; rows inserted so far are still committed
            try {
                JSONObject root = new JSONObject(json);
                // The array is read before "total". If either key is missing, the JSON error skips
                // the loop and 0 is returned.
                JSONArray products = root.getJSONArray("products");
                total = root.getInt("total");
                for (int i = 0; i < products.length(); i++) {
                    JSONObject item = products.getJSONObject(i);
                    long productId = (long) item.getInt("product_id");
                    String name = item.getString("name");
                    String number = item.getString("number");
                    String model = item.getString("model");
                    String pack = item.getString("pack");
                    Double minOrder = item.getDouble("minorder");
                    String images = item.getString("images");
                    Double state = item.getDouble("state");
                    String stateText = item.getString("statetext");
                    Double price = item.getDouble("price");
                    try {
                        // The compiled statements are reused for every item. Each bind overwrites
                        // the previous item's value, so all eleven parameters are bound on every
                        // pass.
                        insertProduct.bindLong(1, productId);
                        insertProduct.bindString(2, number);
                        insertProduct.bindString(3, model);
                        insertProduct.bindString(4, name);
                        // The lowercase copy feeds fsearchtext, which searchProducts matches
                        // against its lowercased LIKE patterns.
                        insertProduct.bindString(5, name.toLowerCase());
                        insertProduct.bindString(6, images);
                        insertProduct.bindDouble(7, state);
                        insertProduct.bindString(8, stateText);
                        insertProduct.bindString(9, pack);
                        insertProduct.bindDouble(10, minOrder);
                        insertProduct.bindDouble(11, price);
                        insertProduct.executeInsert();
                        insertLink.bindLong(1, productId);
                        insertLink.bindLong(2, categoryId);
                        insertLink.executeInsert();
                        list.add(new Product(productId, 0, name, number, model, stateText, state, pack, minOrder, price, images));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            insertProduct.close();
            insertLink.close();
        }
        return total;
    }

    /**
     * Returns null for a null, empty or blank query. Otherwise the cursor is already moved to its
     * first row, so callers read the current row before calling moveToNext. A categoryId or
     * variantId of -1 means no filter on it.
     */
    public Cursor searchProducts(String query, String orderField, Boolean matchFromStart, long categoryId, long variantId) {
        Cursor cursor;
        if (query != null && query.trim().length() != 0) {
            String lowerQuery = query.toLowerCase();
            String searchCondition = "";
            String join = "";
            String filter = "";
            // When no filter applies, fcategory_id is just the literal categoryId echoed into
            // every row.
            String categoryColumn = String.valueOf(categoryId) + " as fcategory_id,";
            // Splitting on single spaces keeps empty words. Trace with matchFromStart true and
            // "red  pen": the words become "red%", "%%" and "%pen%", giving three ANDed LIKE
            // conditions. The "%%" pattern matches any text.
            String[] words = lowerQuery.split(" ");
            for (int i = 0; i < words.length; i++) {
                // The first word may be matched from the start of the search text
                words[i] = (matchFromStart.booleanValue() && i == 0 ? "" : "%") + words[i] + "%";
                if (searchCondition.length() > 0) {
                    searchCondition = searchCondition + " and ";
                }
                searchCondition = searchCondition + "(p.fsearchtext like ?  )";
            }
            if (searchCondition.length() > 0) {
                searchCondition = "(" + searchCondition + ")";
            }
            // Either filter adds the category link join. A variant filter also joins
            // variant_to_category through the linked category. Example: categoryId 5 with no
            // variant gives the where clause " (p2c.category_id=5)  and ((p.fsearchtext like ?
            // ))".
            if (categoryId != -1L || variantId != -1L) {
                categoryColumn = "p2c.category_id as fcategory_id,";
                join = " LEFT JOIN product_to_category p2c ON (p._id = p2c.product_id) ";
                if (categoryId != -1L) {
                    filter = " (p2c.category_id=" + String.valueOf(categoryId) + ") ";
                }
                if (variantId != -1L) {
                    join = " LEFT JOIN product_to_category p2c ON (p._id = p2c.product_id) "
                            + " left  join variant_to_category vc on(p2c.category_id = vc.category_id ) ";
                    if (!filter.isEmpty()) {
                        filter = filter + " and ";
                    }
                    filter = filter + " (vc.variant_id = " + String.valueOf(variantId) + ") ";
                }
                // A non-blank query always yields at least one word, so searchCondition is
                // non-empty at this point. " and " is added only when a category or variant filter
                // precedes it.
                if (!searchCondition.isEmpty() && !filter.isEmpty()) {
                    filter = filter + " and ";
                }
            }
            // The words array supplies exactly one argument per "?" because the filters use
            // literal ids. DISTINCT applies to the whole row, so a product linked to several
            // matching categories can appear once per category.
            cursor = getDatabase().rawQuery("select distinct (p._id) as _id, " + categoryColumn + " p.fname, p.fnumber, p.fmodel, p.fstate, p.fstatetext, p.fpack, p.fminorder, p.fimages, p."
                    + AppHelper.getInstance().getCustomer().getPriceType() + " as fprice, " + AppHelper.getInstance().getPricingSelect() + " from products p " + join + " where   " + filter + searchCondition + " order by p." + orderField, words);
        } else {
            cursor = null;
        }
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Reads only language 0 and returns "" when the product has no description row.
     */
    public String getProductDescription(long productId) {
        Cursor rawQuery = getDatabase().rawQuery("select fdescr from products_descr where product_id=? and language_id=0 limit 1", new String[]{String.valueOf(productId)});
        String str = "";
        if (rawQuery != null) {
            rawQuery.moveToFirst();
            if (rawQuery.getCount() > 0) {
                str = rawQuery.getString(0);
            }
            rawQuery.close();
        }
        return str;
    }

    /**
     * Does nothing when the file already exists, so an existing catalog is never overwritten here.
     */
    public void ensureDatabase() {
        if (!isDatabasePresent()) {
            // The databases directory is created first. Without that step the FileOutputStream in
            // copyDatabaseFromAssets could fail for a missing directory. The helper opens nothing
            // until the copy is in place.
            new File(dbDirectory).mkdirs();
            copyDatabaseFromAssets();
        }
    }

    /**
     * Returns an unpositioned cursor that the caller must close. Category ids come tagged with the
     * folder 'category', and non-empty product fimages values come with an empty folder. A variant
     * limits only the category half. UNION removes duplicate rows across both halves.
     */
    public Cursor getImageSources(long variantId) {
        String str = (variantId != -1 ? "select c._id as fnumber, 'category' as fimagefolder from category c  left  join variant_to_category vc on(c._id = vc.category_id ) where (vc.variant_id = " + String.valueOf(variantId) + ") " : "select c._id as fnumber, 'category' as fimagefolder from category c ") + " union select  p.fimages as fnumber, '' as fimagefolder  from products p where p.fimages<>''";
        return getDatabase().rawQuery(str, null);
    }

    /**
     * All values are strings. If the product is missing, its keys are absent, but fdescr and
     * fattrlist (default "") and related_type_0 to related_type_4 are always put.
     */
    public HashMap<String, String> getProductDetails(long product_id, long category_id) {
        String attrList;
        String descr;
        HashMap<String, String> hashMap = new HashMap<>();
        // category_id is echoed back as the fcategory_id value rather than looked up.
        Cursor rawQuery = getDatabase().rawQuery("select p._id, " + String.valueOf(category_id) + " as fcategory_id, p.fname, p.fnumber, p.fmodel, p.fimages, p.fstate, p.fstatetext, p.fpack, p.fminorder, p."
                + AppHelper.getInstance().getCustomer().getPriceType() + " as fprice, " + AppHelper.getInstance().getPricingSelect() + " from products p where p._id=? limit 1", new String[]{String.valueOf(product_id)});
        if (rawQuery != null) {
            rawQuery.moveToFirst();
            if (rawQuery.getCount() > 0) {
                int idIndex = rawQuery.getColumnIndexOrThrow("_id");
                int nameIndex = rawQuery.getColumnIndexOrThrow("fname");
                int numberIndex = rawQuery.getColumnIndexOrThrow("fnumber");
                int modelIndex = rawQuery.getColumnIndexOrThrow("fmodel");
                int imagesIndex = rawQuery.getColumnIndexOrThrow("fimages");
                int stateIndex = rawQuery.getColumnIndexOrThrow("fstate");
                int stateTextIndex = rawQuery.getColumnIndexOrThrow("fstatetext");
                int packIndex = rawQuery.getColumnIndexOrThrow("fpack");
                int minOrderIndex = rawQuery.getColumnIndexOrThrow("fminorder");
                int priceIndex = rawQuery.getColumnIndexOrThrow("fprice");
                int pricingIndex = rawQuery.getColumnIndexOrThrow("fpricing");
                int categoryIdIndex = rawQuery.getColumnIndexOrThrow("fcategory_id");
                hashMap.put("_id", rawQuery.getString(idIndex));
                hashMap.put("fcategory_id", rawQuery.getString(categoryIdIndex));
                hashMap.put("fname", rawQuery.getString(nameIndex));
                hashMap.put("fnumber", rawQuery.getString(numberIndex));
                hashMap.put("fmodel", rawQuery.getString(modelIndex));
                hashMap.put("fimages", rawQuery.getString(imagesIndex));
                hashMap.put("fstate", rawQuery.getString(stateIndex));
                hashMap.put("fstatetext", rawQuery.getString(stateTextIndex));
                hashMap.put("fpack", rawQuery.getString(packIndex));
                hashMap.put("fminorder", rawQuery.getString(minOrderIndex));
                // Stores the calculated price through Double.toString, not the raw column value.
                hashMap.put("fprice", AppHelper.getInstance().getCustomer().calculatePrice(rawQuery.getString(numberIndex), rawQuery.getString(pricingIndex), rawQuery.getDouble(priceIndex), category_id).toString());
            }
            rawQuery.close();
        }
        Cursor descrCursor = getDatabase().rawQuery("select fdescr,fattrlist from products_descr where product_id=? and language_id=0 limit 1", new String[]{String.valueOf(product_id)});
        if (descrCursor != null) {
            descrCursor.moveToFirst();
            if (descrCursor.getCount() > 0) {
                descr = descrCursor.getString(0);
                attrList = descrCursor.getString(1);
            } else {
                attrList = "";
                descr = attrList;
            }
            descrCursor.close();
        } else {
            descr = "";
            attrList = descr;
        }
        hashMap.put("fdescr", descr);
        hashMap.put("fattrlist", attrList);
        // Number of related products for each relation type 0..4
        String relatedQuery = "select count(r2p2.related_id) as total, 0 as related_type from related_products r2p2 where r2p2.product_id=" + String.valueOf(product_id) + " and r2p2.related_type=0"
                + " UNION select count(r2p2.related_id) as total, 1 as related_type  from related_products r2p2 where r2p2.product_id=" + String.valueOf(product_id) + " and r2p2.related_type=1"
                + " UNION select count(r2p2.related_id) as total, 2 as related_type  from related_products r2p2 where r2p2.product_id=" + String.valueOf(product_id) + " and r2p2.related_type=2"
                + " UNION select count(r2p2.related_id) as total, 3 as related_type  from related_products r2p2 where r2p2.product_id=" + String.valueOf(product_id) + " and r2p2.related_type=3"
                + " UNION select count(r2p2.related_id) as total, 4 as related_type  from related_products r2p2 where r2p2.product_id=" + String.valueOf(product_id) + " and r2p2.related_type=4"
                + " order by 2";
        // Each ungrouped count returns exactly one row, even 0. The related_type values differ, so
        // UNION merges none of them and all five keys are filled.
        Cursor relatedCursor = getDatabase().rawQuery(relatedQuery, null);
        if (relatedCursor != null) {
            while (relatedCursor.moveToNext()) {
                hashMap.put("related_type_" + relatedCursor.getString(1), relatedCursor.getString(0));
            }
            relatedCursor.close();
        }
        return hashMap;
    }

    /**
     * Flags 0 opens the file read-write without creating it, so the file must exist. The
     * constructor calls this only after isDatabasePresent. This connection bypasses the helper, so
     * onOpen does not run for it.
     */
    public void openDatabase() {
        database = SQLiteDatabase.openDatabase(dbDirectory + "catalog.sqlite3", null, 0);
    }

    public Cursor getSubcategories(long parent_id) {
        return getDatabase().rawQuery("select c._id, c.fname,  (select cc._id from category cc where cc.fparent=c._id limit 1) as subcategory from category c where c.fparent=? order by c.forder", new String[]{String.valueOf(parent_id)});
    }

    /**
     * instanceof is false for null, so a missing connection falls back to the helper's writable
     * database, which is cached for later calls.
     */
    public SQLiteDatabase getDatabase() {
        if (database instanceof SQLiteDatabase) {
            return database;
        }
        database = getWritableDatabase();
        return database;
    }

    @Override
    public synchronized void close() {
        if (database != null) {
            database.close();
        }
        super.close();
    }

    /**
     * Returns every const row as an unpositioned cursor; the caller reads and closes it.
     */
    public Cursor getConstants() {
        return getDatabase().rawQuery("select _id, fvalue from const ", null);
    }

    /**
     * A variant_id of -1 lists all categories. Rows are sorted by forder, then flevel.
     */
    public Cursor getCategoryList(long variant_id) {
        return getDatabase().rawQuery(((variant_id != -1L ? "select c._id, c.fname, c.flevel, c.fparent, c.fpcount from category c  left  join variant_to_category vc on(c._id = vc.category_id ) where (vc.variant_id = " + String.valueOf(variant_id) + ") " : "select c._id, c.fname, c.flevel, c.fparent, c.fpcount from category c ") + " order by c.forder, c.flevel"), null);
    }

    public Cursor getAttributeSortOrder() {
        return getDatabase().rawQuery("select _id, ftitle, fsortfield from attrsort  order by _id ", null);
    }

    /**
     * moveToFirst is false when no row exists, and "" is returned in that case.
     * loadCategoryProducts calls isEmpty on the result.
     */
    public String getCategoryDescription(long category_id) {
        String str = "";
        Cursor rawQuery = getDatabase().rawQuery("select fdescr  from category_descr c where category_id=? and language_id=0 limit 1 ", new String[]{String.valueOf(category_id)});
        if (rawQuery != null) {
            if (rawQuery.moveToFirst()) {
                str = rawQuery.getString(0);
            }
            rawQuery.close();
        }
        return str;
    }

    /**
     * The where clause on p2c makes the join behave as an inner join, so only products linked to
     * the category are counted.
     */
    public int countProducts(long category_id) {
        Cursor rawQuery = getDatabase().rawQuery("select count(p._id) as pcount from products  p LEFT JOIN product_to_category p2c ON (p._id = p2c.product_id) where p2c.category_id=? ", new String[]{String.valueOf(category_id)});
        int i = 0;
        if (rawQuery != null) {
            if (rawQuery.moveToFirst()) {
                i = rawQuery.getInt(rawQuery.getColumnIndexOrThrow("pcount"));
            }
            rawQuery.close();
        }
        return i;
    }

    public ArrayList<Map<String, Object>> getAttributeSetup() {
        Cursor rawQuery = getDatabase().rawQuery("select _id, fname from attrsetup ", null);
        // The list is pre-sized to the row count. Each map holds an Integer "id" and a String
        // "name".
        ArrayList<Map<String, Object>> arrayList = new ArrayList<>(rawQuery.getCount());
        if (rawQuery != null) {
            int idIndex = rawQuery.getColumnIndexOrThrow("_id");
            int nameIndex = rawQuery.getColumnIndexOrThrow("fname");
            while (rawQuery.moveToNext()) {
                Map<String, Object> hashMap = new HashMap<>();
                hashMap.put("id", rawQuery.getInt(idIndex));
                hashMap.put("name", rawQuery.getString(nameIndex));
                arrayList.add(hashMap);
            }
            rawQuery.close();
        }
        return arrayList;
    }

    /**
     * Picks one active currency whose fvalue equals 1 and returns an empty map when none matches.
     * The keys mirror the column names, except that _id is stored as fcurrency_id.
     */
    public HashMap<String, String> getDefaultCurrency() {
        HashMap<String, String> hashMap = new HashMap<>();
        Cursor rawQuery = getDatabase().rawQuery("SELECT  _id, fname,fcode ,fsymbol_righ,fdecimal_place FROM currency where fstatus=1 and fvalue = 1 limit 1", null);
        if (rawQuery != null) {
            rawQuery.moveToFirst();
            if (rawQuery.getCount() > 0) {
                hashMap.put("fcurrency_id", rawQuery.getString(0));
                hashMap.put("fname", rawQuery.getString(1));
                hashMap.put("fcode", rawQuery.getString(2));
                hashMap.put("fsymbol_righ", rawQuery.getString(3));
                hashMap.put("fdecimal_place", rawQuery.getString(4));
            }
            rawQuery.close();
        }
        return hashMap;
    }

    /**
     * Product rows go first because their subquery reads the link rows that the second statement
     * removes. Deleting them first keeps the selection intact. The products are removed outright,
     * even ones that are also linked to other categories.
     */
    public void deleteCategoryProducts(long category_id) {
        SQLiteDatabase db = getDatabase();
        SQLiteStatement deleteProducts = db.compileStatement("delete from products  where _id in (select product_id from product_to_category   where category_id=? )");
        SQLiteStatement deleteLinks = db.compileStatement("delete from product_to_category  where category_id=? ");
        db.beginTransactionNonExclusive();
        try {
            deleteProducts.bindLong(1, category_id);
            deleteProducts.executeUpdateDelete();
            deleteLinks.bindLong(1, category_id);
            deleteLinks.executeUpdateDelete();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            deleteProducts.close();
            deleteLinks.close();
        }
    }
}
