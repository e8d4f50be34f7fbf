/*
 * Builds a product from a JSON object in one static step and then exposes it read-only through
 * getters. Every key except voucher_id has a default, so partial server or intent data still
 * yields a usable product. The price text is the one value that depends on other state: it comes
 * from the app's price formatter when the JSON gives none.
 */
package A3;

import core.ApiClient;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product as the server and the launching intent describe it. Only voucher_id is required;
 * a missing price text is formatted from the price.
 */
public class Product {
    private int voucherId;
    private String productId;
    private int providerId;
    private String title;
    private String name;
    private long price;
    private String priceText;
    private int status;
    private int shippingMode;
    private int minQuantity;
    private int maxQuantity;
    private String customerCheckId;
    private String phoneCheckId;
    private String redirectUrl;

    /**
     * Throws JSONException only when voucher_id is absent or not a number; every other key is
     * optional.
     */
    public static Product fromJson(Context context, JSONObject json) throws JSONException {
        Product product = new Product();
        product.voucherId = json.getInt("voucher_id");
        product.productId = json.optString("product_id", "");
        product.providerId = json.optInt("provider_id", 0);
        product.title = json.optString("title", "");
        product.name = json.optString("name", "");
        product.price = json.optLong("price", 0);
        // The fallback is computed before the lookup, so formatPrice runs even when price_str is
        // present. With price 15000 and no price_str, the text becomes "Rp 15.000".
        product.priceText = json.optString("price_str", ApiClient.getInstance(context).formatPrice(product.price));
        // Missing status defaults to 1, and missing quantity limits default to 1..1, so such a
        // product allows exactly one unit.
        product.status = json.optInt("status", 1);
        product.shippingMode = json.optInt("shipping_mode", 0);
        product.minQuantity = json.optInt("min_quantity", 1);
        product.maxQuantity = json.optInt("max_quantity", 1);
        // isNull is true both for an absent key and for a JSON null, so either case leaves the
        // check id null rather than an empty string.
        product.customerCheckId = json.isNull("customer_check_id") ? null : json.getString("customer_check_id");
        product.phoneCheckId = json.isNull("phone_check_id") ? null : json.getString("phone_check_id");
        product.redirectUrl = json.optString("redirect_url", "");
        return product;
    }

    public int getVoucherId() {
        return voucherId;
    }

    public String getProductId() {
        return productId;
    }

    public int getProviderId() {
        return providerId;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public long getPrice() {
        return price;
    }

    public String getPriceText() {
        return priceText;
    }

    public int getStatus() {
        return status;
    }

    public int getShippingMode() {
        return shippingMode;
    }

    public int getMinQuantity() {
        return minQuantity;
    }

    public int getMaxQuantity() {
        return maxQuantity;
    }

    public String getCustomerCheckId() {
        return customerCheckId;
    }

    public String getPhoneCheckId() {
        return phoneCheckId;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }
}
