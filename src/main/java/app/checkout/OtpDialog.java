/*
 * Collects a one-time PIN in a bottom sheet and reports it to an OtpListener, either as a
 * submitted code or as a cancellation. build inflates the layout, sizes the PIN field from
 * ApiClient's pin length and wires input, cancel, resend and sheet-cancel events to the listener.
 * show calls build only if it has not run yet. build attaches those handlers only when a listener
 * is already set, so setListener has to be called before build or show. A resend goes through
 * OtpResendRequest, and OtpResendCallback turns its outcome into a success bar, or into a
 * cancellation followed by an account alert.
 */
package app.checkout;

import core.ApiClient;

import util.MessageBar;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.mukesh.OtpView;
import com.w38s.R;

public class OtpDialog {
    final Activity activity;

    private final ApiClient settings;
    private BottomSheetDialog dialog;

    /**
     * Also read by OtpResendCallback. It stays null until setListener is called.
     */
    OtpListener listener;

    public interface OtpListener {
        void onSubmit(OtpDialog otpDialog, String otp);
        void onCancel(OtpDialog otpDialog);
    }

	public OtpDialog(Activity activity){
		this.activity = activity;
		this.settings = ApiClient.getInstance(activity);
	}

    /**
     * The button's own label holds the state. If it reads the show text, masking is switched off
     * and the label flips to hide; otherwise each digit is masked with a dot and the label returns
     * to show.
     */
    private void toggleMask(MaterialButton maskButton, OtpView otpView, View view) {
        if (maskButton.getText().toString().equalsIgnoreCase(activity.getString(R.string.show))) {
            otpView.setMaskingChar(null);
            maskButton.setText(R.string.hide);
        } else {
            otpView.setMaskingChar("●");
            maskButton.setText(R.string.show);
        }
    }

    private void submitOtp(String otp) {
        listener.onSubmit(this, otp);
    }

    /**
     * Called when every box is filled. It submits the completed code 300 ms later through a
     * Handler bound to the current thread's looper.
     */
    private void submitOtpDelayed(String otp) {
        new Handler().postDelayed(() -> submitOtp(otp), 300);
    }

    private void submitFromView(OtpView otpView) {
        listener.onSubmit(this, otpView.getText().toString());
    }

    /**
     * Handles the keyboard's done key. With at least 4 characters entered, it schedules a submit
     * of the field's current text 300 ms later and consumes the event. Any other action, or a
     * shorter entry, returns false so default handling continues. The 4 is fixed and does not
     * depend on the item count set from getPinLength.
     */
    private boolean onEditorAction(OtpView otpView, TextView view, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (otpView.getText() != null && otpView.getText().length() >= 4) {
                new Handler().postDelayed(() -> submitFromView(otpView), 300);
                return true;
            }
        }
        return false;
    }

    private void onCancelClick(View view) {
        listener.onCancel(this);
    }

    private void onResendClick(View view) {
        new OtpResendRequest(activity)
                .setListener(new OtpResendCallback(this))
                .send();
    }

    private void onSheetCancelled(DialogInterface dialogInterface) {
        listener.onCancel(this);
    }

    /**
     * Runs each time the sheet is shown. It removes the dimmed background, keeps the keyboard
     * visible while the window resizes around it, and sets the peek height to the inflated view's
     * height when the sheet container is found.
     */
    private static void configureSheet(View view, DialogInterface dialogInterface) {
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
        if (bottomSheetDialog.getWindow() != null) {
            bottomSheetDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            bottomSheetDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        FrameLayout sheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);

        if(sheet != null){
            BottomSheetBehavior.from(sheet).setPeekHeight(view.getHeight());
        }
    }

    public OtpDialog build() {
        dialog = new BottomSheetDialog(activity);

        View view = View.inflate(activity, R.layout.otp_dialog, null);

        // The shared layout also contains an account-verification block; this dialog hides that
        // block and shows the action row instead.
        view.findViewById(R.id.account_verification_info).setVisibility(View.GONE);
        view.findViewById(R.id.action_layout).setVisibility(View.VISIBLE);

        ((TextView)view.findViewById(R.id.title_label)).setText(R.string.enter_otp_title);

        TextView pinHelper = view.findViewById(R.id.pin_helper);

        // The helper text comes from the ApiClient setting pin_helper, falling back to the captcha
        // helper string resource.
        pinHelper.setText((String)settings.getSetting("pin_helper", activity.getString(R.string.captcha_helper)));
        pinHelper.setVisibility(View.VISIBLE);

        OtpView otpView = view.findViewById(R.id.otp_view);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            otpView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }

        // One box per digit of the configured PIN length.
        otpView.setItemCount(settings.getPinLength());
        otpView.requestFocus();

        MaterialButton maskButton = view.findViewById(R.id.mask_button);

        maskButton.setOnClickListener(maskView -> toggleMask(maskButton, otpView, maskView));

        MaterialButton cancelButton = view.findViewById(R.id.cancel_button);

        cancelButton.setText(R.string.cancel);

        MaterialButton resendButton = view.findViewById(R.id.resend_button);

        // Without a listener none of these handlers are attached, so completed input, the cancel
        // and resend buttons and sheet cancellation report nothing.
        if(listener != null){
            otpView.setOtpCompletionListener(this::submitOtpDelayed);

            otpView.setOnEditorActionListener((textView, actionId, event) -> onEditorAction(otpView, textView, actionId, event));

            cancelButton.setOnClickListener(this::onCancelClick);

            resendButton.setOnClickListener(this::onResendClick);

            dialog.setOnCancelListener(this::onSheetCancelled);
        }

        // Cancelable so that back and outside touches reach onSheetCancelled through the cancel listener.
        dialog.setCancelable(true);

        dialog.setContentView(view);

        dialog.setOnShowListener(dialogInterface -> configureSheet(view, dialogInterface));

        return this;
    }

    /**
     * Does nothing when build has not run or the sheet is not currently showing.
     */
    public void dismissDialog() {
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

    public OtpDialog setListener(OtpListener listener){
        this.listener = listener;
        return this;
    }

    /**
     * Builds on first use only, so later calls reuse the same sheet and the handlers wired at that
     * first build.
     */
    public void show(){
        if(dialog == null){
            build();
        }
        dialog.show();
    }

    /**
     * Receives OtpResendRequest's result on behalf of the owning dialog, reaching its activity and
     * listener through owner.
     */
    class OtpResendCallback implements OtpResendRequest.OtpResendListener {
        final OtpDialog owner;

        OtpResendCallback(OtpDialog owner){
            this.owner = owner;
        }

        @Override
        public void onSuccess(String message) {
            MessageBar.make(
                    owner.activity,
                    message,
                    Snackbar.LENGTH_LONG,
                    MessageBar.TYPE_SUCCESS
            )
            .show();
        }

        /**
         * A failed resend ends this OTP attempt. The listener's onCancel runs first, then the
         * message is shown as an account alert with its button enabled, which leads to
         * verification or login.
         */
        @Override
        public void onError(String message) {
            owner.listener.onCancel(owner);
            AccountAlerts.showAccountAlert(owner.activity, message, true);
        }
    }
}
