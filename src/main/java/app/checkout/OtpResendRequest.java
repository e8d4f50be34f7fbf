/*
 * Posts the default parameters to the server's "resend" endpoint and passes the result to a
 * listener. A transport error, an answer with success false, and an unparsable answer all end in
 * onError. Only success true ends in onSuccess with the server's message.
 */
package app.checkout;

import core.ApiClient;

import D3.ApiRequest;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to send the code again; the listener gets the server's message either way.
 */
public class OtpResendRequest {
    private final Activity activity;
    private OtpResendListener listener;

    public interface OtpResendListener {
        void onSuccess(String message);

        void onError(String message);
    }

    public OtpResendRequest(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns this for chaining. It must be called before send, since every outcome calls the
     * listener without a null check.
     */
    public OtpResendRequest setListener(OtpResendListener listener) {
        this.listener = listener;
        return this;
    }

    public void send() {
        ApiClient apiClient = ApiClient.getInstance(activity);

        // The default parameters carry the stored auth_token, empty if none.
        new ApiRequest(activity).post(apiClient.getUrl("resend"), apiClient.getDefaultParams(), new ApiRequest.ApiResponseCallback() {
            @Override
            public void onError(String message) {
                listener.onError(message);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // Expects "success" and "message" keys; if either is missing or of the wrong
                    // type, JSONException is thrown and handled below.
                    if (json.getBoolean("success")) {
                        listener.onSuccess(json.getString("message"));
                    } else {
                        listener.onError(json.getString("message"));
                    }
                } catch (JSONException e) {
                    // The parser's message, not a server message, reaches the listener here.
                    listener.onError(e.getMessage());
                }
            }
        });
    }
}
