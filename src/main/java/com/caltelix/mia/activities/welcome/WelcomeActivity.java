/*
 * Onboarding screen that turns a launching link or a scanned QR code into a URLScheme, gets the
 * user's consent and then a PIN before registering the device. The scheme feeds an
 * OnboardingPresenter, and a valid QR scan replaces that presenter. Continue opens OptInActivity;
 * on its return the replaceFragment flag lets onResume swap in the PIN fragment and request a PIN,
 * which comes back through showPinFragment. Registering joins the stored partial PIN with the
 * user's digits and sends the credentials, while Cancel asks whether the device is already
 * onboarded and goes home or back to the plain welcome view.
 */
package com.caltelix.mia.activities.welcome;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.picasso.Picasso;
import com.caltelix.mia.App;
import com.caltelix.mia.activities.BaseActivity;
import com.caltelix.mia.activities.OptInActivity;
import com.caltelix.mia.activities.ScanOnboardActivity;
import com.caltelix.mia.activities.main.MainActivity;
import com.caltelix.mia.activities.splash.SplashActivity;
import com.caltelix.mia.exceptions.MIAException;
import com.caltelix.mia.fragments.PinRequestFragment;
import com.caltelix.mia.fragments.WelcomeFragment;
import com.caltelix.mia.interactors.splash.SplashInteractor;
import com.caltelix.mia.mia.R;
import com.caltelix.mia.model.PinResponse;
import com.caltelix.mia.model.URLScheme;
import com.caltelix.mia.presenters.onboarding.OnboardingPresenter;
import com.caltelix.mia.presenters.onboarding.OnboardingPresenterImpl;
import com.caltelix.mia.utils.CrashUtil;
import com.caltelix.mia.utils.UriUtils;

public class WelcomeActivity extends BaseActivity implements WelcomeView, PinRequestFragment.OnButtonClickedListener, WelcomeFragment.ButtonClickedListener, View.OnClickListener {

