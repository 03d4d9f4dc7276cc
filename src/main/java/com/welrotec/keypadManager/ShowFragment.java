package com.welrotec.keypadManager;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welrotec.common.securekeypad.listener.ICommunicationProtocol;
import com.welrotec.common.securekeypad.model.KeypadModel;
import com.welrotec.common.securekeypad.uihandler.KeypadDialogFragment;
import com.welrotec.common.securekeypad.utils.KeypadConstants;
import com.welrotec.remoteclient.sdk.R;
import com.welrotec.teecompatibility.teec.SoftTeeAdmin;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that hosts the keypad, gathers the pressed key indices for one or two entries, and
 * stores the resulting PIN through the TEE admin.
 */
public class ShowFragment extends FragmentActivity implements ICommunicationProtocol {
    private static final String KEY_FINAL_INPUT = "KEY_FINAL_INPUT";
    private static final String TAG = ShowFragment.class.getSimpleName();
    private static final int MAX_PIN_LEN = 4;
    private static final int RANDOM_DATA_LENGTH = 16;
    private static final int SECURE_FLAG_SDK_VERSION_LIMIT = 11;

    private int count = -1;

    /** The list of keys that have been pressed by the user in the first entry. */
    private List<Integer> mPressedKeysIndexForFirstEntry;

    /** The list of keys that have been pressed by the user in the second entry. */
    private List<Integer> mPressedKeysIndexForSecondEntry;

    /** The keypad backend model class. This class could be used to access data from the keypad. */
    private KeypadModel mKeypadModel;

    /** The array of characters shown on the keypad. */
    private List<Character> mKeyCharacterArray;

    /** The frame layout. */
    private FrameLayout mFrameLayout;

    /** The fragment manager, used to interact with the  DialogFragments from the Support Fragment package in order to handle the UI. */
    private FragmentManager mFragmentManager;

    /** The DialogFragment displaying the keypad. */
    private DialogFragment mDialogFragment;

    /** The final input, without the 'Rub' and 'OK' characters. */
    private String mFinalInput[] = new String[2];

    /**
     * Static, so it is shared by every instance of this activity. It is set in prepareKeypadModel
     * before onCreate reads it.
     */
    private static boolean showPopup=false;

