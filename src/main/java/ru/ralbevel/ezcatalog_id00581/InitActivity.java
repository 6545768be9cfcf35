/*
 * Shows the splash screen while a background AsyncTask opens AppHelper's databases and syncs the
 * customer. When the task is done, it opens either the main screen or the login screen and
 * finishes itself. startTime is set in onCreate before the task starts, which lets the task
 * enforce a minimum display time.
 */
package ru.ralbevel.ezcatalog_id00581;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.appcompat.app.AppCompatActivity;

public class InitActivity extends AppCompatActivity {
    /**
     * This is written on the main thread in onCreate and then read from the background thread to
     * measure how long the splash has been shown.
     */
    public long startTime = 0;

    public class InitTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Boolean doInBackground(final Void... args) {
            AppHelper.getInstance().openDatabases();
            AppHelper.getInstance().syncCustomer();
            // Keep the splash screen visible for at least two seconds
            while (System.currentTimeMillis() - startTime < 2000L) {
                SystemClock.sleep(100L);
            }
            // The result is always true. onPostExecute passes it on unused and decides only from
            // the customer record and loginRequired.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            Intent intent;
            // Login is required when the activation state is 1 or loginRequired is 1. Otherwise
            // the app goes straight to the main screen.
            if (AppHelper.getInstance().getCustomer().getRightLocked() != 1 && AppHelper.getInstance().loginRequired != 1) {
                intent = new Intent(InitActivity.this, MainActivity.class);
            } else {
                intent = new Intent(InitActivity.this, LoginActivity.class);
                // backMode 0 tells LoginActivity to go to MainActivity after signing in, instead
                // of opening the cart.
                intent.putExtra("backMode", 0);
            }
            startActivity(intent);
            InitActivity.this.finish();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init);

        startTime = System.currentTimeMillis();
        new InitTask().execute();
    }
}
