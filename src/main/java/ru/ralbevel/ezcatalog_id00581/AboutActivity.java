/*
 * Shows the installed app's version name on the about screen, formatted through the about_version
 * string resource.
 */
package ru.ralbevel.ezcatalog_id00581;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import ru.ralbevel.ezcatalog_id00581.Helper.ThemedActivity;

/**
 * The app's name and version, opened from Settings.
 */
public class AboutActivity extends ThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle(R.string.title_activity_about);
        // Starts empty so the text is still set when the package lookup below fails; that
        // exception is only printed.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
    }
}
