package com.caltelix.mia.activities;

import android.os.Bundle;
import android.view.Menu;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.caltelix.mia.mia.R;

/**
 * Consent screen shown before onboarding. Accepting returns RESULT_OK; declining, or leaving with
 * back, returns RESULT_CANCELED.
 */
public class OptInActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opt_in);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.opt_in_title);
        setSupportActionBar(toolbar);
        setResult(RESULT_CANCELED);
        Button accept = findViewById(R.id.btn_opt_in_accept);
        Button decline = findViewById(R.id.btn_opt_in_decline);
        accept.setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
        decline.setOnClickListener(v -> finish());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
