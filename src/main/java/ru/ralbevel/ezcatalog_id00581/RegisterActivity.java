/*
 * Creates a customer account on the server. The form collects name, email and password, plus city,
 * phone, organisation name and inn depending on AppHelper's show flags. register posts these
 * through Volley to exchangeUrl2, stores the returned customer through AppHelper, and then opens
 * LoginActivity with the same backMode. When a customer is already selected and not locked,
 * onCreate skips the form and goes straight to MainActivity.
 */
package ru.ralbevel.ezcatalog_id00581;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {
    private static final String TAG = RegisterActivity.class.getSimpleName();
    private EditText nameField;
    private EditText emailField;
    private EditText passwordField;
    private EditText cityField;
    private EditText phoneField;
    private EditText orgNameField;
    private EditText orgInnField;
    private Button registerButton;
    private Button linkToLoginButton;
    private ProgressDialog progressDialog;
    /**
     * Read from the intent in onCreate. It is only forwarded to LoginActivity, both after a
     * successful registration and when the user switches to the login screen.
     */
    private int backMode;

    /**
     * All seven arguments are captured by getParams below, which Volley calls after this method
     * has returned. The request is queued under the tag "req_register".
     */
    private void register(final String name, final String email, final String password, final String city, final String phone, final String company, final String inn) {
        progressDialog.setMessage(getString(R.string.register_dialog_message));
        showProgress();
        StringRequest strReq = new StringRequest(Request.Method.POST, AppHelper.getInstance().exchangeUrl2, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Register Response: " + response);
                // The dialog is hidden before parsing, so it closes on every answer. Malformed
                // JSON shows a message.
                hideProgress();
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean("error");
                    if (!error) {
                        // Every key listed here must be present. If any one is missing,
                        // JSONException is raised before addRecord, and nothing is stored.
                        String custId = jObj.getString("customer_id");
                        JSONObject user = jObj.getJSONObject("customer");
                        String userNumber = user.getString("number");
                        String name = user.getString("name");
                        String email = user.getString("email");
                        String city = user.getString("city");
                        String phone = user.getString("phone");
                        String company = user.getString("company");
                        String inn = user.getString("inn");
                        String priceType = user.getString("price_type");
                        String pricing = user.getString("pricing");
                        // These values are parsed from strings. A non-numeric value throws
                        // NumberFormatException, which is caught below with the JSON errors.
                        Double defDiscountValue = Double.parseDouble(user.getString("discount_value"));
                        int rightsLocked = Integer.parseInt(user.getString("right_locked"));
                        // LoginActivity reads this record's locked flag when it opens. A value of
                        // 1 shows its wait notice, while any other value lets it skip its form if
                        // the record counts as selected.
                        AppHelper.getInstance().getCustomer().addRecord(userNumber, name, email, custId, city, phone,
                                company, inn, priceType, pricing, defDiscountValue, rightsLocked,
                                AppHelper.getInstance().dealerId);
                        Toast.makeText(getApplicationContext(), getString(R.string.register_wait_activation), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                        intent.putExtra("backMode", backMode);
                        startActivity(intent);
                        // Finishing after starting LoginActivity keeps the register screen off the
                        // back stack.
                        finish();
                    } else {
                        // On a server-reported error the form stays open with its contents, so the
                        // user can correct it and send again.
                        String errorMsg = jObj.getString("error_msg");
                        Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Ошибка регистрации! Неверный ответ сервера.", Toast.LENGTH_LONG).show();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Transport failures arrive here. The dialog is closed so that the register button
                // can be used again.
                Log.e(TAG, "Registration Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        "Ошибка регистрации! Сервер недоступен.", Toast.LENGTH_LONG).show();
                hideProgress();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting params to register url
                Map<String, String> params = new HashMap<String, String>();
                params.put("task", "customer_register");
                params.put("pass", AppHelper.getInstance().apiPass);
                params.put("name", name);
                params.put("email", email);
                // Sent as a decimal string such as "0" or "1", in the same way as in the login
                // request.
                params.put("search_key_field", String.valueOf(AppHelper.getInstance().searchKeyField));
                params.put("city", city);
                params.put("phone", phone);
                params.put("company", company);
                params.put("inn", inn);
                // auth_mode is "1" only when authMode is 1, and "0" for every other value.
                params.put("auth_mode", AppHelper.getInstance().authMode == 1 ? "1" : "0");
                params.put("password", password);
                return params;
            }

        };

        // Adding request to request queue
        AppHelper.getInstance().addRequest(strReq, "req_register");
    }

    /**
     * The isShowing checks in this method and in hideProgress mean that a repeated show or hide
     * does nothing.
     */
    private void showProgress() {
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        Bundle bundle = getIntent().getExtras();
        // A missing "backMode" key reads as 0.
        backMode = bundle.getInt("backMode");
        orgNameField = findViewById(R.id.register_orgname);
        if (AppHelper.getInstance().showCompany == 0) {
            orgNameField.setVisibility(View.GONE);
        }
        orgInnField = findViewById(R.id.register_orgninn);
        if (AppHelper.getInstance().showInn == 0) {
            orgInnField.setVisibility(View.GONE);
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
        passwordField = findViewById(R.id.register_password);
        registerButton = findViewById(R.id.btnRegister);
        linkToLoginButton = findViewById(R.id.btnLinkToLoginScreen);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        // Unlike LoginActivity, this shortcut ignores backMode and always opens MainActivity, even
        // when the caller asked for the cart.
        if (AppHelper.getInstance().getCustomer().hasSelection() && AppHelper.getInstance().getCustomer().getRightLocked() != 1) {
            Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
        registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String org_name = orgNameField.getText().toString();
                String org_inn = orgInnField.getText().toString();
                String name = nameField.getText().toString();
                String city = cityField.getText().toString();
                String phone = phoneField.getText().toString();
                String email = emailField.getText().toString();
                String password = passwordField.getText().toString();
                // Name, email and password are always required. Each optional field is required
                // only when its show flag is non-zero, so a hidden field may be empty. For
                // example, showCity 0 with an empty city still submits. isEmpty does not trim, so
                // a value made only of spaces passes this check.
                if (name.isEmpty() || email.isEmpty() || password.isEmpty() || (city.isEmpty() && AppHelper.getInstance().showCity != 0) ||
                        (phone.isEmpty() && AppHelper.getInstance().showPhone != 0) ||
                        (org_name.isEmpty() && AppHelper.getInstance().showCompany != 0 ) ||
                        (org_inn.isEmpty() && AppHelper.getInstance().showInn != 0)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.register_emty_data_error), Toast.LENGTH_LONG).show();
                } else {
                    register(name, email, password, city, phone, org_name, org_inn);
                }
            }
        });

        linkToLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching to login forwards backMode and closes this screen, so the two screens
                // replace each other instead of stacking.
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.putExtra("backMode", backMode);
                startActivity(intent);
                finish();
            }
        });
    }
}
