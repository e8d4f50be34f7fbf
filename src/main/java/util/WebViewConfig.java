package util;

import android.webkit.WebChromeClient;

/**
 * The browser-side handling that a page's WebView gets when ApiClient configures it.
 */
public class WebViewConfig extends WebChromeClient {
}
