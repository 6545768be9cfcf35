/*
 * Edits the customer discount settings: one overall discount value and, when the mode allows it, a
 * discount per category in a tree. onCreate makes sure the shared category list is loaded and
 * builds a DiscountTreeAdapter from the stored "id:value;" string. It then shows the current
 * overall value in the text field. Row edits go straight into the category nodes through the
 * adapter's text watchers. Save copies the field and the re-serialized tree into AppHelper; Cancel
 * finishes without writing either value back.
 */
package ru.ralbevel.ezcatalog_id00581.Settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import ru.ralbevel.ezcatalog_id00581.AppHelper;
import ru.ralbevel.ezcatalog_id00581.Helper.ThemedActivity;
import ru.ralbevel.ezcatalog_id00581.R;

public class CustomerDiscountActivity extends ThemedActivity {
    private EditText discountEdit;
    private Button cancelButton;
    private Button saveButton;
    private LinearLayout discountTreeLayout;
    public  DiscountTreeAdapter discountAdapter;
    ListView listView;

    /**
     * An empty field is stored as 0.0 rather than parsed, and any other text goes through
     * Double.parseDouble. The tree string is rebuilt from node prices the row watchers have
     * already set, so it covers every row edited before Save.
     */
    private void saveDiscount () {
        String string = discountEdit.getText().toString();

        if (string.isEmpty()) {
            AppHelper.getInstance().discountValue = 0.0;
        }
        else {
            AppHelper.getInstance().discountValue = Double.parseDouble(string);
        }
        AppHelper.getInstance().setGroupDiscounts(discountAdapter.serializeDiscounts());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_customerdiscount);

        // groupDiscounts is handed in as the discount string, in the "id:value;" form that the
        // adapter parses.
        // The tree is loaded at start only in tree mode; the discounts need it in grid mode too.
        if (AppHelper.getInstance().categories == null)
            AppHelper.getInstance().loadCategories();
        discountAdapter = new DiscountTreeAdapter(this,AppHelper.getInstance().categories, AppHelper.getInstance().groupDiscounts);

        listView = (ListView) findViewById(R.id.listView);
        if (listView.getAdapter() == null) {
            listView.setAdapter(discountAdapter);
        }
        cancelButton = (Button) findViewById(R.id.btnchancel);
        saveButton = (Button) findViewById(R.id.btnsave);
        discountTreeLayout = (LinearLayout) findViewById(R.id.discounttree_layout);

        discountEdit = (EditText) findViewById(R.id.setting_discountcatalog);
        // discountValue is a boxed Double, so a zero discount shows as "0.0" rather than as an
        // empty field.
        discountEdit.setText(AppHelper.getInstance().discountValue.toString());

        // The tree is shown only when discountSettingsMode is exactly 2. Other modes keep just the
        // single value field.
        if (AppHelper.getInstance().discountSettingsMode != 2) {
            discountTreeLayout.setVisibility(View.GONE);
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Saving happens before finish, so both values are in AppHelper before the activity
        // closes.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDiscount();
                finish();
            }
        });

    }

}
