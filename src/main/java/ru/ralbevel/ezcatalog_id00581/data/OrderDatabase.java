/*
 * Keeps a local SQLite store of customers, orders, order lines, order states, content items and
 * constants in a file that is copied from the app assets when it is not yet on the device. The
 * constructor resolves the database directory and either opens the existing file or copies the
 * bundled one. After that, every method reaches the connection through getDb, which reuses the
 * open handle or falls back to the helper's writable database. Order lines live in
 * customer_order_product, where forder_id 0 marks the shopping cart: saveCartProduct fills it,
 * createOrderFromCart moves those lines onto a new customer_order row, and recalcOrderTotals and
 * finalizeOrder keep the header totals in line with the lines. The sync methods turn server sync
 * ids into local _id values and merge server-sent states and product lists by tagging line rows
 * through ftag. Most updates and deletes run in their own short non-exclusive transaction, so a
 * method made of several steps is not atomic as a whole.
 */
package ru.ralbevel.ezcatalog_id00581.data;

import android.content.ContentValues;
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
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ralbevel.ezcatalog_id00581.Helper.LookupItem;

public class OrderDatabase extends SQLiteOpenHelper {
    public static final String TAG = OrderDatabase.class.getSimpleName();
    /**
     * Static, so it is shared by every instance and reset by each constructor call; it ends with
     * "/" so the file name can be appended directly.
     */
    private static String databaseDir;
    public final Context context;

   /**
    * Null until openDatabase or getDb assigns it; once set, getDb hands this same handle to every
    * caller, and close() shuts it.
    */
   public  SQLiteDatabase database;
    public OrderDatabase(Context c) {
        // The helper is registered at version 1 and its onCreate and onUpgrade do nothing. The
        // schema comes from the asset file, and later columns are added by upgradeDatabase, which
        // records the version it reaches under const key 0.
        super(c, "orders.sqlite3", null, 1);
        context = c;

        String name =c.getDatabasePath("orders.sqlite3").getAbsolutePath();
        final File file = new File(name);

         // Only the parent directory is kept, because databaseExists, copyDatabaseFromAssets and
         // openDatabase each rebuild the full path from this prefix plus the fixed file name.
         databaseDir =  file.getParent() + "/";

        // An existing file is opened at once. After a fresh copy the field stays null, so the
        // first getDb call opens the file through the helper instead.
        if (databaseExists()) {
          openDatabase();
        } else {
            System.out.println("База данных не существует!");
            ensureDatabase();

        }

    }

    /**
     * Only checks whether a file exists at the expected path; its content is not checked, so an
     * empty or partial file still counts as present.
     */
    private boolean databaseExists() {
        boolean exist = false;
        try {

            String myPath = databaseDir + "orders.sqlite3";
            File f = new File(myPath);
            exist = f.exists();
        } catch (SQLiteException e) {
            System.out.println("База данных не существует!");
            exist = false; //database does'nt exist
        }

        return exist;
    }


