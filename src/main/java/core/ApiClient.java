/*
 * Central access point for configuration and server addresses, cached as one instance per
 * application context. It loads res/raw/settings.json once at construction and reads the "app"
 * shared preferences. Server links are built by resolving relative paths against a server address
 * that the "server_url" preference can override. It also looks up entries in the settings lists
 * (payment methods, product settings, check requests, descriptions) and keeps small pieces of
 * preference state such as recent inputs.
 */
package core;

import A3.CheckoutSettings;
import A3.PaymentMethod;
import A3.ProviderRequest;

import D3.ApiRequest;

import util.WebViewConfig;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.w38s.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings (res/raw/settings.json), its preferences and the addresses of its server.
 * The preference "server_url" points the app at another server than the settings name.
 */
public class ApiClient {
    private static ApiClient instance;

    private final Context context;
    private final JSONObject settings;
    private final SharedPreferences preferences;

    /**
     * Reads and parses the whole settings file here; an unreadable or malformed file fails fast
     * with IllegalStateException instead of leaving settings null.
     */
    private ApiClient(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("app", Context.MODE_PRIVATE);

        try (InputStream in = context.getResources().openRawResource(R.raw.settings)) {
            settings = new JSONObject(ApiRequest.readText(in));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Unreadable settings file", e);
        }
    }

