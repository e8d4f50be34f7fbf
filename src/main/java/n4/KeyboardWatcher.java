package n4;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

/**
 * Tells a listener when the soft keyboard opens or closes over the activity, judged by how much
 * of the window the visible frame leaves out.
 */
public class KeyboardWatcher {
    public interface Listener {
        void onChanged(Boolean keyboardVisible);
    }

    public static void observe(Activity activity, Listener listener) {
        View root = activity.getWindow().getDecorView();
        Boolean[] last = {null};

        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect frame = new Rect();
            root.getWindowVisibleDisplayFrame(frame);
            int height = root.getRootView().getHeight();
            Boolean visible = height - frame.bottom > height * 0.15;

            if (!visible.equals(last[0])) {
                last[0] = visible;
                listener.onChanged(visible);
            }
        });
    }
}
