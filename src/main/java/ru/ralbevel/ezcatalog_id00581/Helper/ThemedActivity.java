/*
 * Tints the window's status and navigation bars once at creation and the toolbar on every resume,
 * using the app helper's primary and secondary colors, and does neither while the helper reports
 * shutdown.
 */
package ru.ralbevel.ezcatalog_id00581.Helper;

import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ru.ralbevel.ezcatalog_id00581.AppHelper;
import ru.ralbevel.ezcatalog_id00581.R;

public class ThemedActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!AppHelper.getInstance().isShutdown()) {
			// Set colors of navigation and status bars
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// These window calls exist only from API 21, so older devices skip them.
				getWindow().setNavigationBarColor(AppHelper.getInstance().getSecondaryColor());
				getWindow().setStatusBarColor(AppHelper.getInstance().getPrimaryColor());
			}
		}
	}

	/**
	 * If toolbar with ID toolbar exists, set its color
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!AppHelper.getInstance().isShutdown()) {
			Toolbar toolbar;
			// This runs on every resume, so a secondary color changed while the activity was
			// paused is applied when it returns.
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null)
				toolbar.setBackgroundColor(AppHelper.getInstance().getSecondaryColor());
		}
	}


}
