/*
 * Hosts SettingsFragment below a toolbar that serves as the action bar and shows an up arrow.
 * onCreate puts the fragment into settings_content_frame. The up item finishes the activity, and
 * so does any resume after AppHelper reports shutdown.
 */
package ru.ralbevel.ezcatalog_id00581.Settings;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import ru.ralbevel.ezcatalog_id00581.AppHelper;
import ru.ralbevel.ezcatalog_id00581.Helper.ThemedActivity;
import ru.ralbevel.ezcatalog_id00581.R;

public class SettingsActivity extends ThemedActivity {

    private Toolbar toolbar;                              // Declaring the Toolbar Object

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow; its press arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        toolbar.setTitle(R.string.title_fragment_settings);

        // Start a new FragmentTransaction
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Add the SettingsFragment in layout
        SettingsFragment settingsFragment = new SettingsFragment();
            // replace rather than add, so a second run of onCreate swaps in a new fragment instead
            // of stacking one more in the frame. The transaction is not put on the back stack, so
            // Back leaves the activity.
            fragmentTransaction.replace(R.id.settings_content_frame, settingsFragment, "SettingsFragment");
            fragmentTransaction.commit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, including returns from screens opened here, so the settings
        // close once the app is shut down.
        if (AppHelper.getInstance().isShutdown()) {
            finish();
        }
    }

}
