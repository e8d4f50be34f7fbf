/*
 * Stand-in for com.mukesh.OtpView (an OTP entry library that no registry here serves): a plain
 * EditText with only the members that the app calls. The item count limits the length, the
 * completion listener gets the code once it is full, and a masking character hides the typed
 * digits while null shows them.
 */
package com.mukesh;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.ReplacementTransformationMethod;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.Arrays;

public class OtpView extends AppCompatEditText {
    public interface OnCompletionListener {
        void onOtpCompleted(String otp);
    }

    private int itemCount = 4;
    private OnCompletionListener completionListener;

    public OtpView(Context context, AttributeSet attrs) {
        super(context, attrs);

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                if (completionListener != null && text.length() == itemCount) {
                    completionListener.onOtpCompleted(text.toString());
                }
            }
        });
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(itemCount)});
    }

    public void setOtpCompletionListener(OnCompletionListener listener) {
        this.completionListener = listener;
    }

    public void setMaskingChar(String maskingChar) {
        if (maskingChar == null) {
            setTransformationMethod(null);
            return;
        }

        setTransformationMethod(new ReplacementTransformationMethod() {
            private final char[] digits = "0123456789".toCharArray();

            @Override
            protected char[] getOriginal() {
                return digits;
            }

            @Override
            protected char[] getReplacement() {
                char[] masks = new char[digits.length];
                Arrays.fill(masks, maskingChar.charAt(0));
                return masks;
            }
        });
    }
}
