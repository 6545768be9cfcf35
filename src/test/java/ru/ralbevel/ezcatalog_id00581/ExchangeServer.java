/*
 * Runs a Python exchange server as a separate process for each test and points the app at it.
 * before() starts the process on a new temporary data folder and builds the URL from its first
 * output line. pointApp() and openApp() write that URL into the catalog database, so they must run
 * before the app reads its settings. The static helpers turn the main looper so replies and
 * started intents can be observed, and after() stops the process.
 */
package ru.ralbevel.ezcatalog_id00581;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import ru.ralbevel.ezcatalog_id00581.data.OrderDatabase;

/** The stand-in exchange server on a free port, with fresh state, for each test; the app pointed at it. */
final class ExchangeServer extends org.junit.rules.ExternalResource {
    private Process process;
    private String data;
    String url;

    @Override
    protected void before() throws Exception {
        // Each test gets a new folder, so server state written in one test is not in the next
        // test's folder.
        data = Files.createTempDirectory("exchange").toString();
        // Port 0 lets the system pick a free port, and stderr is merged into stdout so the reader
        // sees one stream.
        process = new ProcessBuilder("python3", "stubs/exchange_server.py", "--port", "0",
                "--data", data).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        url = "http://127.0.0.1:" + line.substring("listening on ".length()) + "/";
        // FileProvider keeps the folders it serves for the whole process; each test has new ones
        java.lang.reflect.Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
    }

    /** Writes order constants before the app loads them. */
    static void setOrderConst(long id, String value) {
        // Opens and closes its own OrderDatabase on the application, so callers run this before
        // openApp() for the value to be read when the app loads.
        OrderDatabase db = new OrderDatabase(RuntimeEnvironment.getApplication());
        db.setConstValue(id, value);
        db.close();
    }

    /** Points catalog constant 100 at this server. */
    AppHelper pointApp() {
        AppHelper app = AppHelper.getInstance();
        // Written straight into the catalog const table before openDatabases() in openApp(), so
        // the app reads this server's URL on init.
        app.getCatalogDatabase().getDatabase().execSQL("UPDATE const SET fvalue=? WHERE _id=100", new Object[]{url});
        return app;
    }

    /** Points the app at this server, then opens its databases (init). */
    AppHelper openApp() {
        AppHelper app = pointApp();
        app.openDatabases();
        return app;
    }

    /** Runs the main looper, which delivers Volley's replies, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The loop stops as soon as the condition holds or after 15 s. It does not fail on
        // timeout, so callers assert afterwards.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // One more pass runs work that the last reply posted.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper for a while, for replies a test expects to change nothing. */
    static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition depends on time alone, so the looper keeps turning for the whole span.
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    static Intent nextStarted() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // peek only looks, while get removes the intent, so successive calls return the started
        // activities one by one in order.
        return shadowOf(app).getNextStartedActivity();
    }

    static Intent nextStarted(Activity activity) throws InterruptedException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Posts a task to the server as the app does, for what a test checks on the server side. */
    String post(String route, String form) throws Exception {
        // The route goes in the query string and the form as the UTF-8 body; setDoOutput makes the
        // request a POST.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url + "index.php?route=" + route).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    /** Runs SQL on the server's own state, for a reply a test wants it to give. */
    void sql(String statement) {
        // Opens the server's own SQLite file in the data folder; NO_LOCALIZED_COLLATORS opens it
        // without the Android locale table.
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(data + "/state.sqlite3", null,
                android.database.sqlite.SQLiteDatabase.OPEN_READWRITE | android.database.sqlite.SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        db.execSQL(statement);
        db.close();
    }

    @Override
    protected void after() {
        process.destroy();
    }
}
