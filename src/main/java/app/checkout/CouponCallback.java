/*
 * Handles the answer to the coupon request that setupCouponSheet sends, and adds each returned
 * coupon to the sheet's CouponAdapter. It acts only while the sheet is still showing and hides the
 * loading layout once an answer arrives. It shows the notice view when at least one coupon came
 * back.
 */
package app.checkout;

import D3.ApiRequest;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import r3.CouponAdapter;

class CouponCallback implements ApiRequest.ApiResponseCallback {
    final CheckoutFlow checkoutFlow;
    final DialogInterface dialog;
    final LinearLayout loadingLayout;
    final TextView resultView;
    final CouponAdapter adapter;

    CouponCallback(CheckoutFlow checkoutFlow, DialogInterface dialogInterface, LinearLayout layoutLoading, TextView message, CouponAdapter couponAdapter) {
        this.checkoutFlow = checkoutFlow;
        dialog = dialogInterface;
        loadingLayout = layoutLoading;
        resultView = message;
        adapter = couponAdapter;
    }

    @Override
    public void onError(String message) {
        // An answer that arrives after the sheet closed changes nothing.
        if (((BottomSheetDialog) dialog).isShowing()) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSuccess(String responseBody) {
        if (((BottomSheetDialog) dialog).isShowing()) {
            try {
                JSONObject jsonObject = new JSONObject(responseBody);
                loadingLayout.setVisibility(View.GONE);

                // An outer success of false leaves the loading layout hidden and the list empty.
                if (jsonObject.getBoolean("success")) {
                    if (jsonObject.has("coupon")) {
                        JSONObject coupon = jsonObject.getJSONObject("coupon");

                        // Each item needs code, ref_id, name, description and enabled. A missing
                        // key throws, keeping the items added before it.
                        if (coupon.getBoolean("success")) {
                            JSONArray couponItems = coupon.getJSONArray("results");

                            if (couponItems.length() > 0) {
                                resultView.setVisibility(View.VISIBLE);

                                for (int index = 0; index < couponItems.length(); index++) {
                                    JSONObject couponItem = couponItems.getJSONObject(index);
                                    adapter.addItem(new CouponAdapter.CouponItem()
                                            .setCode(couponItem.getString("code"))
                                            .setRefId(couponItem.getString("ref_id"))
                                            .setName(couponItem.getString("name"))
                                            .setDescription(couponItem.getString("description"))
                                            .setEnabled(couponItem.getBoolean("enabled")));
                                }
                            }
                        }
                    } else if (((BottomSheetDialog) dialog).isShowing()) {
                        loadingLayout.setVisibility(View.GONE);
                    }
                }
            } catch (JSONException ignored) {
                loadingLayout.setVisibility(View.GONE);
            }
        }
    }
}
