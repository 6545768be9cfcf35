/*
 * Exercises the payment SDK's classes under Robolectric, each only through the calls a caller
 * makes: value types and their parcelling, formatters and matchers, the HTTP request executor,
 * loggers and analytics events, reporting presenters, error mappers, storage and logout,
 * payment-auth form handlers, and the UI event bus. Shared fixtures are the application context,
 * two currencies, the Reports collector that turns every reported event into one "name params"
 * line, and a parcel round-trip helper. The HTTP test starts real local servers whose echoed reply
 * shows what the executor sent. Each test builds its own collaborators, so tests can run in any
 * order.
 */
package ru.yandex.money.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Parcel;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.EnumSet;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import ru.yandex.money.android.sdk.http.api.ApiPostRequest;
import ru.yandex.money.android.sdk.http.api.ApiRequest;
import ru.yandex.money.android.sdk.http.api.MimeType;
import ru.yandex.money.android.sdk.impl.*;
import ru.yandex.money.android.sdk.impl.contract.*;
import ru.yandex.money.android.sdk.impl.flow.*;
import ru.yandex.money.android.sdk.impl.format.*;
import ru.yandex.money.android.sdk.impl.logging.*;
import ru.yandex.money.android.sdk.impl.logout.*;
import ru.yandex.money.android.sdk.impl.presentation.*;
import ru.yandex.money.android.sdk.impl.presentation.errors.ErrorViewModelMapper;
import ru.yandex.money.android.sdk.impl.result.EmptyResult;
import ru.yandex.money.android.sdk.impl.storage.*;
import ru.yandex.money.android.sdk.impl.viewmodel.*;
import ru.yandex.money.android.sdk.impl.paymentoptions.EmptyViewState;
import ru.yandex.money.android.sdk.impl.paymentoptions.ViewState;
import ru.yandex.money.android.sdk.impl.tokenize.BankCardViewState;
import ru.yandex.money.android.sdk.impl.tokenize.LinkedCardViewState;
import ru.yandex.money.android.sdk.login.*;
import ru.yandex.money.android.sdk.payment.tokenize.*;
import ru.yandex.money.android.sdk.paymentAuth.*;
import ru.yandex.money.android.sdk.ui.*;
import ru.yandex.money.android.sdk.ui.AuthType;

/** The payment-SDK fragment's own classes, each through what it offers a caller. */
@RunWith(RobolectricTestRunner.class)
public class PaymentSdkTest {
    /**
     * The Robolectric application context; tests use it for resources, the shadowed package
     * manager, shared preferences and view models.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private static final Currency RUB = Currency.getInstance("RUB");
    private static final Currency USD = Currency.getInstance("USD");

    /** Collects what a presenter reports. */
    static class Reports implements EventReporter {
        /**
         * Each entry is the event name, a space, then the params list's toString: a null list
         * gives "name null", and a list gives "name [key=value, ...]", which is what the presenter
         * test compares against.
         */
        final List<String> lines = new ArrayList<>();

        @Override
        public void reportEvent(String name, List<? extends ReportEvent> params) {
            lines.add(name + " " + params);
        }
    }

    /**
     * The creator is a raw type, so its result is cast to whatever T the caller expects; a wrong
     * creator fails only at the caller's assertion.
     */
    @SuppressWarnings("unchecked")
    private static <T> T parcelRoundTrip(android.os.Parcelable value, android.os.Parcelable.Creator creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so it is rewound before reading;
        // without this, createFromParcel would read past what was written.
        parcel.setDataPosition(0);
        return (T) creator.createFromParcel(parcel);
    }

    @Test
    public void amountIsAValueThatSurvivesAParcel() {
        Amount amount = new Amount(new BigDecimal("10.50"), RUB);
        // Equality and hash follow the BigDecimal scale, so 10.50 and 10.5 count as different
        // amounts, just as BigDecimal.equals treats them.
        assertEquals(amount, new Amount(new BigDecimal("10.50"), RUB));
        assertEquals(amount.hashCode(), new Amount(new BigDecimal("10.50"), RUB).hashCode());
        assertNotEquals(amount, new Amount(new BigDecimal("10.5"), RUB));
        assertNotEquals(amount, new Amount(new BigDecimal("10.50"), USD));
        assertEquals("Amount(value=10.50, currency=RUB)", amount.toString());
        assertEquals(amount, parcelRoundTrip(amount, Amount.CREATOR));
    }

