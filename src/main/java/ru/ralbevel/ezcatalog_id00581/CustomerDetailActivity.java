/*
 * Edits the customer's contact details in one of two modes, chosen by the "DataMode" extra. In
 * mode 1 the fields start from the launching intent's extras, and on save the edited values go
 * back in a RESULT_OK intent under the same keys. In any other mode the fields are read from
 * AppHelper's customer record and written back to it. Name and email are required in both modes,
 * and AppHelper's show flags can hide the other fields.
 */
package ru.ralbevel.ezcatalog_id00581;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ru.ralbevel.ezcatalog_id00581.Helper.ThemedActivity;

public class CustomerDetailActivity extends ThemedActivity {

    private EditText nameField;
    private EditText emailField;
    private Button saveButton;
    private Button cancelButton;
    /**
     * A value of 1 selects the intent round-trip mode. Any other value, including the default 0,
     * edits the stored customer record.
     */
    private int dataMode = 0;
    private EditText phoneField;
    private EditText cityField;
    private EditText orgNameField;
    private EditText innField;

    /**
     * Both fields are checked rather than stopping at the first failure, so when both are empty
     * two toasts appear and false is returned. Only emptiness is tested, so a value made only of
     * spaces passes.
     */
    private boolean validateInput() {
        boolean result = true;
        if (nameField.getText().toString().isEmpty()) {
            result = false;
            Toast.makeText(getApplicationContext(), "Ошибка. Не заполнено обязательное поле \"Наименование\"!", Toast.LENGTH_LONG).show();
        }
        if (emailField.getText().toString().isEmpty()) {
            result = false;
            Toast.makeText(getApplicationContext(), "Ошибка. Не заполнено обязательное поле \"Email\"!", Toast.LENGTH_LONG).show();
        }
        return result;
    }

    /**
     * Copies all six fields into the shared customer object and then persists it with save().
     * Hidden fields are copied too, carrying whatever text they hold.
     */
    private void saveCustomer() {
        AppHelper.getInstance().getCustomer().setName(nameField.getText().toString());
        AppHelper.getInstance().getCustomer().setEmail(emailField.getText().toString());
        AppHelper.getInstance().getCustomer().setCity(cityField.getText().toString());
        AppHelper.getInstance().getCustomer().setPhone(phoneField.getText().toString());
        AppHelper.getInstance().getCustomer().setCompany(orgNameField.getText().toString());
        AppHelper.getInstance().getCustomer().setInn(innField.getText().toString());
        AppHelper.getInstance().getCustomer().save();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customerdetail);

        Bundle bundle = getIntent().getExtras();
        // A missing "DataMode" key yields 0 from getInt, which selects the stored-record mode.
        dataMode = bundle.getInt("DataMode");
        cancelButton = findViewById(R.id.btnchancel);
        saveButton = findViewById(R.id.btnsave);
        orgNameField = findViewById(R.id.register_orgname);
        // A field is hidden when its AppHelper flag is 0. The pairing is: showCompany for the
        // organisation name, showInn for innField, showPhone for the phone, and
        // showCity for the city.
        if (AppHelper.getInstance().showCompany == 0) {
            orgNameField.setVisibility(View.GONE);
        }
        innField = findViewById(R.id.register_orgninn);
        if (AppHelper.getInstance().showInn == 0) {
            innField.setVisibility(View.GONE);
        }
        phoneField = findViewById(R.id.register_phone);
        if (AppHelper.getInstance().showPhone == 0) {
            phoneField.setVisibility(View.GONE);
        }
        cityField = findViewById(R.id.register_city);
        if (AppHelper.getInstance().showCity == 0) {
            cityField.setVisibility(View.GONE);
        }
        nameField = findViewById(R.id.register_name);
        emailField = findViewById(R.id.register_email);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failed validation leaves the screen open. On success the activity finishes in
                // both modes, after either saving the record or setting the result.
                if (validateInput()) {
                    if (dataMode != 1) {
                        saveCustomer();
                    } else {
                        // The extra keys are the same ones read from the bundle in the mode-1
                        // branch below, so a result can be passed back in unchanged for another
                        // edit.
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("Name", nameField.getText().toString());
                        returnIntent.putExtra("Email", emailField.getText().toString());
                        returnIntent.putExtra("City", cityField.getText().toString());
                        returnIntent.putExtra("Phone", phoneField.getText().toString());
                        returnIntent.putExtra("OrgName", orgNameField.getText().toString());
                        returnIntent.putExtra("Inn", innField.getText().toString());
                        setResult(RESULT_OK, returnIntent);
                    }
                    finish();
                }
            }
        });

        if (dataMode != 1) {
            nameField.setText(AppHelper.getInstance().getCustomer().getName());
            emailField.setText(AppHelper.getInstance().getCustomer().getEmail());
            cityField.setText(AppHelper.getInstance().getCustomer().getCity());
            phoneField.setText(AppHelper.getInstance().getCustomer().getPhone());
            orgNameField.setText(AppHelper.getInstance().getCustomer().getCompany());
            innField.setText(AppHelper.getInstance().getCustomer().getInn());
            // When searchKeyField is 0 the email field is locked, and when it is 1 the phone field
            // is locked. Any other value leaves both fields editable. This applies only in the
            // stored-record mode.
            emailField.setEnabled(AppHelper.getInstance().searchKeyField != 0);
            phoneField.setEnabled(AppHelper.getInstance().searchKeyField != 1);
        } else {
            // In mode 1 a missing extra becomes an empty string. The email and phone fields stay
            // editable whatever searchKeyField holds.
            nameField.setText(bundle.getString("Name", ""));
            emailField.setText(bundle.getString("Email", ""));
            cityField.setText(bundle.getString("City", ""));
            phoneField.setText(bundle.getString("Phone", ""));
            orgNameField.setText(bundle.getString("OrgName", ""));
            innField.setText(bundle.getString("Inn", ""));
        }
    }

}