    private static final String TAG = WelcomeActivity.class.getSimpleName();
    public static final String KEY_SHOW_BUTTON = "withButton";
    public static final String KEY_PIN = "pin1";
    private static final int SCAN_RESULT = 1993; //request code for ScanOnboardActivity
    private static final int OPT_RESULT = 1992; //request code for OptInActivity
    private FragmentManager mFragmentManager;
    /**
     * These fields are filled by ButterKnife.bind in onCreate and are null before that call.
     */
    @BindView(R.id.img_onboarding1)
    AppCompatImageView mImgOnboarding;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.btn_onboarding_continue)
    Button mBtnContinueOnboarding;
    @BindView(R.id.btn_onboarding_cancel)
    Button mBtnCancel;
    @BindView(R.id.qrcodeActionButton)
    FloatingActionButton mBtnQrCode;
    private ProgressDialog mProgressDialog;
    private AlertDialog mAlertDialog;
    /**
     * Set in onActivityResult and consumed in onResume, which Android calls afterwards, so the
     * fragment transaction runs on a resumed activity.
     */
    private boolean replaceFragment = false;
    /**
     * Created once in onCreate and reused, so each new PIN is set on the same fragment instance.
     */
    private PinRequestFragment mPinFragment;
    private OnboardingPresenter mOnboardingPresenter;
    /**
     * Must be set by showPinFragment before onRegisterButtonClicked runs, because that method
     * reads it without a null check.
     */
    private PinResponse mPinResponse = null;
    private Uri mIntentData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        ButterKnife.bind(this);
        mToolbar.setTitle(R.string.welcome_to_mia);
        setSupportActionBar(mToolbar);
        // True when SplashActivity was opened from a link, which shows Continue and Cancel instead
        // of the QR button.
        boolean withButton = getIntent().getBooleanExtra(KEY_SHOW_BUTTON, false);
        mPinFragment = new PinRequestFragment();
        mFragmentManager = getSupportFragmentManager();
        mIntentData = getIntent().getData();
        initProgressDialog();
        toggleButtons(withButton);
        mBtnContinueOnboarding.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        showWelcomeFragment(withButton);
        // The initial scheme comes from the launching link; a later valid QR scan builds a new
        // presenter in its place.
        URLScheme scheme = UriUtils.extractUrl(mIntentData);
        mOnboardingPresenter = new OnboardingPresenterImpl(this, scheme, isSSLEnabled());
        mBtnQrCode.setOnClickListener(view -> startScannerActivity());
    }

    /**
     * Method initializes Progress dialog
     */
    private void initProgressDialog() {
        // Chooses the dialog theme by platform level: MyAlertDialogStyle from Lollipop on, a Holo
        // theme below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mProgressDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        } else {
            mProgressDialog = new ProgressDialog(this, R.style.AlertDialog_Holo);
        }
    }

    /**
     * Handles the visibility of onboarding buttons.
     */
    private void toggleButtons(boolean withButton) {
        // With a scheme the user can continue or cancel; without one, only scanning is offered.
        // INVISIBLE keeps the hidden buttons' layout space, while GONE removes the QR button
        // entirely.
        if (withButton) {
            mBtnCancel.setVisibility(View.VISIBLE);
            mBtnContinueOnboarding.setVisibility(View.VISIBLE);
            mBtnQrCode.setVisibility(View.GONE);
        } else {
            mBtnCancel.setVisibility(View.INVISIBLE);
            mBtnContinueOnboarding.setVisibility(View.INVISIBLE);
            mBtnQrCode.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissed on pause so the dialog does not stay attached while the screen is in the
        // background.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    @Override
    public void showPinFragment(String challenge, String pin, String hashedOnboardingId) {
        // All three values are kept together for the register step, while the fragment only
        // displays the pin part.
        mPinResponse = new PinResponse(challenge, pin, hashedOnboardingId);
        mPinFragment.setPin(mPinResponse.getPin());
    }

    @Override
    public void showWelcomeFragment(boolean withButton) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_SHOW_BUTTON, withButton);
        // Buttons are toggled here as well as in onCreate so a later call, such as after Cancel
        // finds no tenant, hides Continue and Cancel again.
        toggleButtons(withButton);
        if (!withButton) {
            Picasso.get().load(R.drawable.ic_onboarding1).into(mImgOnboarding);
        }
        WelcomeFragment fragment = new WelcomeFragment();
        fragment.setArguments(bundle);
        // commitAllowingStateLoss lets this run even after state has been saved, such as from an
        // asynchronous callback, at the cost of losing the transaction if the activity is
        // restored.
        mFragmentManager.beginTransaction().replace(R.id.main_container, fragment).commitAllowingStateLoss();
    }

    @Override
    public void navigateToOptInActivity() {
        Intent intent = new Intent(this, OptInActivity.class);
        startActivityForResult(intent, OPT_RESULT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Starts true so the finally block shows the QR error unless a valid scheme was parsed; it
        // only matters for SCAN_RESULT.
        boolean error = true;
        switch (requestCode) {
            case OPT_RESULT:
                // Any result other than RESULT_CANCELED, including a custom code, counts as
                // accepted.
                if (resultCode == RESULT_CANCELED) {
                    break;
                }
                replaceFragment = true;
                break;
            case SCAN_RESULT:
                if (resultCode != RESULT_OK) {
                    break;
                }
                Gson gson = new Gson();
                try {
                    // The scanner returns the scheme as JSON under "scanner_result"; malformed
                    // JSON is logged and then falls through to the error dialog.
                    URLScheme scheme = gson.fromJson(data.getStringExtra("scanner_result"), URLScheme.class);
                    // A scheme that parses but fails isValid leaves error true and shows the same
                    // dialog as malformed JSON.
                    if (scheme.isValid()) {
                        mOnboardingPresenter = new OnboardingPresenterImpl(this, scheme, isSSLEnabled());
                        toggleButtons(true);
                        error = false;
                    }
                } catch (JsonSyntaxException e) {
                    CrashUtil.logException(e);
                } finally {
                    if (error) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
                        builder.setMessage(R.string.qr_error_message);
                        builder.setTitle(R.string.qr_error_title);
                        builder.setPositiveButton(R.string.btn_ok, (dialog, which) -> mAlertDialog.dismiss());
                        mAlertDialog = builder.create();
                        mAlertDialog.show();
                    }
                }
                break;
            default:
                // Only unhandled request codes reach the superclass; these two results are
                // consumed here.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // The add card menu item opens the same scanner as the QR button.
        if (i == R.id.menu_item_add_card) {
            startScannerActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (replaceFragment) {
            // The flag is cleared first so later resumes do not replace the fragment or request a
            // PIN again.
            replaceFragment = false;
            Picasso.get().load(R.drawable.ic_onboarding2).into(mImgOnboarding);
            mToolbar.setTitle(R.string.toolbar_mia_card);
            mBtnContinueOnboarding.setVisibility(View.GONE);
            mFragmentManager.beginTransaction().replace(R.id.main_container, mPinFragment).commitAllowingStateLoss();
            // The PIN request is made after the PIN fragment transaction is committed; its answer
            // arrives through showPinFragment.
            mOnboardingPresenter.requestPin();
        }
    }

    @Override
    public void showError(MIAException exception) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        // With a null exception the dialog has no title or message, only Close.
        if (exception != null) {
            builder.setMessage(exception.getMessageResourceId());
            builder.setTitle(exception.getTitleId());
        }
        builder.setPositiveButton(R.string.btn_close, (dialog, which) -> mAlertDialog.dismiss());
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    @Override
    public void navigateToCardsActivity() {
        Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
        // Forwards the original link URI to MainActivity.
        intent.setData(mIntentData);
        startActivity(intent);
        finish();
    }

    @Override
    public Context getAppContext() {
        // Application context for work that must outlive this activity; getContext returns the
        // activity itself for anything UI-bound.
        return App.getInstance();
    }

    @Override
    public Context getContext() {
        return WelcomeActivity.this;
    }

    /**
     * Method displays Progress Dialog
     *
     * @param message message that should be displayed.
     */
    @Override
    public void showProgressDialog(String message) {
        // Posted to the UI thread so the presenter may call it from a background thread.
        runOnUiThread(() -> {
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage(message);
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();
        });
    }

    /**
     * Method hides Progress Dialog
     */
    @Override
    public void hideProgressDialog() {
        runOnUiThread(() -> {
            // The isShowing check makes repeated hide calls harmless.
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        });
    }

    @Override
    public void onRegisterButtonClicked(String enteredDigits) {

        // the full pin is assembled here
        String challenge = mPinResponse.getChallenge();
        String hashedOnboardingId = mPinResponse.getHashedOnboardingId();
        // Example: if the stored pin part is "482" and the user enters "731", the credentials
        // carry "482731" with the stored challenge and hashed id.
        String pin = mPinResponse.getPin() + enteredDigits;
        PinResponse response = new PinResponse(challenge, pin, hashedOnboardingId);
        mOnboardingPresenter.sendClientCredentials(response, DEVICE_ID);
    }

    @Override
    public void onResendPinButtonClicked() {
        // Asks the presenter for a new PIN; a later showPinFragment call replaces mPinResponse.
        mOnboardingPresenter.requestPin();
    }

    @Override
    public void onContinueButtonClicked() {
        navigateToOptInActivity();
    }

    @Override
    public void onClick(View view) {
        // Views are told apart by id because this activity is the shared listener for both
        // buttons.
        if (view.getId() == mBtnContinueOnboarding.getId()) {
            onContinueButtonClicked();
        } else if (view.getId() == mBtnCancel.getId()) {
            mOnboardingPresenter.checkIfUserOnboarded(DEVICE_ID, new SplashInteractor.CheckFinishedListener() {

                @Override
                public void onUserOnboarded(String tenantId) {
                    // A null tenant means not onboarded, so the welcome view returns without
                    // Continue and Cancel, leaving only QR scanning.
                    if (tenantId == null) {
                        showWelcomeFragment(false);
                    } else {
                        Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                        intent.putExtra(SplashActivity.KEY_TENANT_ID, tenantId);
                        // Uses the same finish-then-start order as SplashActivity and passes the
                        // tenant under SplashActivity.KEY_TENANT_ID.
                        finish();
                        startActivity(intent);
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    // Errors are only logged; the user sees no dialog.
                    Log.e(TAG, errorMessage);
                }
            });
        }
    }

    private void startScannerActivity() {
        final Intent intent = new Intent(WelcomeActivity.this, ScanOnboardActivity.class);
        // The result is handled in onActivityResult under SCAN_RESULT.
        startActivityForResult(intent, SCAN_RESULT);
    }
}
