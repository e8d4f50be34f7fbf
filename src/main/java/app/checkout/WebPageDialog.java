/*
 * Loads one web page inside a bottom sheet, keeps navigation on that page and hands any other link
 * to ApiClient.openUrl. showPage inflates the layout and shows the sheet. The show listener then
 * sets the keyboard resize mode, installs WebPageClient and loads the prepared URL. WebPageClient
 * closes the dialog on main-frame load or HTTP errors and answers HTTP auth only for the page's
 * own host. After a finished load it waits for a non-zero WebView height, then applies it as the
 * sheet's peek height and hides the progress bar.
 */
package app.checkout;

import core.ApiClient;

import util.WebViewConfig;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.w38s.R;

public class WebPageDialog extends BottomSheetDialog {

    Activity activity;

    WebViewConfig webHelper;

    public WebPageDialog(Activity activity, WebViewConfig webHelper){
        super(activity);
        this.activity = activity;
        this.webHelper = webHelper;
    }

    /**
     * Runs from the show listener, so the page starts loading only once the sheet is on screen.
     * The client is set before loadUrl so the callbacks of the first load go to it.
     */
    private void setupWebView(View view, WebView webView, ApiClient settings, String url, ProgressBar progressBar, DialogInterface dialog){
        if(getWindow() != null){
            // resize the window when the keyboard is shown
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        // The sheet container may be absent. Every later use of sheet is guarded, and WebPageClient
        // skips the resize when it is null.
        FrameLayout sheet = ((BottomSheetDialog)dialog).findViewById(R.id.design_bottom_sheet);

        if(sheet != null){
            BottomSheetBehavior.from(sheet).setPeekHeight(view.getHeight());
        }

        webView.setWebViewClient(new WebPageClient(this, settings, url, webView, sheet, view, progressBar));

        settings.configureWebView(activity, webView, webHelper);

        webView.loadUrl(settings.prepareUrl(url));
    }

    /**
     * url is passed on unchanged. WebPageClient resolves it through ApiClient for its host and
     * link comparisons, while only the actual load goes through prepareUrl.
     */
    public void showPage(String url){
        ApiClient settings = ApiClient.getInstance(activity);

        View view = View.inflate(activity, R.layout.web_page, null);

        ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        WebView webView = view.findViewById(R.id.web_view);

        setContentView(view);

        setOnShowListener(dialog -> setupWebView(view, webView, settings, url, progressBar, dialog));

        show();
    }

    class WebPageClient extends WebViewClient{

        final WebPageDialog owner;
        final ApiClient api;
        final FrameLayout sheet;

        final WebView webView;

        final String url;

        final View view;

        final ProgressBar progressBar;

        WebPageClient(WebPageDialog owner, ApiClient api, String url, WebView webView, FrameLayout sheetView, View dialogView, ProgressBar progressBar) {
            this.owner = owner;
            this.api = api;
            this.url = url;
            this.webView = webView;
            this.sheet = sheetView;
            this.view = dialogView;
            this.progressBar = progressBar;
        }

        /**
         * Reveals the WebView. When the sheet container exists, it adds a layout listener and
         * requests a layout pass so the peek height can follow the page's rendered height. This
         * runs for every finished load, and each run adds its own listener.
         */
        public void onPageFinished(WebView view, String url) {
            webView.setVisibility(View.VISIBLE);

            if(sheet != null){
                ContentHeightListener listener = new ContentHeightListener(this);
                webView.getViewTreeObserver()
                        .addOnGlobalLayoutListener(listener);
                webView.requestLayout();
            }
        }

        /**
         * A load error of the page itself closes the whole dialog; one of its sub-resources does not.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if(request.isForMainFrame()) owner.dismiss();
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // Credentials are supplied only when the challenging host equals the host of the
            // dialog's own page, ignoring case. Any other host, or a page URL that parses to no
            // host, gets the default WebViewClient handling.
            String pageHost = Uri.parse(api.resolveUrl(this.url)).getHost();

            if(host != null && pageHost != null && host.equalsIgnoreCase(pageHost)){
                handler.proceed(api.getAuthUsername(), api.getAuthPassword());
            } else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if(request.isForMainFrame()) owner.dismiss();
        }

        // only the page itself stays in the dialog; any other link closes it and is opened elsewhere
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Both URLs get a trailing slash and are compared in lower case, so a link that
            // differs only by a final slash or letter case counts as the page itself. For example,
            // a resolved page ending in /Terms and a link ending in /terms/ both become
            // .../terms/, and the WebView keeps loading in place. Returning true after dismissing
            // stops the WebView from loading the other link.
            String pageUrl = api.resolveUrl(this.url).toLowerCase();

            if(! pageUrl.endsWith("/")) pageUrl = pageUrl + "/";

            if(! url.endsWith("/")) url = url + "/";

            if(!url.toLowerCase().equals(pageUrl)){
                owner.dismiss();

                api.openUrl(url);

                return true;
            }

            return false;
        }

        class ContentHeightListener implements ViewTreeObserver.OnGlobalLayoutListener {
            final WebPageClient client;

            ContentHeightListener(WebPageClient client) {
                this.client = client;
            }

            @Override
            public void onGlobalLayout() {
                // Layout passes made before the WebView has a height are ignored. The first pass
                // with a non-zero height plays the fade_out animation on the dialog view, sets the
                // peek height to that height, removes this listener so it runs once, and hides the
                // progress bar.
                if (client.webView.getHeight() != 0) {
                    client.view.startAnimation(AnimationUtils.loadAnimation(owner.activity, R.anim.fade_out));

                    BottomSheetBehavior.from(client.sheet)
                            .setPeekHeight(client.webView.getHeight());

                    client.webView.getViewTreeObserver()
                            .removeOnGlobalLayoutListener(this);

                    client.progressBar.setVisibility(View.GONE);
                }
            }
        }
    }
}
