/*
 * Puts a prebuilt SQLite catalog file, descr.sqlite3, from the app's assets into its databases
 * folder and opens it. If the file is already on disk, the constructor opens it read-write right
 * away. Otherwise it copies the file, and the first getDatabase call opens it through
 * SQLiteOpenHelper. onCreate and onUpgrade are empty, so the schema is whatever the asset file
 * holds. databaseDir is static and is rewritten by every constructor.
 */
package ru.ralbevel.ezcatalog_id00581.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper {

    public final Context context;
    /**
     * Set by openDatabase when the file already existed at construction, or by getDatabase on
     * first use after a copy.
     */
    public SQLiteDatabase database;
    /**
     * Ends with "/" so that the file name can be appended directly.
     */
    public static String databaseDir;

    public DatabaseHelper(Context context) {
        super(context, "descr.sqlite3", null, 1);

        this.context = context;

        // getDatabasePath gives the full file path. Its parent plus "/" is the folder.
        databaseDir = context.getDatabasePath( "descr.sqlite3" ).getAbsolutePath();
        databaseDir = new File(databaseDir).getParent() + "/";

        if (databaseExists()) {
            openDatabase();
        }
		else {
            System.out.println("База данных не существует!");
            // After the copy the database field stays null until getDatabase opens it.
            prepareDatabase();
        }

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Checks only that the file exists on disk, not what it contains.
     */
    private boolean databaseExists() {

        boolean databaseExists;

        try {
            String databaseFile = databaseDir + "descr.sqlite3";
            File file = new File(databaseFile);
            databaseExists = file.exists();
        } catch (SQLiteException error) {
            System.out.println("База данных не существует!");
            databaseExists = false;
        }

        return databaseExists;

    }

    private void copyFromAssets() {

        Log.i("Database", "Новая база данных копируется на устройство!");

        byte[] buffer = new byte[1024];
        OutputStream myOutput = null;
        int length;

        InputStream myInput = null;

        try {

            myInput = context.getAssets().open( "descr.sqlite3" );
            myOutput = new FileOutputStream(databaseDir + "descr.sqlite3");

            // read returns -1 at end of stream, so the loop copies the asset in chunks of up to
            // 1024 bytes.
            while ((length = myInput.read(buffer)) > 0){
                myOutput.write(buffer, 0, length);
            }

            myOutput.close();
            myOutput.flush();
            myInput.close();

            Log.i("Database", "Новая база данных скопирована на устройство");

        }
		catch (IOException error) {
            // A failed copy leaves no partial file behind, so the next start copies again, and
            // the failure reaches the caller.
            try {
                if (myInput != null) myInput.close();
                if (myOutput != null) myOutput.close();
            } catch (IOException ignored) {
            }
            new File(databaseDir + "descr.sqlite3").delete();
            throw new SQLiteException("descr.sqlite3 not copied", error);

        }

    }

    public void prepareDatabase() {

        if (!databaseExists()) {

            // Creates the databases folder before the file is copied into it. The helper opens
            // nothing until the copy is in place.
            new File(databaseDir).mkdirs();
            copyFromAssets();

        }

    }

    public void openDatabase() {

        // OPEN_READWRITE without CREATE fails when the file is absent. The constructor calls this
        // only after databaseExists returned true.
        database = SQLiteDatabase.openDatabase(databaseDir + "descr.sqlite3", null, SQLiteDatabase.OPEN_READWRITE);

    }

    public SQLiteDatabase getDatabase() {

        // False only while the database field is null.
        if (database instanceof SQLiteDatabase) {
            return database;
        }
        else {
            // Opens through the helper, so onOpen runs and turns write-ahead logging off for this
            // handle.
            database = this.getWritableDatabase();
            return database;
        }

    }

    @Override
    public synchronized void close() {

        // Closes the handle from openDatabase too, since super.close closes only a database the
        // helper opened itself.
        if (database != null) {
			database.close();
		}

        super.close();

    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Keeps the helper-opened connection in rollback-journal mode. A handle from openDatabase
        // does not pass through here.
        db.disableWriteAheadLogging();
    }

}
