/*
 * Loads one content row from the order database and shows its title as the screen title and
 * heading, with its description rendered from HTML.
 */
package ru.ralbevel.ezcatalog_id00581;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import java.util.HashMap;

import ru.ralbevel.ezcatalog_id00581.Helper.ThemedActivity;

/**
 * One information page of the drawer: the content row whose id comes as "ContentID".
 */
public class InfoActivity extends ThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        // A missing extra reads as id 0.
        HashMap<String, String> content = AppHelper.getInstance().getOrderDatabase().getContent(getIntent().getLongExtra("ContentID", 0));
        setTitle(content.get("ftitle"));
        ((TextView) findViewById(R.id.info_title)).setText(content.get("ftitle"));
        // A null description is shown as empty text rather than passed to Html.fromHtml.
        String text = content.get("fdescr");
        ((TextView) findViewById(R.id.info_text)).setText(text == null ? "" : Html.fromHtml(text));
    }
}
