/*
 * Parses an inquiry's "items" array into products at construction and shows their names as a pick
 * list. The names and products arrays share indexes, so the picked row maps straight to its
 * product, which starts a new checkout. The picked flag links the click and dismiss handlers so
 * only one of the two paths runs.
 */
package app.checkout;

import A3.Product;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.w38s.TransactionDetailsActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the products that an inquiry offers by name. A pick opens the checkout for that product;
 * closing without a pick opens the details of the inquiry's transaction.
 */
public class ProductChoiceDialog {
    private final Activity activity;
    private final int transactionId;
    private final Product[] products;
    private final String[] names;
    /**
     * Picking a row also dismisses the dialog; this flag stops the dismiss handler from opening
     * the transaction details as well.
     */
    private boolean picked = false;

    /**
     * Throws JSONException if "items" is missing or if any item lacks voucher_id, so a dialog is
     * never built from partial data.
     */
    public ProductChoiceDialog(Activity activity, int transactionId, JSONObject productChoices) throws JSONException {
        this.activity = activity;
        this.transactionId = transactionId;

        JSONArray items = productChoices.getJSONArray("items");
        products = new Product[items.length()];
        names = new String[items.length()];

        for (int index = 0; index < items.length(); index++) {
            products[index] = Product.fromJson(activity, items.getJSONObject(index));
            // Kept parallel to products, so the index "which" given on click selects the matching
            // product.
            names[index] = products[index].getName();
        }
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setItems(names, (dialog, which) -> {
                    picked = true;
                    CheckoutFlow checkoutFlow = new CheckoutFlow(activity);
                    checkoutFlow.setProduct(products[which]);
                    checkoutFlow.startCheckout();
                })
                .setOnDismissListener(dialog -> {
                    if (!picked) {
                        // Reached for back, an outside tap or any other close without a pick; the
                        // transaction id is passed as the "id" extra.
                        activity.startActivity(new Intent(activity, TransactionDetailsActivity.class).putExtra("id", transactionId));
                    }
                })
                .show();
    }
}