    /**
     * Streams the bundled asset to the database path in 1024-byte chunks. On IOException the trace
     * is printed and the method returns normally, so the caller is not told that the copy failed.
     */
    private void copyDatabaseFromAssets() {
        Log.i("Database", "Новая база данных копируется на устройство!");

        byte[] buffer = new byte[1024];
        int length;

        InputStream myInput;
        try {
            myInput = context.getAssets().open("orders.sqlite3");


            OutputStream myOutput = new FileOutputStream(databaseDir + "orders.sqlite3");
            // read returns -1 at end of stream, which ends the loop.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            //Close the streams
            myOutput.close();
            myOutput.flush();
            myInput.close();
            Log.i("Database", "Новая база данных скопирована на устройство");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Left empty because the tables already exist in the copied asset file.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Runs on each open made through the helper and keeps the database in rollback-journal
        // mode, so committed data sits in the main file rather than in a separate -wal file.
        db.disableWriteAheadLogging();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Upserts one line of a given order, matched by product id and order id. An existing row gets
     * new quantity, price, invoice values and amounts, while its number, model and name are left
     * unchanged. A missing row is inserted with all fields. Both paths set ftag to 1, which
     * saveOrderStatus relies on to keep the row during its cleanup. Returns the row _id, or the
     * insert result when a row is added.
     */
    public long saveOrderProduct(long np_order_id, long np_product_id, String np_number, String np_model, String np_name, double np_price, double np_qty,double invoicePrice,double invoiceQty) {

        long new_id=0;
        SQLiteDatabase mdb=getDb();
        Cursor cur=mdb.rawQuery("select _id, fqty from customer_order_product where fproduct_id=? and forder_id=? limit 1",
                new String[] {String.valueOf(np_product_id),String.valueOf(np_order_id)});

        if(cur!=null) {
            if (cur.moveToFirst()) {
                new_id = cur.getLong(0);
            }
            cur.close();
        }
        // A found row is recognised by a non-zero _id, so 0 here means no line exists yet for this
        // product in this order.
        if(new_id!=0)
        {
            SQLiteStatement statement=mdb.compileStatement("UPDATE customer_order_product SET  fqty=?,fprice=?,famount=?, finvoice_qty=?,finvoice_price=?,finvoice_amount=?, ftag=1  where _id=?  ");
            mdb.beginTransactionNonExclusive();
            try {
                statement.bindDouble(1, np_qty);
                statement.bindDouble(2, np_price);
                // Amounts are computed here rather than passed in; for example, price 2.5 and
                // quantity 4 store famount 10.0, and invoice price 3 with invoice quantity 2 store
                // finvoice_amount 6.0.
                statement.bindDouble(3, np_price*np_qty);
                statement.bindDouble(4, invoiceQty);
                statement.bindDouble(5, invoicePrice);
                statement.bindDouble(6, invoicePrice*invoiceQty);
                statement.bindLong(7, new_id);
                statement.executeUpdateDelete();
                mdb.setTransactionSuccessful();
            }
            finally {
                mdb.endTransaction();
            }
        }
        else
        {



            ContentValues val = new ContentValues();
            val.put("fproduct_id", np_product_id);
            val.put("forder_id", np_order_id);
            val.put("fnumber", np_number);
            val.put("fmodel", np_model);
            val.put("fname", np_name);
            val.put("fprice", np_price);
            val.put("fqty", np_qty);
            val.put("famount", np_price*np_qty);

            val.put("finvoice_price", invoicePrice);
            val.put("finvoice_qty", invoiceQty);
            val.put("finvoice_amount", invoicePrice*invoiceQty);
            val.put("ftag", 1);


            new_id = mdb.insert("customer_order_product", null, val);
        }
        return new_id;
    }

    /**
     * Adds a product to the cart, which is the set of rows with forder_id 0. The insert path
     * stores category, pack and minimum order. The update path changes only quantity, price and
     * amount, so those extra fields keep their first values. Returns the cart row _id.
     */
    public long saveCartProduct(long np_product_id, long np_category_id, String np_number, String np_model, String np_name, String np_pack, double np_minorder, double np_price, double np_qty,boolean replace) {

        long new_id=0;
        double qty=0;
        SQLiteDatabase mdb=getDb();
        Cursor cur=mdb.rawQuery("select _id, fqty from customer_order_product where fproduct_id=? and forder_id=0 limit 1",
                new String[] {String.valueOf(np_product_id)});

        if(cur!=null) {
            if (cur.moveToFirst()) {
                new_id = cur.getLong(0);
                qty=cur.getDouble(1);
            }
            cur.close();
        }
        // The update path is taken whenever a cart row exists, even with fqty 0. Only when no row
        // is found is a new row inserted.
        if(new_id!=0)
        {
            SQLiteStatement statement=mdb.compileStatement("UPDATE customer_order_product SET  fqty=?,fprice=?,famount=?  where _id=? and forder_id=0 ;");
            mdb.beginTransactionNonExclusive();
            try {
                // With replace false the new quantity is added to the stored one: 3 already in the
                // cart plus np_qty 2 stores 5, and famount becomes price times 5. With replace
                // true, 2 is stored as given.
                if(replace==false) np_qty=np_qty+qty;
                statement.bindDouble(1, np_qty);
                statement.bindDouble(2, np_price);
                statement.bindDouble(3, np_price*np_qty);
                statement.bindLong(4, new_id);
                statement.executeUpdateDelete();
                mdb.setTransactionSuccessful();
            }
            finally {
                mdb.endTransaction();
            }
        }
        else
        {
            ContentValues val = new ContentValues();
            val.put("fproduct_id", np_product_id);
            val.put("fcategory_id", np_category_id);
            val.put("fnumber", np_number);
            val.put("fmodel", np_model);
            val.put("fname", np_name);
            val.put("fpack", np_pack);
            val.put("fminorder", np_minorder);
            val.put("fprice", np_price);
            val.put("fqty", np_qty);
            val.put("famount", np_price*np_qty);
            new_id = mdb.insert("customer_order_product", null, val);
        }
        return new_id;
    }



    /**
     * Runs in a fixed order: update the order's state and sync flag, append a history row, then,
     * only for status sign "300" with a non-empty product list, replace the order's lines.
     * np_date, comment and status_sign must be non-null, because isEmpty, equals and bindString
     * are called on them. Returns the local order id.
     */
    public long saveOrderStatus(long sync_id,long state_id, String state_name,String comment,String np_date,boolean is_sync,String status_sign, JSONArray jproducts) {
        // When is_sync is true the incoming id is a server sync id and is turned into the local
        // _id here. From this point sync_id holds the local id. When no order carries that sync
        // id, nothing is written and 0 is returned, since id 0 is the cart.
        if(is_sync==Boolean.TRUE)
         sync_id=getOrderIdBySyncId(sync_id);
        if(sync_id==0)
            return 0;
        String date=np_date;
        // A state id of 0 means only the name is known, so it is resolved, or created, in
        // customer_order_state.
        if(state_id==0)
            state_id=findOrInsertOrderState(state_name);

        SQLiteDatabase mdb=getDb();

        SQLiteStatement statement=mdb.compileStatement("UPDATE customer_order SET  fstate_id=?, fsync_state=? where _id=?");
        mdb.beginTransactionNonExclusive();
        try {

            statement.bindLong(1, state_id);
            // fsync_state records where the change came from: 1 for a server-sent status, 0 for a
            // local one.
            if(is_sync==Boolean.TRUE)
              statement.bindLong(2, 1);
            else
                statement.bindLong(2, 0);
            statement.bindLong(3, sync_id);
            statement.executeUpdateDelete();

            mdb.setTransactionSuccessful();
        }
        finally {
            mdb.endTransaction();
        }
       if(date.isEmpty())
        {
            // kk is the 1–24 hour field, so five minutes past midnight is written as "24:05", not
            // "00:05".
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy kk:mm");
            date=sdf.format(new Date());
        }
        statement=mdb.compileStatement("insert into customer_order_state_history (forder_id,forder_state_id, forder_status_sign, fcomment,fdate_added) VALUES (?,?,?,?,?)");
        mdb.beginTransactionNonExclusive();
        try {

            statement.bindLong(1, sync_id);
            statement.bindLong(2, state_id);
            statement.bindString(3, status_sign);
            statement.bindString(4, comment);
            statement.bindString(5, date);
            statement.executeUpdateDelete();
            mdb.setTransactionSuccessful();
        }
        finally {
            mdb.endTransaction();
        }

        if(status_sign.equals("300"))
        {
           if(jproducts!=null&&jproducts.length()>0)
           {
               // Clearing every tag first means that only lines re-sent in jproducts get ftag 1
               // back through saveOrderProduct; the delete further down then removes the rest.
               statement=mdb.compileStatement("UPDATE customer_order_product  SET  ftag=0 where forder_id=?");
               mdb.beginTransactionNonExclusive();
               try {
                   statement.bindLong(1, sync_id);
                   statement.executeUpdateDelete();
                   mdb.setTransactionSuccessful();
               }
               finally {
                   mdb.endTransaction();
               }
            //load products one by one
               for (int i = 0; i < jproducts.length(); i++) {
                   // A product missing any of the required keys throws JSONException, which is
                   // only printed. That product is skipped, so an existing row for it stays
                   // untagged and is deleted by the cleanup below.
                   try{
                      JSONObject jo = jproducts.getJSONObject(i);
                       long fproduct_id =jo.getLong("product_id");
                       String fname = jo.getString("name");
                       String fnumber = jo.getString("number");
                       String fmodel = jo.getString("model");

                       double fqty=jo.getDouble("qty");
                       double fprice=jo.getDouble("price");

                       double invoiceQty=jo.getDouble("invoice_qty");
                       double invoicePrice=jo.getDouble("invoice_price");


                       saveOrderProduct(sync_id, fproduct_id, fnumber, fmodel, fname,fprice,fqty,invoicePrice,invoiceQty);

                   }
                   catch (JSONException e) {
                       e.printStackTrace();
                   }
               }
               //delete no tagged
               statement=mdb.compileStatement("DELETE FROM customer_order_product where forder_id=? and  ftag=0 ");
               mdb.beginTransactionNonExclusive();
               try {
                   statement.bindLong(1, sync_id);
                   statement.executeUpdateDelete();
                   mdb.setTransactionSuccessful();
               }
               finally {
                   mdb.endTransaction();
               }

           }
        }


        return sync_id;
    }

    /**
     * Looks up a state by exact name and returns the first match, or inserts a row with that name
     * and returns its new id. Duplicate names are not prevented by this method, since the lookup
     * takes only the first row.
     */
    public long findOrInsertOrderState(String f_name) {

        long new_id=0;
        SQLiteDatabase mdb=getDb();
        Cursor cur=mdb.rawQuery("select _id   from customer_order_state where fname=? limit 1",
                new String[] {String.valueOf(f_name)});

        if(cur!=null) {
            if (cur.moveToFirst()) {
                new_id = cur.getLong(0);
            }
            cur.close();
        }
        if(new_id==0)
        {
            ContentValues val = new ContentValues();
            val.put("fname", f_name);
            new_id = mdb.insert("customer_order_state", null, val);
        }
        return new_id;
    }




    /**
     * Treats an empty sync id or "0" as having no server identity, so such calls always insert a
     * new customer row. Any other value must parse as a long, or Long.parseLong throws
     * NumberFormatException. A matched customer is updated through updateCustomer, which changes
     * neither the sync id nor the dealer id.
     */
    public long saveCustomer(String np_number, String np_name, String np_email, String np_sync_id,String np_city, String np_phone, String np_company, String np_inn,String np_price_type,String np_pricing,Double np_discount_value,int np_right_locked,long np_dealer_id)
    {
        long customer_id=0;
        if(!np_sync_id.isEmpty()&&!np_sync_id.contentEquals("0")) customer_id=getCustomerIdBySyncId(Long.parseLong(np_sync_id));

        if(customer_id!=0)
        {
            //exists
            updateCustomer(customer_id,np_number,np_name, np_email,np_city, np_phone, np_company,np_inn,np_price_type,np_pricing, np_discount_value , np_right_locked);
        }
        else
        {
            ContentValues val = new ContentValues();
            val.put("fnumber", np_number);
            val.put("fname", np_name);
            val.put("femail", np_email);
            val.put("fsync_id", np_sync_id);
            val.put("fcity", np_city);
            val.put("fphone", np_phone);
            val.put("fcompany", np_company);
            val.put("finn", np_inn);
            val.put("fprice_type", np_price_type);
            val.put("fpricing", np_pricing);
            val.put("fdiscount_value", np_discount_value);
            val.put("fright_locked",  np_right_locked );
            val.put("fdealer_id",  np_dealer_id );
            // Insert the new row, returning the primary key value of the new row
            SQLiteDatabase mdb = getDb();
            customer_id = mdb.insert("customer", null, val);
        }
        return customer_id;
    }

    /**
     * Returns "" when no row has that key, and null when the row exists but fvalue is NULL.
     */
    public String  getConstValue(long const_id)
    {
        String value="";
        Cursor cur=getDb().rawQuery("select _id, fvalue from const where _id=?",
                new String[] { String.valueOf(const_id) });
        if(cur!=null) {
            if (cur.moveToFirst()) {
                int fvaluepos = cur.getColumnIndex("fvalue");
                value=cur.getString(fvaluepos);
            }
            cur.close();
        }
        return value;
    }

    /**
     * Turns every row into a JSONObject keyed by column name, with each value read as a string.
     * Putting a null value removes the key, so NULL columns are absent from the object. An empty
     * cursor gives an empty array. The cursor is always closed here, so callers must not reuse it.
     */
    public  JSONArray cursorToJson(Cursor cursor) {
        JSONArray resultSet = new JSONArray();
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            int totalColumn = cursor.getColumnCount();
            JSONObject rowObject = new JSONObject();
            for (int i = 0; i < totalColumn; i++) {
                if (cursor.getColumnName(i) != null) {
                    try {
                            rowObject.put(cursor.getColumnName(i),  cursor.getString(i));
                    } catch (Exception e) {
                        Log.d(TAG, e.getMessage());
                    }
                }
            }
            resultSet.put(rowObject);
            cursor.moveToNext();
        }
        cursor.close();
        return resultSet;
    }


    /**
     * The database directory is created first; the helper opens nothing until the asset copy is
     * in place.
     */
    public void ensureDatabase() {
        boolean dbExist = databaseExists();
        if (!dbExist) {
            // FileOutputStream cannot create missing parent directories, so they are made before
            // the copy.
            new File(databaseDir).mkdirs();
            copyDatabaseFromAssets();
        }
    }



    /**
     * Applies schema steps in sequence: each block raises new_db_version, so the next if also
     * matches. For example, db_version 1 runs the blocks for 1 and 2, ends at 3 and stores "3"
     * under const key 0. A value of 3 or higher changes nothing and leaves the const untouched.
     * The steps are not wrapped in a transaction, so a failing ALTER throws, keeps the earlier
     * changes and skips the version write.
     */
    public void upgradeDatabase(int db_version) {
        boolean has_changes = false;
        int new_db_version = db_version;

        if (new_db_version == 0) {
            has_changes = true;
            new_db_version = 1;
            getDb().execSQL("ALTER TABLE customer_order_product ADD fcategory_id integer default 0 not null;");
        }

        if (new_db_version == 1) {
            has_changes = true;
            new_db_version = 2;
            getDb().execSQL("ALTER TABLE content ADD fmodifydate DATETIME;");
            getDb().execSQL("ALTER TABLE content ADD fcontent_category_id INTEGER NOT NULL DEFAULT 0;");

            getDb().execSQL("ALTER TABLE customer ADD fcategory_variant_id INTEGER NOT NULL DEFAULT 0;");

            getDb().execSQL("ALTER TABLE customer_address ADD faddress_uid TEXT  NOT NULL DEFAULT '';");

            getDb().execSQL("ALTER TABLE customer_order ADD fcustomer_addr_uid TEXT  NOT NULL DEFAULT '';");

            getDb().execSQL("ALTER TABLE customer_order_product ADD foptions_id INTEGER DEFAULT 0 NOT NULL;");
            getDb().execSQL("ALTER TABLE customer_order_product ADD fattrlist TEXT  NOT NULL DEFAULT '';");
            getDb().execSQL("ALTER TABLE customer_order_product ADD fimages TEXT  NOT NULL DEFAULT  '';");

            getDb().execSQL("CREATE TABLE ticket_post (" +
                "_id integer primary key autoincrement not null," +
                "fparent_id integer default 0 not null," +
                "freceiver_id integer default 0 not null, " +
                "freceiver_name text NOT NULL DEFAULT ''," +
                "fsync_id integer default 0 not null," +
                "fsync_state integer default 0 not null," +
                "fticket_number varchar(100) default '' not null," +
                "fticket_status integer default 0 not null, " +
                "fticket_theme varchar(500) NOT NULL DEFAULT '', " +
                "fticket_text text NOT NULL DEFAULT '', " +
                "fticket_rcdata text NOT NULL DEFAULT '', " +
                "fdate_added text  NOT NULL DEFAULT ''," +
                "fmodify_added text  NOT NULL DEFAULT ''," +
                "fticket_rate integer default 0 not null, " +
                "ficket_io integer default 0 not null," +
                "forder integer default 0 not null" +
                ");");



        }

        if (new_db_version == 2) {
            has_changes = true;
            new_db_version = 3;
            getDb().execSQL("ALTER TABLE customer_order_product ADD ftag INTEGER  NOT NULL DEFAULT 0;");
            getDb().execSQL("ALTER TABLE customer_order_product ADD finvoice_price REAL DEFAULT 0 NOT NULL;");
            getDb().execSQL("ALTER TABLE customer_order_product ADD finvoice_qty REAL  DEFAULT 0 NOT NULL;");
            getDb().execSQL("ALTER TABLE customer_order_product ADD finvoice_amount REAL DEFAULT 0 NOT NULL;");

            getDb().execSQL("ALTER TABLE customer_order_state_history ADD forder_status_sign INTEGER NOT NULL DEFAULT 0;");
            getDb().execSQL("ALTER TABLE customer_order_state_history ADD fcomment text NOT NULL DEFAULT '';");

        }

        if (has_changes) {
            setConstValue(0,String.valueOf(new_db_version));
        }
    }


    /**
     * Deletes by product id within an order, so every line for that product is removed.
     * deleteCartProduct, by contrast, deletes one row by its _id.
     */
    public void deleteOrderProduct(long order_id, long product_id) {

        SQLiteDatabase database=getDb();
        SQLiteStatement statement=database.compileStatement("DELETE FROM  customer_order_product   where fproduct_id=? and forder_id=?");
        database.beginTransactionNonExclusive();
        try {
            statement.bindLong(1, product_id);
            statement.bindLong(2, order_id);
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
    }

    /**
     * Targets one line by its row _id, guarded by the order id, and stores amount as quantity
     * times price. The order header totals are not touched here; recalcOrderTotals recomputes
     * them.
     */
    public void updateOrderProductQty(long order_id,long order_product_id,double qty,double price) {

        SQLiteDatabase database=getDb();
        SQLiteStatement statement=database.compileStatement("UPDATE customer_order_product SET  fqty=?, fprice=?, famount=?  where _id=? and forder_id=? ;");
        database.beginTransactionNonExclusive();
        try {
            statement.bindDouble(1, qty);
            statement.bindDouble(2, price);
            statement.bindDouble(3, qty*price);
            statement.bindLong(4, order_product_id);
            statement.bindLong(5, order_id);
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
    }


    public void updateOrderInfo(long order_id,long np_payment_id,String np_payment_name,long np_shipping_id,String np_shipping_name,String np_customer_addr,String np_annotation) {
        SQLiteDatabase database=getDb();
        // bindString throws on null, so every text argument must be non-null.
        SQLiteStatement statement=database.compileStatement("UPDATE customer_order SET  fpayment_id=?,fpayment_name=?, fshipping_id=?,fshipping_name=?, fcustomer_addr=?, fannotation=?  where _id=?;");
        database.beginTransactionNonExclusive();
        try {
            statement.bindLong(1, np_payment_id);
            statement.bindString(2, np_payment_name);
            statement.bindLong(3, np_shipping_id);
            statement.bindString(4, np_shipping_name);
            statement.bindString(5, np_customer_addr);
            statement.bindString(6, np_annotation);
            statement.bindLong(7, order_id);

            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
    }




    /**
     * Acts as an insert-or-replace: the old row with the key is deleted and a new one inserted
     * inside one transaction, so a failed insert rolls the delete back.
     */
    public void setConstValue(long key,Double value)
    {
        SQLiteDatabase database=getDb();
        database.beginTransactionNonExclusive();
        try {
            //удаляем если существует
            database.delete("const", "_id=?", new String[] {String.valueOf(key)});

            ContentValues values = new ContentValues();
            values.put("_id", key);
            values.put("fvalue", value);
            // getDb returns the same handle as database, so this insert runs inside the
            // transaction opened above.
            getDb().insert("const", null, values);
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
    }


    public void setConstValue(long key,String value)
    {
        SQLiteDatabase database=getDb();
        database.beginTransactionNonExclusive();
        try {
            //удаляем если существует
            database.delete("const", "_id=?", new String[] {String.valueOf(key)});

            ContentValues values = new ContentValues();
            values.put("_id", key);
            values.put("fvalue", value);
            getDb().insert("const", null, values);
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
    }

    /**
     * Besides storing the server number and sync id, this always sets fstate_id to 1.
     */
    public void updateOrderNumberSync(long order_id,String np_number_sync_id,String np_number) {
        SQLiteDatabase database=getDb();
        SQLiteStatement statement=database.compileStatement("UPDATE customer_order SET  fnumber=?,fsync_id=?, fstate_id=?  where _id=?;");
        database.beginTransactionNonExclusive();
        try {
            statement.bindString(1, np_number);
            statement.bindString(2, np_number_sync_id);
            statement.bindLong(3, 1);
            statement.bindLong(4, order_id);
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
    }

    /**
     * Updates one customer row by local _id. fsync_id and fdealer_id are not in the value set, so
     * they keep their stored values.
     */
    public void updateCustomer(long fcustomer_id, String np_number, String np_name, String np_email, String np_city, String np_phone, String np_company,String np_inn,String np_price_type,String np_pricing, Double np_discount_value ,int np_right_locked) {
        ContentValues values = new ContentValues();
        values.put("fnumber", np_number);
        values.put("fname", np_name);
        values.put("femail", np_email);
        values.put("fcity", np_city);
        values.put("fphone", np_phone);
        values.put("fcompany", np_company);
        values.put("finn", np_inn);
        values.put("fprice_type", np_price_type);
        values.put("fpricing", np_pricing);
        values.put("fdiscount_value", np_discount_value);
        values.put("fright_locked", np_right_locked );
        // Which row to update
        String selection = "_id=?";
        String[] selectionArgs = { String.valueOf(fcustomer_id) };

        getDb().update(
                "customer",
                values,
                selection,
                selectionArgs);
    }


    /**
     * Lists id and title pairs for one content type, ordered by forder. getColumnIndexOrThrow
     * throws if either column is missing from the table.
     */
    public ArrayList<Map<String, Object>> listContentByType(int content_type)
    {
        String ft=String.valueOf(content_type);
        Cursor c = getDb().rawQuery("select * from content where fcontent_type=? order by forder", new String[] { ft });
        ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>(c.getCount());
        if (c != null) {
            int _idIndex = c.getColumnIndexOrThrow("_id");
            int ftitleIndex = c.getColumnIndexOrThrow("ftitle");
            while (c.moveToNext()) {
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("id", c.getInt(_idIndex));
                item.put("title", c.getString(ftitleIndex));
                data.add(item);
            }
            c.close();
        }
        return data;
    }
    /**
     * Get a content item by id
     ***/
    public HashMap<String, String> getContent(long param_id) {
        HashMap<String, String> content = new HashMap<String, String>();
        Cursor cursor = getDb().rawQuery("select _id, ftitle, fdescr, fassets_filename,fcontent_type,fcreatedate  from content where _id=? limit 1",  new String[] { String.valueOf(param_id) });
        // Move to first row
        cursor.moveToFirst();
        // An unknown id leaves the map empty instead of throwing.
        if(cursor.getCount() > 0){

            content.put("_id", cursor.getString(0));
            content.put("ftitle", cursor.getString(1));
            content.put("fdescr", cursor.getString(2));
            content.put("fassets_filename", cursor.getString(3));
            content.put("fcontent_type", cursor.getString(4));
            content.put("fcreatedate", cursor.getString(5));
        }
        cursor.close();
        return content;
    }


    /**
     * Builds the JSON sent for one order: "header" holds the joined order, customer, state and
     * dealer row (empty for an unknown id), and "products" holds its lines. All values come
     * through cursorToJson as strings. customer_id in the header is the customer's sync id, not
     * the local _id.
     */
    public JSONObject getOrderJson(long np_order_id,String np_device_id)
    {
        JSONObject jorder=new JSONObject();
        try {

            // The device id fills the first placeholder, inside the select list, and the order id
            // the second, in the where clause; the argument array follows that order.
            Cursor cur = getDb().rawQuery("select o.fdate ,\n    o.fstate_id   ,\n    o.fcustomer_addr as customer_addr ,o.fpayment_id as payment_id  ,o.fshipping_id as shipping_id ,\n    o.fpayment_name as payment_name  ,o.fshipping_name as shipping_name ,o.famount as amount,\n    o.fqty as qty,ifnull(o.fannotation,'') as annotation, '' as tech_info,\n    '' as customer_addr_uid,  o.fstate_type as state_type, '' as shipping_date,\n    '' as customer_contract,  '' as customer_contract_uid,\n    c.fsync_id as customer_id, c.fname as customer_name, c.femail as customer_email, c.fphone as customer_phone,\n    c.fnumber as customer_number, c.fcity as customer_city,  c.fcompany as customer_company,  c.finn as customer_inn, ifnull(d.fnumber,'')  as customer_dealer_number, \n    c.fprice_type as  customer_price_type,  c.fstate_type as   customer_state_type, c.fdiscount_value as  customer_discount_value,  c.fpricing as  customer_pricing,  \n    c.fright_locked as  customer_right_locked,  c.fright_update as   customer_right_update, c.fright_order as  customer_right_order, c.fright_export as  customer_right_export, \n    s.fname as state_name, 'ANDROID' as appname, ? as device_id  \nfrom  customer_order  o\nleft join  customer c on c._id=o.fcustomer_id \nleft join  customer_order_state  s on s._id=o.fstate_id \nleft outer join  dealer d on d._id=c.fdealer_id \nwhere o._id=?",  new String[] { np_device_id, String.valueOf(np_order_id) });

            JSONArray header= cursorToJson(cur);

            cur = getDb().rawQuery("SELECT fproduct_id as product_id, fnumber as sku, fmodel as model, fname as name,fprice as price,famount as amount, \nfqty as qty ,ifnull(fannotation,'') as annotation, foptions as options, foptions_id as options_id, 0 as tax \nFROM customer_order_product WHERE forder_id=? order by fnumber",  new String[] { String.valueOf(np_order_id) });

            JSONArray products= cursorToJson(cur);


            jorder.put("header", header);
            jorder.put("products", products);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jorder;
    }

    /**
     * Opens the file directly rather than through the helper, so onOpen, including the WAL
     * setting, and the version check do not run for this handle.
     */
    public void openDatabase() {
        database = SQLiteDatabase.openDatabase(databaseDir + "orders.sqlite3", null,SQLiteDatabase.OPEN_READWRITE);
    }



    /**
     * Removes a single line by its row _id, guarded by the order id.
     */
    public void deleteCartProduct(long order_id, long row_id) {
        SQLiteDatabase database=getDb();
        SQLiteStatement statement=database.compileStatement("DELETE FROM  customer_order_product   where _id=? and forder_id=?");
        database.beginTransactionNonExclusive();
        try {
            statement.bindLong(1, row_id);
            statement.bindLong(2, order_id);
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor getConstants()
    {
        return getDb().rawQuery("select _id, fvalue from const order by _id", null);
    }

    public Cursor getOrderProductsCursor(long pin_order_id)
    {
        String[] param=new String[] { String.valueOf(pin_order_id) };
        return getDb().rawQuery("select op.* from customer_order_product op where op.forder_id=? order by op.fname",param);
    }

    /**
     * pin_product_id is matched against the row _id, not fproduct_id. An unmatched pair gives an
     * empty map.
     */
    public HashMap<String, String> getOrderProduct(long pin_order_id,long pin_product_id) {
        HashMap<String, String> product = new HashMap<String, String>();
        Cursor cursor = getDb().rawQuery("select fproduct_id, fcategory_id, fnumber, fmodel, fname, fpack, fminorder, fqty, fprice, famount from customer_order_product where _id=?  and forder_id=?",  new String[] { String.valueOf(pin_product_id),String.valueOf(pin_order_id) });
        // Move to first row
        cursor.moveToFirst();
        if(cursor.getCount() > 0){
            product.put("fproduct_id", cursor.getString(0));
            product.put("fcategory_id", cursor.getString(1));
            product.put("fnumber", cursor.getString(2));
            product.put("fmodel", cursor.getString(3));
            product.put("fname", cursor.getString(4));
            product.put("fpack", cursor.getString(5));
            product.put("fminorder", cursor.getString(6));
            product.put("fqty", cursor.getString(7));
            product.put("fprice", cursor.getString(8));
            product.put("famount", cursor.getString(9));
            }
        cursor.close();
        return product;
    }

    @Override
    public synchronized void close() {
        if(database != null)
            database.close();
        super.close();
    }

    public Cursor getPaymentMethods()
    {
        return getDb().rawQuery("select _id, pm_name, pm_need_shipping from payment_method  order by pm_order ", null);
    }

    /**
     * The invoice totals come from per-order subqueries and are NULL when the order has no lines.
     * The femail column is stored under the key "fcustomer_femail". An unknown id gives an empty
     * map.
     */
    public HashMap<String, String> getOrderDetails(long pin_order_id) {
        HashMap<String, String> order = new HashMap<String, String>();
        Cursor cursor = getDb().rawQuery("select o._id, o.fnumber, o.fdate, o.fqty, o.famount, o.fsync_id, o.fpayment_id, o.fshipping_id,o.fcustomer_addr,o.fannotation,c.fname as fcustomer_name, c.fcompany as fcustomer_company, c.fsync_id as fcustomer_sync_id, c.femail,s.fname as fstate_name, (select sum(op.finvoice_amount) from customer_order_product op where op.forder_id=o._id) as finvoice_amount,(select sum(op.finvoice_qty) from customer_order_product op where op.forder_id=o._id) as finvoice_qty from  customer_order  o left join  customer c on c._id=o.fcustomer_id left join  customer_order_state  s on s._id=o.fstate_id where o._id=? order by o.fnumber,o.fdate",  new String[] { String.valueOf(pin_order_id) });
        if(cursor!=null) {
            if (cursor.moveToFirst()) {
                order.put("forder_id", cursor.getString(0));
                order.put("fnumber", cursor.getString(1));
                order.put("fdate", cursor.getString(2));
                order.put("fqty", cursor.getString(3));
                order.put("famount", cursor.getString(4));
                order.put("fsync_id", cursor.getString(5));
                order.put("fpayment_id", cursor.getString(6));
                order.put("fshipping_id", cursor.getString(7));
                order.put("fcustomer_addr", cursor.getString(8));
                order.put("fannotation", cursor.getString(9));
                order.put("fcustomer_name", cursor.getString(10));
                order.put("fcustomer_company", cursor.getString(11));
                order.put("fcustomer_sync_id", cursor.getString(12));
                order.put("fcustomer_femail", cursor.getString(13));
                order.put("fstate_name", cursor.getString(14));
                order.put("finvoice_amount", cursor.getString(15));
                order.put("finvoice_qty", cursor.getString(16));
            }
            cursor.close();
        }
        return order;
    }

    /**
     * Returns 0 when no order carries the sync id, which saveOrderStatus treats as "nothing to
     * update".
     */
    public long getOrderIdBySyncId(long sync_id) {

        long new_id=0;
        SQLiteDatabase mdb=getDb();
        Cursor cur=mdb.rawQuery("select _id   from customer_order where fsync_id=? limit 1",
                new String[] {String.valueOf(sync_id)});

        if(cur!=null) {
            if (cur.moveToFirst()) {
                new_id = cur.getLong(0);
            }
            cur.close();
        }
        return new_id;
    }


    public Cursor getShippingMethods()
    {
        return getDb().rawQuery("select _id, sm_name, sm_need_addr from shipping_method  order by sm_order ", null);
    }

    /**
     * Returns 0 both for an unknown order and for an order whose fsync_id is NULL.
     */
    public long getOrderSyncId(long order_id) {

        long new_id=0;
        SQLiteDatabase mdb=getDb();
        Cursor cur=mdb.rawQuery("select fsync_id   from customer_order where _id=? limit 1",
                new String[] {String.valueOf(order_id)});

        if(cur!=null) {
            if (cur.moveToFirst()) {
                new_id = cur.getLong(0);
            }
            cur.close();
        }
        return new_id;
    }

    public List<LookupItem> getPaymentMethodItems()
    {
        List<LookupItem> data = new ArrayList<LookupItem>();
        Cursor c = getPaymentMethods();
        if(c.moveToFirst()){
            do{
                // The third column is pm_need_shipping, passed as the item's integer flag.
                data.add(new LookupItem(c.getInt(0),c.getString(1),c.getInt(2)));
            }while(c.moveToNext());
        }
        c.close();
        return data;
    }

    public List<LookupItem> getShippingMethodItems() {
        List<LookupItem> data = new ArrayList<LookupItem>();
        Cursor c = getShippingMethods();
        if(c.moveToFirst()){
            do{
                // The third column is sm_need_addr, passed as the item's integer flag.
                data.add(new LookupItem(c.getInt(0),c.getString(1),c.getInt(2)));
            }while(c.moveToNext());
        }
        c.close();
        return data;
    }

    /**
     * Makes the invoiced figures final for an order. Each line's invoice quantity, price and
     * amount are copied into fqty, fprice and famount, and the invoice columns are reset to 0.
     * Lines left with zero quantity or price are then deleted, and the header is re-totalled. For
     * example, invoice 3 × 4 = 12 becomes fqty 3, fprice 4, famount 12, while a line invoiced at
     * quantity 0 gets fqty 0 and is removed.
     */
    public void finalizeOrder(long pin_order_id)
    {
        SQLiteDatabase mdb=getDb();
        Cursor c = mdb.rawQuery("select finvoice_qty, finvoice_price, finvoice_amount, _id from customer_order_product where forder_id=? ", new String[] { String.valueOf(pin_order_id) });
        c.moveToFirst();
        while (!c.isAfterLast()) {
            SQLiteStatement statement=mdb.compileStatement("UPDATE customer_order_product SET  fqty=?,fprice=?,famount=?, finvoice_qty=?,finvoice_price=?,finvoice_amount=?, ftag=1  where _id=?  ");
            mdb.beginTransactionNonExclusive();
            try {
                statement.bindDouble(1, c.getDouble(0));
                statement.bindDouble(2, c.getDouble(1));
                // famount is taken from the stored finvoice_amount rather than recomputed from
                // quantity and price.
                statement.bindDouble(3, c.getDouble(2));
                statement.bindDouble(4,0.0 );
                statement.bindDouble(5, 0.0 );
                statement.bindDouble(6, 0.0 );
                statement.bindLong(7, c.getLong(3));
                statement.executeUpdateDelete();
                mdb.setTransactionSuccessful();
            }
            finally {
                mdb.endTransaction();
            }
            c.moveToNext();
        }
        c.close();
        SQLiteStatement statement=mdb.compileStatement("DELETE FROM  customer_order_product   WHERE forder_id = '" + Long.toString(pin_order_id) + "' AND (fqty=0 or fprice=0)");
        mdb.beginTransactionNonExclusive();
        try {
            statement.executeUpdateDelete();
            mdb.setTransactionSuccessful();
        }
        finally {
            mdb.endTransaction();
        }
        // Needed because the header totals still reflect the pre-invoice lines and the rows
        // deleted above.
        recalcOrderTotals(pin_order_id);

    }

    /**
     * Turns the cart into an order: it sums the cart lines, inserts a customer_order with an empty
     * number and today's date as dd/MM/yyyy, then moves every forder_id 0 line to the new id. An
     * empty cart still creates an order with quantity and amount 0, since the SQL sums are NULL
     * and getDouble reads them as 0.
     */
    public long createOrderFromCart(long customer_id)
    {
        long new_id=0;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String date=sdf.format(new Date());
        Cursor c = getDb().rawQuery("select sum(fqty) as qty_result, sum(famount) as anount_result from customer_order_product op where op.forder_id=0", null);
        double fqty_result=0,famount_result=0;
        if(c!=null) {
            if (c.moveToFirst()) {
                fqty_result=c.getDouble(c.getColumnIndexOrThrow("qty_result"));
                famount_result=c.getDouble(c.getColumnIndexOrThrow("anount_result"));
            }
            c.close();
        }
        ContentValues val = new ContentValues();
        val.put("fcustomer_id", customer_id);
        val.put("fnumber", "");
        val.put("fdate",date);
        val.put("fqty",fqty_result);
        val.put("famount",famount_result);
        SQLiteDatabase mdb=getDb();
        new_id = mdb.insert("customer_order", null, val);

        SQLiteStatement statement=mdb.compileStatement("UPDATE customer_order_product SET  forder_id=? where forder_id=0;");
        mdb.beginTransactionNonExclusive();
        try {

            statement.bindLong(1, new_id);
            statement.executeUpdateDelete();
            mdb.setTransactionSuccessful();
        }
        finally {
            mdb.endTransaction();
        }

        return new_id;
    }

    public  Cursor getOrdersCursor()
    {
        // Leaves out the order with _id 0 and lists the newest orders first.
        return  getDb().rawQuery("select o.*, c.fname as fcustomer_name, c.fcompany as fcustomer_company, s.fname as fstate_name from  customer_order  o left join  customer c on c._id=o.fcustomer_id left join  customer_order_state  s on s._id=o.fstate_id where o._id<>0 order by o._id desc", null);
    }
    /**
     * Counts every customer_order row; unlike getOrdersCursor it has no _id<>0 filter.
     */
    public int  countOrders() {
        int record_count=0;
        Cursor cur=getDb().rawQuery("select count(_id) from customer_order",
                null);
        if(cur!=null) {
            if (cur.moveToFirst()) {
                record_count=cur.getInt(0);
            }
            cur.close();
        }
        return record_count;
    }

    /**
     * Rewrites the header totals from the lines. Lines with qty 2, amount 10 and qty 1, amount 5
     * give fqty 3 and famount 15; an order with no lines gets 0 and 0.
     */
    public void recalcOrderTotals(long forder_id)
    {
        Cursor c = getDb().rawQuery("select sum(fqty) as qty_result, sum(famount) as anount_result from customer_order_product op where op.forder_id=?", new String[] { String.valueOf(forder_id) });
        double fqty_result=0,famount_result=0;
        if(c!=null) {
            if (c.moveToFirst()) {
                fqty_result=c.getDouble(c.getColumnIndexOrThrow("qty_result"));
                famount_result=c.getDouble(c.getColumnIndexOrThrow("anount_result"));
            }
            c.close();
        }
        SQLiteDatabase mdb=getDb();
        SQLiteStatement statement=mdb.compileStatement("UPDATE customer_order SET  fqty=?, famount=?  where _id=?");
        mdb.beginTransactionNonExclusive();
        try {
            statement.bindDouble(1, fqty_result);
            statement.bindDouble(2, famount_result);
            statement.bindLong(3,forder_id );
            statement.executeUpdateDelete();
            mdb.setTransactionSuccessful();
        }
        finally {
            mdb.endTransaction();
        }
    }

    /**
     * Returns 0 when the product is not in the cart.
     */
    public double getCartProductQty(long pin_product_id)
    {
        double fqty=0;
        Cursor cur=getDb().rawQuery("select fqty from customer_order_product where fproduct_id="+String.valueOf(pin_product_id)+" and forder_id=0 limit 1",null);
        if(cur!=null) {
            if (cur.moveToFirst()) {
                fqty=cur.getDouble(0);
            }
            cur.close();
        }
        return fqty;
    }

    public Cursor getCartProductsCursor()
    {
        return getDb().rawQuery("select op.* from customer_order_product op where op.forder_id=0 order by op.fname", null);
    }
    public long getCustomerIdBySyncId(long sync_id) {
        long new_id=0;
        SQLiteDatabase mdb=getDb();
        Cursor cur=mdb.rawQuery("select _id   from customer where fsync_id=? limit 1",
                new String[] {String.valueOf(sync_id)});

        if(cur!=null) {
            if (cur.moveToFirst()) {
                new_id = cur.getLong(0);
            }
            cur.close();
        }
        return new_id;
    }
    /**
     * Deletes every cart line in a single statement, outside any explicit transaction.
     */
    public void clearCart()
    {
        SQLiteDatabase mdb=getDb();
        mdb.delete("customer_order_product", "forder_id=0",null);
    }

    /**
     * instanceof is false for null, so the first call without a handle opens the helper's writable
     * database and caches it in the field for later calls.
     */
    public SQLiteDatabase getDb()
    {
        if(database instanceof SQLiteDatabase)
        {
            return database;
        }
        database=this.getWritableDatabase();
        return database;
    }

    public HashMap<String, String> getCustomer(long customer_id) {
        HashMap<String, String> c = new HashMap<String, String>();
        String selectQuery = "SELECT  _id, fnumber, fname,femail, fsync_id,fcity,fphone,fcompany,finn,fprice_type, fpricing, fdiscount_value,fright_locked FROM customer where _id=?";
        Cursor cursor = getDb().rawQuery(selectQuery,new String[]{String.valueOf(customer_id)});
        // Move to first row
        cursor.moveToFirst();
        if(cursor.getCount() > 0){

            c.put("fcustomer_id", cursor.getString(0));
            c.put("fnumber", cursor.getString(1));
            c.put("fname", cursor.getString(2));
            c.put("femail", cursor.getString(3));
            c.put("fsync_id", cursor.getString(4));
            c.put("fcity", cursor.getString(5));
            c.put("fphone", cursor.getString(6));
            c.put("fcompany", cursor.getString(7));
            c.put("finn", cursor.getString(8));
            c.put("fprice_type", cursor.getString(9));
            c.put("fpricing", cursor.getString(10));
            c.put("fdiscount_value", cursor.getString(11));
            // fright_locked is stored under the key "lc", unlike the other columns, which keep
            // their column names.
            c.put("lc", cursor.getString(12));
        }
        cursor.close();
        return c;
    }

    /**
     * Returns only customer _id values for one dealer, ordered by name; the caller closes the
     * cursor.
     */
    public Cursor getCustomersByDealer(long pin_dealer_id)
    {
        String[] param=new String[] { String.valueOf(pin_dealer_id) };
        return getDb().rawQuery("SELECT  _id FROM customer where fdealer_id=? order by fname",param);
    }
}
