/*
 * Drives the checkout steps against the local ApiServer, either from MainActivity or from a
 * CheckoutFlow built by the base class. It covers the product redirect, the details form with its
 * quantity, phone and customer-ID checks, the address and courier sheets, and the summary with
 * payment methods, the SMS bill, closed products, favourites and coupons. Each step is a dialog.
 * Tests fill fields with type(), press buttons with click() and read the newest dialog through
 * sheet(), so after each click the helpers address whichever sheet opened last. Parts that need
 * the server are awaited with waitFor or listIn. Addresses are inserted straight into the app's
 * SQLite database.
 */
package app.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import D3.AppDatabaseHelper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.w38s.R;
import com.w38s.ShippingAddressActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckoutStepsTest extends CheckoutTestBase {

    /**
     * A TextInputLayout wraps its EditText in an inner frame, so the layout is the field's
     * grandparent. Errors, hints and visibility are read on it.
     */
    static TextInputLayout layoutOf(int id) {
        return (TextInputLayout) view(id).getParent().getParent();
    }

    /**
     * The list is filled from a server answer, so this waits until at least one row has been
     * bound. A RecyclerView has only its laid-out rows as children, which is why the base class
     * uses a tall screen.
     */
    static RecyclerView listIn(android.app.Dialog dialog) {
        RecyclerView list = dialog.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    /**
     * A product with redirect_url skips the sheets. The app opens the URL with ACTION_VIEW and
     * appends voucher_id, phone and customer_id to its existing query, with empty values because
     * nothing was entered: "?x=1" becomes "?x=1&voucher_id=7&phone=&customer_id=". No dialog is
     * shown.
     */
    @Test
    public void redirectProductOpensItsUrlWithTheOrderValues() {
        launch("{\"voucher_id\":7,\"product_id\":\"pulsa\",\"redirect_url\":\"https://pay.example/p?x=1\"}");

        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://pay.example/p?x=1&voucher_id=7&phone=&customer_id=", opened.getDataString());
        assertNull(sheet());
    }

    @Test
    public void quantityOutsideTheRangeIsRefusedAndAnAcceptedOneIsPriced() {
        // Inserting the limits just before "price" gives the product min 2 and max 5. The quantity
        // field starts at the minimum.
        launch(PULSA.replace("\"price\"", "\"min_quantity\":2,\"max_quantity\":5,\"price\""));
        assertEquals("2", text(R.id.quantity));

        // Too many, too few and empty input each give the same range error, and the form stays on
        // this step.
        for (String wrong : new String[]{"6", "1", ""}) {
            type(R.id.quantity, wrong);
            click(R.id.next_button);
            assertEquals("Jumlah harus antara 2 sampai 5", layoutOf(R.id.quantity).getError().toString());
        }

        // Quantity 3 is accepted. The phone "+62 812-3456-7890" reaches the summary as
        // "081234567890". The price line multiplies the unit price: 10500 x 3 = 31500, shown as
        // "Rp 31.500".
        type(R.id.quantity, "3");
        click(R.id.next_button);
        type(R.id.phone_number, "+62 812-3456-7890");
        click(R.id.next_button);

        assertEquals("Rp 10.500 x 3 = Rp 31.500", text(R.id.price));
        assertEquals("081234567890", text(R.id.phone_number));
        // The phone check is answered asynchronously, so the test waits for the operator name in
        // the message before checking that the check-request container is shown.
        waitFor(() -> text(R.id.message).contains("Telkomsel"));
        assertShown(R.id.check_request_container, true);
    }

    /**
     * For the PLN product the form shows the customer-ID field, labelled "Nomor Meter", and hides
     * the phone field. An empty ID gives a required error. The summary shows the product and the
     * ID, and the rows of the customer lookup arrive from the server.
     */
    @Test
    public void detailsFormAsksTheCustomerIdAndTheSummaryLooksTheCustomerUp() {
        launch(PLN);
        assertEquals(View.VISIBLE, layoutOf(R.id.customer_id).getVisibility());
        assertEquals(View.GONE, layoutOf(R.id.phone_number).getVisibility());

        click(R.id.next_button);
        assertEquals("Nomor Meter wajib diisi", layoutOf(R.id.customer_id).getError().toString());

        type(R.id.customer_id, "12345678901");
        click(R.id.next_button);

        assertEquals("PLN", text(R.id.provider_title));
        assertEquals("Token listrik", text(R.id.service_label));
        assertEquals("Token 20.000", text(R.id.product_name));
        assertEquals("12345678901", text(R.id.customer_id));
        assertEquals("Nomor Meter", text(R.id.customer_id_label));
        assertShown(R.id.description_layout, true);
        // The phone field's layout is also gone on the summary for this product.
        assertEquals(View.GONE, ((View) view(R.id.phone_number).getParent().getParent()).getVisibility());
        // The result rows are flattened to "label=value;", so the awaited customer name may appear
        // in any row.
        LinearLayoutText results = () -> view(R.id.results);
        waitFor(() -> results.rows().contains("Budi Santoso"));
    }

    /**
     * group() is called again on every access, so rows() reads the current results view even after
     * the sheet rebuilds it. Each row must hold R.id.label and R.id.value; a row without them
     * throws, which waitFor treats as not yet true.
     */
    interface LinearLayoutText {
        android.view.ViewGroup group();

        default String rows() {
            StringBuilder text = new StringBuilder();
            for (int index = 0; index < group().getChildCount(); index++) {
                View row = group().getChildAt(index);
                text.append(((TextView) row.findViewById(R.id.label)).getText()).append('=')
                        .append(((TextView) row.findViewById(R.id.value)).getText()).append(';');
            }
            return text.toString();
        }
    }

    /**
     * The phone prefill fills the field. The field's end icon is passed to the host as
     * onPickPhoneContact. Clearing the field and pressing next gives the required error.
     */
    @Test
    public void detailsFormTakesPrefillsAndHandsItsEndIconsToTheHost() throws Exception {
        Host host = new Host();
        CheckoutFlow flow = flow(host(), PULSA, host);
        flow.setPrefillPhoneNumber("0812999");
        flow.startCheckout();
        idle();

        assertEquals("0812999", text(R.id.phone_number));
        layoutOf(R.id.phone_number).findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        assertEquals(List.of("phone contact"), host.events);

        type(R.id.phone_number, "");
        click(R.id.next_button);
        assertEquals("Nomor HP wajib diisi", layoutOf(R.id.phone_number).getError().toString());
    }

    /**
     * Writes a row directly into the shipping_address table. Phone, province, postal code and
     * street are fixed; the name and city vary per test.
     */
    static void saveAddress(String name, int cityId, String city) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("phone", "0812111");
        values.put("province_id", 9);
        values.put("province", "Jawa Barat");
        values.put("city_id", cityId);
        values.put("city", city);
        values.put("postal_code", "40111");
        values.put("address", "Jl. Mawar 2");
        new AppDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("shipping_address", null, values);
    }

    /**
     * SHOP ships (shipping_mode 1). With no saved address the sheet shows its empty view. Its
     * primary button starts ShippingAddressActivity with add=true and dismisses the sheet.
     */
    @Test
    public void withoutASavedAddressTheAddSheetOpensTheAddressScreen() {
        launch(SHOP);
        assertShown(R.id.empty_view, true);
        assertShown(R.id.list, false);

        click(R.id.primary_button);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ShippingAddressActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("add", false));
        assertFalse(sheet().isShowing());
    }

    /**
     * The address inserted last, "Budi", is listed first. Picking it replaces the bottom sheet
     * with a courier dialog. The summary then adds the courier cost to the price: 45000 + 18000 =
     * 63000, shown as "Rp 63.000". The address line joins street, city, province and postal code.
     */
    @Test
    public void shippingListsAddressesNewestFirstAndACourierCompletesTheSummary() {
        saveAddress("Ani", 151, "Jakarta");
        saveAddress("Budi", 444, "Bandung");
        launch(SHOP);
        click(R.id.next_button);

        RecyclerView addresses = listIn(sheet());
        assertEquals("Budi", ((TextView) addresses.getChildAt(0).findViewById(R.id.recipient)).getText().toString());
        addresses.getChildAt(0).performClick();

        // The courier dialog is not a BottomSheetDialog. That type check is how the wait tells it
        // apart from the address sheet, which also has R.id.list.
        waitFor(() -> sheet().findViewById(R.id.list) != null && !(sheet() instanceof BottomSheetDialog));
        RecyclerView couriers = listIn(sheet());
        View jne = couriers.getChildAt(0);
        assertEquals("JNE Reguler", ((TextView) jne.findViewById(R.id.method_name)).getText().toString());
        assertEquals("ETD: 2-3 hari", ((TextView) jne.findViewById(R.id.etd)).getText().toString());
        assertEquals("Rp 18.000", ((TextView) jne.findViewById(R.id.cost)).getText().toString());
        jne.performClick();
        idle();

        assertEquals("Budi", text(R.id.recipient));
        assertEquals("Jl. Mawar 2 Bandung - Jawa Barat 40111", text(R.id.address));
        assertEquals("JNE Reguler", text(R.id.courier_name));
        assertEquals("2-3 hari", text(R.id.courier_etd));
        assertEquals("Rp 63.000", text(R.id.total));
    }

    /**
     * For the address with city_id 999, the server refuses shipping, and its message is shown in
     * an alert.
     */
    @Test
    public void aShippingRefusalOfTheServerShowsItsMessage() {
        saveAddress("Ani", 999, "Nowhere");
        launch(SHOP);
        click(R.id.next_button);
        listIn(sheet()).getChildAt(0).performClick();

        waitFor(() -> sheet().findViewById(android.R.id.message) != null && text(android.R.id.message).equals("Kota tujuan tidak dilayani"));
    }

    /**
     * With the product renamed to start with "Cek", the submit button reads "Cek"; the default
     * payment is "Saldo". In the picker the third method is disabled and shows a crossed check,
     * and picking the second sets "QRIS". With the SMS bill on, a short phone is refused without
     * submitting, and a valid one goes into the request with the payment, customer ID and voucher.
     */
    @Test
    public void summaryPaymentPickerLabelsAndTheSmsBillCheck() throws Exception {
        Host host = new Host();
        summary(host(), PLN.replace("Token 20.000", "Cek Token"), host, "12345678901", "");
        android.app.Dialog summary = sheet();
        assertEquals("Cek", text(R.id.submit_button));
        assertEquals("Saldo", text(R.id.balance));

        click(R.id.change_payment_method);
        RecyclerView methods = listIn(sheet());
        View transfer = methods.getChildAt(2);
        assertFalse(transfer.isEnabled());
        assertEquals(View.VISIBLE, transfer.findViewById(R.id.check_crossed).getVisibility());
        methods.getChildAt(1).performClick();
        idle();
        assertEquals("QRIS", ((TextView) summary.findViewById(R.id.balance)).getText().toString());

        // From here views are looked up on the saved summary dialog, because sheet() could point
        // at a later dialog.
        summary.findViewById(R.id.send_bill).performClick();
        ((TextView) summary.findViewById(R.id.sms_phone)).setText("0812");
        summary.findViewById(R.id.submit_button).performClick();
        assertTrue(host.submitted.isEmpty());
        assertEquals("Nomor HP tidak valid", ((TextInputLayout) summary.findViewById(R.id.sms_phone).getParent().getParent()).getError().toString());

        ((TextView) summary.findViewById(R.id.sms_phone)).setText("081234567890");
        summary.findViewById(R.id.submit_button).performClick();
        Map<String, String> request = host.submitted.get(0);
        assertEquals("qris", request.get("payment"));
        assertEquals("081234567890", request.get("sms_notification"));
        assertEquals("12345678901", request.get("id_plgn"));
        assertEquals("2", request.get("voucher_id"));
    }

    /**
     * With product_id "donasi-1" the submit button reads "Donasi". A product with status 0 shows
     * "Tutup" on a disabled submit button.
     */
    @Test
    public void closedProductsCannotBeSubmittedAndLabelsFollowTheProductId() throws Exception {
        Host host = new Host();
        summary(host(), PULSA.replace("\"pulsa\"", "\"donasi-1\""), host, "", "08123");
        assertEquals("Donasi", text(R.id.submit_button));

        flow(host(), PULSA.replace("\"price\"", "\"status\":0,\"price\""), host).startCheckout();
        idle();
        type(R.id.phone_number, "08123");
        click(R.id.next_button);
        assertEquals("Tutup", text(R.id.submit_button));
        assertFalse(view(R.id.submit_button).isEnabled());
    }

    /**
     * Each click toggles a favorites row for voucher 2, tells the listener the new state and shows
     * a Snackbar. Two clicks leave zero rows and two events.
     */
    @Test
    public void favouriteTogglesTheRowAndTellsTheListener() throws Exception {
        Host host = new Host();
        Activity activity = host();
        summary(activity, PLN, host, "12345678901", "");
        SQLiteDatabase database = new AppDatabaseHelper(activity).getReadableDatabase();

        click(R.id.favorite_button);
        assertEquals(1, DatabaseUtils.queryNumEntries(database, "favorites", "voucher_id=2"));
        assertEquals(List.of("favorite 2 true"), host.events);
        TextView bar = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Ditambahkan ke favorit", bar.getText().toString());

        click(R.id.favorite_button);
        assertEquals(0, DatabaseUtils.queryNumEntries(database, "favorites", "voucher_id=2"));
        assertEquals(List.of("favorite 2 true", "favorite 2 false"), host.events);
    }

    /**
     * The coupon sheet lists three rows, with the third disabled. Picking the second puts its code
     * and reference into the order. Reopening the sheet shows the current code. Typing another
     * code and confirming sends that code with an empty coupon_ref_id.
     */
    @Test
    public void aPickedOrTypedCouponGoesWithTheOrder() throws Exception {
        Host host = new Host();
        summary(host(), PLN, host, "12345678901", "");

        click(R.id.coupon);
        RecyclerView coupons = listIn(sheet());
        waitFor(() -> coupons.getChildCount() == 3);
        assertShown(R.id.title, true);
        assertFalse(coupons.getChildAt(2).isEnabled());
        coupons.getChildAt(1).performClick();
        idle();

        assertEquals("PLNHEMAT", text(R.id.coupon));
        click(R.id.submit_button);
        assertEquals("PLNHEMAT", host.submitted.get(0).get("coupon_code"));
        assertEquals("C-002", host.submitted.get(0).get("coupon_ref_id"));

        click(R.id.coupon);
        assertEquals("PLNHEMAT", text(R.id.coupon_code));
        type(R.id.coupon_code, "HEMAT5");
        click(R.id.primary_button);
        click(R.id.submit_button);
        assertEquals("HEMAT5", host.submitted.get(1).get("coupon_code"));
        assertEquals("", host.submitted.get(1).get("coupon_ref_id"));
    }
}
