/*
 * Stand-in for the billing service's activity: it answers every check and purchase request
 * with result 0, not paid.
 */
package com.talvenor.android.license;

import android.app.Activity;
import android.os.Bundle;

public class BillingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(0);
        finish();
    }
}
