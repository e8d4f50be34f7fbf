package com.w38s;

import core.ApiClient;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part for a run by hand (README): launches MainActivity with the product JSON given
 * as the first argument against the server at the second (default http://localhost:8765/), turns
 * the main looper and prints the texts of the sheet that shows.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutRun {
    public static void main(String[] args) {
        System.setProperty("checkout.product", args[0]);
        System.setProperty("checkout.server", args.length > 1 ? args[1] : "http://localhost:8765/");
        Result result = JUnitCore.runClasses(CheckoutRun.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        ApiClient.getInstance(RuntimeEnvironment.getApplication()).getPreferences().edit()
                .putString("server_url", System.getProperty("checkout.server")).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("product", System.getProperty("checkout.product"));
        Robolectric.buildActivity(MainActivity.class, intent).setup();

        // Lets the sheet's own requests (a provider check) answer.
        for (int turn = 0; turn < 20; turn++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        Dialog sheet = ShadowDialog.getLatestDialog();
        if (sheet == null || !sheet.isShowing()) {
            System.out.println("No sheet shows.");
        } else {
            print(sheet.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }

        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            System.out.println("[" + ((TextView) view).getHint() + "]");
        }

        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                print(((ViewGroup) view).getChildAt(index));
            }
        }
    }
}
