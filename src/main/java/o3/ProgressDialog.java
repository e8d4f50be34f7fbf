/*
 * Builds a dialog that shows a spinner next to a message text. Its constructor is package-private,
 * so code elsewhere creates it through ProgressDialogBuilder, which collects the message and the
 * cancelable flag and applies them in build.
 */
package o3;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * A small dialog with a spinner and a message, shown while a request runs.
 */
public class ProgressDialog extends AlertDialog {

    ProgressDialog(Context context, String message) {
        super(context);

        // Converts 24 dp to pixels, e.g. 48 px at density 2.0, so the spacing looks the same
        // across screens.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        // A LinearLayout is horizontal by default, so the spinner and the message sit side by
        // side.
        LinearLayout layout = new LinearLayout(context);
        layout.setPadding(padding, padding, padding, padding);

        TextView messageView = new TextView(context);
        messageView.setText(message);
        // Left padding only, which separates the text from the spinner.
        messageView.setPadding(padding, 0, 0, 0);

        layout.addView(new ProgressBar(context));
        layout.addView(messageView);
        setView(layout);
    }

    public static class ProgressDialogBuilder {
        private final Context context;
        /**
         * Without setters, the dialog shows an empty message and can be cancelled.
         */
        private String message = "";
        private boolean cancelable = true;

        public ProgressDialogBuilder(Context context) {
            this.context = context;
        }

        public ProgressDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public ProgressDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public ProgressDialog build() {
            ProgressDialog dialog = new ProgressDialog(context, message);
            // Set after construction; it controls whether back or an outside tap can close the
            // dialog.
            dialog.setCancelable(cancelable);
            return dialog;
        }
    }
}
