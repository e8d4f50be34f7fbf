package com.w38s;

import A3.Product;

import app.checkout.CheckoutFlow;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: opens the checkout for the product whose JSON the launching intent hands in as
 * the "product" extra, and closes when there is none.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String productJson = getIntent().getStringExtra("product");
        if (productJson == null) {
            finish();
            return;
        }

        try {
            CheckoutFlow checkoutFlow = new CheckoutFlow(this);
            checkoutFlow.setProduct(Product.fromJson(this, new JSONObject(productJson)));
            checkoutFlow.startCheckout();
        } catch (JSONException e) {
            finish();
        }
    }
}
