/*
 * Reads one payment method entry from a JSON object once, at construction, into final fields that
 * stay fixed afterwards.
 */
package A3;

import org.json.JSONObject;

/**
 * One payment method from the app's settings file.
 */
public class PaymentMethod {
    private final String code;
    private final String name;
    private final boolean enabled;

    public PaymentMethod(JSONObject json) {
        code = json.optString("code");
        name = json.optString("name");
        // A missing "enabled" key counts as enabled, while a missing code or name falls back to an
        // empty string.
        enabled = json.optBoolean("enabled", true);
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
