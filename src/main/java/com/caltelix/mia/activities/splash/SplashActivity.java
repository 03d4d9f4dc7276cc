/*
 * Startup screen that waits about 1.5 seconds and then decides where the user goes. A normal
 * launch asks the presenter whether this device is onboarded, while a link opened with ACTION_VIEW
 * keeps its URI and skips that check. Both paths meet in authenticateAndNavigate, which calls the
 * inherited authenticate() and, when that returns false, opens MainActivity for a known tenant or
 * WelcomeActivity otherwise. When it returns true, onActivityResult repeats the same choice once
 * isAuthenticated is set.
 */
package com.caltelix.mia.activities.splash;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import com.caltelix.mia.App;
import com.caltelix.mia.activities.BaseActivity;
import com.caltelix.mia.activities.main.MainActivity;
import com.caltelix.mia.activities.welcome.WelcomeActivity;
import com.caltelix.mia.logging.poblemreport.LogEvent;
import com.caltelix.mia.logging.poblemreport.LogEventType;
import com.caltelix.mia.logging.poblemreport.ProblemReportManager;
import com.caltelix.mia.mia.R;
import com.caltelix.mia.presenters.splash.SplashPresenter;
import com.caltelix.mia.presenters.splash.SplashPresenterImpl;

public class SplashActivity extends BaseActivity implements SplashActivityView {

    /**
     * Extra name under which the tenant id reaches MainActivity; WelcomeActivity uses the same
     * key.
     */
    public static final String KEY_TENANT_ID = "tenantId";
    private static final String TAG = SplashActivity.class.getSimpleName();
    private SplashPresenter mPresenter;
    private AlertDialog mAlertDialog;
    private Uri mUri;
    private Boolean isConnected = null;
    private String onboardedTenants;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mPresenter = new SplashPresenterImpl(this);
        Intent myIntent = getIntent();
        // A link intent is the only place mUri becomes non-null, and later that tells
        // WelcomeActivity to show its onboarding buttons.
        if (Intent.ACTION_VIEW.equals(myIntent.getAction())) {
            mUri = myIntent.getData();
            // The link path always passes null tenants, so unless authentication takes over it
            // ends on the welcome screen, never on home.
            navigateToWelcomeActivityWithDelay(1500);
        } else {
            mUri = null;
            startOnboarding();
        }
    }

    /**
     * Authenticates and navigates on after the given delay.
     * @param milliseconds delay in milliseconds
     */
    private void navigateToWelcomeActivityWithDelay(int milliseconds) {
        new Handler().postDelayed(() -> {
            // The delayed task may fire after the user has left; the isFinishing check stops
            // navigation from a closing screen.
            if (isFinishing()) {
                return;
            }
            authenticateAndNavigate(null);
        }, milliseconds);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing here keeps the retry dialog from outliving the paused activity; it is not
        // shown again on resume.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    private void startOnboarding() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (SplashActivity.this.isFinishing()) {
                    return;
                }
                if (SplashActivity.this.mUri != null) {
                    SplashActivity.this.authenticateAndNavigate(null);
                } else {
                    SplashActivity.this.mPresenter.isOnboarded(DEVICE_ID);
                }
            }
        }, 1_500);
    }

    @Override
    public void navigateToHome(String tenantId) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(KEY_TENANT_ID, tenantId);
        ProblemReportManager.getInstance().logEvent(new LogEvent(LogEventType.GENERIC.getValue() + " | User onboarded. Tenant: " + tenantId));
        // Finishing before starting the next activity removes the splash screen from the back
        // stack, so Back from home does not return here.
        this.finish();
        startActivity(intent);
    }

    @Override
    public void navigateToWelcomeActivity() {
        Intent intent = new Intent(this, WelcomeActivity.class);
        intent.putExtra(WelcomeActivity.KEY_SHOW_BUTTON, mUri != null);
        intent.setData(mUri);
        ProblemReportManager.getInstance().logEvent(new LogEvent(LogEventType.GENERIC.getValue() + " | User NOT onboarded"));
        this.finish();
        startActivity(intent);
    }

    @Override
    public Context getContext() {
        // Returns the application context rather than this activity, so anything built from it
        // does not hold on to the splash screen.
        return App.getInstance();
    }

    @Override
    public void showError(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this, R.style.MyAlertDialogStyle);
        builder.setMessage(message);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // Retry restarts the whole delayed onboarding check, including the 1.5 second wait.
        builder.setPositiveButton(R.string.btn_retry, (dialogInterface, i) -> {
            mAlertDialog.dismiss();
            startOnboarding();
        });
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    @Override
    public void authenticateAndNavigate(String onboardedTenants) {
        // Kept in a field because onActivityResult needs the tenants once authentication
        // completes.
        this.onboardedTenants = onboardedTenants;
        if (!authenticate()) {
            // Null and empty both mean not onboarded; for example "" leads to WelcomeActivity.
            if (onboardedTenants != null && !onboardedTenants.isEmpty()) {
                navigateToHome(onboardedTenants);
            } else {
                navigateToWelcomeActivity();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back just finishes; any pending delayed task then returns early on its isFinishing
        // check.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is treated as an authentication result; requestCode and resultCode
        // are not checked.
        if (isAuthenticated) {
            if (onboardedTenants != null && !onboardedTenants.isEmpty()) {
                navigateToHome(onboardedTenants);
            } else {
                navigateToWelcomeActivity();
            }
        } else {
            // While isAuthenticated is still false the flow calls authenticate() again instead of
            // navigating.
            authenticate();
        }
    }
}