    @Test
    public void googlePayParametersDefaultToAllNetworksAndSurviveAParcel() {
        // The no-argument constructor allows every GooglePayCardNetwork value; both a one-network
        // set and the default must come back equal after a parcel.
        assertEquals(EnumSet.allOf(GooglePayCardNetwork.class), new GooglePayParameters().allowedCardNetworks);
        GooglePayParameters visa = new GooglePayParameters(EnumSet.of(GooglePayCardNetwork.VISA));
        assertEquals(visa, parcelRoundTrip(visa, GooglePayParameters.CREATOR));
        assertEquals(new GooglePayParameters(), parcelRoundTrip(new GooglePayParameters(), GooglePayParameters.CREATOR));
    }

    @Test
    public void amountsAreFormattedWithTheRoubleSignOrTheCurrencyFormat() {
        // The test expects 1234.5 shown with grouping and two decimals, the rouble sign after a
        // space for RUB, and the currency's own symbol in front for USD.
        assertEquals("1,234.50 \u20BD", AmountFormatter.formatAmount(new Amount(new BigDecimal("1234.5"), RUB)).toString());
        assertEquals("$1,234.50", AmountFormatter.formatAmount(new Amount(new BigDecimal("1234.5"), USD)).toString());
        assertTrue(CurrencyUtils.isRuble(RUB));
        assertFalse(CurrencyUtils.isRuble(USD));
    }

