/*
 * Walks a buyer through a purchase using one shared BottomSheetDialog. startCheckout picks the
 * next step from the product and the choices made so far: a redirect URL, the coupon sheet,
 * address setup, quantity, customer details, the address list, or the order summary. Most steps
 * end in recreateCheckout, which starts a fresh instance with the gathered fields, so the state
 * lives in fields and not in the sheet. Submitting builds a parameter map that goes to the
 * CheckoutListener when one is set, or else through submitRequest. submitRequest may first ask for
 * a PIN and then posts the order. An accepted order is polled, then its result is handed to the
 * listener or shown in TransactionDetailsActivity, while CouponCallback fills the coupon sheet's
 * list.
 */
package app.checkout;

import core.ApiClient;
import A3.CheckoutSettings;
import A3.Courier;
import A3.PaymentMethod;
import A3.ProviderRequest;
import A3.Product;
import A3.ShippingAddress;

import D3.AppDatabaseHelper;
import D3.ApiRequest;
import util.MessageBar;

import n4.KeyboardWatcher;
import o3.ProgressDialog;
import r3.CouponAdapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.w38s.R;
import com.w38s.ShippingAddressActivity;
import com.w38s.TransactionDetailsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutFlow {
    /**
     * Holds the courier or payment-method picker that is on screen, so its row click handler can
     * dismiss it. Each picker call replaces it.
     */
    private AlertDialog activeDialog;
    /**
     * Null for orders that don't ship. When set, submitTransaction sends its fields and its phone
     * replaces the buyer's phone, and showOrderSummary reads courier as well, so a courier must be
     * chosen by then.
     */
    private ShippingAddress shippingAddress;
    private final Activity activity;
    private Product product;
    /**
     * Loaded by setProduct for the product's ID. A null customer-ID label means no customer ID is
     * asked for, and the phone-required flag controls the phone field, the summary rows and the
     * submit-button rule.
     */
    private CheckoutSettings checkoutConfig;

    /**
     * Kept non-null by setCustomerId because startCheckout and showOrderSummary call isEmpty on
     * it. Empty means the details form is still owed when the config has a customer-ID label.
     */
    private String customerId = "";
    /**
     * Kept non-null and normalized by setPhoneNumber. The details form and onNextClick fill it,
     * and postOrder replaces an empty phone with the saved user phone.
     */
    private String phoneNumber = "";

    private Courier courier;
    /**
     * Either picked from the coupon list or built from a typed code with an empty ref ID, name and
     * description. Null means no coupon; otherwise its code and ref ID go with the order.
     */
    private CouponAdapter.CouponItem selectedCoupon;
    /**
     * Payment code sent as "payment". showOrderSummary resets it to "balance" every time it
     * builds, and the payment picker replaces it with the chosen method's code.
     */
    private String paymentMethod;
    private Drawable productIcon;
    /**
     * Non-null while postOrder waits for token broadcasts. The receiver compares itself with this
     * field to drop broadcasts that arrive after the wait ended.
     */
    private BroadcastReceiver tokenReceiver;

    /**
     * Limit for pollCount while an in-process inquiry transaction is re-requested.
     */
    private final int maxPolls = 10;
    /**
     * Advanced once a second by pollTimer on the timer's own thread. postOrder sets it to 1 before
     * polling, and pollTransaction compares it with maxPolls.
     */
    private int pollCount = 0;

    /**
     * Created on the first postOrder and reused after that. It is dismissed on a failed order, on
     * a token broadcast without a token, and when polling ends in openTransactionDetails.
     */
    private ProgressDialog progressDialog;
    private final ApiClient apiClient;
    private final SQLiteDatabase database;
    private CheckoutListener callback;

    /**
     * Tracks whether the favorites table has a row for this voucher. showOrderSummary sets it and
     * toggleFavorite flips it together with the table.
     */
    private boolean favorited;
    /**
     * The summary's favorite button is shown and wired only when this is set.
     */
    private FavoriteListener favoriteListener;
    private String prefillPhoneNumber;
    private Drawable endIconDrawable;
    private String prefillCustomerId;
    /**
     * Either a JSONArray of label/value pairs or a String, as restartWithProduct passes it. When
     * non-null, the summary shows it directly instead of starting a provider check.
     */
    private Object billingDetails;
    private Timer pollTimer;
    /**
     * 0 means no quantity chosen yet, and every request sends it as 1 in that case. startCheckout
     * opens the quantity sheet when the value lies outside the product's min..max, unless the max
     * is at most 1.
     */
    private int quantity;
    /**
     * When true, startCheckout goes past the details form even with a required ID or phone still
     * empty.
     */
    private boolean skipDetailsForm;
    /**
     * One-shot flag set by onCouponClick. The next startCheckout shows the coupon sheet instead of
     * choosing a step, then clears it.
     */
    private boolean showCouponDialogNext = false;
    /**
     * The single sheet every step draws into. Each show* method replaces its content view and show
     * listener before startCheckout calls show.
     */
    BottomSheetDialog bottomSheet;

    /**
     * Creates the shared sheet on the given activity and opens the app database. toggleFavorite
     * also writes through this handle even though it comes from getReadableDatabase.
     */
    public CheckoutFlow(Activity activity) {
        this.skipDetailsForm = false;
        this.bottomSheet = new BottomSheetDialog(activity);
        this.activity = activity;
        this.apiClient = ApiClient.getInstance(activity);
        this.quantity = 0;

        AppDatabaseHelper databaseHelper = AppDatabaseHelper.getInstance(activity);
        this.database = databaseHelper.getReadableDatabase();
    }

    /**
     * Final step of an order. It stops the counter timer and the progress dialog. With no callback
     * it opens TransactionDetailsActivity with the ID and the raw response and finishes the
     * current activity. Otherwise it passes both to onTransactionDone.
     */
    private void openTransactionDetails(int transactionId, String resultData) {
        // The timer is cancelled first so the counter thread stops before the flow hands off.
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = null;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (callback == null) {
            bottomSheet.dismiss();
            Intent intent = new Intent(activity, TransactionDetailsActivity.class);
            intent.putExtra("id", transactionId);
            // resultData is null after a details request error or an unreadable answer, in which
            // case only the ID is passed.
            if (resultData != null) {
                intent.putExtra("data", resultData);
            }
            activity.startActivity(intent);
            // finish closes the current activity, so the checkout screen does not stay behind the
            // details screen.
            activity.finish();
        } else {
            bottomSheet.dismiss();
            callback.onTransactionDone(transactionId, resultData);
        }
    }

    /**
     * Restarts the step chain on a new instance carrying only the fields set below. The selected
     * coupon, billing details, prefill values, end icon, favorite listener and skipDetailsForm are
     * not carried, so the new instance starts with its defaults for them.
     */
    private void recreateCheckout() {
        // The old sheet is closed first so it doesn't stay on screen under the new instance's
        // sheet.
        if (bottomSheet.isShowing()) {
            bottomSheet.dismiss();
        }

        CheckoutFlow checkoutFlow = new CheckoutFlow(activity);
        checkoutFlow.setQuantity(quantity);
        checkoutFlow.setProduct(product);
        checkoutFlow.setCustomerId(customerId);
        checkoutFlow.setPhoneNumber(phoneNumber);
        checkoutFlow.setProductIcon(productIcon);
        checkoutFlow.setCourier(courier);
        checkoutFlow.setShippingAddress(shippingAddress);
        checkoutFlow.setCallback(callback);
        checkoutFlow.startCheckout();
    }

    /**
     * Turns the shipping_costs results into Courier objects and lists them in a cancelable dialog.
     * Picking one stores it and restarts the flow, which reaches the order summary when the
     * quantity is in range because the address is already set.
     */
    private void showCourierOptions(JSONArray couriers) {
        // Each courier's estimate is this string with "{EST}" replaced by the item's etd value.
        String etdLabel = activity.getResources().getString(R.string.checkout_estimation);
        ArrayList<Courier> courierList = new ArrayList<>();

        // A JSON error ends the loop but keeps the couriers parsed before it, and the dialog still
        // opens, possibly empty.
        try {
            for (int index = 0; index < couriers.length(); index++) {
                JSONObject courierJson = couriers.getJSONObject(index);

                Courier courier = new Courier();
                courier.setId(courierJson.getString("id"));
                courier.setName(courierJson.getString("name"));
                courier.setCost(courierJson.getInt("cost"));
                courier.setCostText(courierJson.getString("cost_str"));
                courier.setEstimate(etdLabel.replace("{EST}", courierJson.getString("etd")));
                courier.setPaymentAmount(courierJson.getInt("payment_amount"));
                courier.setPaymentAmountText(courierJson.getString("payment_amount_str"));

                courierList.add(courier);
            }
        } catch (JSONException ignored) {
        }

        View sheetView = View.inflate(activity, R.layout.sheet_courier_options, null);
        RecyclerView recyclerView = sheetView.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        RecyclerView.Adapter<CourierViewHolder> adapter = new RecyclerView.Adapter<CourierViewHolder>() {
            @NonNull
            @Override
            public CourierViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View item = LayoutInflater.from(activity).inflate(R.layout.item_courier_option, parent, false);
                return new CourierViewHolder(item);
            }

            @Override
            public void onBindViewHolder(@NonNull CourierViewHolder holder, int position) {
                holder.rootView.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                holder.nameView.setText(courierList.get(position).getName());
                holder.etdView.setText(courierList.get(position).getEstimate());
                holder.costView.setText(courierList.get(position).getCostText());
                // position is captured for each binding, so each row selects its own courier.
                holder.itemView.setOnClickListener(v -> selectCourier(courierList, position, v));
            }

            // The choice goes into the outer courier field before recreateCheckout, so the new
            // instance copies it through setCourier.
            private void selectCourier(ArrayList<Courier> courierList, int position, View v) {
                activeDialog.dismiss();

                courier = courierList.get(position);
                recreateCheckout();
            }

            @Override
            public int getItemCount() {
                return courierList.size();
            }
        };

        recyclerView.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setView(sheetView);
        // Stored in activeDialog so selectCourier can dismiss it.
        activeDialog = builder.create();
        activeDialog.show();
    }

    /**
     * Lists every payment method in a cancelable dialog. Tapping an enabled one stores its code in
     * paymentMethod and writes its name into the summary's payment label without restarting the
     * flow.
     */
    private void showPaymentMethodPicker(ArrayList<PaymentMethod> paymentMethods, TextView summaryView) {
        View sheetView = View.inflate(activity, R.layout.sheet_payment_options, null);
        RecyclerView recyclerView = sheetView.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        RecyclerView.Adapter<PaymentViewHolder> adapter = new RecyclerView.Adapter<PaymentViewHolder>() {
            @NonNull
            @Override
            public PaymentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View item = LayoutInflater.from(activity).inflate(R.layout.item_payment_method, parent, false);
                return new PaymentViewHolder(item);
            }

            @Override
            public void onBindViewHolder(@NonNull PaymentViewHolder holder, int position) {
                View root = holder.rootView;
                if (position == 0) {
                    root.setVisibility(View.VISIBLE);
                } else {
                    root.setVisibility(View.GONE);
                }

                holder.methodNameView.setText(paymentMethods.get(position).getName());

                // Disabled methods are shown in the secondary color with the crossed check icon
                // visible, and their row is disabled.
                if (!paymentMethods.get(position).isEnabled()) {
                    holder.methodNameView.setTextColor(activity.getResources().getColor(R.color.secondary));
                    holder.checkView.setVisibility(View.VISIBLE);
                    holder.itemView.setEnabled(false);
                } else {
                    holder.methodNameView.setTextColor(activity.getResources().getColor(R.color.primary));
                    holder.checkView.setVisibility(View.GONE);
                    holder.itemView.setEnabled(true);

                    holder.itemView.setOnClickListener(v -> selectPaymentMethod(paymentMethods, position, summaryView, v));
                }
            }

            private void selectPaymentMethod(ArrayList<PaymentMethod> paymentMethods, int position, TextView summaryView, View v) {
                activeDialog.dismiss();

                paymentMethod = paymentMethods.get(position).getCode();
                summaryView.setText(paymentMethods.get(position).getName());
            }

            @Override
            public int getItemCount() {
                return paymentMethods.size();
            }
        };

        recyclerView.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setView(sheetView);
        activeDialog = builder.create();
        activeDialog.show();
    }

    /**
     * Builds the order parameters from the current fields and passes them to dispatchRequest. A
     * voucherId of 0 falls back to the product's voucher, a quantity of 0 is sent as "1", and a
     * null or empty customer ID or a null phone is sent as an empty string.
     */
    private void submitTransaction(int voucherId, String smsPhone) {
        Map<String, String> request = apiClient.getDefaultParams();
        request.put("voucher_id", String.valueOf(voucherId == 0 ? product.getVoucherId() : voucherId));
        request.put("id_plgn", (customerId != null && !customerId.isEmpty()) ? customerId : "");
        request.put("phone", phoneNumber == null ? "" : phoneNumber);
        request.put("quantity", quantity == 0 ? "1" : String.valueOf(quantity));
        // smsPhone is the number typed when the send-bill box is checked, and empty otherwise.
        request.put("sms_notification", smsPhone);

        if (selectedCoupon != null) {
            request.put("coupon_code", selectedCoupon.getCode());
            request.put("coupon_ref_id", selectedCoupon.getRefId());
        }

        // With an address, its phone overwrites the "phone" value put above, so orders that ship
        // carry the recipient's number.
        if (shippingAddress != null) {
            request.put("phone", shippingAddress.getPhone());
            request.put("shipping[name]", shippingAddress.getName());
            request.put("shipping[phone]", shippingAddress.getPhone());
            request.put("shipping[province_id]", String.valueOf(shippingAddress.getProvinceId()));
            request.put("shipping[city_id]", String.valueOf(shippingAddress.getCityId()));
            request.put("shipping[postal_code]", shippingAddress.getPostalCode());
            request.put("shipping[address]", shippingAddress.getAddress());
        }

        // Sent only when a courier was chosen in the courier picker.
        if (courier != null) {
            request.put("shipping[courier_id]", courier.getId());
        }

        // Empty when no method was set. showOrderSummary normally sets "balance" before submit can
        // be pressed.
        request.put("payment", paymentMethod != null ? paymentMethod : "");
        dispatchRequest(request);
    }

    /**
     * With a callback, the listener gets the map and this instance and decides whether to post it.
     * Without one, the map goes straight to submitRequest. Token resends from postOrder come back
     * through here as well.
     */
    private void dispatchRequest(Map<String, String> request) {
        if (callback != null) {
            callback.onSubmit(this, request);
        } else {
            submitRequest(request);
        }
    }

    /**
     * Told the voucher ID and the new state after each tap on the summary's favorite button.
     */
    public interface FavoriteListener {
        void onFavoriteChanged(int voucherId, boolean isFavorite);
    }

    /**
     * Lets the caller take over submission, results, messages and contact picking. When set,
     * errors go to onMessage instead of an alert, and the result goes to onTransactionDone instead
     * of opening TransactionDetailsActivity.
     */
    public interface CheckoutListener {
        void onTransactionDone(int transactionId, String resultData);

        /**
         * Receives the order map in place of submitRequest. The order is posted only if the map is
         * passed back through the given flow's submitRequest.
         */
        void onSubmit(CheckoutFlow dialog, Map<String, String> request);

        /**
         * Called from the phone field's end icon in the details form, with the field, so its text
         * can be filled in.
         */
        void onPickPhoneContact(TextInputEditText phoneField);

        /**
         * Called from the customer-ID field's end icon in the details form, with the field, so its
         * text can be filled in.
         */
        void onPickNameContact(TextInputEditText nameField);

        void onMessage(String response);
    }

    /**
     * Adds location data and a fallback phone, shows the progress dialog, starts the token wait
     * and posts to the order URL. When the order is placed, it saves the recent input, closes the
     * sheet and starts polling the new transaction.
     */
    private void postOrder(@NonNull final Map<String, String> request) {
        // Location values are read from apiClient's preferences. Missing ones are sent as empty
        // strings, or "0" for the update time.
        request.put("longitude", apiClient.getPreferences().getString("longitude", ""));
        request.put("latitude", apiClient.getPreferences().getString("latitude", ""));
        request.put("location_updated", String.valueOf(apiClient.getPreferences().getLong("location_updated", 0L)));

        // Only a phone that is present and empty is replaced with the saved user_phone. A missing
        // key is left missing.
        String phoneValue = request.get("phone");
        if (phoneValue != null && phoneValue.isEmpty()) {
            request.put("phone", apiClient.getPreferences().getString("user_phone", ""));
        }

        // Built once and reused, because a token resend can run postOrder again on the same
        // instance.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog.ProgressDialogBuilder(activity)
                    .setMessage(activity.getString(R.string.loading))
                    .setCancelable(false)
                    .build();
        }

        // The isShowing check avoids a second show when a resend arrives while the dialog is still
        // up.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        // Registered once per instance and not exported. The receiver captures the request map of
        // the call that registered it. A broadcast carrying a token adds the token to that map and
        // sends it again through dispatchRequest. A broadcast without a token ends the wait and
        // hides the progress dialog; an answer to the order ends it too, unless success is false.
        if (tokenReceiver == null) {
            tokenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast still queued when the wait ended is ignored.
                    if (tokenReceiver != this) {
                        return;
                    }

                    // A token resend goes back through dispatchRequest, so a listener sees the
                    // same map again, now with "token" added.
                    if (intent.getStringExtra("token") != null) {
                        request.put("token", intent.getStringExtra("token"));
                        dispatchRequest(request);
                    } else {
                        activity.unregisterReceiver(tokenReceiver);
                        tokenReceiver = null;
                        progressDialog.dismiss();
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.w38s.TOKEN_RECEIVER");
            ContextCompat.registerReceiver(activity, tokenReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // The same ApiRequest instance is reused later for the transaction-detail polls.
        final ApiRequest apiRequest = new ApiRequest(activity);
        apiRequest.post(apiClient.getUrl("order"), request, new ApiRequest.ApiResponseCallback() {
            @Override
            public void onError(String message) {
                // A failed post ends the token wait before the error is shown.
                endTokenWait();
                progressDialog.dismiss();
                showError(message);
            }

            @Override
            public void onSuccess(String responseBody) {
                try {
                    JSONObject response = new JSONObject(responseBody);
                    // When success is false, the receiver stays registered, so a later token
                    // broadcast can send the same map again.
                    if (!response.getBoolean("success")) {
                        progressDialog.dismiss();
                        showError(response.getString("message"));
                        return;
                    }

                    // The order is answered, so the token wait ends.
                    endTokenWait();
                    // status true means the order was placed. The recent input saved under the
                    // product's config ID is the customer ID, or the phone when id_plgn is empty.
                    // requireNonNull makes a map without id_plgn throw here.
                    if (response.getBoolean("status")) {
                        apiClient.saveRecentInput(checkoutConfig.getId(), Objects.requireNonNull(request.get("id_plgn")).isEmpty() ? request.get("phone") : request.get("id_plgn"));
                        bottomSheet.dismiss();

                        // The count starts at 1, and the zero-delay schedule bumps it to 2 at
                        // once. It reaches maxPolls 10 after about eight more one-second ticks.
                        pollCount = 1;
                        pollTimer = new Timer();
                        pollTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                pollCount++;
                            }
                        }, 0, 1000);

                        // results.id is the new transaction's ID used for every poll.
                        pollTransaction(apiRequest, response.getJSONObject("results").getInt("id"));
                    } else {
                        progressDialog.dismiss();
                        showError(response.getString("message"));
                    }
                } catch (final JSONException ex) {
                    // An unreadable answer also ends the token wait and shows the parser's
                    // message.
                    endTokenWait();
                    progressDialog.dismiss();
                    showError(ex.getMessage());
                }
            }
        });
    }

    /**
     * Cancels the counter without resetting pollCount, so the count keeps its last value.
     */
    private void stopPolling() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    /**
     * The null check makes later calls do nothing once the receiver is gone.
     */
    private void endTokenWait() {
        if (tokenReceiver != null) {
            activity.unregisterReceiver(tokenReceiver);
            tokenReceiver = null;
        }
    }

    private void setCourier(Courier courier) {
        this.courier = courier;
    }

    /**
     * Messages go to the listener's onMessage when one is attached, and otherwise to an
     * AccountAlerts alert on the activity.
     */
    private void showError(String message) {
        if (callback == null) {
            AccountAlerts.showAccountAlert(activity, message, false);
        } else {
            callback.onMessage(message);
        }
    }

    private void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    private void setShippingAddress(ShippingAddress address) {
        this.shippingAddress = address;
    }

    /**
     * Asks the get endpoint for shipping costs to the chosen address, with the product's voucher
     * and the quantity (0 sent as "1"), under its own non-cancelable progress dialog. Needs
     * shippingAddress set, as selectAddress does before calling.
     */
    private void fetchShippingCosts() {
        final ProgressDialog dialog = new ProgressDialog.ProgressDialogBuilder(activity)
                .setMessage(activity.getString(R.string.loading))
                .setCancelable(false)
                .build();
        dialog.show();

        Map<String, String> params = apiClient.getDefaultParams();
        params.put("requests[shipping_costs][voucher_id]", String.valueOf(product.getVoucherId()));
        params.put("requests[shipping_costs][province_id]", String.valueOf(shippingAddress.getProvinceId()));
        params.put("requests[shipping_costs][city_id]", String.valueOf(shippingAddress.getCityId()));
        params.put("requests[shipping_costs][postal_code]", shippingAddress.getPostalCode());
        params.put("requests[shipping_costs][quantity]", quantity == 0 ? "1" : String.valueOf(quantity));

        new ApiRequest(activity).post(apiClient.getUrl("get"), params, new ApiRequest.ApiResponseCallback() {
            @Override
            public void onError(String error) {
                dialog.dismiss();
                showError(error);
            }

            @Override
            public void onSuccess(String result) {
                dialog.dismiss();

                try {
                    JSONObject data = new JSONObject(result);
                    // The courier picker opens only when both the outer success flag and the
                    // shipping_costs success flag are true. Either one false shows that level's
                    // message.
                    if (data.getBoolean("success")) {
                        data = data.getJSONObject("shipping_costs");
                        if (data.getBoolean("success")) {
                            showCourierOptions(data.getJSONArray("results"));
                        } else {
                            showError(data.getString("message"));
                        }
                    } else {
                        showError(data.getString("message"));
                    }
                } catch (JSONException ex) {
                    showError(ex.getMessage());
                }
            }
        });
    }

    /**
     * Fills the shared sheet with the coupon selector. Coupons are requested only once the sheet
     * shows, in setupCouponSheet. Any dismissal runs startCheckout again, so the flow continues
     * with the current selectedCoupon.
     */
    private void showCouponDialog() {
        View sheetView = View.inflate(activity, R.layout.sheet_coupon_selector, null);

        Toolbar toolbar = sheetView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.baseline_close_24);
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setTint(Color.BLACK);
        }

        EditText couponInput = sheetView.findViewById(R.id.coupon_code);
        // The current code is prefilled, so applying it unchanged keeps the same coupon object
        // with its ref ID.
        if (selectedCoupon != null) {
            couponInput.setText(selectedCoupon.getCode());
        }

        MaterialButton applyButton = sheetView.findViewById(R.id.primary_button);
        TextView message = sheetView.findViewById(R.id.title);
        LinearLayout loading = sheetView.findViewById(R.id.layout_loading);

        RecyclerView recyclerView = sheetView.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        CouponAdapter couponAdapter = new CouponAdapter();
        recyclerView.setAdapter(couponAdapter);

        bottomSheet.setCancelable(true);
        bottomSheet.setContentView(sheetView);
        // onSheetDismissed removes this listener, so later dismissals of the shared sheet don't
        // come back here.
        bottomSheet.setOnDismissListener(dialogInterface -> onSheetDismissed(dialogInterface));
        bottomSheet.setOnShowListener(dialogInterface -> setupCouponSheet(sheetView, toolbar, couponAdapter, applyButton, couponInput, loading, message, dialogInterface));
    }

    // Re-requests the transaction details while it is still in process, up to the poll limit
    private void pollTransaction(ApiRequest apiRequest, int transactionId) {
        // Every path ends in either another request or openTransactionDetails, so the progress
        // dialog and timer are always released except through the product-restart branches below.
        apiClient.getTransactionDetails(apiRequest, transactionId, new ApiRequest.ApiResponseCallback() {
            @Override
            public void onError(String error) {
                // A failed details request still ends on the details screen, with no data.
                openTransactionDetails(transactionId, null);
            }

            @Override
            public void onSuccess(String result) {
                // A zero count ends polling at once, without reading the answer.
                if (pollCount == 0) {
                    openTransactionDetails(transactionId, null);
                    return;
                }

                try {
                    // Only answers flagged is_inquiry_product or is_ppob_cek get the branches
                    // below. Any other successful answer, or success false, opens the details with
                    // the raw result.
                    JSONObject data = new JSONObject(result).getJSONObject("transaction_details");
                    if (data.getBoolean("success")) {
                        data = data.getJSONObject("results");

                        if (data.has("is_inquiry_product") && data.getBoolean("is_inquiry_product") ||
                                data.has("is_ppob_cek") && data.getBoolean("is_ppob_cek")) {

                            // A returned ppob_product leads to a payable product: polling stops
                            // and a new flow starts for it, carrying the bill.
                            if (data.has("ppob_product")) {
                                stopPolling();
                                progressDialog.dismiss();
                                Product ppobProduct = Product.fromJson(activity, data.getJSONObject("ppob_product"));
                                restartWithProduct(data, ppobProduct);
                                return;
                            } else if (data.has("product_choices")) {
                                // A product_choices list with at least one item opens
                                // ProductChoiceDialog for the transaction. An empty list falls
                                // through to the in-process check.
                                if (data.getJSONObject("product_choices").getJSONArray("items").length() > 0) {
                                    stopPolling();
                                    progressDialog.dismiss();
                                    ProductChoiceDialog dialog = new ProductChoiceDialog(activity, data.getInt("id"), data.getJSONObject("product_choices"));
                                    dialog.show();
                                    return;
                                }
                            }

                            // A finished check opens the details with this answer. Otherwise the
                            // request repeats immediately, with no delay, and only the
                            // timer-driven pollCount stops the loop at maxPolls, after which the
                            // last answer is shown.
                            if (!data.getBoolean("is_in_process")) {
                                openTransactionDetails(transactionId, result);
                            } else {
                                if (pollCount < maxPolls) {
                                    pollTransaction(apiRequest, transactionId);
                                } else {
                                    if (pollTimer != null) {
                                        pollTimer.cancel();
                                        pollTimer.purge();
                                        pollTimer = null;
                                    }

                                    openTransactionDetails(transactionId, result);
                                }
                            }

                            return;
                        }
                    }

                    openTransactionDetails(transactionId, result);
                } catch (final JSONException e) {
                    openTransactionDetails(transactionId, null);
                }
            }
        });
    }

    /**
     * Used when the product ships and the shipping_address table is empty. It shows the empty
     * state with a cancel button and a button that opens ShippingAddressActivity in add mode.
     */
    private void showAddressSelector() {
        View sheetView = View.inflate(activity, R.layout.sheet_shipping_address, null);
        View emptyView = sheetView.findViewById(R.id.empty_view);
        View list = sheetView.findViewById(R.id.list);

        emptyView.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);

        sheetView.findViewById(R.id.cancel_button).setOnClickListener(this::onBackClick);
        sheetView.findViewById(R.id.primary_button).setOnClickListener(this::onAddAddressClick);

        bottomSheet.setContentView(sheetView);
        bottomSheet.setOnShowListener(dialogInterface -> expandBottomSheet(sheetView, dialogInterface));
    }

    /**
     * Clearing the listener first keeps the dismissals that startCheckout's later steps cause from
     * looping back here.
     */
    private void onSheetDismissed(DialogInterface dialogInterface) {
        bottomSheet.setOnDismissListener(null);
        startCheckout();
    }

    /**
     * Starts a new flow for a product returned by a check, passing the bill: the billing_details
     * array when it is non-empty, otherwise null when the key exists, otherwise the sn string when
     * non-empty, otherwise null. Quantity, courier, address and coupon are not carried.
     */
    private void restartWithProduct(JSONObject results, Product product) throws JSONException {
        CheckoutFlow checkoutFlow = new CheckoutFlow(activity);
        checkoutFlow.setProduct(product);

        if (results.has("billing_details")) {
            if (results.getJSONArray("billing_details").length() > 0) {
                checkoutFlow.setBillingDetails(results.getJSONArray("billing_details"));
            } else {
                checkoutFlow.setBillingDetails(null);
            }
        } else {
            // Without billing_details, sn must be present. Otherwise the JSONException reaches
            // pollTransaction, which opens the details screen without data.
            if (!results.getString("sn").isEmpty()) {
                checkoutFlow.setBillingDetails(results.getString("sn"));
            } else {
                checkoutFlow.setBillingDetails(null);
            }
        }

        checkoutFlow.setPhoneNumber(phoneNumber);

        if (customerId != null) {
            checkoutFlow.setCustomerId(customerId);
        }

        if (callback != null) {
            checkoutFlow.setCallback(callback);
        }

        checkoutFlow.startCheckout();
    }

    private void onNavigationClick(View navigationView) {
        bottomSheet.dismiss();
    }

    /**
     * Builds the last sheet: provider and product text, optional description, address and courier
     * or plain price, the provider check panel, the priced quantity, the payment method, the SMS
     * bill option, and the submit and coupon controls. It reads product and checkoutConfig, and
     * reads courier whenever an address is set.
     */
    private void showOrderSummary() {
        View sheetView = View.inflate(activity, R.layout.sheet_order_summary, null);
        TextView titleView = sheetView.findViewById(R.id.title);
        titleView.setText(R.string.transaction_details);

        sheetView.findViewById(R.id.close_button).setOnClickListener(this::onCloseClick);

        if (favoriteListener != null) {
            ImageButton favoriteButton = sheetView.findViewById(R.id.favorite_button);

            // Counts favorites rows for this voucher. Any row marks it as a favorite.
            long count = DatabaseUtils.queryNumEntries(database, "favorites",
                    "voucher_id=" + product.getVoucherId(), null);
            favorited = count != 0;

            // The filled icon is set only for a favorite. Otherwise the layout's own icon stays.
            if (favorited) {
                favoriteButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.baseline_favorite_24));
            }

            favoriteButton.setVisibility(View.VISIBLE);
            favoriteButton.setOnClickListener(v -> toggleFavorite(favoriteButton, v));
        }

        ImageView productImage = sheetView.findViewById(R.id.product_image);
        if (productIcon != null) {
            productImage.setImageDrawable(productIcon);
        } else {
            productImage.setVisibility(View.GONE);
        }

        TextView providerTitle = sheetView.findViewById(R.id.provider_title);
        TextView productTitleView = sheetView.findViewById(R.id.product_title);
        TextView productNameView = sheetView.findViewById(R.id.product_name);
        TextView priceValue = sheetView.findViewById(R.id.price);
        TextView customerIdView = sheetView.findViewById(R.id.customer_id);
        TextView phoneNumberView = sheetView.findViewById(R.id.phone_number);

        providerTitle.setText(checkoutConfig.getTitle());
        TextView serviceLabel = sheetView.findViewById(R.id.service_label);
        serviceLabel.setText(checkoutConfig.getSubtitle());
        productTitleView.setText(product.getTitle());
        TextView productLabelView = sheetView.findViewById(R.id.product_label);
        productLabelView.setText(checkoutConfig.getProductLabel());
        productNameView.setText(product.getName());

        String productDescription = apiClient.getProductDescription(product.getProductId(), product.getVoucherId());
        // The description block appears only for non-empty HTML from apiClient.
        if (productDescription != null && !productDescription.isEmpty()) {
            WebView webView = sheetView.findViewById(R.id.description_content);
            // A link tap closes the sheet and opens the URL through apiClient, and returning true
            // keeps the WebView from navigating.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, @NonNull String url) {
                    bottomSheet.dismiss();
                    apiClient.openUrl(url);
                    return true;
                }
            });

            apiClient.loadHtml(activity, webView, productDescription, null);
            sheetView.findViewById(R.id.description_layout).setVisibility(View.VISIBLE);
        }

        TextView totalView;
        if (shippingAddress != null) {
            TextView recipientNameView = sheetView.findViewById(R.id.recipient);
            recipientNameView.setText(shippingAddress.getName());
            TextView recipientPhoneView = sheetView.findViewById(R.id.phone);
            recipientPhoneView.setText(shippingAddress.getPhone());

            // Single-line address made of street, city, " - ", province and postal code, e.g. "12
            // Main St Springfield - North 12345".
            String address = shippingAddress.getAddress() + " " + shippingAddress.getCity() + " - " + shippingAddress.getProvince() + " " + shippingAddress.getPostalCode();
            TextView recipientAddressView = sheetView.findViewById(R.id.address);
            recipientAddressView.setText(address);

            TextView courierNameView = sheetView.findViewById(R.id.courier_name);
            courierNameView.setText(courier.getName());
            TextView courierCostView = sheetView.findViewById(R.id.courier_cost);
            courierCostView.setText(courier.getCostText());
            TextView courierEtdView = sheetView.findViewById(R.id.courier_etd);
            courierEtdView.setText(courier.getEstimate().substring(5));

            totalView = sheetView.findViewById(R.id.total);
            // For orders that ship, the total is the courier's payment amount text instead of the
            // product price.
            totalView.setText(courier.getPaymentAmountText());
        } else {
            sheetView.findViewById(R.id.address_container).setVisibility(View.GONE);
            totalView = sheetView.findViewById(R.id.total);
            totalView.setText(product.getPriceText());
        }

        // Tracks whether a check panel has been started, so the later branches start at most one.
        TransactionPoller transactionPoller = null;

        // Check panels and the ID and phone rows apply only to products that don't ship. Orders
        // that ship hide both rows.
        if (product.getShippingMode() == 0) {
            ProviderRequest checkRequest = apiClient.getCheckRequest(product.getProviderId(), product.getVoucherId());

            // Carried billing details are shown as they are, without a new check.
            if (billingDetails != null) {
                transactionPoller = new TransactionPoller(activity, sheetView, checkRequest);
                transactionPoller.showResult(billingDetails);
            } else if (checkRequest != null) {
                transactionPoller = new TransactionPoller(activity, sheetView, checkRequest);
                transactionPoller.startPolling(customerId, phoneNumber);
            } else {
                // With no provider check configured, a placeholder request keyed "customer_id" is
                // built. It is used only if the product has a customer or phone check ID below.
                checkRequest = new ProviderRequest();
                checkRequest.setProviderId(product.getProviderId());
                checkRequest.setVoucherId(product.getVoucherId());
                checkRequest.setId("");
                checkRequest.setKey("customer_id");
            }

            if (checkoutConfig.getCustomerIdLabel() != null) {
                customerIdView.setText(customerId);
                TextView customerIdLabelView = sheetView.findViewById(R.id.customer_id_label);
                customerIdLabelView.setText(checkoutConfig.getCustomerIdLabel());

                // The product's customer check ID replaces the placeholder's empty ID before
                // polling starts.
                if (transactionPoller == null && product.getCustomerCheckId() != null) {
                    checkRequest.setId(product.getCustomerCheckId());
                    transactionPoller = new TransactionPoller(activity, sheetView, checkRequest);
                    transactionPoller.startPolling(customerId, phoneNumber);
                }
            } else {
                ((LinearLayout) customerIdView.getParent().getParent()).setVisibility(View.GONE);
            }

            if (checkoutConfig.isPhoneRequired()) {
                phoneNumberView.setText(phoneNumber);

                // Reached only when no panel has started yet, so a phone check never runs
                // alongside a customer check.
                if (transactionPoller == null && product.getPhoneCheckId() != null) {
                    checkRequest.setId(product.getPhoneCheckId());
                    new TransactionPoller(activity, sheetView, checkRequest).startPolling(customerId, phoneNumber);
                }
            } else {
                ((LinearLayout) phoneNumberView.getParent().getParent()).setVisibility(View.GONE);
            }
        } else {
            ((LinearLayout) customerIdView.getParent().getParent()).setVisibility(View.GONE);
            ((LinearLayout) phoneNumberView.getParent().getParent()).setVisibility(View.GONE);
        }

        // Above 1, price 10000 with quantity 3 shows as the formatted 10000, " x 3 = ", then the
        // formatted 30000. Otherwise the product's own price text is shown.
        if (quantity > 1) {
            priceValue.setText(apiClient.formatPrice(product.getPrice()) + " x " + quantity + " = " + apiClient.formatPrice(product.getPrice() * quantity));
        } else {
            priceValue.setText(product.getPriceText());
        }

        ArrayList<PaymentMethod> paymentMethods = apiClient.getPaymentMethods();
        // With no payment methods, the order uses "balance" and the payment row is hidden.
        if (paymentMethods.isEmpty()) {
            paymentMethod = "balance";
            sheetView.findViewById(R.id.balance).setVisibility(View.GONE);
        } else {
            // mapMethods holds both code-to-name and name-to-code entries, so one map answers
            // either lookup.
            final Map<String, String> mapMethods = new HashMap<>();
            final ArrayList<String> availableMethods = new ArrayList<>();

            for (int index = 0; index < paymentMethods.size(); index++) {
                PaymentMethod method = paymentMethods.get(index);

                mapMethods.put(method.getCode(), method.getName());
                mapMethods.put(method.getName(), method.getCode());

                if (method.isEnabled()) {
                    availableMethods.add(method.getName());
                }
            }

            paymentMethod = "balance";
            TextView paymentMethodView = sheetView.findViewById(R.id.balance);
            paymentMethodView.setText(mapMethods.get(paymentMethod));

            // The change button is wired unless the only enabled method is balance itself. For
            // example, with enabled ["Balance"] and "balance" mapped to "Balance", the row is
            // hidden because there is nothing to switch to.
            if (availableMethods.size() != 1 || !availableMethods.get(0).equals(mapMethods.get(paymentMethod))) {
                View selectPaymentMethodButton = sheetView.findViewById(R.id.change_payment_method);

                selectPaymentMethodButton.setOnClickListener(v -> onChangePaymentMethodClick(paymentMethods, paymentMethodView, v));
            } else {
                sheetView.findViewById(R.id.balance).setVisibility(View.GONE);
            }
        }

        MaterialCheckBox sendBill = sheetView.findViewById(R.id.send_bill);
        TextInputEditText phoneField = sheetView.findViewById(R.id.sms_phone);
        TextInputLayout phoneLayout = (TextInputLayout) phoneField.getParent().getParent();
        MaterialButton submitButton = sheetView.findViewById(R.id.submit_button);

        // Disabled only when the product does not ship and a required phone or customer ID is still
        // empty. That state arises when skipDetailsForm let startCheckout bypass the details form.
        submitButton.setEnabled(!(((phoneNumber.isEmpty() && checkoutConfig.isPhoneRequired()) ||
                (checkoutConfig.getCustomerIdLabel() != null && customerId.isEmpty())) &&
                product.getShippingMode() == 0));

        // The label follows the product ID prefix ("rental" or "sewa", then "donasi") or the
        // lower-cased name prefix ("cek", then "bayar"). Otherwise the layout's label stays.
        if (this.product.getProductId().startsWith("rental") || this.product.getProductId().startsWith("sewa")) {
            submitButton.setText(R.string.action_rent);
        } else if (this.product.getProductId().startsWith("donasi")) {
            submitButton.setText(R.string.action_donate);
        } else if (this.product.getName().toLowerCase().startsWith("cek")) {
            submitButton.setText(R.string.action_check);
        } else if (this.product.getName().toLowerCase().startsWith("bayar")) {
            submitButton.setText(R.string.action_pay);
        }

        submitButton.setOnClickListener(v -> onSubmitClick(sendBill, phoneField, phoneLayout, v));

        // Any status other than 1 relabels the button and disables it, overriding the enable rule
        // above.
        if (product.getStatus() != 1) {
            submitButton.setText(activity.getString(R.string.closed));
            submitButton.setEnabled(false);
        }

        TextView couponView = sheetView.findViewById(R.id.coupon);
        if (selectedCoupon != null) {
            couponView.setText(selectedCoupon.getCode());
        }
        // Tapping the coupon row goes through onCouponClick, which swaps this sheet for the coupon
        // sheet.
        couponView.setOnClickListener(this::onCouponClick);

        bottomSheet.setContentView(sheetView);
        // The show listener sets the peek height to the sheet's measured height.
        bottomSheet.setOnShowListener(dialogInterface -> expandBottomSheetForCheckout(sheetView, dialogInterface));
    }

    // The coupon sheet takes this same sheet; closing it comes back to the summary.
    private void onCouponClick(View v) {
        showCouponDialogNext = true;
        bottomSheet.dismiss();
        startCheckout();
    }

    /**
     * Dismissal triggers onSheetDismissed, which restarts the flow with the picked coupon.
     */
    private void onCouponSelected(CouponAdapter couponAdapter, int position) {
        selectedCoupon = couponAdapter.getItem(position);
        bottomSheet.dismiss();
    }

    /**
     * Runs a provider "check" request for the summary's check panel and shows its rows or message.
     * Like the outer flow, it counts seconds on its own Timer and repeats the request while the
     * answer has no result and the count is under the limit.
     */
    static class TransactionPoller {
        Activity activity;
        ProviderRequest checkRequest;
        LinearLayout container;
        LinearLayout detailsLayout;
        TextView messageView;
        LinearLayout resultsContainer;
        ProgressBar progressBar;
        /**
         * Seconds counter set to 1 by startPolling and advanced on the timer thread.
         */
        private int pollCount = 0;
        private Timer pollTimer;
        /**
         * Default limit for pollCount unless an answer carries "timeout".
         */
        private final int maxPolls = 10;
        String customerId;
        String phoneNumber;

        TransactionPoller(Activity activity, View sheetView, ProviderRequest providerRequest) {
            this.activity = activity;
            checkRequest = providerRequest;
            container = sheetView.findViewById(R.id.check_request_container);
            detailsLayout = sheetView.findViewById(R.id.details_container);
            messageView = sheetView.findViewById(R.id.message);
            resultsContainer = sheetView.findViewById(R.id.results);
            progressBar = sheetView.findViewById(R.id.progress_bar);
        }

        private void stopPolling() {
            if (pollTimer != null) {
                pollTimer.cancel();
                pollTimer.purge();
                pollTimer = null;
            }
        }

        /**
         * Shows the spinner and posts one check keyed by checkRequest.getKey(), e.g. key
         * "customer_id" gives "requests[customer_id][action]" = "check". An error, an unsuccessful
         * answer or an answer without the key hides the whole panel and stops the timer.
         */
        private void requestStatus() {
            detailsLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            container.setVisibility(View.VISIBLE);

            ApiClient apiClient = ApiClient.getInstance(activity);
            Map<String, String> request = apiClient.getDefaultParams();
            request.put("requests[" + checkRequest.getKey() + "][action]", "check");
            request.put("requests[" + checkRequest.getKey() + "][id]", checkRequest.getId());
            request.put("requests[" + checkRequest.getKey() + "][provider_id]", String.valueOf(checkRequest.getProviderId()));
            request.put("requests[" + checkRequest.getKey() + "][voucher_id]", String.valueOf(checkRequest.getVoucherId()));
            request.put("requests[" + checkRequest.getKey() + "][customer_id]", customerId == null ? "" : customerId);
            request.put("requests[" + checkRequest.getKey() + "][phone_number]", phoneNumber == null ? "" : phoneNumber);

            new ApiRequest(activity).post(apiClient.getUrl("get"), request, new ApiRequest.ApiResponseCallback() {
                @Override
                public void onError(String error) {
                    container.setVisibility(View.GONE);
                    stopPolling();
                }

                @Override
                public void onSuccess(String responseBody) {
                    // A zero count hides the panel without reading the answer.
                    if (pollCount == 0) {
                        container.setVisibility(View.GONE);
                        stopPolling();
                        return;
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        if (jsonObject.getBoolean("success")) {
                            // The per-check answer sits under the same key the request used.
                            if (jsonObject.has(checkRequest.getKey())) {
                                jsonObject = jsonObject.getJSONObject(checkRequest.getKey());
                                if (jsonObject.getBoolean("success")) {
                                    // A results array takes precedence over a result string. An
                                    // empty result string means the check is not ready yet.
                                    if (jsonObject.has("results") && jsonObject.get("results") instanceof JSONArray) {
                                        stopPolling();
                                        showResult(jsonObject.getJSONArray("results"));
                                        return;
                                    } else if (!jsonObject.getString("result").isEmpty()) {
                                        stopPolling();
                                        showResult(jsonObject.getString("result"));
                                        return;
                                    }

                                    // The server may replace the default limit with "timeout".
                                    // With the default 10, checks repeat for about eight seconds.
                                    int maxPolls = TransactionPoller.this.maxPolls;
                                    if (jsonObject.has("timeout")) {
                                        maxPolls = jsonObject.getInt("timeout");
                                    }
                                    // Requests repeat back to back, and only the timer-driven
                                    // pollCount ends them.
                                    if (pollCount < maxPolls) {
                                        requestStatus();
                                        return;
                                    } else {
                                        container.setVisibility(View.GONE);
                                    }
                                } else {
                                    container.setVisibility(View.GONE);
                                }
                            } else {
                                container.setVisibility(View.GONE);
                            }
                        } else {
                            container.setVisibility(View.GONE);
                        }

                        // Every branch that doesn't return above ends the counter here.
                        stopPolling();
                    } catch (JSONException ignored) {
                        container.setVisibility(View.GONE);
                        stopPolling();
                    }
                }
            });
        }

        /**
         * Stores a null ID or phone as empty, starts the one-second counter at 1 and sends the
         * first request.
         */
        void startPolling(String customerId, String phoneNumber) {
            this.customerId = customerId == null ? "" : customerId;
            this.phoneNumber = phoneNumber == null ? "" : phoneNumber;

            pollCount = 1;
            pollTimer = new Timer();
            pollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    pollCount++;
                }
            }, 0, 1000);
            requestStatus();
        }

        /**
         * Accepts a non-empty JSONArray of [label, value] pairs, rendered as rows, or a non-empty
         * String, rendered as HTML. Anything else, or a row that fails to parse, hides the panel.
         */
        void showResult(Object results) {
            progressBar.setVisibility(View.GONE);
            if (results instanceof JSONArray && ((JSONArray) results).length() > 0) {
                messageView.setVisibility(View.GONE);
                // Old rows are removed so a repeated call doesn't add rows twice.
                resultsContainer.removeAllViews();

                try {
                    for (int index = 0; index < ((JSONArray) results).length(); index++) {
                        JSONArray item = ((JSONArray) results).getJSONArray(index);

                        View rowView = View.inflate(activity, R.layout.item_transaction_detail, null);
                        TextView labelView = rowView.findViewById(R.id.label);
                        labelView.setText(item.getString(0));
                        TextView valueView = rowView.findViewById(R.id.value);
                        valueView.setText(item.getString(1));

                        resultsContainer.addView(rowView);
                    }

                    resultsContainer.setVisibility(View.VISIBLE);
                    detailsLayout.setVisibility(View.VISIBLE);
                    container.setVisibility(View.VISIBLE);

                    return;
                } catch (JSONException ignored) {
                }
            } else if (results instanceof String && !((String) results).isEmpty()) {
                resultsContainer.setVisibility(View.GONE);
                // Uses FROM_HTML_MODE_LEGACY on API 24 and up, and the one-argument form before
                // it.
                messageView.setText((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Html.fromHtml((String) results, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml((String) results));
                messageView.setVisibility(View.VISIBLE);
                detailsLayout.setVisibility(View.VISIBLE);
                container.setVisibility(View.VISIBLE);

                return;
            }

            container.setVisibility(View.GONE);
        }
    }

    /**
     * Empty text clears the coupon. A code different from the selected one builds a CouponItem
     * with an empty ref ID, name and description, while the same code keeps the selected item with
     * its ref ID. The dismissal then restarts the flow.
     */
    private void applyCouponCode(EditText couponInput, View v) {
        String couponCode = couponInput.getText().toString();

        if (!couponCode.isEmpty()) {
            if (selectedCoupon == null || !selectedCoupon.getCode().equals(couponCode)) {
                selectedCoupon = new CouponAdapter.CouponItem()
                        .setCode(couponInput.getText().toString())
                        .setRefId("")
                        .setName("")
                        .setDescription("")
                        .setEnabled(true);
            }
        } else {
            selectedCoupon = null;
        }

        bottomSheet.dismiss();
    }

    /**
     * Asks for a PIN in an OtpDialog. Submitting puts it under "pin" and calls submitRequest
     * again, which then goes past the prompt. Cancelling only closes the dialog, so the order is
     * not sent.
     */
    private void requestPin(Map<String, String> request) {
        new OtpDialog(activity)
                .setListener(new OtpDialog.OtpListener() {
                    @Override
                    public void onSubmit(OtpDialog dialog, String pin) {
                        dialog.dismissDialog();
                        request.put("pin", pin);
                        submitRequest(request);
                    }

                    @Override
                    public void onCancel(OtpDialog dialog) {
                        dialog.dismissDialog();
                    }
                })
                .show();
    }

    /**
     * Runs when the coupon sheet shows. It sets the peek height to the content height, wires the
     * close, list and apply handlers, then requests coupons for the current product, customer,
     * phone, quantity, courier and payment. CouponCallback fills the list from the answer.
     */
    private void setupCouponSheet(View sheetView, Toolbar toolbar, CouponAdapter couponAdapter, MaterialButton applyButton, EditText couponInput, LinearLayout loadingIndicator, TextView couponNotice, DialogInterface dialogInterface) {
        FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(sheetView.getHeight());
        }

        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));
        couponAdapter.setOnItemClickListener(position -> onCouponSelected(couponAdapter, position));
        applyButton.setOnClickListener(v -> applyCouponCode(couponInput, v));

        Map<String, String> params = apiClient.getDefaultParams();
        params.put("requests[coupon][product]", String.valueOf(product.getProductId()));
        params.put("requests[coupon][provider_id]", String.valueOf(product.getProviderId()));
        params.put("requests[coupon][voucher_id]", String.valueOf(product.getVoucherId()));
        params.put("requests[coupon][phone_number]", phoneNumber == null ? "" : phoneNumber);
        params.put("requests[coupon][customer_id]", (customerId != null && !customerId.isEmpty()) ? customerId : "");
        params.put("requests[coupon][quantity]", quantity == 0 ? "1" : String.valueOf(quantity));
        params.put("requests[coupon][courier]", courier != null ? courier.getId() : "");
        params.put("requests[coupon][payment]", paymentMethod != null ? paymentMethod : "");

        new ApiRequest(activity).post(apiClient.getUrl("get"), params, new CouponCallback(this, dialogInterface, loadingIndicator, couponNotice, couponAdapter));
    }

    /**
     * Prefills the product's minimum quantity. Both the keyboard Done action and the next button
     * check the value against min..max and restart the flow with it.
     */
    private void showQuantityDialog() {
        View sheetView = View.inflate(activity, R.layout.sheet_quantity_input, null);
        TextInputEditText quantityInput = sheetView.findViewById(R.id.quantity);

        quantityInput.setText(String.valueOf(product.getMinQuantity()));
        // Places the cursor after the first character of the prefilled number.
        quantityInput.setSelection(1);

        TextInputLayout quantityLayout = (TextInputLayout) quantityInput.getParent().getParent();
        // The range error text, with {MIN} and {MAX} replaced by the product's limits, e.g. 1 and
        // 50.
        final String quantityRangeError = activity.getString(R.string.error_quantity_invalid).replace("{MIN}", String.valueOf(product.getMinQuantity())).replace("{MAX}", String.valueOf(product.getMaxQuantity()));

        quantityInput.setOnEditorActionListener((v, actionId, event) -> onQuantityEditorDone(quantityInput, quantityLayout, quantityRangeError, v, actionId, event));

        FloatingActionButton nextButton = sheetView.findViewById(R.id.next_button);
        nextButton.setColorFilter(Color.WHITE);

        // The next button is hidden while the keyboard is visible.
        KeyboardWatcher.observe(activity, keyboardVisible -> setFabVisibleForQuantity(nextButton, keyboardVisible));
        nextButton.setOnClickListener(v -> applyQuantity(quantityInput, quantityLayout, quantityRangeError, v));

        bottomSheet.setContentView(sheetView);
        bottomSheet.setOnShowListener(dialogInterface -> configureQuantitySheet(sheetView, dialogInterface));
    }

    private void onBackClick(View v) {
        bottomSheet.dismiss();
    }

    /**
     * Lists saved addresses, newest id first. Picking one stores it, closes the sheet and fetches
     * shipping costs, which leads to the courier picker.
     */
    private void showAddressList() {
        View sheetView = View.inflate(activity, R.layout.sheet_shipping_address, null);
        RecyclerView recyclerView = sheetView.findViewById(R.id.list);

        ArrayList<ShippingAddress> addressList = new ArrayList<>();
        Cursor cursor = database.rawQuery("select * from shipping_address order by id desc", null);

        // Loops rowCount times with moveToNext, so an empty table gives no rows and an empty list.
        int rowCount = cursor.getCount();
        cursor.moveToFirst();

        for (int i = 0; i < rowCount; i++) {
            ShippingAddress address = new ShippingAddress();
            address.setId(cursor.getInt(cursor.getColumnIndex("id")));
            address.setName(cursor.getString(cursor.getColumnIndex("name")));
            address.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
            address.setProvinceId(cursor.getInt(cursor.getColumnIndex("province_id")));
            address.setProvince(cursor.getString(cursor.getColumnIndex("province")));
            address.setCityId(cursor.getInt(cursor.getColumnIndex("city_id")));
            address.setCity(cursor.getString(cursor.getColumnIndex("city")));
            address.setPostalCode(cursor.getString(cursor.getColumnIndex("postal_code")));
            address.setAddress(cursor.getString(cursor.getColumnIndex("address")));

            addressList.add(address);

            cursor.moveToNext();
        }

        cursor.close();

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        RecyclerView.Adapter<AddressViewHolder> adapter = new RecyclerView.Adapter<AddressViewHolder>() {
            @NonNull
            @Override
            public AddressViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shipping_address, parent, false);
                return new AddressViewHolder(item);
            }

            @Override
            public void onBindViewHolder(@NonNull AddressViewHolder holder, int position) {
                ShippingAddress address = addressList.get(position);

                if (position == 0) {
                    holder.rootView.setVisibility(View.VISIBLE);
                } else {
                    holder.rootView.setVisibility(View.GONE);
                }

                holder.recipientView.setText(address.getName());
                holder.phoneView.setText(address.getPhone());

                String detailedAddress = address.getAddress() + ", " + address.getCity() + ", " + address.getProvince() + " " + address.getPostalCode();
                holder.addressView.setText(detailedAddress);

                holder.itemView.setOnClickListener(v -> selectAddress(address, v));
            }

            // shippingAddress is set before fetchShippingCosts, which reads its province, city and
            // postal code.
            private void selectAddress(ShippingAddress address, View v) {
                shippingAddress = address;
                bottomSheet.dismiss();
                fetchShippingCosts();
            }

            @Override
            public int getItemCount() {
                return addressList.size();
            }
        };

        recyclerView.setAdapter(adapter);

        sheetView.findViewById(R.id.cancel_button).setOnClickListener(this::onCancelClick);
        sheetView.findViewById(R.id.primary_button).setOnClickListener(this::onAddAddressButton);

        bottomSheet.setContentView(sheetView);
        bottomSheet.setOnShowListener(dialogInterface -> expandBottomSheetForAddresses(sheetView, dialogInterface));
    }

    private void onAddAddressClick(View v) {
        bottomSheet.dismiss();
        activity.startActivity(new Intent(activity, ShippingAddressActivity.class).putExtra("add", true));
    }

    /**
     * Sets the sheet's peek height to the content's measured height when it shows, so the whole
     * content is visible.
     */
    private static void expandBottomSheet(View sheetView, DialogInterface dialogInterface) {
        FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(sheetView.getHeight());
        }
    }

    private void onCloseClick(View v) {
        bottomSheet.dismiss();
    }

    /**
     * Flips the favorite in both the favorites table and the icon, shows a message bar, then tells
     * favoriteListener. The listener is set whenever this runs, because the button is wired only
     * then.
     */
    private void toggleFavorite(ImageButton favoriteButton, View v) {
        int messageRes;

        if (favorited) {
            favorited = false;
            // Deletes every favorites row for this voucher, matching the count used in
            // showOrderSummary.
            database.delete("favorites", "voucher_id=" + product.getVoucherId(), null);
            favoriteButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.baseline_favorite_border_24));
            messageRes = R.string.favorite_removed;
        } else {
            favorited = true;

            ContentValues values = new ContentValues();
            values.put("product_id", product.getProductId());
            values.put("provider_id", product.getProviderId());
            values.put("voucher_id", product.getVoucherId());

            database.insert("favorites", null, values);

            favoriteButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.baseline_favorite_24));
            messageRes = R.string.favorite_added;
        }

        MessageBar.make(activity, activity.getString(messageRes), Snackbar.LENGTH_LONG, MessageBar.TYPE_INFO).show();
        favoriteListener.onFavoriteChanged(product.getVoucherId(), favorited);
    }

    private void onChangePaymentMethodClick(ArrayList<PaymentMethod> paymentMethods, TextView paymentMethodView, View v) {
        showPaymentMethodPicker(paymentMethods, paymentMethodView);
    }

    /**
     * With send-bill checked, the SMS phone must have at least 8 characters, so "0812345" (7)
     * shows the error and nothing is sent. The voucher ID is the product's either way.
     */
    private void onSubmitClick(MaterialCheckBox sendBill, TextInputEditText phoneField, TextInputLayout phoneLayout, View v) {
        int voucherId;
        String phoneNumberValue = "";

        if (sendBill.isChecked()) {
            if (phoneField.getText() == null || phoneField.getText().toString().length() < 8) {
                phoneLayout.setError(activity.getString(R.string.error_phone_invalid));
                phoneLayout.setErrorEnabled(true);
                return;
            }

            voucherId = product.getVoucherId();
            phoneNumberValue = phoneField.getText().toString();
        } else {
            voucherId = product.getVoucherId();
        }

        submitTransaction(voucherId, phoneNumberValue);
    }

    /**
     * Same peek-height setup as expandBottomSheet, for the summary sheet.
     */
    private static void expandBottomSheetForCheckout(View sheetView, DialogInterface dialogInterface) {
        FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(sheetView.getHeight());
        }
    }

    private static void setFabVisible(FloatingActionButton button, boolean keyboardVisible) {
        button.setVisibility(keyboardVisible ? View.GONE : View.VISIBLE);
    }

    /**
     * Checks the customer ID when the config has a label, then the phone when required. Only the
     * first failing field shows an error. Accepted values are stored and a new flow starts, and
     * customerId takes the name field's text whenever that text is non-null.
     */
    private void onNextClick(TextInputEditText nameInput, TextInputEditText phoneInput, TextInputLayout nameLayout, TextInputLayout phoneLayout, View v) {

        CharSequence name = nameInput.getText();
        CharSequence phone = phoneInput.getText();

        if (checkoutConfig.getCustomerIdLabel() != null && (name == null || name.length() == 0)) {
            nameLayout.setError(activity.getString(R.string.error_field_required).replace("{FIELD}", checkoutConfig.getCustomerIdLabel()));
            return;
        } else if (checkoutConfig.isPhoneRequired() && (phone == null || phone.length() == 0)) {
            phoneLayout.setError(activity.getString(R.string.error_field_required).replace("{FIELD}", activity.getString(R.string.phone_number)));
            phoneLayout.setErrorEnabled(true);
            return;
        }

        if (checkoutConfig.isPhoneRequired()) {
            phoneNumber = (phone == null) ? "" : phone.toString();
        }

        if (name != null) {
            customerId = name.toString();
        }

        recreateCheckout();
    }

    /**
     * Forces the keyboard open with resize and sets the peek height for the details form.
     */
    private static void configureSheetOnShow(View sheetView, DialogInterface dialogInterface) {
        BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(sheetView.getHeight());
        }
    }

    /**
     * Wired only when a callback exists, so callback is non-null here.
     */
    private void pickNameContact(TextInputEditText nameInput, View v) {
        callback.onPickNameContact(nameInput);
    }

    private void pickPhoneContact(TextInputEditText phoneInput, View v) {
        callback.onPickPhoneContact(phoneInput);
    }

    /**
     * Same checks as onNextClick, run by the keyboard's Done action on the phone field. Returning
     * false lets the editor's default handling continue.
     */
    private boolean onCheckoutEditorDone(TextInputEditText nameInput, TextInputEditText phoneInput, TextInputLayout nameLayout, TextInputLayout phoneLayout, TextView phoneView, int actionId, KeyEvent event) {

        if (actionId == EditorInfo.IME_ACTION_DONE) {
            CharSequence name = nameInput.getText();
            CharSequence phone = phoneInput.getText();

            if (checkoutConfig.getCustomerIdLabel() != null && (name == null || name.length() == 0)) {
                nameLayout.setError(activity.getString(R.string.error_field_required).replace("{FIELD}", checkoutConfig.getCustomerIdLabel()));
            } else if (checkoutConfig.isPhoneRequired() && (phone == null || phone.length() == 0)) {
                phoneLayout.setError(activity.getString(R.string.error_field_required).replace("{FIELD}", activity.getString(R.string.phone_number)));
                phoneLayout.setErrorEnabled(true);
            } else {
                if (checkoutConfig.isPhoneRequired()) {
                    phoneNumber = (phone != null) ? phone.toString() : "";
                }

                if (name != null) {
                    customerId = name.toString();
                }

                recreateCheckout();
            }
        }

        return false;
    }

    /**
     * Keyboard counterpart of applyQuantity. It returns false so the editor's default action still
     * runs.
     */
    private boolean onQuantityEditorDone(TextInputEditText quantityInput, TextInputLayout quantityLayout, String quantityRangeError, TextView quantityView, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            CharSequence quantityValue = quantityInput.getText();

            // Empty text fails before any parsing, and text that is not a whole number in int range
            // fails the range check. An accepted value lies within min..max and rebuilds the flow
            // with it.
            if (quantityValue == null || quantityValue.length() == 0 || parseQuantity(quantityValue) < product.getMinQuantity() || parseQuantity(quantityValue) > product.getMaxQuantity()) {
                quantityLayout.setError(quantityRangeError);
                quantityLayout.setErrorEnabled(true);
            } else {
                quantity = Integer.parseInt(quantityValue.toString());
                recreateCheckout();
            }
        }

        return false;
    }

    // Text that is not a whole number in int range counts as below any minimum.
    private static int parseQuantity(CharSequence quantityValue) {
        try {
            return Integer.parseInt(quantityValue.toString());
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }

    private static void setFabVisibleForQuantity(FloatingActionButton button, boolean keyboardVisible) {
        button.setVisibility(keyboardVisible ? View.GONE : View.VISIBLE);
    }

    /**
     * Next-button counterpart of onQuantityEditorDone. For example, with min 1 and max 5, "0" and
     * "abc" show the error and "3" restarts with quantity 3.
     */
    private void applyQuantity(TextInputEditText quantityInput, TextInputLayout quantityLayout, String quantityRangeError, View v) {
        CharSequence quantityValue = quantityInput.getText();

        if (quantityValue == null || quantityValue.length() == 0 || parseQuantity(quantityValue) < product.getMinQuantity() || parseQuantity(quantityValue) > product.getMaxQuantity()) {
            quantityLayout.setError(quantityRangeError);
            quantityLayout.setErrorEnabled(true);
        } else {
            quantity = Integer.parseInt(quantityValue.toString());
            recreateCheckout();
        }
    }

    /**
     * Forces the keyboard open with resize and sets the peek height for the quantity sheet.
     */
    private static void configureQuantitySheet(View sheetView, DialogInterface dialogInterface) {
        BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(sheetView.getHeight());
        }
    }

    private void onCancelClick(View v) {
        bottomSheet.dismiss();
    }

    private void onAddAddressButton(View v) {
        bottomSheet.dismiss();
        Intent intent = new Intent(activity, ShippingAddressActivity.class);
        activity.startActivity(intent.putExtra("add", true));
    }

    /**
     * Same peek-height setup as expandBottomSheet, for the address list.
     */
    private static void expandBottomSheetForAddresses(View sheetView, DialogInterface dialogInterface) {
        FrameLayout bottomSheetLayout = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
        if (bottomSheetLayout != null) {
            BottomSheetBehavior.from(bottomSheetLayout).setPeekHeight(sheetView.getHeight());
        }
    }

    /**
     * Entry point for posting. It asks for a PIN first when apiClient requires one and the map has
     * none yet, and requestPin comes back here with "pin" set.
     */
    public void submitRequest(Map<String, String> request) {
        if (apiClient.isPinRequired() && !request.containsKey("pin")) {
            requestPin(request);
        } else {
            postOrder(request);
        }
    }

    public void setBillingDetails(Object billingDetails) {
        this.billingDetails = billingDetails;
    }

    public void setCustomerId(String customerId) {
        // null becomes empty so the isEmpty checks in startCheckout and showOrderSummary can run.
        this.customerId = customerId == null ? "" : customerId;
    }

    public void setPrefillCustomerId(String prefillCustomerId) {
        this.prefillCustomerId = prefillCustomerId;
    }

    public void setEndIconDrawable(Drawable endIcon) {
        this.endIconDrawable = endIcon;
    }

    /**
     * Lets startCheckout go on to the summary with a required ID or phone still empty, where
     * submit then starts disabled.
     */
    public void setSkipDetailsForm(boolean skipDetailsForm) {
        this.skipDetailsForm = skipDetailsForm;
    }

    public void setFavoriteListener(FavoriteListener listener) {
        this.favoriteListener = listener;
    }

    public void setProductIcon(Drawable productIcon) {
        this.productIcon = productIcon;
    }

    public void setCallback(CheckoutListener callback) {
        this.callback = callback;
    }

    // Keeps only digits and turns a leading "628" country prefix into the local "08" form
    public void setPhoneNumber(String phoneNumber) {
        // Values shorter than 3 characters are kept as they are, e.g. "08". Longer ones lose every
        // non-digit, so "+62 812-3456" becomes "628123456" and then "08123456".
        if (phoneNumber != null && phoneNumber.length() >= 3) {
            phoneNumber = phoneNumber.replaceAll("\\D", "");
            if (phoneNumber.startsWith("628")) {
                phoneNumber = "08" + phoneNumber.substring(3);
            }
        } else {
            phoneNumber = (phoneNumber == null) ? "" : phoneNumber;
        }

        this.phoneNumber = phoneNumber;
    }

    public void setPrefillPhoneNumber(String prefillPhoneNumber) {
        this.prefillPhoneNumber = prefillPhoneNumber;
    }

    /**
     * Must be called before startCheckout, because it also loads checkoutConfig, which most steps
     * read.
     */
    public void setProduct(Product product) {
        this.product = product;
        checkoutConfig = apiClient.getProductSettings(product.getProductId());
    }

    public void dismissSheet() {
        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
        }
    }

    /**
     * Picks the next step in this order: the coupon sheet if requested, then address setup if the
     * product ships and no address is saved. Next, when the quantity is in range or the max is at
     * most 1, it picks the details form, the address list or the summary, and otherwise the
     * quantity sheet. For example, with min 1, max 10 and quantity 0, the quantity sheet opens.
     */
    public void startCheckout() {
        // A product with a redirect URL skips every sheet. voucher_id, phone and customer_id
        // (URL-encoded) are appended with "&" when the URL already has a query, "?" otherwise.
        // For example, "pay?x=1" becomes "pay?x=1&voucher_id=7&phone=&customer_id=".
        if (product.getRedirectUrl() != null && !product.getRedirectUrl().isEmpty()) {
            apiClient.openUrl(product.getRedirectUrl() + ((product.getRedirectUrl().contains("?")) ? "&" : "?") + "voucher_id=" + product.getVoucherId() + "&phone=" + Uri.encode(phoneNumber == null ? "" : phoneNumber) + "&customer_id=" + Uri.encode(customerId != null ? customerId : ""));
        } else {
            if (showCouponDialogNext) {
                showCouponDialogNext = false;
                showCouponDialog();
            } else if (product.getShippingMode() != 0 && DatabaseUtils.queryNumEntries(database, "shipping_address") == 0) {
                showAddressSelector();
            } else if ((product.getMinQuantity() <= quantity && quantity <= product.getMaxQuantity()) || product.getMaxQuantity() <= 1) {
                // The details form appears only for products that don't ship and lack a required
                // phone or customer ID, unless skipDetailsForm is set.
                if (((phoneNumber.isEmpty() && checkoutConfig.isPhoneRequired()) || (checkoutConfig.getCustomerIdLabel() != null && customerId.isEmpty())) && product.getShippingMode() == 0 && !skipDetailsForm) {
                    showDetailsForm();
                } else if (product.getShippingMode() != 0 && shippingAddress == null) {
                    showAddressList();
                } else {
                    showOrderSummary();
                }
            } else {
                showQuantityDialog();
            }

            // Each branch above only fills the sheet; this call shows whichever content was set
            // last.
            bottomSheet.show();
        }
    }

    /**
     * Shows the customer-ID field when the config has a label and the phone field when it is
     * required, focusing the first one shown. Prefill values and contact-picker end icons are
     * applied when set.
     */
    private void showDetailsForm() {
        View sheetView = View.inflate(activity, R.layout.sheet_checkout_details, null);

        TextInputEditText nameInput = sheetView.findViewById(R.id.customer_id);
        TextInputLayout nameLayout = (TextInputLayout) nameInput.getParent().getParent();

        if (checkoutConfig.getCustomerIdLabel() != null) {
            nameLayout.setHint(checkoutConfig.getCustomerIdLabel());
            nameLayout.setVisibility(View.VISIBLE);

            if (endIconDrawable != null) {
                nameLayout.setEndIconDrawable(endIconDrawable);
            }

            nameLayout.setEndIconTintList(AppCompatResources.getColorStateList(activity, R.color.primary_dark));
            nameInput.requestFocus();
        }

        TextInputEditText phoneInput = sheetView.findViewById(R.id.phone_number);
        TextInputLayout phoneLayout = (TextInputLayout) phoneInput.getParent().getParent();

        if (!checkoutConfig.isPhoneRequired()) {
            phoneLayout.setVisibility(View.GONE);

            if (checkoutConfig.getCustomerIdLabel() != null) {
                // With the phone field hidden, the ID field gets the Done action.
                nameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        } else if (!nameInput.isFocused()) {
            phoneInput.requestFocus();
        }

        if (callback != null) {
            nameLayout.setEndIconOnClickListener(v -> pickNameContact(nameInput, v));
            phoneLayout.setEndIconOnClickListener(v -> pickPhoneContact(phoneInput, v));
        }

        if (prefillCustomerId != null) {
            nameInput.setText(prefillCustomerId);
            nameInput.setSelection(prefillCustomerId.length());
        }

        if (prefillPhoneNumber != null) {
            phoneInput.setText(prefillPhoneNumber);
            phoneInput.setSelection(prefillPhoneNumber.length());
        }

        phoneInput.setOnEditorActionListener((textView, actionId, event) ->
                onCheckoutEditorDone(nameInput, phoneInput, nameLayout, phoneLayout, textView, actionId, event));

        FloatingActionButton nextButton = sheetView.findViewById(R.id.next_button);
        nextButton.setColorFilter(Color.WHITE);

        KeyboardWatcher.observe(activity, keyboardVisible -> setFabVisible(nextButton, keyboardVisible));
        nextButton.setOnClickListener(v -> onNextClick(nameInput, phoneInput, nameLayout, phoneLayout, v));

        bottomSheet.setContentView(sheetView);
        bottomSheet.setOnShowListener(dialogInterface -> configureSheetOnShow(sheetView, dialogInterface));
    }

    /**
     * Holds one saved-address row's views for showAddressList.
     */
    static class AddressViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        private final TextView recipientView;
        private final TextView phoneView;
        private final TextView addressView;

        AddressViewHolder(@NonNull View view) {
            super(view);
            rootView = view.findViewById(R.id.root_view);
            recipientView = view.findViewById(R.id.recipient);
            phoneView = view.findViewById(R.id.phone);
            addressView = view.findViewById(R.id.address);
        }
    }

    /**
     * Holds one payment-method row's views, including the crossed check icon shown for disabled
     * methods.
     */
    static class PaymentViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        private final TextView methodNameView;
        private final ImageView checkView;

        PaymentViewHolder(@NonNull View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.root_view);
            methodNameView = itemView.findViewById(R.id.method_name);
            checkView = itemView.findViewById(R.id.check_crossed);
        }
    }

    /**
     * Holds one courier row's name, estimate and cost views.
     */
    static class CourierViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        private final TextView nameView;
        private final TextView etdView;
        private final TextView costView;

        CourierViewHolder(@NonNull View view) {
            super(view);
            rootView = view.findViewById(R.id.root_view);
            nameView = view.findViewById(R.id.method_name);
            etdView = view.findViewById(R.id.etd);
            costView = view.findViewById(R.id.cost);
        }
    }
}