    public static ApiClient getInstance(Context context) {
        Context application = context.getApplicationContext();
        // The instance is rebuilt, and the settings file re-read, only when the application
        // context differs from the cached one.
        if (instance == null || instance.context != application) {
            instance = new ApiClient(application);
        }
        return instance;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public Object getPreference(String key, Object defaultValue) {
        // Reads through getAll, so a value of any stored type is returned as is; only an absent
        // key yields the default.
        Object value = preferences.getAll().get(key);
        return value != null ? value : defaultValue;
    }

    public Object getSetting(String key, Object defaultValue) {
        // Missing keys and JSON nulls both give the default.
        return settings.isNull(key) ? defaultValue : settings.opt(key);
    }

    private String getServerUrl() {
        // A stored "server_url" preference wins; otherwise the settings value is used.
        return preferences.getString("server_url", settings.optString("server_url"));
    }

    public String getUrl(String name) {
        // Relative resolution means the trailing slash matters. A server address ending in "/app/"
        // gives ".../app/api/resend", while one ending in "/app" replaces that last segment and
        // gives ".../api/resend".
        return resolveUrl("api/" + name);
    }

    public String getPageUrl(String page) {
        return resolveUrl("page/" + page);
    }

    /**
     * Resolves a link against the server's address; an absolute link stays as it is.
     */
    public String resolveUrl(String url) {
        try {
            return URI.create(getServerUrl()).resolve(url).toString();
        } catch (IllegalArgumentException e) {
            return url;
        }
    }

    public String prepareUrl(String url) {
        return resolveUrl(url);
    }

    public String getAuthUsername() {
        return settings.optString("auth_username");
    }

    public String getAuthPassword() {
        return settings.optString("auth_password");
    }

    public void openUrl(String url) {
        // The stored context is the application context, which can only start an activity with
        // FLAG_ACTIVITY_NEW_TASK set.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void configureWebView(Context context, WebView webView, WebViewConfig config) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // The config is installed as the WebView's chrome client; passing null keeps whatever
        // client the view already has.
        if (config != null) {
            webView.setWebChromeClient(config);
        }
    }

    public void loadHtml(Context context, WebView webView, String html, WebViewConfig config) {
        configureWebView(context, webView, config);
        // The server address is the base URL, so relative links and resources in the HTML resolve
        // against the server.
        webView.loadDataWithBaseURL(getServerUrl(), html, "text/html", "UTF-8", null);
    }

    public int getPinLength() {
        // Defaults to 6 when the settings give no pin_length.
        return settings.optInt("pin_length", 6);
    }

    public boolean isPinRequired() {
        return settings.optBoolean("pin_required");
    }

    public Map<String, String> getDefaultParams() {
        Map<String, String> params = new HashMap<>();
        // A fresh map on each call, so callers can add their own keys, as getTransactionDetails
        // does, without changing later calls.
        params.put("auth_token", preferences.getString("auth_token", ""));
        return params;
    }

    /**
     * Keeps the inputs given under one settings id, newest first and each once.
     */
    public void saveRecentInput(int settingsId, String input) {
        // One list per settings id, stored as a JSON array string. For example, with ["b","a"]
        // saved, saving "a" stores ["a","b"]. If the saved value can't be parsed, only the new
        // input is stored.
        String key = "recent_input_" + settingsId;
        JSONArray recent = new JSONArray().put(input);

        try {
            JSONArray saved = new JSONArray(preferences.getString(key, "[]"));
            for (int index = 0; index < saved.length(); index++) {
                if (!saved.getString(index).equals(input)) {
                    recent.put(saved.getString(index));
                }
            }
        } catch (JSONException ignored) {
        }

        preferences.edit().putString(key, recent.toString()).apply();
    }

    public void getTransactionDetails(ApiRequest apiRequest, int transactionId, ApiRequest.ApiResponseCallback callback) {
        Map<String, String> params = getDefaultParams();
        // The bracketed name is sent as one form field, which the form encoder URL-encodes.
        params.put("requests[transaction_details][id]", String.valueOf(transactionId));
        apiRequest.post(getUrl("get"), params, callback);
    }

    /**
     * Rupiah form with dots between thousands, e.g. "Rp 15.000".
     */
    public String formatPrice(long price) {
        // Groups thousands with commas in US style and then swaps the commas for dots. For
        // example, 1500000 gives "1,500,000", stored as "Rp 1.500.000".
        return "Rp " + String.format(Locale.US, "%,d", price).replace(',', '.');
    }

    public ArrayList<PaymentMethod> getPaymentMethods() {
        ArrayList<PaymentMethod> methods = new ArrayList<>();
        // A missing "payment_methods" array yields an empty list.
        JSONArray list = settings.optJSONArray("payment_methods");

        for (int index = 0; list != null && index < list.length(); index++) {
            methods.add(new PaymentMethod(list.optJSONObject(index)));
        }

        return methods;
    }

    /**
     * The settings entry that lists the product id, or the first entry for any other product.
     */
    public CheckoutSettings getProductSettings(String productId) {
        JSONArray list = settings.optJSONArray("product_settings");

        // The first entry whose "products" array holds the id wins. If no entry matches, entry 0
        // is used; for example, an unlisted product gets the first entry's labels.
        for (int index = 0; index < list.length(); index++) {
            JSONArray products = list.optJSONObject(index).optJSONArray("products");

            for (int item = 0; products != null && item < products.length(); item++) {
                if (products.optString(item).equals(productId)) {
                    return new CheckoutSettings(list.optJSONObject(index));
                }
            }
        }

        return new CheckoutSettings(list.optJSONObject(0));
    }

    /**
     * The check of the provider's entry; a voucher id of 0 in the entry matches every voucher.
     */
    public ProviderRequest getCheckRequest(int providerId, int voucherId) {
        JSONArray list = settings.optJSONArray("check_requests");

        // Entries are tried in order and the first match wins. For example, with {provider 5,
        // voucher 0} listed before {provider 5, voucher 9}, voucher 9 gets the wildcard entry.
        // Null is returned when nothing matches.
        for (int index = 0; list != null && index < list.length(); index++) {
            JSONObject entry = list.optJSONObject(index);
            int entryVoucher = entry.optInt("voucher_id");

            if (entry.optInt("provider_id") == providerId && (entryVoucher == 0 || entryVoucher == voucherId)) {
                ProviderRequest request = new ProviderRequest();
                request.setKey(entry.optString("key"));
                request.setId(entry.optString("id"));
                request.setProviderId(providerId);
                request.setVoucherId(voucherId);
                return request;
            }
        }

        return null;
    }

    /**
     * A description given for the voucher, else one given for the product, else null.
     */
    public String getProductDescription(String productId, int voucherId) {
        JSONObject descriptions = settings.optJSONObject("descriptions");

        if (descriptions == null) {
            return null;
        }

        // The voucher id is looked up as a string key, e.g. 12 as "12", before the product id. The
        // product fallback is evaluated first either way and ends as null when neither key exists.
        return descriptions.optString(String.valueOf(voucherId), descriptions.optString(productId, null));
    }
}
