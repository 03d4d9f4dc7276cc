package com.caltelix.mia.activities;

import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.caltelix.mia.activities.info.InfoActivity;
import com.caltelix.mia.mia.R;
import com.caltelix.mia.utils.GlobalConstants;

import java.util.UUID;

/**
 * Base of every screen: the install's device id, the tenant of the open card, the device-credential
 * check, the layout-blocking dialog and the options menu that leads to settings and info.
 */
public class BaseActivity extends AppCompatActivity {

    private static final int REQUEST_CODE_AUTHENTICATION = 1990;
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * This install's id, made once and kept: the OAuth client id and the prefix of the per-device
     * keys in SecurePreferences. Set in onCreate.
     */
    protected static String DEVICE_ID;

    /**
     * Tenant of the card that is open, set when a card is shown.
     */
    protected static String TENANT_ID;

    /**
     * Set when the device credential was confirmed.
     */
    protected boolean isAuthenticated;

    private AlertDialog mBlockingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DEVICE_ID = loadDeviceId();
    }

    private String loadDeviceId() {
        SharedPreferences prefs = getSharedPreferences(getString(GlobalConstants.SHARED_PREFERENCE_FILE), MODE_PRIVATE);
        String deviceId = prefs.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    /**
     * Asks the user to confirm the device credential (PIN, pattern or password) when the device has
     * one.
     *
     * @return true when the confirmation screen was started (the outcome arrives in
     * onActivityResult and sets isAuthenticated), false when there is nothing to confirm
     */
    protected boolean authenticate() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (keyguardManager == null || !keyguardManager.isDeviceSecure()) {
            return false;
        }
        Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.app_name), null);
        if (intent == null) {
            return false;
        }
        startActivityForResult(intent, REQUEST_CODE_AUTHENTICATION);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_AUTHENTICATION) {
            isAuthenticated = resultCode == RESULT_OK;
        }
    }

    /**
     * Whether TLS certificates of the servers are checked (false gives a client that trusts any
     * certificate).
     */
    protected boolean isSSLEnabled() {
        return getResources().getBoolean(R.bool.ssl_enabled);
    }

    /**
     * Shows a dialog that cannot be dismissed by the user and so blocks the layout, or hides it.
     */
    protected void showLayoutBlockingDialog(String message, boolean show) {
        if (show) {
            if (mBlockingDialog == null) {
                mBlockingDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                        .setCancelable(false)
                        .create();
            }
            mBlockingDialog.setMessage(message);
            if (!mBlockingDialog.isShowing()) {
                mBlockingDialog.show();
            }
        } else if (mBlockingDialog != null && mBlockingDialog.isShowing()) {
            mBlockingDialog.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_item_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (id == R.id.menu_item_info) {
            startActivity(new Intent(this, InfoActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
