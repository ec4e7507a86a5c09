package com.lanrinex.kinderschutz.activity.frontend;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lanrinex.kinderschutz.R;

/**
 * Tells a parent whose account has not booked the product to book it.
 */
public class BookingActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking);
    }
}
