package A3;

import org.json.JSONObject;

/**
 * A product group's checkout settings from the app's settings file: its labels, whether a
 * customer ID is asked (a label, or none) and whether a phone number is required.
 */
public class CheckoutSettings {
    private final int id;
    private final String title;
    private final String subtitle;
    private final String productLabel;
    private final String customerIdLabel;
    private final boolean phoneRequired;

    public CheckoutSettings(JSONObject json) {
        id = json.optInt("id");
        title = json.optString("title");
        subtitle = json.optString("subtitle");
        productLabel = json.optString("product_label");
        customerIdLabel = json.isNull("customer_id_label") ? null : json.optString("customer_id_label");
        phoneRequired = json.optBoolean("phone_required");
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getProductLabel() {
        return productLabel;
    }

    public String getCustomerIdLabel() {
        return customerIdLabel;
    }

    public boolean isPhoneRequired() {
        return phoneRequired;
    }
}
