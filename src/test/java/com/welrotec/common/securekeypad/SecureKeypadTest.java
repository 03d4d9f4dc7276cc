package com.welrotec.common.securekeypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.welrotec.common.securekeypad.listener.ICommunicationProtocol;
import com.welrotec.common.securekeypad.model.KeypadModel;
import com.welrotec.common.securekeypad.uihandler.KeypadDialogFragment;
import com.welrotec.remoteclient.sdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The secure keypad as its host activity shows it: a KeypadDialogFragment embedded in a frame,
 * configured through KeypadModel the way ShowFragment configures it (digits, fixed PIN length with
 * automatic OK, random layout). Keys are found by the labels the keypad draws and tapped there.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureKeypadTest {

    private final List<String> presses = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private FragmentActivity activity;
    private View keys;

    @Before
    public void configureLikeShowFragment() {
        KeypadModel.destroyObject();
        KeypadModel model = KeypadModel.getInstance();
        List<Character> digits = new ArrayList<>();
        for (char c : "0123456789".toCharArray()) {
            digits.add(c);
        }
        model.setCharacterArray(digits);
        model.setAutomaticOk(true);
        model.setMinimumInputLength(4);
        model.setMaximumInputLength(4);
        model.setIsDialog(false);
        model.setLayoutRandomization(true);
    }

    private void show() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        frame.setId(View.generateViewId());
        activity.setContentView(frame, new ViewGroup.LayoutParams(480, 800));
        KeypadModel.getInstance().setKeypadWidth(480);
        KeypadModel.getInstance().setKeypadHeight(800);
        KeypadDialogFragment fragment = new KeypadDialogFragment(new ICommunicationProtocol() {
            @Override
            public void keyPressWithIndexForTextField(int keyIndex, int fieldNum) {
                presses.add(keyIndex + "@" + fieldNum);
            }

            @Override
            public void onError(String errorCodeAndMessage) {
                errors.add(errorCodeAndMessage);
            }
        });
        activity.getSupportFragmentManager().beginTransaction().add(frame.getId(), fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        keys = ((ViewGroup) fragment.getView()).getChildAt(2);
    }

    /** Where the keypad draws each label; the clear key's icon is recorded under '\b'. */
    private Map<Character, PointF> labels() {
        final Map<Character, PointF> found = new HashMap<>();
        Canvas screen = new Canvas(Bitmap.createBitmap(keys.getWidth(), keys.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                if (text.length() == 1) {
                    found.put(text.charAt(0), new PointF(x, y - paint.getTextSize() / 4));
                }
                super.drawText(text, x, y, paint);
            }

            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                found.put('\b', new PointF(left + bitmap.getWidth() / 2f, top + bitmap.getHeight() / 2f));
                super.drawBitmap(bitmap, left, top, paint);
            }
        };
        keys.draw(screen);
        return found;
    }

    private void tap(char label) {
        PointF at = labels().get(label);
        assertNotNull("no key labelled " + label, at);
        long now = SystemClock.uptimeMillis();
        keys.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        labels();
        keys.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
    }

    @Test
    public void tappedPinReachesTheListener() {
        show();
        for (char c : "3071".toCharArray()) {
            tap(c);
        }
        assertEquals(List.of("3@0", "0@0", "7@0", "1@0", "-10@0"), presses);
    }

    @Test
    public void clearTakesBackTheLastDigitAndAFullEntryTakesNoMore() {
        show();
        for (char c : "35\b0719".toCharArray()) {
            tap(c);
        }
        assertEquals(List.of("3@0", "5@0", "-20@0", "0@0", "7@0", "1@0", "-10@0"), presses);
    }

    @Test
    public void doubleEntryMovesToTheSecondBoxAndConfirmsOnce() {
        KeypadModel.getInstance().setDoublePasswordEntryMode(true);
        show();
        for (char c : "30713071".toCharArray()) {
            tap(c);
        }
        assertEquals(List.of("3@0", "0@0", "7@0", "1@0", "3@1", "0@1", "7@1", "1@1", "-10@1"), presses);
    }

    @Test
    public void aLogoSmallerThanTheKeypadOutlivesTheKeypadThatShowedIt() {
        Bitmap logo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        KeypadModel.getInstance().setImage(logo);
        show();
        activity.getSupportFragmentManager().beginTransaction()
                .remove(activity.getSupportFragmentManager().getFragments().get(0)).commitNow();

        assertFalse(logo.isRecycled());
    }

    @Test
    public void keysThatDoNotFitAreReportedAndTheHostCloses() {
        List<Character> tooMany = new ArrayList<>();
        for (char c : "0123456789ABCDEFGH".toCharArray()) {
            tooMany.add(c);
        }
        KeypadModel.getInstance().setCharacterArray(tooMany);
        show();
        assertFalse(errors.isEmpty());
        assertTrue(activity.isFinishing());
        assertEquals(List.of(), presses);
    }

    /** A host as ShowFragment is: its own frame for the keypad, and itself the keypad's protocol. */
    public static class Host extends FragmentActivity implements ICommunicationProtocol {
        final List<String> presses = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            frame.setId(R.id.frame_layout);
            setContentView(frame, new ViewGroup.LayoutParams(480, 800));
        }

        @Override
        public void keyPressWithIndexForTextField(int keyIndex, int fieldNum) {
            presses.add(keyIndex + "@" + fieldNum);
        }

        @Override
        public void onError(String errorCodeAndMessage) {
        }
    }

    @Test
    public void keypadRecreatedWithItsHostStillReachesTheHost() {
        KeypadModel.getInstance().setKeypadWidth(480);
        KeypadModel.getInstance().setKeypadHeight(800);
        ActivityController<Host> host = Robolectric.buildActivity(Host.class).setup();
        host.get().getSupportFragmentManager().beginTransaction()
                .add(R.id.frame_layout, new KeypadDialogFragment(host.get())).commitNow();
        host.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        keys = ((ViewGroup) host.get().getSupportFragmentManager().findFragmentById(R.id.frame_layout).getView()).getChildAt(2);
        for (char c : "3071".toCharArray()) {
            tap(c);
        }
        assertEquals(List.of("3@0", "0@0", "7@0", "1@0", "-10@0"), host.get().presses);
    }
}
