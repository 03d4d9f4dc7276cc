package com.welrotec.common.securekeypad.uihandler;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.welrotec.common.securekeypad.view.SecureKeypadView;
import com.welrotec.common.securekeypad.listener.ICommunicationProtocol;
import com.welrotec.common.securekeypad.model.KeypadModel;

/**
 * {@link DialogFragment} that hosts the secure keypad view and sizes it either as a dialog
 * or as an embedded keypad, depending on the keypad model.
 */
public class KeypadDialogFragment extends androidx.fragment.app.DialogFragment {

    /**
     * Base initial value.
     */
    private static final int INITIAL_VALUE = 0;


    /**
     * TAG for logging
     */
    private static final String TAG = KeypadDialogFragment.class.getSimpleName();

    /**
     * Fields
     */
    SecureKeypadView keypadView;
    private int keypadWidth;
    private int keypadHeight;
    private KeypadModel model = KeypadModel.getInstance();
    private Context context;
    private ICommunicationProtocol protocol;

    /**
     * Constructor of keypad where need to pass the object of CommunicationProtocol using that the
     * communication between keypad and response will be done
     *
     * @param iCommunicationProtocol CommunicationProtocol where response get through the call back
     */
    public KeypadDialogFragment(ICommunicationProtocol iCommunicationProtocol) {
        // The protocol is handed to the keypad view when onCreateView builds it.
        protocol = iCommunicationProtocol;
    }

    /**
     * Used by the fragment manager to recreate the keypad; the protocol is then the host activity.
     */
    public KeypadDialogFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept so adjustDialogLayout can reach the window service and resources later.
        context = getActivity();
        if (protocol == null) {
            protocol = (ICommunicationProtocol) context;
        }
        // set the keypad width to screen ratio values
        // and set the dialog width and height to screen ratio
        if (model.isDialog()) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            int height = displayMetrics.heightPixels;
            int width = displayMetrics.widthPixels;
            // In dialog mode the screen ratios are written into the shared model before the size
            // is read back below. For example, 1080 px wide at ratio 0.6 gives 648. A rejected
            // value is only printed, and the read-back then uses whatever the model holds.
            try {
                model.setKeypadWidth((int) (width * model.getDialogWidthToScreenRatio()));
                model.setKeypadHeight((int) (height * model.getDialogHeightToScreenRatio()));
            } catch (IllegalArgumentException i) {
                i.printStackTrace();
            }
        }
        keypadWidth = (int) model.getKeypadWidth();
        keypadHeight = (int) model.getKeypadHeight();
        keypadView = new SecureKeypadView(context, protocol);
        keypadView.setOrientation(LinearLayout.VERTICAL);
        keypadView.buildLayout(keypadWidth, keypadHeight);
        Dialog dialog = this.getDialog();
        // getDialog() is null when the fragment is embedded rather than shown as a dialog. The
        // title must be removed before the returned view becomes the dialog's content.
        if (dialog != null) {
            //Disable title bar
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        // Final sizing waits for the first layout pass, when the view has real measurements.
        registerLayoutListener();

        return keypadView;
    }


    private void registerLayoutListener() {
        // Adjust the dialog layout if required
        keypadView.getViewTreeObserver().addOnGlobalLayoutListener(new DialogLayoutListener(this));
    }

    /**
     * This method is responsible to convert the keypad normal mode to dialog mode and vice versa
     * when configuration changed
     */
    @SuppressWarnings("deprecation")
    final void adjustDialogLayout() {

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        Dialog dialog = this.getDialog();

        // Dialog mode: the window wraps its content and is centred, and the keypad is sized from
        // the screen ratios. For example, 1080x1920 at 0.6 gives 648x1152.
        if (model.isDialog() && dialog != null) {

            final Window window = dialog.getWindow();

            params.copyFrom(window.getAttributes());
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;

            window.setAttributes(params);
            window.setGravity(Gravity.CENTER);

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            int height = displayMetrics.heightPixels;
            int width = displayMetrics.widthPixels;

            keypadWidth = (int) (width * model.getDialogWidthToScreenRatio());
            keypadHeight = (int) (height * model.getDialogHeightToScreenRatio());

            // on low-density screens in portrait, size the keypad to 70% of the screen
            float density = context.getResources().getDisplayMetrics().density;
            // Density 0.75 is exactly representable as a float, so the equality test is exact. For
            // example, 240x320 in portrait gives 168x224.
            if (density == 0.75 && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                keypadWidth = (int) (0.7 * width);
                keypadHeight = (int) (0.7 * height);
            }

            // Requires the view to already have layout params, i.e. to have been added to a
            // parent.
            ViewGroup.LayoutParams layoutParams = keypadView.getLayoutParams();
            layoutParams.width = keypadWidth;
            layoutParams.height = keypadHeight;
            keypadView.setLayoutParams(layoutParams);

            try {
                // update the model (with new height and width)
                model.setKeypadHeight(keypadHeight);
                model.setKeypadWidth(keypadWidth);
            } catch (IllegalArgumentException i) {
                i.printStackTrace();
            }
            // update the keypad view (with new height and width)
            keypadView.resize(keypadWidth, keypadHeight);
            // In dialog mode, the back key finishes the host activity.
            dialog.setOnKeyListener(new KeyDismissListener(KeypadDialogFragment.this));
        } else {

            // for normal keypad or error keypad
            try {
                // Embedded mode: a zero size (view not laid out yet) is never written to the
                // model. resize still receives the raw values, zero included.
                if (keypadView.getHeight() > INITIAL_VALUE)
                    model.setKeypadHeight(keypadView.getHeight());
                if (keypadView.getWidth() > INITIAL_VALUE)
                    model.setKeypadWidth(keypadView.getWidth());
                keypadView.resize(keypadView.getWidth(), keypadView.getHeight());
            } catch (IllegalArgumentException i) {
                i.printStackTrace();
            }
        }

        // Runs after either branch so the view is redrawn at its new size.
        keypadView.onHide();
        keypadView.invalidate();
    }

    @Override
    public void onDestroy() {
        // Assumes onCreateView has run; keypadView is null otherwise. The reference is dropped
        // only after clear().
        keypadView.clear();
        keypadView = null;
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Dialog mode resizes at once from the screen size. Embedded mode must wait for the next
        // layout pass to learn the view's new size.
        if (model.isDialog()) {
            adjustDialogLayout();
        } else {
            registerLayoutListener();
        }
    }
}
