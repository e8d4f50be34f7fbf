/*
 * Tests the account-related dialogs of the checkout package under Robolectric, against the local
 * ApiServer that CheckoutTestBase starts: the account alert, the PIN sheet, the privacy-policy
 * dialog and the web-page dialog. Each test opens a dialog on a host activity and runs the main
 * looper with idle() or waitFor(). It then reads the newest dialog through sheet(), view() and
 * text() and checks which activities were started or which listener calls arrived. Small recording
 * listeners keep each callback as a string, so a test can compare the whole sequence with one
 * List.of.
 */
package app.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import core.ApiClient;

import util.WebViewConfig;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mukesh.OtpView;
import com.w38s.LoginActivity;
import com.w38s.R;
import com.w38s.VerificationsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AccountDialogsTest extends CheckoutTestBase {

    /**
     * Idling before sheet() lets the dialog be built and registered as the latest one. The cast
     * expects the account alert to be an AppCompat AlertDialog.
     */
    static AlertDialog alert(Activity activity, String message, boolean showButton) {
        AccountAlerts.showAccountAlert(activity, message, showButton);
        idle();
        return (AlertDialog) sheet();
    }

    /**
     * getNextStartedActivity removes the intent from the queue, so each call sees the following
     * launch. If nothing was started it returns null, and getComponent then throws.
     */
    static String startedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * The message text decides the dialog. A verification message gets a "Lanjut Verifikasi"
     * button that starts VerificationsActivity. With showButton true, another message gets a
     * positive button that starts LoginActivity. With false, that button is GONE and the negative
     * button only dismisses the alert.
     */
    @Test
    public void accountAlertLeadsToVerificationOrLogin() {
        Activity activity = host();
        AlertDialog verification = alert(activity, "Silakan verifikasi akun kamu terlebih dahulu", false);
        Button positive = verification.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Lanjut Verifikasi", positive.getText().toString());
        positive.performClick();
        idle();
        assertEquals(VerificationsActivity.class.getName(), startedActivity());

        // Same message as the plain case, but showButton is true, so the title is "Informasi" and
        // the positive button leads to login.
        AlertDialog login = alert(activity, "Sesi berakhir", true);
        assertEquals("Informasi", text(androidx.appcompat.R.id.alertTitle));
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LoginActivity.class.getName(), startedActivity());

        AlertDialog plain = alert(activity, "Sesi berakhir", false);
        assertEquals(View.GONE, plain.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        plain.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(plain.isShowing());
    }

    /**
     * A blocking message gets the "Pemblokiran" title. The alert shows the message passed in until
     * the preferences hold account_blocked_message, whose value then replaces it.
     */
    @Test
    public void blockedAccountShowsTheStoredMessageWhenThereIsOne() {
        Activity activity = host();
        alert(activity, "Akun anda diblokir", false);
        assertEquals("Pemblokiran", text(androidx.appcompat.R.id.alertTitle));
        assertEquals("Akun anda diblokir", text(android.R.id.message));

        // commit() writes synchronously, so the very next alert already reads the stored message.
        ApiClient.getInstance(activity).getPreferences().edit().putString("account_blocked_message", "Hubungi CS").commit();
        alert(activity, "Akun anda diblokir", false);
        assertEquals("Hubungi CS", text(android.R.id.message));
    }

    /**
     * Keeps OtpListener calls in the order they arrive, as "submit <pin>" or "cancel".
     */
    static class PinListener implements OtpDialog.OtpListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void onSubmit(OtpDialog otpDialog, String otp) {
            events.add("submit " + otp);
        }

        @Override
        public void onCancel(OtpDialog otpDialog) {
            events.add("cancel");
        }
    }

    /**
     * The sheet asks for a 6-digit PIN. Extra digits are cut off. A full PIN is submitted only
     * after a delay, and a shorter one only through the Done action. The mask button toggles how
     * the digits are shown.
     */
    @Test
    public void pinSheetTakesThePinLengthSubmitsAndMasks() {
        PinListener listener = new PinListener();
        new OtpDialog(host()).setListener(listener).show();
        idle();
        OtpView otp = view(R.id.otp_view);
        assertEquals("Masukkan 6 digit PIN transaksi anda.", text(R.id.pin_helper));

        // Seven typed digits leave "123456". Nothing is reported until the looper advances 300 ms,
        // so the submit is delayed rather than immediate.
        otp.setText("1234567");
        assertEquals("123456", otp.getText().toString());
        assertTrue(listener.events.isEmpty());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(List.of("submit 123456"), listener.events);

        // On Done, a 3-digit entry is not submitted, but a 4-digit one is.
        otp.setText("123");
        otp.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        otp.setText("1234");
        otp.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(List.of("submit 123456", "submit 1234"), listener.events);

        // The first click reveals the digits (no transformation, label "Sembunyikan"). The second
        // click masks them again, turning "1234" into four dots.
        click(R.id.mask_button);
        assertEquals("Sembunyikan", text(R.id.mask_button));
        assertNull(otp.getTransformationMethod());
        click(R.id.mask_button);
        assertEquals("Tampilkan", text(R.id.mask_button));
        assertEquals("●●●●", otp.getTransformationMethod().getTransformation("1234", otp).toString());

        // Both the cancel button and cancelling the dialog itself report onCancel, so events 2 and
        // 3, after the two submits, are both "cancel".
        click(R.id.cancel_button);
        sheet().cancel();
        idle();
        assertEquals(List.of("cancel", "cancel"), listener.events.subList(2, 4));
    }

    /**
     * The first resend shows the server's message in a Snackbar. The second is refused with a
     * message starting "Tunggu", shown in an alert, and the PIN sheet is cancelled exactly once.
     */
    @Test
    public void resendShowsTheServersMessageAndARefusalCancels() {
        PinListener listener = new PinListener();
        Activity activity = host();
        new OtpDialog(activity).setListener(listener).show();
        idle();

        click(R.id.resend_button);
        // The resend goes to the server on another thread. Until the Snackbar exists, the lookup
        // throws, and waitFor counts that as not yet true.
        waitFor(() -> ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString().equals("Kode telah dikirim ulang"));

        click(R.id.resend_button);
        waitFor(() -> text(android.R.id.message).startsWith("Tunggu"));
        assertEquals(List.of("cancel"), listener.events);
    }

    /**
     * Records which answer the WebView client gave to an auth request: "username:password" on
     * proceed, "cancel" on cancel.
     */
    static class Auth extends HttpAuthHandler {
        String answer;

        @Override
        public void proceed(String username, String password) {
            answer = username + ":" + password;
        }

        @Override
        public void cancel() {
            answer = "cancel";
        }
    }

    /** A request for the page itself or for one of its sub-resources, such as an image. */
    static WebResourceRequest request(boolean mainFrame) {
        // The URL is fixed. Only isForMainFrame varies, because that flag is what the error
        // handlers are tested on.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://localhost/logo.png"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * The dialog loads page/privacy-policy from the configured server. Accept stays disabled until
     * the page has finished loading, and accepting closes the dialog. On a second dialog, an error
     * for a sub-resource keeps the page visible, while an error for the main frame hides it.
     * Reject still reaches the listener.
     */
    @Test
    public void privacyPolicyAcceptsOnceLoadedAndReachesTheListener() {
        List<String> events = new ArrayList<>();
        PrivacyPolicyDialog.PolicyListener listener = new PrivacyPolicyDialog.PolicyListener() {
            @Override
            public void onAccept() {
                events.add("accept");
            }

            @Override
            public void onReject() {
                events.add("reject");
            }
        };
        Activity activity = host();
        PrivacyPolicyDialog policy = new PrivacyPolicyDialog(activity, true).setListener(listener);
        policy.show();
        idle();

        WebView web = view(R.id.web_view);
        // The expected URL shows that the path is appended to the server_url preference.
        assertEquals("http://localhost:" + port + "/page/privacy-policy", shadowOf(web).getLastLoadedUrl());
        assertFalse(view(R.id.accept_button).isEnabled());
        // Robolectric loads no pages, so the test calls onPageFinished itself; this is what
        // enables the accept button.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        click(R.id.accept_button);
        assertFalse(policy.isShowing());

        PrivacyPolicyDialog second = new PrivacyPolicyDialog(activity, true).setListener(listener);
        second.show();
        idle();
        WebView secondWeb = view(R.id.web_view);
        shadowOf(secondWeb).getWebViewClient().onReceivedError(secondWeb, request(false), null);
        assertEquals(View.VISIBLE, secondWeb.getVisibility());
        shadowOf(secondWeb).getWebViewClient().onReceivedError(secondWeb, request(true), null);
        assertEquals(View.GONE, secondWeb.getVisibility());
        click(R.id.reject_button);
        assertEquals(List.of("accept", "reject"), events);
    }

    /**
     * The dialog loads the given path and installs the given WebViewConfig as its chrome client.
     * URLs of its own page stay in the WebView. It answers HTTP auth only for its own host. Any
     * other link is opened outside and closes the dialog.
     */
    @Test
    public void webPageKeepsItsOwnPageAndSendsOtherLinksOut() {
        Activity activity = host();
        WebViewConfig config = new WebViewConfig();
        WebPageDialog page = new WebPageDialog(activity, config);
        page.showPage("page/privacy-policy");
        idle();

        WebView web = view(R.id.web_view);
        String url = "http://localhost:" + port + "/page/privacy-policy";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(config, shadowOf(web).getWebChromeClient());
        WebViewClient client = shadowOf(web).getWebViewClient();

        client.onPageFinished(web, url);
        assertEquals(View.VISIBLE, web.getVisibility());
        // Even with the host and path upper-cased and a trailing slash added, the URL counts as
        // the dialog's own page: the client returns false and the WebView keeps it.
        assertFalse(client.shouldOverrideUrlLoading(web, url.toUpperCase().replace("HTTP:", "http:") + "/"));

        Auth own = new Auth();
        // "LOCALHOST" matches the server host despite the different case and gets a username and
        // password. Any other host is refused with cancel.
        client.onReceivedHttpAuthRequest(web, own, "LOCALHOST", "realm");
        assertEquals("demo:demo-secret", own.answer);
        Auth other = new Auth();
        client.onReceivedHttpAuthRequest(web, other, "example.com", "realm");
        assertEquals("cancel", other.answer);

        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/promo"));
        assertFalse(page.isShowing());
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://example.com/promo/", opened.getDataString());

        // A null chrome client is accepted, and showPage also takes a full URL. HTTP and network
        // errors on sub-resources keep the dialog open; an HTTP error on the main frame closes it.
        WebPageDialog failing = new WebPageDialog(activity, null);
        failing.showPage(url);
        idle();
        WebViewClient failingClient = shadowOf((WebView) view(R.id.web_view)).getWebViewClient();
        failingClient.onReceivedHttpError(null, request(false), null);
        failingClient.onReceivedError(null, request(false), null);
        assertTrue(failing.isShowing());
        failingClient.onReceivedHttpError(null, request(true), null);
        assertFalse(failing.isShowing());
    }
}
