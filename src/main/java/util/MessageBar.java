package util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import com.google.android.material.snackbar.Snackbar;

/**
 * A short message at the bottom of the activity, coloured by its type. A duration of 0 keeps it
 * for the long time (Snackbar's durations).
 */
public class MessageBar {
    public static final int TYPE_INFO = 0;
    public static final int TYPE_SUCCESS = 1;

    private final Snackbar snackbar;

    private MessageBar(Snackbar snackbar) {
        this.snackbar = snackbar;
    }

    public static MessageBar make(Context context, String message, int duration, int type) {
        Snackbar snackbar = Snackbar.make(((Activity) context).findViewById(android.R.id.content), message, duration);
        snackbar.setBackgroundTint(type == TYPE_SUCCESS ? Color.rgb(46, 125, 50) : Color.rgb(21, 101, 192));
        snackbar.setTextColor(Color.WHITE);
        return new MessageBar(snackbar);
    }

    public void show() {
        snackbar.show();
    }
}
