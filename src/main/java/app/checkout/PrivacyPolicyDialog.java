/*
 * Shows the privacy policy in a non-cancelable bottom sheet and reports accept or reject to a
 * PolicyListener. The constructor builds the whole view at once. The accept button stays disabled
 * until the WebView finishes a page, and the button handlers and sheet sizing are attached only
 * when the dialog is shown. In compact mode the title bar is hidden and the privacy-policy page
 * URL from ApiClient is loaded immediately.
 */
package app.checkout;

import core.ApiClient;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.w38s.R;

/**
 * Bottom sheet that shows the privacy policy page and lets the user accept or reject it.
 */
public class PrivacyPolicyDialog extends BottomSheetDialog {

    View view;
    PolicyListener listener;

    Activity activity;

    /**
     * When true, the title bar is hidden, the WebView padding is removed and the page is loaded
     * during construction.
     */
    boolean compact;

    WebView webView;

    public interface PolicyListener {
        void onAccept();

        void onReject();
    }

    public PrivacyPolicyDialog(Activity activity, boolean compact) {
        super(activity);

        this.activity = activity;
        this.compact = compact;

        buildView();
    }

    private void buildView() {
        view = View.inflate(activity, R.layout.privacy_policy_dialog, null);

        TextView titleView = view.findViewById(R.id.title_label);
        titleView.setText(R.string.terms_and_conditions);

        // Accept starts disabled, so the policy cannot be accepted before a page has finished
        // loading; onPageFinished enables it.
        view.findViewById(R.id.accept_button).setEnabled(false);

        webView = view.findViewById(R.id.web_view);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                PrivacyPolicyDialog.this.view.findViewById(R.id.accept_button).setEnabled(true);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a load error of the page itself hides the WebView. The dialog stays open, and
                // reject remains available.
                if (request.isForMainFrame()) webView.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // disable url redirection
                return true;
            }
        });

        ApiClient.getInstance(activity).configureWebView(activity, webView, null);

        if(compact){
            view.findViewById(R.id.title_bar).setVisibility(View.GONE);
            webView.setPadding(0, 0, 0, 0);
            webView.loadUrl(ApiClient.getInstance(activity).getPageUrl("privacy-policy"));
        }

        super.setContentView(view);
        // Not cancelable, so back presses and outside touches do not close it. Only the two
        // buttons end the dialog, and each one dismisses the dialog before calling the listener.
        super.setCancelable(false);
        super.setOnShowListener(dialog -> configureButtons(dialog));
    }

    /**
     * Both click handlers call the listener, so setListener must be called before the user taps
     * either button. Setting the peek height to the content view's height opens the sheet at that
     * height rather than at the default collapsed height.
     */
    private void configureButtons(DialogInterface dialog) {
        view.findViewById(R.id.reject_button).setOnClickListener(v -> {
            dialog.dismiss();

            listener.onReject();
        });

        view.findViewById(R.id.accept_button).setOnClickListener(v -> {
            dialog.dismiss();

            listener.onAccept();
        });

        BottomSheetDialog dialogSheet = (BottomSheetDialog) dialog;

        if (dialogSheet.getWindow() != null) {
            // remove dim behind
            dialogSheet.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        FrameLayout sheet = dialogSheet.findViewById(R.id.design_bottom_sheet);

        if(sheet != null){
            BottomSheetBehavior.from(sheet).setPeekHeight(view.getHeight());
        }
    }

    public PrivacyPolicyDialog setListener(PolicyListener listener){
        this.listener = listener;
        return this;
    }
}