    @Test
    public void phoneNumbersColoursSignaturesAndAuthHints() throws Exception {
        assertTrue(PhoneNumberMatcher.matchesPhoneNumber("+7 999 123-45-67"));
        // An extra digit group fails the match, so the pattern must cover the whole string and not
        // just a prefix.
        assertFalse(PhoneNumberMatcher.matchesPhoneNumber("+7 999 123-45-67 8"));
        // The same digits with a leading 8 and no separators are rejected, so only the "+7" spaced
        // and dashed form passes.
        assertFalse(PhoneNumberMatcher.matchesPhoneNumber("89991234567"));
        float[] hsl = new float[3];
        // hsl[2] is the lightness that colorToHSL writes. The test expects a dark blue to get a
        // contrast colour lighter than 0.2, and white to get one near 0.85.
        androidx.core.graphics.ColorUtils.colorToHSL(ColorContrast.contrastColor(Color.rgb(20, 40, 80)), hsl);
        assertTrue(hsl[2] > 0.2f);
        androidx.core.graphics.ColorUtils.colorToHSL(ColorContrast.contrastColor(Color.WHITE), hsl);
        assertEquals(0.85f, hsl[2], 0.01f);
        Signature signature = new Signature(new byte[]{1, 2, 3});
        // The shadow package manager replaces this app's signatures with one signature of bytes 1,
        // 2, 3; getSignatureHash must return the SHA-256 digest of exactly those bytes.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures = new Signature[]{signature};
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(new byte[]{1, 2, 3}), AppSignature.getSignatureHash(context));
        assertEquals(context.getText(R.string.ym_auth_hint_sms), AuthHints.getAuthHint(AuthType.SMS, context));
        assertEquals(context.getText(R.string.ym_auth_hint_emergency), AuthHints.getAuthHint(AuthType.EMERGENCY, context));
    }

    /** A local server for the request executor. */
    private static HttpServer server(String contentType, String body, int declaredLength) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read completely before any reply is sent, and it is then echoed
            // into the reply.
            byte[] request = exchange.getRequestBody().readAllBytes();
            // A request with no Content-Type header makes getFirst return null, and String.valueOf
            // turns that into "null", which is why the GET reply reads "GET null ". Double quotes
            // in the body become single quotes so the echo stays a valid JSON string.
            byte[] bytes = body.replace("$method", exchange.getRequestMethod())
                    .replace("$type", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")))
                    .replace("$body", new String(request, StandardCharsets.UTF_8).replace("\"", "'"))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // For the truncated case, 100 bytes are declared but only the 8 bytes of "{\"echo\":"
            // are written, so the response ends early.
            exchange.sendResponseHeaders(200, declaredLength < 0 ? bytes.length : declaredLength);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.flush();
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * A minimal request: every call adds the X-Test header, and the reply is reduced to its "echo"
     * field.
     */
    static class Get implements ApiRequest<String> {
        final String url;

        Get(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public List<Pair<String, String>> getHeaders() {
            return Collections.singletonList(new Pair<>("X-Test", "1"));
        }

        @Override
        public String convertJsonToResponse(JSONObject json) throws org.json.JSONException {
            // getString throws JSONException when "echo" is missing, so a reply without that field
            // becomes a parsing failure.
            return json.getString("echo");
        }
    }

    /**
     * Reuses Get's URL, header and echo parsing, and adds a two-field payload whose encoding
     * depends on the MIME type.
     */
    static class Post extends Get implements ApiPostRequest<String> {
        final MimeType type;

        Post(String url, MimeType type) {
            super(url);
            this.type = type;
        }

        @Override
        public MimeType getMimeType() {
            return type;
        }

        @Override
        public List<Pair<String, Object>> getPayload() {
            // The casts to Object make each Pair's second type Object, so the list matches
            // List<Pair<String, Object>>.
            return Arrays.asList(new Pair<>("a", (Object) "b"), new Pair<>("n", (Object) 1));
        }
    }

    @Test
    public void requestsAreSentAndTheirThreeFailureKindsReported() throws Exception {
        OkHttpClient client = new OkHttpClient();
        HttpServer echo = server("application/json", "{\"echo\": \"$method $type $body\"}", -1);
        String url = "http://127.0.0.1:" + echo.getAddress().getPort() + "/";
        // GET sends no body, so $body is empty and the expected text ends in a space.
        assertEquals("GET null ", ApiRequestExecutor.executeRequest(client, new Get(url)));
        // The JSON payload is echoed as {'a':'b','n':1} after the quote swap, and the number stays
        // unquoted. The form MIME type on the next line gives a=b&n=1.
        assertEquals("POST application/json {'a':'b','n':1}", ApiRequestExecutor.executeRequest(client, new Post(url, MimeType.JSON)));
        assertEquals("POST application/x-www-form-urlencoded a=b&n=1", ApiRequestExecutor.executeRequest(client, new Post(url, MimeType.X_WWW_FORM_URLENCODED)));
        // Once the server is stopped its port refuses connections, so the same request must fail
        // as a ConnectionException.
        echo.stop(0);
        try {
            ApiRequestExecutor.executeRequest(client, new Get(url));
            fail();
        } catch (ConnectionException expected) {
        }
        // A text/plain body that is not JSON must fail as a ResponseParsingException that keeps
        // the raw text.
        HttpServer text = server("text/plain", "not json", -1);
        try {
            ApiRequestExecutor.executeRequest(client, new Get("http://127.0.0.1:" + text.getAddress().getPort() + "/"));
            fail();
        } catch (ResponseParsingException expected) {
            assertEquals("not json", expected.getResponseText());
        }
        text.stop(0);
        // The body is cut short of its declared length, so the failure comes while reading the
        // response, before any parsing.
        HttpServer cut = server("application/json", "{\"echo\":", 100);
        try {
            ApiRequestExecutor.executeRequest(client, new Get("http://127.0.0.1:" + cut.getAddress().getPort() + "/"));
            fail();
        } catch (ResponseReadingException expected) {
        }
        cut.stop(0);
    }

    @Test
    public void loggersPassTheirExceptionsToTheirReporters() {
        ShadowLog.clear();
        // LogcatLogger writes the message under its SDK log tag, which Robolectric's ShadowLog
        // records for the next check.
        new LogcatLogger().invoke("hello", null);
        assertEquals("hello", ShadowLog.getLogsForTag("Yandex.Checkout.SDK").get(0).msg);
        assertSame(Unit.INSTANCE, new NoOpLogger().invoke("quiet", null));
        List<Exception> reported = new ArrayList<>();
        List<String> logged = new ArrayList<>();
        // invoke delegates to log, so a message is recorded the same way whichever entry point the
        // wrapping loggers call.
        Logger inner = new Logger() {
            @Override
            public void log(String message, Exception exception) {
                logged.add(message);
            }

            @Override
            public Unit invoke(String message, Exception exception) {
                log(message, exception);
                return Unit.INSTANCE;
            }
        };
        NetworkException network = new NetworkException("offline");
        // ExceptionLogger passes a NetworkException to its reporter but not an
        // IllegalStateException. PaymentErrorLogger passes a PaymentException but not a
        // NetworkException. All four messages still reach the inner logger in call order.
        new ExceptionLogger(inner, reported::add).log("n", network);
        new ExceptionLogger(inner, reported::add).log("other", new IllegalStateException());
        PaymentException payment = new PaymentException("declined");
        new PaymentErrorLogger(inner, reported::add).invoke("p", payment);
        new PaymentErrorLogger(inner, reported::add).invoke("other", network);
        assertEquals(Arrays.asList(network, payment), reported);
        assertEquals(Arrays.asList("n", "other", "p", "other"), logged);
        Reports reports = new Reports();
        // AnalyticsLogger logs the event under ANALYTICS_EVENT with the params joined by commas
        // and no spaces. It also passes the event unchanged to the wrapped reporter, whose line
        // uses the list's ", " format.
        new AnalyticsLogger(reports).reportEvent("screenError", Arrays.asList(new WithoutAuthType(), new AuthTokenSingle()));
        assertEquals("screenError authType=withoutAuth,authTokenType=single", ShadowLog.getLogsForTag("ANALYTICS_EVENT").get(0).msg);
        assertEquals("screenError [authType=withoutAuth, authTokenType=single]", reports.lines.get(0));
    }

    @Test
    public void analyticsEventsHaveTheirKeysAndValues() {
        // The test expects each event's toString to be its key and value joined by "=".
        ReportEvent[] events = {new WithoutAuthType(), new YandexLoginAuthType(), new PaymentAuthType(),
                new AuthTokenSingle(), new AuthTokenMultiple(), new AuthPaymentStatusSuccess(), new AuthPaymentStatusFail(),
                new YaLoginStatusSuccess(), new YaLoginStatusFail(), new YaLoginStatusCanceled(), new YaLoginStatusWithoutWallet()};
        assertEquals("[authType=withoutAuth, authType=yandexLogin, authType=paymentAuth, authTokenType=single, "
                + "authTokenType=multiple, authPaymentStatus=Success, authPaymentStatus=Fail, authYaLoginStatus=Success, "
                + "authYaLoginStatus=Fail, authYaLoginStatus=Canceled, authYaLoginStatus=WithoutWallet]", Arrays.asList(events).toString());
    }

    /**
     * Identity mapping, used where the view model returned does not matter.
     */
    private static final Function1<Object, Object> SAME = x -> x;

    /**
     * Ignores its input and returns a fixed view model, so a test picks what the presenter
     * produced and can check whether that choice leads to a report.
     */
    private static Function1<Object, Object> returning(Object viewModel) {
        return x -> viewModel;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void presentersReportTheirActionWithItsEventsOnlyWhenTheyShould() {
        Reports reports = new Reports();
        Function0<ru.yandex.money.android.sdk.impl.flow.AuthType> withoutAuth = WithoutAuthType::new;
        TokenizeOutputModel output = new TokenizeOutputModel();
        new BankCardFormAction(withoutAuth, returning(new BankCardViewState()), reports).invoke(output);
        new BankCardFormAction(withoutAuth, returning(new LinkedCardViewState()), reports).invoke(output);
        new LinkedCardFormAction(returning(new LinkedCardViewState()), reports).invoke(output);
        new ChangePaymentMethodAction(returning(new ViewState()), reports).invoke(Collections.emptyList());
        new ChangePaymentMethodAction(returning(EmptyViewState.INSTANCE), reports).invoke(Collections.emptyList());
        // PaymentMethodFactory builds the scheme for a bank-card method, which is reported as
        // tokenizeScheme=bank-card.
        Function0<TokenizeScheme> scheme = () -> PaymentMethodFactory.create(new BankCardMethod(1, new Amount(BigDecimal.ONE, RUB)));
        new ErrorScreenAction<Object>(withoutAuth, scheme, SAME, reports).invoke(new PaymentException());
        // With no scheme available, the error screen reports only the auth type.
        new ErrorScreenAction<Object>(withoutAuth, () -> null, SAME, reports).invoke(new PaymentException());
        new ErrorScreenAction<Object>(withoutAuth, scheme, SAME, reports).invoke(new IllegalStateException());
        Object contractFactory = new ru.yandex.money.android.sdk.impl.paymentauth.ContractFactory();
        new PaymentAuthorizationAction(returning(contractFactory), reports).invoke(new ProcessAuthSuccessOutput());
        // A retry output and an authorization error both report status Fail; only a success output
        // reports Success.
        new PaymentAuthorizationAction(returning(contractFactory), reports).invoke(new ProcessAuthRetryOutput());
        new PaymentAuthorizationErrorAction(returning(new SilentErrorViewModel()), reports).invoke(new Exception());
        Object login = new ru.yandex.money.android.sdk.impl.login.YaLoginViewModel();
        new YaLoginAuthorizationAction(returning(login), reports).invoke(new YaLoginWithoutWalletOutput());
        new YaLoginAuthorizationErrorAction(returning(new ru.yandex.money.android.sdk.impl.login.YaLoginErrorViewModel()), reports).invoke(new Exception());
        TokenizeActionPresenter tokenize = new TokenizeActionPresenter(PaymentAuthType::new, AuthTokenMultiple::new,
                m -> new ContractWithPaymentType("t", PaymentMethodType.BANK_CARD), reports);
        // A token for a Wallet is reported with scheme wallet, followed by the auth type and token
        // type that the two suppliers give.
        tokenize.invoke(new TokenOutputModel("t", new Wallet(2, new Amount(BigDecimal.TEN, RUB), "4100")));
        new TokenizeActionPresenter(PaymentAuthType::new, AuthTokenMultiple::new, m -> new ContractViewModel(), reports)
                .invoke(new TokenizeAmountModel(new Amount(BigDecimal.TEN, RUB)));
        assertEquals(Arrays.asList(
                "screenBankCardForm [authType=withoutAuth]",
                "screenLinkedCardForm null",
                "actionChangePaymentMethod null",
                "screenError [authType=withoutAuth, tokenizeScheme=bank-card]",
                "screenError [authType=withoutAuth]",
                "actionPaymentAuthorization [authPaymentStatus=Success]",
                "actionPaymentAuthorization [authPaymentStatus=Fail]",
                "actionPaymentAuthorization [authPaymentStatus=Fail]",
                "actionYaLoginAuthorization [authYaLoginStatus=WithoutWallet]",
                "actionYaLoginAuthorization [authYaLoginStatus=Fail]",
                "actionTokenize [tokenizeScheme=wallet, authType=paymentAuth, authTokenType=multiple]"), reports.lines);
    }

    @Test
    public void errorsAreMappedToTextsAndViewModels() {
        // A fallback that prefixes the exception message, so each assertion shows which message
        // reached the text.
        Function1<Exception, CharSequence> text = e -> "Ошибка: " + e.getMessage();
        CommonErrorMapper common = new CommonErrorMapper(text);
        assertEquals("Ошибка: x", common.invoke(new Exception("x")));
        // For an API method error, the test expects the error code's name as the message.
        assertEquals("Ошибка: UNKNOWN", common.invoke(new ApiMethodException(new ApiError(ErrorCode.UNKNOWN))));
        ErrorViewModelMapper views = new ErrorViewModelMapper(text);
        // A SilentException maps to the silent view model, which shows no text. Other exceptions
        // get a message view model.
        assertTrue(views.invoke(new SilentException()) instanceof SilentErrorViewModel);
        assertEquals("Ошибка: y", ((ErrorMessageViewModel) views.invoke(new NetworkException("y"))).getMessage());
        assertEquals(PaymentMethodType2.WALLET, PaymentMethodType2.Companion.fromValue("wallet"));
        assertEquals(PaymentMethodType2.LINKED_BANK_CARD, PaymentMethodType2.Companion.fromValue("linked_bank_card"));
        // A value with no matching type maps to UNKNOWN and raises no error.
        assertEquals(PaymentMethodType2.UNKNOWN, PaymentMethodType2.Companion.fromValue("cash"));
        // ExceptionResultMapper puts the common mapper's text into a LogoutFailure.
        assertEquals("Ошибка: z", ((LogoutFailure) new ExceptionResultMapper(common).invoke(new Exception("z"))).getError());
    }

    @Test
    public void paymentOptionsBecomeViewModels() {
        PaymentOptionViewModelMapper mapper = new PaymentOptionViewModelMapper(context);
        // For a wallet, the expected view model has its id, the formatted balance, and the account
        // number as additional info, and it allows logout.
        PaymentOptionViewModel wallet = mapper.invoke(new Wallet(7, new Amount(new BigDecimal("99.90"), RUB), "41001"));
        assertEquals(7, wallet.optionId);
        assertEquals("99.90 \u20BD", wallet.amount.toString());
        assertEquals("41001", wallet.additionalInfo.toString());
        assertTrue(wallet.canLogout);
        StyleSpan bold = ((Spanned) wallet.amount).getSpans(0, wallet.amount.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        // "99.90 ₽" has 7 characters and the bold span ends at 5, so only the number is bold and
        // the space and sign are not.
        assertEquals(wallet.amount.length() - 2, ((Spanned) wallet.amount).getSpanEnd(bold));
        // A bank-card option does not allow logout; this goes through map rather than invoke.
        assertFalse(mapper.map(new BankCardMethod(8, new Amount(BigDecimal.ONE, RUB))).canLogout);
    }

    @Test
    public void usersTokensStoredKeysAndLogout() throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("sdk", Context.MODE_PRIVATE);
        UserNameStorage storage = new UserNameStorage(prefs);
        // With nothing stored, the current user is the anonymous singleton. Storing the anonymous
        // user again returns to that state.
        assertSame(AnonymousUser.INSTANCE, storage.getCurrentUser());
        storage.setCurrentUser(new AuthorizedUser("anna"));
        assertEquals("anna", ((AuthorizedUser) storage.getCurrentUser()).userName);
        storage.setCurrentUser(AnonymousUser.INSTANCE);
        assertSame(AnonymousUser.INSTANCE, storage.getCurrentUser());

        AuthUserHolder users = new AuthUserHolder();
        assertEquals("testUser", ((SimpleUser) users.getUser()).getName());
        // The holder starts with a preset token; reset clears it to null.
        PaymentAuthTokenState payToken = new PaymentAuthTokenState();
        assertEquals("paymentAuthToken", payToken.getToken());
        payToken.reset();
        assertNull(payToken.getToken());
        payToken.setToken("again");
        List<String> steps = new ArrayList<>();
        AuthTokenHolder authToken = new AuthTokenHolder();
        // This logout passes null to the auth-token gateway before it runs the key-clearing
        // callback, which gives the order "auth null", "keys". It also clears the payment token
        // set just before and sets the user to anonymous.
        new LogoutInteractor(users, token -> steps.add("auth " + token), payToken, () -> {
            steps.add("keys");
            return Unit.INSTANCE;
        }).logout();
        // A second logout with the real holder and a no-op callback adds no steps.
        new LogoutInteractor(users, authToken, payToken, () -> Unit.INSTANCE).logout();
        assertEquals(Arrays.asList("auth null", "keys"), steps);
        assertNull(payToken.getToken());
        assertSame(AnonymousUser.INSTANCE, users.getUser());

        prefs.edit().putString("pin", "1").putString("other", "2").apply();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty in-memory store.
        keyStore.load(null, null);
        keyStore.setEntry("key", new KeyStore.SecretKeyEntry(new javax.crypto.spec.SecretKeySpec(new byte[16], "AES")),
                new KeyStore.PasswordProtection("p".toCharArray()));
        // createTempFile makes an empty file, so a non-zero length afterwards shows the key store
        // was saved to it.
        File file = File.createTempFile("keys", ".p12");
        ValueCache values = new ValueCache();
        values.setValue("cached");
        StateCache states = new StateCache();
        states.setValue("state");
        // Expected effects: only the "pin" preference is removed, the alias is deleted from the
        // key store, the store is written to the file, and both caches are cleared. lazyOf wraps a
        // storage that is already built.
        new ClearStoredKeyAction(new PreferencesHolder(prefs), "pin",
                kotlin.LazyKt.lazyOf(new KeyStoreStorage(keyStore, file, "p".toCharArray())), "key", values, states).invoke();
        assertFalse(prefs.contains("pin"));
        assertTrue(prefs.contains("other"));
        assertFalse(keyStore.containsAlias("key"));
        assertTrue(file.length() > 0);
        assertNull(values.getValue());
        assertNull(states.getValue());
    }

    /**
     * The handlers below read the view model's contract and context, so both are set before any
     * handler is called.
     */
    private ContractViewModel contract() {
        ContractViewModel viewModel = new ContractViewModel();
        viewModel.setContract(new Contract(new Amount(BigDecimal.TEN, RUB), null));
        viewModel.setContext(context);
        return viewModel;
    }

    @Test
    public void paymentAuthFormsAreBuiltRetriedAndCleared() {
        ContractViewModel viewModel = contract();
        Contract shown = (Contract) new RequestAuthResultHandler(viewModel).invoke(
                new RequestPaymentAuthOutputModel(new AuthTypeState(AuthType.PUSH, 30)));
        PaymentAuthFormRetryViewModel push = (PaymentAuthFormRetryViewModel) shown.getPaymentAuth();
        assertEquals(context.getText(R.string.ym_auth_hint_push), push.getHint());
        assertEquals(30, push.getRetry());
        shown = (Contract) new RequestAuthResultHandler(viewModel).invoke(
                new RequestPaymentAuthOutputModel(new AuthTypeState(AuthType.TOTP, 0)));
        assertTrue(shown.getPaymentAuth() instanceof PaymentAuthFormNoRetryViewModel);
        // A wrong-code retry shows the wrong-passcode error with the TOTP hint. That hint comes
        // from the last form kept on the view model, not from the output.
        shown = (Contract) new ProcessAuthResultHandler(viewModel).invoke(new ProcessAuthRetryOutput());
        PaymentAuthFormNoRetryViewModel wrong = (PaymentAuthFormNoRetryViewModel) shown.getPaymentAuth();
        assertEquals(context.getText(R.string.ym_wrong_passcode_error), wrong.getError());
        assertEquals(context.getText(R.string.ym_auth_hint_totp), wrong.getHint());
        shown = (Contract) new SmsRetryHandler(viewModel).invoke(new SmsSessionRetryOutputModel(new AuthTypeState(AuthType.SMS, 60)));
        assertEquals(60, ((PaymentAuthFormRetryViewModel) shown.getPaymentAuth()).getRetry());
        // The SMS retry form replaces the stored form and has no error, so the earlier
        // wrong-passcode message is not carried over.
        assertNull(((PaymentAuthFormRetryViewModel) viewModel.getPaymentAuthForm()).getError());
        assertTrue(((Contract) new ProcessAuthResultHandler(viewModel).invoke(new ProcessAuthSuccessOutput())).getPaymentAuth() instanceof PaymentAuthSuccessViewModel);
        // Each of the three empty handlers resets the payment-auth part to the empty view model.
        assertTrue(((Contract) new EmptyAuthFormHandler(viewModel).invoke(Unit.INSTANCE)).getPaymentAuth() instanceof ContractEmptyViewModel);
        assertTrue(((Contract) new EmptyOutputHandler(viewModel).invoke(Unit.INSTANCE)).getPaymentAuth() instanceof ContractEmptyViewModel);
        assertTrue(((Contract) new EmptyPaymentAuthHandler(viewModel).invoke(Unit.INSTANCE)).getPaymentAuth() instanceof ContractEmptyViewModel);
    }

    @Test
    public void tokenizeOutputsAndResultsAreMapped() {
        TokenizeOutputMapper mapper = new TokenizeOutputMapper(new ContractPresenter(new Contract(null, null)));
        // A token output becomes a view model that holds the token and the method's payment type,
        // here SBERBANK for a SberbankMethod.
        ContractWithPaymentType token = (ContractWithPaymentType) mapper.invoke(
                new TokenOutputModel("tok", new SberbankMethod(3, new Amount(BigDecimal.ONE, RUB))));
        assertEquals("tok", token.getPaymentToken());
        assertEquals(PaymentMethodType.SBERBANK, token.getPaymentMethodType());
        Amount five = new Amount(new BigDecimal("5"), RUB);
        // An amount output gives a contract with that amount.
        assertEquals(five, mapper.invoke(new TokenizeAmountModel(five)).getContract().getAmount());
        try {
            // The base output model is neither a token nor an amount, and it must be rejected with
            // IllegalArgumentException.
            mapper.invoke(new TokenizeOutputModel());
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertTrue(LoadingResultFactory.INSTANCE.invoke(Unit.INSTANCE) instanceof LoadingResult);
        assertTrue(SuccessResultFactory.INSTANCE.invoke(Unit.INSTANCE) instanceof SuccessResult);
        assertSame(EmptyResult.INSTANCE, NoOpResultFunction.INSTANCE.invoke(Unit.INSTANCE));
        assertSame(UnitResult.INSTANCE, UnitResultMapper.INSTANCE.invoke(Unit.INSTANCE));
    }

    @Test
    public void aPostedEventReachesEachSubscriberThroughTheUiExecutor() {
        List<Function0<Unit>> queued = new ArrayList<>();
        // The executor queues tasks instead of running them, so the test can show that delivery
        // waits until the UI executor runs the task.
        UiEventBus bus = new UiEventBus(task -> {
            queued.add(task);
            return Unit.INSTANCE;
        });
        List<String> received = new ArrayList<>();
        Function1<Object, Unit> first = e -> {
            received.add("first " + e);
            return Unit.INSTANCE;
        };
        Function1<Object, Unit> second = e -> {
            received.add("second " + e);
            return Unit.INSTANCE;
        };
        Function1<Object, Unit> numbers = e -> {
            received.add("number " + e);
            return Unit.INSTANCE;
        };
        // Subscribers are keyed by Kotlin class. The lists are copied into ArrayLists so the bus
        // can change them. "hi" is a String, so it reaches the CharSequence subscribers in list
        // order and never the Integer one.
        bus.getSubscribers().put(JvmClassMappingKt.getKotlinClass(CharSequence.class), new ArrayList<>(Arrays.asList(first, second)));
        bus.getSubscribers().put(JvmClassMappingKt.getKotlinClass(Integer.class), new ArrayList<>(Collections.singletonList(numbers)));
        List<Function1<Object, Unit>> refs = Arrays.asList(new AuthEventRef(bus), new PaymentAuthEventRef(bus),
                new ProcessEventRef(bus), new SessionEventRef(bus), new EventDispatcher(bus));
        for (Function1<Object, Unit> ref : refs) {
            received.clear();
            queued.clear();
            ref.invoke("hi");
            // The bus stores the last posted value as soon as it is posted, while no subscriber
            // has run yet.
            assertEquals("hi", bus.getValue());
            assertTrue(received.isEmpty());
            for (Function0<Unit> task : queued) {
                task.invoke();
            }
            assertEquals(Arrays.asList("first hi", "second hi"), received);
        }
    }
}
