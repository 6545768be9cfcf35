/*
 * Signs a customer in against the server. onCreate skips the form when a customer record is
 * already selected and not locked. Otherwise the login button posts the entered key and password
 * through Volley, stores the returned customer through AppHelper, and moves on. The "backMode"
 * extra picks where to go after success: 1 opens the cart through AppHelper, and any other value
 * brings MainActivity to the top with CLEAR_TOP and SINGLE_TOP. One non-cancelable progress dialog
 * stays open for the length of each request.
 */
package ru.ralbevel.ezcatalog_id00581;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();
    private EditText emailField;
    private EditText passwordField;
    private Button loginButton;
    private Button registerButton;
    private TextView waitActivationText;
    private ProgressDialog progressDialog;
    /**
     * Read once from the intent in onCreate. It is handed on to RegisterActivity, so the chosen
     * destination survives a detour through registration.
     */
    private int backMode;

    /**
     * Posts to AppHelper's exchangeUrl and queues the request under the tag "req_login". The
     * listeners run after this method returns, and both of them close the progress dialog.
     * loginKey is sent as the "email" parameter, along with the current searchKeyField value.
     */
    private void login(final String loginKey, final String password) {
        progressDialog.setMessage(getString(R.string.login_dialog_message));
        showProgress();
        StringRequest strReq = new StringRequest(Request.Method.POST, AppHelper.getInstance().exchangeUrl, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Login Response: " + response);
                // The dialog is hidden before parsing, so it closes on every server answer. This
                // includes error replies and malformed JSON, which show a message.
                hideProgress();
                try {
                    JSONObject jObj = new JSONObject(response);
                    // getBoolean throws JSONException when the "error" key is missing, so that
                    // case goes to the catch block below rather than to either branch.
                    boolean error = jObj.getBoolean("error");
                    if (!error) {
                        // Every key read here is required. If any one is missing, JSONException is
                        // raised before addRecord, and nothing is stored.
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
                        // These values arrive as strings. A non-numeric value throws
                        // NumberFormatException, which is caught below with the JSON errors.
                        Double defDiscountValue = Double.parseDouble(user.getString("discount_value"));
                        int rightsLocked = Integer.parseInt(user.getString("right_locked"));
                        // The record is stored before navigating, so the next screen finds the
                        // signed-in customer. The locked flag is saved as received, even when it
                        // is 1.
                        AppHelper.getInstance().getCustomer().addRecord(userNumber, name, email, custId, city, phone,
                                company, inn, priceType, pricing, defDiscountValue, rightsLocked,
                                AppHelper.getInstance().dealerId);
                        if (backMode == 1) {
                            AppHelper.getInstance().openCart();
                        } else {
                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }
                        // Runs after either destination, so the login screen does not stay on the
                        // back stack.
                        finish();
                    } else {
                        String errorMsg = jObj.getString("error_msg");
                        Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Ошибка входа! Неверный ответ сервера.", Toast.LENGTH_LONG).show();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            // Network and HTTP failures arrive here. The dialog is closed after the toast so that
            // the user can start another attempt.
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Login Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        "Ошибка регистрации! Сервер недоступен.", Toast.LENGTH_LONG).show();
                hideProgress();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting login params
                Map<String, String> params = new HashMap<String, String>();
                params.put("task", "customer_login");
                params.put("pass", AppHelper.getInstance().apiPass);
                params.put("email", loginKey);
                params.put("password", password);
                params.put("search_key_field", String.valueOf(AppHelper.getInstance().searchKeyField));
                return params;
            }
        };
        // Adding request to request queue
        AppHelper.getInstance().addRequest(strReq, "req_login");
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
        setContentView(R.layout.activity_login);
        Bundle bundle = getIntent().getExtras();
        // A missing "backMode" key reads as 0, which means MainActivity after success.
        backMode = bundle.getInt("backMode");
        emailField = findViewById(R.id.email);
        passwordField = findViewById(R.id.password);
        loginButton = findViewById(R.id.btnLogin);
        registerButton = findViewById(R.id.btnLinkToRegisterScreen);
        waitActivationText = findViewById(R.id.txtloginwaitactivation);
        // The notice is shown only when the stored customer's locked flag is exactly 1.
        if (AppHelper.getInstance().getCustomer().getRightLocked() == 1) {
            waitActivationText.setVisibility(View.VISIBLE);
        } else {
            waitActivationText.setVisibility(View.GONE);
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        // A selected customer that is not locked skips the form and goes to the same destination a
        // successful login would reach.
        if (AppHelper.getInstance().getCustomer().hasSelection() && AppHelper.getInstance().getCustomer().getRightLocked() != 1) {
            if (backMode == 1) {
                AppHelper.getInstance().openCart();
            } else {
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            finish();
        }
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = emailField.getText().toString();
                String password = passwordField.getText().toString();
                // trim is used only for the emptiness check. The untrimmed strings are what get
                // sent.
                if (email.trim().length() > 0 && password.trim().length() > 0) {
                    login(email, password);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.register_emty_data_error), Toast.LENGTH_LONG).show();
                }
            }
        });

        // With stockMode 1 registration is not offered, and the button gets no listener. Otherwise
        // the button hands backMode on to RegisterActivity and closes this screen.
        if (AppHelper.getInstance().stockMode == 1){
            registerButton.setVisibility(View.GONE);
        } else {
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
                    intent.putExtra("backMode", backMode);
                    startActivity(intent);
                    finish();
                }
            });
        }
    }
}
