/*
 * Covers placing orders: the PIN sheet and the post to the server, recent inputs, refusals,
 * unreachable or failing servers, the token broadcast that resends a waiting order, and inquiries
 * that return a bill or a list of choices. Orders start either from MainActivity with the real PIN
 * sheet or from a CheckoutFlow whose Host adds the PIN and calls submitRequest. Results are
 * observed as started activities, alerts, Host events or stored preferences. Most are awaited with
 * waitFor because the server answers on another thread.
 */
package app.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import core.ApiClient;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.w38s.MainActivity;
import com.w38s.R;
import com.w38s.TransactionDetailsActivity;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlaceOrderTest extends CheckoutTestBase {
    /**
     * Products priced 0 whose submit first asks the server. It answers PLN_BILL with a bill and
     * DATA_PLANS with a list of choices.
     */
    static final String PLN_BILL = "{\"voucher_id\":4,\"product_id\":\"pln-postpaid\",\"provider_id\":4,\"name\":\"Cek Tagihan PLN\",\"price\":0}";
    static final String DATA_PLANS = "{\"voucher_id\":6,\"product_id\":\"pulsa\",\"provider_id\":1,\"name\":\"Cek Paket Data\",\"price\":0}";

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Uses peek rather than get, so the intent stays queued for nextStarted() to read afterwards.
     */
    static void waitForStarted(Class<?> activity) {
        waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName());
        });
    }

    /**
     * Typing a full PIN submits it after a delay, so callers wait for the result instead of
     * checking at once.
     */
    static void orderWithPin(String pin) {
        click(R.id.submit_button);
        assertEquals("Masukkan 6 digit PIN transaksi anda.", text(R.id.pin_helper));
        type(R.id.otp_view, pin);
    }

    static String alertMessage() {
        return text(android.R.id.message);
    }

    /**
     * The accepted order starts TransactionDetailsActivity. Its id extra equals
     * transaction_details.results.id inside the data JSON. MainActivity finishes, and the phone is
     * stored as a JSON list under recent_input_1.
     */
    @Test
    public void submitAsksThePinPostsTheOrderAndOpensTheTransactionDetails() throws Exception {
        MainActivity activity = launch(PULSA);
        type(R.id.phone_number, "081234567890");
        click(R.id.next_button);
        orderWithPin("123456");

        waitForStarted(TransactionDetailsActivity.class);
        Intent details = nextStarted();
        JSONObject data = new JSONObject(details.getStringExtra("data")).getJSONObject("transaction_details").getJSONObject("results");
        assertEquals(data.getInt("id"), details.getIntExtra("id", 0));
        assertTrue(activity.isFinishing());
        assertEquals("[\"081234567890\"]", ApiClient.getInstance(activity).getPreferences().getString("recent_input_1", ""));
    }

    /**
     * Repeats move to the front: a gives [a], b gives [b,a], a again gives [a,b], c gives [c,a,b].
     */
    @Test
    public void recentInputsKeepTheNewestFirstWithoutRepeats() {
        ApiClient apiClient = ApiClient.getInstance(RuntimeEnvironment.getApplication());
        for (String input : new String[]{"a", "b", "a", "c"}) {
            apiClient.saveRecentInput(9, input);
        }
        assertEquals("[\"c\",\"a\",\"b\"]", apiClient.getPreferences().getString("recent_input_9", ""));
    }

    /**
     * PIN "000000" is refused with "PIN salah". From the PIN sheet the refusal is shown in an
     * alert; through a Host it arrives as onMessage.
     */
    @Test
    public void aRefusedOrderShowsTheServersMessageOrTellsTheHost() throws Exception {
        launch(PULSA);
        type(R.id.phone_number, "081234567890");
        click(R.id.next_button);
        orderWithPin("000000");
        waitFor(() -> alertMessage().equals("PIN salah"));

        Host host = new Host();
        host.pin = "000000";
        summary(host(), PULSA, host, "", "081234567890");
        click(R.id.submit_button);
        waitFor(() -> host.events.contains("message PIN salah"));
    }

    /**
     * Port 1 refuses the connection, and the "/missing/" base gets HTTP 404. Either way exactly
     * one onMessage ends the wait, and its text mentions the cause.
     */
    @Test
    public void anUnreachableOrFailingServerEndsTheWaitWithAMessage() throws Exception {
        for (String address : new String[]{"http://localhost:1/", "http://localhost:" + port + "/missing/"}) {
            ApiClient.getInstance(RuntimeEnvironment.getApplication()).getPreferences().edit()
                    .putString("server_url", address).commit();
            Host host = new Host();
            host.pin = "123456";
            summary(host(), PULSA, host, "", "081234567890");
            click(R.id.submit_button);
            waitFor(() -> host.events.size() == 1);
            assertTrue(host.events.get(0), host.events.get(0).matches("message .*(refused|HTTP 404).*"));
        }
    }

    /**
     * The silent socket accepts connections but never answers, so the post stays pending. A token
     * broadcast then calls onSubmit again with the token. A broadcast without a token ends the
     * wait, after which a later token resends nothing. Once an order has been answered, a late
     * token is ignored too.
     */
    @Test
    public void aTokenBroadcastSendsTheOrderAgainAndNoTokenEndsTheWait() throws Exception {
        Host host = new Host();
        Activity activity = host();
        Map<String, String> order = Map.of("voucher_id", "1", "phone", "081234567890", "id_plgn", "", "pin", "123456");

        // A server that does not answer keeps the order waiting for a token.
        try (ServerSocket silent = new ServerSocket(0)) {
            ApiClient.getInstance(activity).getPreferences().edit()
                    .putString("server_url", "http://localhost:" + silent.getLocalPort() + "/").commit();
            flow(activity, PULSA, host).submitRequest(new HashMap<>(order));
            // setPackage limits the broadcast to this app's own receivers.
            activity.sendBroadcast(new Intent("com.w38s.TOKEN_RECEIVER").putExtra("token", "t-1").setPackage(activity.getPackageName()));
            idle();
            assertEquals("t-1", host.submitted.get(0).get("token"));

            activity.sendBroadcast(new Intent("com.w38s.TOKEN_RECEIVER").setPackage(activity.getPackageName()));
            idle();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            activity.sendBroadcast(new Intent("com.w38s.TOKEN_RECEIVER").putExtra("token", "t-2").setPackage(activity.getPackageName()));
            idle();
            assertEquals(1, host.submitted.size());
        }
        // The post fails once that server is gone, after the wait has ended.
        waitFor(() -> host.events.size() == 1 && host.events.get(0).startsWith("message "));

        // Once the order is answered, a late token sends nothing again.
        pointAtServer();
        Host answered = new Host();
        flow(activity, PULSA, answered).submitRequest(new HashMap<>(order));
        waitFor(() -> answered.events.size() == 1 && answered.events.get(0).startsWith("done "));
        activity.sendBroadcast(new Intent("com.w38s.TOKEN_RECEIVER").putExtra("token", "t-3").setPackage(activity.getPackageName()));
        idle();
        assertEquals(0, answered.submitted.size());
    }

    /**
     * The inquiry returns a bill, and the checkout reopens for "Bayar Tagihan PLN": price 125000
     * shown as "Rp 125.000", submit "Bayar", the same customer ID and four result rows.
     */
    @Test
    public void anInquiryOpensTheCheckoutOfItsBillWithTheBillingDetails() throws Exception {
        Host host = new Host();
        host.pin = "123456";
        summary(host(), PLN_BILL, host, "12345678901", "");
        assertEquals("Cek", text(R.id.submit_button));
        click(R.id.submit_button);

        waitFor(() -> "Bayar Tagihan PLN".equals(text(R.id.product_name)));
        assertEquals("Rp 125.000", text(R.id.price));
        assertEquals("Bayar", text(R.id.submit_button));
        assertEquals("12345678901", text(R.id.customer_id));
        assertEquals(4, ((android.view.ViewGroup) view(R.id.results)).getChildCount());
    }

    /**
     * Picking the first choice opens that product's checkout, with the phone field labelled "Nomor
     * HP". Cancelling the list starts TransactionDetailsActivity with an id above 1000.
     */
    @Test
    public void productChoicesOpenTheCheckoutOfAPickOrTheDetailsWithoutOne() throws Exception {
        Host host = new Host();
        host.pin = "123456";
        for (int pick : new int[]{0, -1}) {
            summary(host(), DATA_PLANS, host, "", "081234567890");
            click(R.id.submit_button);

            // Waits until the newest dialog is an AlertDialog with a list, because the choices
            // arrive from the server.
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
            AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView list = choices.getListView();
            assertEquals(List.of("Paket 5 GB", "Paket 12 GB"), List.of(list.getAdapter().getItem(0), list.getAdapter().getItem(1)));

            if (pick == 0) {
                list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
                idle();
                assertTrue(sheet().isShowing());
                assertEquals("Nomor HP", ((com.google.android.material.textfield.TextInputLayout) view(R.id.phone_number).getParent().getParent()).getHint().toString());
            } else {
                choices.cancel();
                idle();
                Intent details = nextStarted();
                assertEquals(TransactionDetailsActivity.class.getName(), details.getComponent().getClassName());
                assertTrue(details.getIntExtra("id", 0) > 1000);
            }
        }
    }
}
