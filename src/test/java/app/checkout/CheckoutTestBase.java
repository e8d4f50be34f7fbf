package app.checkout;

import static org.junit.Assert.assertEquals;

import core.ApiClient;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.w38s.LoginActivity;
import com.w38s.MainActivity;

import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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
    static final String PULSA = "{\"voucher_id\":1,\"product_id\":\"pulsa\",\"provider_id\":1,\"title\":\"Pulsa Telkomsel\",\"name\":\"Telkomsel 10.000\",\"price\":10500,\"phone_check_id\":\"phone\"}";
    static final String PLN = "{\"voucher_id\":2,\"product_id\":\"pln\",\"provider_id\":2,\"title\":\"Token PLN\",\"name\":\"Token 20.000\",\"price\":20500,\"customer_check_id\":\"pln\"}";
    static final String SHOP = "{\"voucher_id\":3,\"product_id\":\"shop\",\"provider_id\":3,\"title\":\"Kaos Polos\",\"name\":\"Kaos Polos Hitam\",\"price\":45000,\"max_quantity\":5,\"shipping_mode\":1}";

    static ApiServer server;
    static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ApiServer(0, Paths.get("stubs/server/data.properties"));
        port = server.port();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAtServer() {
        ApiClient.getInstance(RuntimeEnvironment.getApplication()).getPreferences().edit()
                .putString("server_url", "http://localhost:" + port + "/").commit();
    }

    /** The program's own start: MainActivity with a product. */
    static MainActivity launch(String productJson) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("product", productJson);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** A plain host activity for a checkout that a test sets up itself. */
    static Activity host() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    static void idle() {
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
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

    static Dialog sheet() {
        return ShadowDialog.getLatestDialog();
    }

    static <T extends View> T view(int id) {
        return sheet().findViewById(id);
    }

    static String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    static void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    static void click(int id) {
        view(id).performClick();
        idle();
    }

    static void assertShown(int id, boolean shown) {
        assertEquals(shown ? View.VISIBLE : View.GONE, view(id).getVisibility());
    }
}
