/*
 * Shows the booking layout and nothing else; it starts no requests and handles no messages.
 */
package com.lanrinex.kinderschutz.activity.frontend;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lanrinex.kinderschutz.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Tells a parent whose account has not booked the product to book it.
 */
public class BookingActivity extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context routes this activity's layout inflation through ViewPump, the
        // same way LoginActivity does, so its views are inflated alike.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking);
    }
}
