/*
 * Hosts the scan onboarding layout and implements the scanner listener. When a code arrives, it
 * returns that code to the calling activity under SCANNER_RESULT with RESULT_OK and closes.
 */
package com.caltelix.mia.activities;

import android.content.Intent;
import android.os.Bundle;

import com.caltelix.mia.fragments.ScannerFragment;
import com.caltelix.mia.mia.R;

public class ScanOnboardActivity extends BaseActivity implements ScannerFragment.ScannerListener {

    public static final String SCANNER_RESULT = "scanner_result";
    public static final String TAG = ScanOnboardActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_onboard);
    }

    @Override
    public void onScanResult(String code) {
        Intent intent = new Intent();
        intent.putExtra(SCANNER_RESULT, code);
        // The result must be set before finish so the caller receives the code in its activity
        // result.
        setResult(RESULT_OK, intent);
        this.finish();
    }
}
