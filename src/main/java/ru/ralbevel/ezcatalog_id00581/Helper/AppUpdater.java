/*
 * Checks a server for a newer build of the app and, if there is one, downloads its APK and starts
 * installing it. The constructor reads the installed versionCode and then calls checkForUpdate,
 * which posts a query to the exchange URL. When the returned hash number is larger than that
 * versionCode, downloadUpdate saves the file into the cache and shows a progress dialog, and on
 * completion installApk hands the file to the system installer. fileName is shared by the query,
 * the download path and the install path, so all three must agree.
 */
package ru.ralbevel.ezcatalog_id00581.Helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ralbevel.ezcatalog_id00581.AppHelper;

public class AppUpdater {

    public static final String TAG = AppUpdater.class.getSimpleName();

    public final Context context;
    private ProgressDialog progressDialog;
    private int downloadAttempts = 0;
    /**
     * Name used both as the filename parameter of the version query and as the saved file under
     * cache/download, so installApk finds the same file the download wrote.
     */
    private String fileName = "catalog.apk";
    /**
     * Download address, built once in the constructor from AppHelper's exchangeUrl with the
     * download_apk_update path and the pass parameter appended.
     */
    private String url = "";
    /**
     * Installed versionCode, compared against the server's hash value; it stays 0 until the
     * constructor reads it.
     */
    private int currentVersion = 0;

    public AppUpdater(Context context) {
        this.context = context;
        url = AppHelper.getInstance().exchangeUrl + "/download_apk_update&pass=" + AppHelper.getInstance().apiPass;
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        currentVersion = packageInfo.versionCode;
        // Starts the network check right away, so constructing an AppUpdater is enough to trigger
        // the whole check, download and install chain.
        checkForUpdate();
    }

    private void downloadUpdate() {
        try {
            // Directory to save downloaded file: the app's own cache, which no other app can write
            String destination = context.getCacheDir() + "/download/";

            // Create download directory if it doesn't exist
            File directory = new File(destination);
            directory.mkdirs();

            // Same path that installApk rebuilds; changing either side alone makes the installer
            // look for a file that was never written.
            String filePath = destination + fileName;

            FileDownloadService.DownloadRequest downloadRequest = new FileDownloadService.DownloadRequest(url, filePath, "", "");

            // Start download
            FileDownloadService.Downloader.create(downloadRequest, new FileDownloadService.DownloadListener() {
                @Override
                public void onStart() {
                    // The dialog is created only when the download starts and cannot be cancelled,
                    // so the user waits until onComplete or onError dismisses it.
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage("Загрузка обновления приложения");
                    progressDialog.setIndeterminate(false);
                    // With a max of 100, a progress value of 50 shows the bar half full.
                    progressDialog.setMax(100);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }

                @Override
                public void onProgress(int progress) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setProgress(progress);
                    }
                }

                @Override
                public void onComplete(String savePath, String downloadUrl) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        // Clearing the field after dismissing lets a late onProgress call see null
                        // and skip the update.
                        progressDialog = null;
                    }
                    Toast.makeText(context, "Загрузка завершена", Toast.LENGTH_LONG).show();
                    // Installation starts only after a successful download, never from onError.
                    installApk();
                }

                @Override
                public void onError() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    Toast.makeText(context, "Ошибка загрузки", Toast.LENGTH_LONG).show();


                }
            }).start(context);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Ошибка загрузки", Toast.LENGTH_LONG).show();
        }
    }

    public void installApk() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The installer reads the private file through the app's FileProvider
        Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(context.getCacheDir() + "/download/" + fileName));
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // NEW_TASK lets startActivity work from a non-Activity context, and the read grant lets
        // the installer open the content URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /**
     * Posts task, pass and filename to the exchange URL; the reply must be JSON with a boolean
     * error and an integer hash. Missing keys or bad JSON throw JSONException, which is only
     * printed, and network failures are only logged, so in either case no download happens.
     */
    public void checkForUpdate() {
        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppHelper.getInstance().exchangeUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseResponse(response);
            }
            void parseResponse(String response) {
                try {
                    JSONObject responseObj = new JSONObject(response);
                    boolean error = responseObj.getBoolean("error");
                    // Check for error node in json
                    if (!error) {
                        int hash = responseObj.getInt("hash");
                        // The server's hash is compared as a version number: an installed
                        // versionCode of 12 and a hash of 13 start a download, while a hash of 12
                        // or less does nothing.
                        if (currentVersion < hash) {
                            downloadUpdate();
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
                // Posting parameters
                Map<String, String> params = new HashMap<String, String>();
                params.put("task", "get_file_hash");
                params.put("pass", AppHelper.getInstance().apiPass);
                params.put("filename", fileName);
                return params;
            }

        };
        // Adding request to request queue
        AppHelper.getInstance().addRequest(strReq, "update_app_check");
    }

}
