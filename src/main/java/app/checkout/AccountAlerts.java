/*
 * Shows a non-cancelable information dialog for an account-related server message, choosing its
 * title, text and positive button from what the message contains. showAccountAlert picks the
 * button label and decides whether the button appears. The button's handler then opens either the
 * verification screen or the login screen, using the same message text to decide.
 */
package app.checkout;

import core.ApiClient;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.w38s.LoginActivity;
import com.w38s.R;
import com.w38s.VerificationsActivity;

public abstract class AccountAlerts {
    /**
     * Routes on the same phrase test that showAccountAlert uses for its label, so a message with
     * that phrase opens the verification screen and every other message opens the login screen.
     */
    private static void openVerificationOrLogin(String message, Context context, DialogInterface dialog, int which) {
        if(message.contains("verifikasi akun kamu terlebih dahulu")) {
            context.startActivity(new Intent(context, VerificationsActivity.class));
        } else {
            context.startActivity(new Intent(context, LoginActivity.class));
        }
    }

    private static void doNothing(DialogInterface dialog, int which) {

    }

    public static void showAccountAlert(Context context, String message, boolean showButton){
        String buttonLabel = context.getString(R.string.continue_login_action);
        String title = context.getString(R.string.information);

        // A message with the verification phrase always gets the positive button, even when the
        // caller passed showButton as false.
        if(message.contains("verifikasi akun kamu terlebih dahulu")) {
            buttonLabel = context.getString(R.string.continue_verification_action);
            showButton = true;
        }

        // Only an exact match triggers this branch. The stored account_blocked_message preference
        // replaces the text unless it is empty, in which case the original message is kept.
        if(message.equals("Akun anda diblokir")){
            ApiClient api = ApiClient.getInstance(context);
            String blockedMessage = (String)api.getPreference("account_blocked_message", "");

            if(!blockedMessage.isEmpty()){
                message = blockedMessage;
            }

            title = "Pemblokiran";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);

        if(showButton){
            // Copied into a local because message may be reassigned above, and the lambda can only
            // capture effectively final variables.
            String finalMessage = message;
            builder.setPositiveButton(buttonLabel, (dialog, which) -> {
                openVerificationOrLogin(finalMessage, context, dialog, which);
            });
        }

        builder.setNegativeButton(R.string.cancel_action, (dialog, which) -> {
            doNothing(dialog, which);
        });

        builder.create()
               .show();
    }
}