    /** Whether the TEE reported an active status (status code 0). */
    private boolean teeActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.result_layout);

        mFrameLayout = (FrameLayout) findViewById(R.id.frame_layout);
        mFragmentManager = getSupportFragmentManager();

        // FLAG_SECURE keeps the keypad out of screenshots and non-secure displays. It is applied
        // only from API 11 up.
        if (SECURE_FLAG_SDK_VERSION_LIMIT <= Build.VERSION.SDK_INT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Must run before prepareKeypadModel, which reads this flag to choose double-entry mode. A
        // tamper status of -1 throws and aborts onCreate.
        teeActive = checkTeeStatus();

        // updateViewLayout only registers a listener. The keypad is added after the first layout
        // pass, once the frame has a size.
        prepareKeypadModel();

        updateViewLayout();
        if(showPopup){
            mFrameLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
            mKeypadModel.isDoublePasswordEntryMode();
        } else {
            findViewById(R.id.result_layout).setVisibility(View.GONE);
        }

        mPressedKeysIndexForFirstEntry = new ArrayList<Integer>();
        mPressedKeysIndexForSecondEntry = new ArrayList<Integer>();
    }

    /**
     * Prepare the keypad model.
     */
    private void prepareKeypadModel() {
        mKeypadModel = KeypadModel.getInstance();
        // Read before setIsDialog(false) below, so showPopup reflects the dialog setting the model
        // already held, not the one set here.
        showPopup=mKeypadModel.isDialog();

        mKeypadModel.setTextLabel("Enter your PIN");

        String secretCharset = null;
        byte[] secretCharsetInByte = SoftTeeAdmin.getInstance()._getSkCharset();
        try {
            secretCharset = new String(secretCharsetInByte, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // If the charset bytes were null, the exception above is swallowed and secretCharset stays
        // null, so this line throws NullPointerException.
        char[] charsetChars = secretCharset.toCharArray();
        ArrayList<Character> keyCharacters = new ArrayList<>();

        // Key index i stands for the character at position i. getFinalInput uses this list's size
        // to bound valid indices.
        for (char c : charsetChars) {
            keyCharacters.add(c);
        }
        mKeypadModel.setCharacterArray(keyCharacters);

        /**
         * You could automatically confirm (keypad model internal check) an input once an exact number of characters is reached.
         */
        mKeypadModel.setAutomaticOk(true);

        /**
         * You could set a minimum number of characters to be entered before pressing "OK".
         */
        mKeypadModel.setMinimumInputLength(MAX_PIN_LEN);

        /**
         * You could set a maximum number of characters to be entered before pressing "OK".
         */
        mKeypadModel.setMaximumInputLength(MAX_PIN_LEN);

        /**
         * You could configure the keypad layout as a Dialog fragment or a regular fragment.
         */
        mKeypadModel.setIsDialog(false);

        /** Set the double password entry. */
        mKeypadModel.setDoublePasswordEntryMode(teeActive);

        /**
         * Sets the value for the seed to be used for pseudo-random generator.
         */
        try {
            // nextInt(Integer.MAX_VALUE) yields 0 to MAX_VALUE-1, so adding 1 gives 1 to MAX_VALUE
            // without overflow.
            mKeypadModel.setSeed(new SecureRandom().nextInt(Integer.MAX_VALUE) + 1);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }

        /**
         * Set the Layout Randomization of Keypad
         */
        mKeypadModel.setLayoutRandomization(true);
    }

    private void updateViewLayout() {
        mFrameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
			@Override
            public void onGlobalLayout() {
                showKeypadView();
                // Removed after the first callback so later layout passes do not add a second
                // keypad fragment.
                mFrameLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * Display the keypad view.
     */
    protected void showKeypadView() {
        int height = 0;
        int width = 0;

        if (null != mFrameLayout) {
            if (null != mFrameLayout) {
                /**
                 * We use the frame layout dimensions to set the height and width of the
                keypad view.
                */
                height = mFrameLayout.getHeight();
                width = mFrameLayout.getWidth();
                // A zero height or width means the frame has not been laid out with space yet.
                if (height > 0 && width > 0) {
                    try {
                        mKeypadModel.setKeypadHeight(height);
                        mKeypadModel.setKeypadWidth(width);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    Log.d(TAG, " handle Message Height " + height);
                    Log.d(TAG, " handle Message Width " + width);
                    mDialogFragment = new KeypadDialogFragment(this);
                    FragmentTransaction transaction = mFragmentManager.beginTransaction();

                    if(showPopup) {
                        // Dialog mode sizes the keypad to 60% of the screen in each direction.
                        mKeypadModel.setDialogHeightToScreenRatio(0.60);
                        mKeypadModel.setDialogWidthToScreenRatio(0.60);
                        mDialogFragment.show(transaction, TAG);
                    }else{
                        transaction.add(R.id.frame_layout, mDialogFragment);
                        transaction.commit();
                    }
                } else if (count == -1) {
                    Log.d(TAG, "Heigth or width value is coming less than zero so updating layout params.");
                    LinearLayout.LayoutParams mLayoutParams = (LinearLayout.LayoutParams) mFrameLayout.getLayoutParams();
                    mLayoutParams.width = (width <= 0 ? LayoutParams.MATCH_PARENT : width);
                    mLayoutParams.height = (height <= 0 ? LayoutParams.MATCH_PARENT : height);
                    mFrameLayout.setLayoutParams(mLayoutParams);
                    count++;
                }
            }
        }
    }

    @Override
    public void keyPressWithIndexForTextField(int keyIndex, int fieldNum) {
        /**
         * In that case, the OK button is set at -10 and could be handled here.
         */
        if (keyIndex == KeypadConstants.OK_BUTTON_PRESSED_VALUE) {
            // Both entries must be exactly equal, length included. On a mismatch nothing is stored
            // and the keypad stays open.
            if (mKeypadModel.isDoublePasswordEntryMode()) {
                mFinalInput[0] = getFinalInput(0);
                mFinalInput[1] = getFinalInput(1);

                if (mFinalInput[0].compareTo(mFinalInput[1]) != 0) {
                    for (int i = 0; i < MAX_PIN_LEN; i++) {
                    }

                    Toast.makeText(getApplicationContext(), "PIN doesn't match", Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                // Single-entry mode is used when the TEE status was not 0.
                mFinalInput[0] = getFinalInput(0);
            }

            /** Set the keypad input (PIN) into the SE */
            setUserData(mFinalInput[0]);

            // Runs only after the PIN has been handed to the TEE.
            removeFragment();
        } else if (keyIndex == KeypadConstants.DELETE_BUTTON_PRESSED_VALUE) {
            // In that case, the Rub button is set at -20 and could be handled
            // here.

            /** Remove the last index entered (rub control) */
            if (fieldNum == 0) {
                // If the entry list is empty, size()-1 is -1 and remove throws
                // IndexOutOfBoundsException. Any fieldNum other than 0 acts on the second list.
                mPressedKeysIndexForFirstEntry.remove(mPressedKeysIndexForFirstEntry.size() - 1);
            } else {
                mPressedKeysIndexForSecondEntry.remove(mPressedKeysIndexForSecondEntry.size() - 1);
            }
        } else {
            /** Register the keys entrie */
            if (fieldNum == 0) {
                // Key indices are stored, not characters. getFinalInput converts them.
                mPressedKeysIndexForFirstEntry.add(keyIndex);
            } else {
                mPressedKeysIndexForSecondEntry.add(keyIndex);
            }
        }
    }

    /** The method responsible for getting entered pin */
    private String getFinalInput(int fieldNum) {

        // Returns an empty string when there are no characters or no presses.
        String finalInput = new String();
        mKeyCharacterArray = mKeypadModel.getCharacterArray();

        if (mKeyCharacterArray != null && mKeyCharacterArray.size() > 0) {
            List<Integer> mPressedKeysIndex = null;
            if (fieldNum == 0) {
                mPressedKeysIndex = mPressedKeysIndexForFirstEntry;
            } else if (fieldNum == 1) {
                mPressedKeysIndex = mPressedKeysIndexForSecondEntry;
            }

            if (mPressedKeysIndex != null && mPressedKeysIndex.size() > 0) {
                int mKeysIndexLength = mPressedKeysIndex.size();
                for (int i = 0; i < mKeysIndexLength; i++) {
                    // Indices beyond the character list are skipped; each other index adds the
                    // character of its key.
                    if (mKeyCharacterArray.size() > mPressedKeysIndex.get(i)) {
                        finalInput += mKeyCharacterArray.get(mPressedKeysIndex.get(i));
                    }
                }
            }
        }
        return finalInput;
    }

    /**
     * Removing the fragment.
     */
    private void removeFragment() {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        if (mDialogFragment != null) {
            if (mDialogFragment.isVisible()) {
                mDialogFragment.dismiss();
            }
            transaction.remove(mDialogFragment);
            transaction.commit();
        }

        // In dialog mode the activity stays open after the keypad is dismissed.
        if(!showPopup){
            finish();
        }
    }

    /**
     * The error callback called when any error code is detected.
     */
    @Override
    public void onError(String errorCodeAndMessage) {
        Toast.makeText(this, errorCodeAndMessage, Toast.LENGTH_SHORT).show();
    }

    private void setUserData(String userData) {
        byte[] userDataInBytes;

        if (userData != null) {
            try {
                userDataInBytes = userData.getBytes("UTF-8");
                // Stores the PIN string's UTF-8 bytes as they are, with no hashing. UTF-8 is
                // always supported, so the empty catch is never reached.
                SoftTeeAdmin.getInstance()._setUserData(userDataInBytes);
            } catch (UnsupportedEncodingException e) {
            }
        }
    }

    /**
     * Returns an empty array instead of throwing when SHA-256 is unavailable or bindData is null.
     */
    private byte[] getHash(byte[] bindData) {
        byte[] hash = null;

        MessageDigest sha256;
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
            sha256.reset();
            hash = sha256.digest(bindData);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            hash = new byte[0];
        } catch (NullPointerException e) {
            e.printStackTrace();
            hash = new byte[0];
        }
        return hash;
    }

    /**
     * Maps the TEE status: -1 throws, 0 gives true (bootstrap, double entry), and any other value
     * gives false (open, single entry).
     */
    private boolean checkTeeStatus() {
        int isTeeActive = SoftTeeAdmin.getInstance()._checkTeeStatus();

        /**
         * Tamperization detected.
         */
        if (isTeeActive == -1)
            throw new RuntimeException("Tamper detected during method call");

        if (isTeeActive == 0) {
            /**
             * TEE active. Do Bootstrap. This needs to be done once in the
             * entire key lifecycle.
             */
            return true;
        } else {
            /** Do Open*/
            return false;
        }
    }
}
