/*
 * Runs the account flows under Robolectric. Each test opens a screen with a backMode extra, types
 * into its fields and clicks, then checks the next started activity, the latest toast and the
 * app's current customer. The ExchangeServer rule answers the app's requests and can change its
 * data with SQL. Replies come back asynchronously, so results that depend on them are polled with
 * waitFor.
 */
package ru.ralbevel.ezcatalog_id00581;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.ralbevel.ezcatalog_id00581.ExchangeServer.nextStarted;
import static ru.ralbevel.ezcatalog_id00581.ExchangeServer.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Log in, register, the customer re-check, log out: against the stand-in exchange server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Rule
    public final ExchangeServer server = new ExchangeServer();

    /**
     * setup drives the activity through create, start and resume, so its views are ready to use.
     */
    private static <T extends Activity> T open(Class<T> type, int backMode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("backMode", backMode);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private Activity logIn(String login, String password, int backMode) {
        server.openApp();
        LoginActivity activity = open(LoginActivity.class, backMode);
        type(activity, R.id.email, login);
        type(activity, R.id.password, password);
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
    }

    @Test
    public void logInStoresAndSelectsTheCustomerThenOpensMain() throws Exception {
        // backMode 0 leads to the main screen, and the stored customer must be selected with the
        // price type and sync id from the reply.
        Activity activity = logIn("demo@example.com", "demo123", 0);
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        AppHelper app = AppHelper.getInstance();
        assertTrue(app.getCustomer().hasSelection());
        assertEquals("Иван Петров", app.getCustomer().getName());
        assertEquals("fprice_opt", app.getCustomer().getPriceType());
        assertEquals(1, app.getCustomer().getSyncId());
    }

    @Test
    public void logInFromTheCartGoesBackToTheCart() throws Exception {
        logIn("demo@example.com", "demo123", 1);
        // backMode 1 sends the user back to the cart instead.
        assertEquals(CartActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        logIn("demo@example.com", "nope", 0);
        // The toast appears only after the reply arrives, so it is polled before comparing.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Неверный логин или пароль", ShadowToast.getTextOfLatestToast());
        // A rejected login leaves no customer selected.
        assertFalse(AppHelper.getInstance().getCustomer().hasSelection());
    }

    @Test
    public void aReplyWithAnEmptyDiscountShowsAnErrorOnLogInAndRegistration() throws Exception {
        // The UPDATE empties the discount of existing customers and the trigger does the same for
        // rows inserted later, so the registration reply also carries an empty discount.
        server.sql("UPDATE customers SET discount_value=''");
        server.sql("CREATE TRIGGER no_discount AFTER INSERT ON customers BEGIN UPDATE customers SET discount_value='' WHERE id=new.id; END");
        logIn("demo@example.com", "demo123", 0);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Ошибка входа! Неверный ответ сервера.", ShadowToast.getTextOfLatestToast());
        RegisterActivity activity = fillRegistration();
        type(activity, R.id.register_orgname, "ИП Новиков");
        type(activity, R.id.register_orgninn, "165000000001");
        activity.findViewById(R.id.btnRegister).performClick();
        // Waits for this exact text because the login error toast stays the latest one until the
        // registration reply arrives.
        waitFor(() -> "Ошибка регистрации! Неверный ответ сервера.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Ошибка регистрации! Неверный ответ сервера.", ShadowToast.getTextOfLatestToast());
        assertFalse(AppHelper.getInstance().getCustomer().hasSelection());
    }

    @Test
    public void emptyFieldShowsTheEmptyDataMessage() {
        // A password of one space counts as empty. The toast is read right after the click with no
        // wait, so it is shown without a server reply.
        logIn("demo@example.com", " ", 0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.register_emty_data_error), ShadowToast.getTextOfLatestToast());
    }

    private RegisterActivity fillRegistration() {
        RegisterActivity activity = open(RegisterActivity.class, 0);
        type(activity, R.id.register_name, "Пётр Новиков");
        type(activity, R.id.register_email, "new@example.com");
        type(activity, R.id.register_password, "secret");
        type(activity, R.id.register_city, "Казань");
        type(activity, R.id.register_phone, "+7 900 111-22-33");
        return activity;
    }

    @Test
    public void registerStoresTheNewCustomerAwaitingActivationAndOpensLogin() throws Exception {
        server.openApp();
        RegisterActivity activity = fillRegistration();
        type(activity, R.id.register_orgname, "ИП Новиков");
        type(activity, R.id.register_orgninn, "165000000001");
        activity.findViewById(R.id.btnRegister).performClick();
        // After registering, the login screen opens, the activation message shows and the new
        // customer is stored with getRightLocked 1.
        assertEquals(LoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.register_wait_activation), ShadowToast.getTextOfLatestToast());
        assertEquals("Пётр Новиков", AppHelper.getInstance().getCustomer().getName());
        assertEquals(1, AppHelper.getInstance().getCustomer().getRightLocked());
    }

    @Test
    public void registrationShowsAndRequiresOnlyTheFieldsItsFlagsShow() throws Exception {
        // Changes an order constant before the app opens; the screen then hides the organisation
        // name field while the INN field stays visible.
        ExchangeServer.setOrderConst(25, "0");
        server.openApp();
        RegisterActivity activity = fillRegistration();
        assertEquals(View.GONE, activity.findViewById(R.id.register_orgname).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.register_orgninn).getVisibility());
        activity.findViewById(R.id.btnRegister).performClick();
        // The first click fails because the visible INN field is empty. The hidden name field is
        // never required, so typing the INN alone lets the second click succeed.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.register_emty_data_error), ShadowToast.getTextOfLatestToast());
        type(activity, R.id.register_orgninn, "165000000001");
        activity.findViewById(R.id.btnRegister).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void customerCheckOverwritesTheStoredCustomer() throws Exception {
        AppHelper app = server.openApp();
        // Stores an outdated record for the same login; syncCustomer must replace its name,
        // number, company and discount with the server's.
        app.getCustomer().addRecord("old", "Старое имя", "demo@example.com", "1", "", "", "", "", "fprice", "", 0.0, 0, 0);
        app.syncCustomer();
        // Polls until the name changes, which marks the asynchronous sync as done.
        waitFor(() -> "Иван Петров".equals(app.getCustomer().getName()));
        assertEquals("C-001", app.getCustomer().getNumber());
        assertEquals("ООО «Ромашка»", app.getOrderDatabase().getCustomer(app.getCustomer().getId()).get("fcompany"));
        assertEquals(5.0, app.getCustomer().getDiscount(), 0.001);
    }

    @Test
    public void logOutClearsTheSelectionAndOpensLogin() throws Exception {
        logIn("demo@example.com", "demo123", 0);
        waitFor(() -> AppHelper.getInstance().getCustomer().hasSelection());
        // Consumes the main screen start from the login, so the next started intent is the one
        // from logout.
        nextStarted();
        AppHelper.getInstance().logout();
        assertFalse(AppHelper.getInstance().getCustomer().hasSelection());
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // A default of -1 tells a missing extra apart from the expected 0.
        assertEquals(0, login.getIntExtra("backMode", -1));
    }
}
