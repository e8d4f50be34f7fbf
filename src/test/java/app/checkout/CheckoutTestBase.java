/*
 * Shared setup for the checkout tests. A local ApiServer runs on a free port for the whole class,
 * and its URL is written into the app's preferences before each test. Constant JSON describes
 * three kinds of products. Helpers either run the Robolectric main looper briefly (idle) or poll
 * with a timeout (waitFor), and address the newest dialog (sheet, view, text, type, click), so
 * tests follow the flow from sheet to sheet. Host records CheckoutFlow callbacks, and flow and
 * summary build a CheckoutFlow wired to one.
 */
package app.checkout;

import static org.junit.Assert.assertEquals;

import A3.Product;

import core.ApiClient;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.w38s.LoginActivity;
import com.w38s.MainActivity;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.ApiServer;

/**
 * Starts the server stand-in in-process and points the app at it; helpers to wait for answers.
 * A tall screen lets the sheets lay out every row.
 */
@Config(qualifiers = "h1200dp")
public abstract class CheckoutTestBase {
    /**
     * PULSA has a phone check, PLN a customer check, and SHOP shipping and a quantity limit.
     * Voucher ids 1, 2 and 3 let the tests tell orders apart.
     */
    static final String PULSA = "{\"voucher_id\":1,\"product_id\":\"pulsa\",\"provider_id\":1,\"title\":\"Pulsa Telkomsel\",\"name\":\"Telkomsel 10.000\",\"price\":10500,\"phone_check_id\":\"phone\"}";
    static final String PLN = "{\"voucher_id\":2,\"product_id\":\"pln\",\"provider_id\":2,\"title\":\"Token PLN\",\"name\":\"Token 20.000\",\"price\":20500,\"customer_check_id\":\"pln\"}";
    static final String SHOP = "{\"voucher_id\":3,\"product_id\":\"shop\",\"provider_id\":3,\"title\":\"Kaos Polos\",\"name\":\"Kaos Polos Hitam\",\"price\":45000,\"max_quantity\":5,\"shipping_mode\":1}";

    static ApiServer server;
    static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port; port() reports the one actually bound. The
        // data path is relative to the working directory.
        server = new ApiServer(0, Paths.get("stubs/server/data.properties"));
        port = server.port();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Runs before every test, so a test that changed server_url cannot affect the next one.
     */
    @Before
    public void pointAtServer() {
        // The trailing slash matters because the app appends relative paths such as
        // "page/privacy-policy" to this URL.
        ApiClient.getInstance(RuntimeEnvironment.getApplication()).getPreferences().edit()
                .putString("server_url", "http://localhost:" + port + "/").commit();
    }

    /** The program's own start: MainActivity with a product. */
    static MainActivity launch(String productJson) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("product", productJson);
        // setup() takes the activity through creation to the resumed state with the product JSON
        // as an extra. The idle runs what it posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** A plain host activity for a checkout that a test sets up itself. */
    static Activity host() {
        // LoginActivity serves only as a window for dialogs.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    static void idle() {
        // Advances the main looper by 20 ms, running tasks due in that span. Longer delays, such
        // as the 300 ms of the PIN sheet, need a larger explicit idle.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    /**
     * Polls for up to 10 seconds and fails with "Timed out". Between checks it runs the looper and
     * sleeps 5 ms so server and network threads can progress.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A condition on views that are not there yet does not hold. */
    private static boolean holds(BooleanSupplier condition) {
        // A RuntimeException, such as a null view or a failed cast, counts as false instead of
        // failing the test.
        try {
            return condition.getAsBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Returns the newest dialog shown, whatever activity shows it, or null if there is none.
     */
    static Dialog sheet() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Lookups always go to the newest dialog, never to activity content. Views of an older dialog
     * need a saved reference.
     */
    static <T extends View> T view(int id) {
        return sheet().findViewById(id);
    }

    static String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    static void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    /**
     * Idles after the click so that work the click handler posted runs before the test checks.
     */
    static void click(int id) {
        view(id).performClick();
        idle();
    }

    static void assertShown(int id, boolean shown) {
        assertEquals(shown ? View.VISIBLE : View.GONE, view(id).getVisibility());
    }

    /** Records what the flow hands to its host. */
    static class Host implements CheckoutFlow.CheckoutListener, CheckoutFlow.FavoriteListener {
        /**
         * Copies of the request maps, because onSubmit may add "pin" to the map it is given.
         */
        final List<Map<String, String>> submitted = new ArrayList<>();
        final List<String> events = new ArrayList<>();
        /** With a PIN, each submitted order is sent on with it. */
        String pin;

        @Override
        public void onTransactionDone(int transactionId, String resultData) {
            events.add("done " + transactionId);
        }

        /**
         * With a pin set, the same map gets it and goes back to submitRequest, continuing the
         * order without a PIN sheet.
         */
        @Override
        public void onSubmit(CheckoutFlow dialog, Map<String, String> request) {
            submitted.add(new HashMap<>(request));
            if (pin != null) {
                request.put("pin", pin);
                dialog.submitRequest(request);
            }
        }

        @Override
        public void onPickPhoneContact(TextInputEditText phoneField) {
            events.add("phone contact");
        }

        @Override
        public void onPickNameContact(TextInputEditText nameField) {
            events.add("name contact");
        }

        @Override
        public void onMessage(String response) {
            events.add("message " + response);
        }

        @Override
        public void onFavoriteChanged(int voucherId, boolean isFavorite) {
            events.add("favorite " + voucherId + " " + isFavorite);
        }
    }

    /**
     * Builds and wires the flow without starting it, so a test can set prefills before calling
     * startCheckout.
     */
    static CheckoutFlow flow(Activity activity, String productJson, Host host) throws Exception {
        CheckoutFlow flow = new CheckoutFlow(activity);
        flow.setCallback(host);
        flow.setFavoriteListener(host);
        flow.setProduct(Product.fromJson(activity, new JSONObject(productJson)));
        return flow;
    }

    /** A checkout with the customer ID and phone already given: it opens on the summary. */
    static void summary(Activity activity, String productJson, Host host, String customerId, String phone) throws Exception {
        // With both values set before startCheckout, the flow opens on the summary rather than on
        // the details form.
        CheckoutFlow flow = flow(activity, productJson, host);
        flow.setCustomerId(customerId);
        flow.setPhoneNumber(phone);
        flow.startCheckout();
        idle();
    }
}
