package com.w38s;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A screen of the app that the checkout opens; its own content lies outside these sources.
 */
public class ShippingAddressActivity extends AppCompatActivity {
}
