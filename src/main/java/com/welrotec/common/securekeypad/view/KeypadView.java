package com.welrotec.common.securekeypad.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.welrotec.common.securekeypad.config.KeypadRandom;
import com.welrotec.common.securekeypad.layout.KeyBounds;
import com.welrotec.common.securekeypad.listener2.KeypadCallback;
import com.welrotec.common.securekeypad.listener2.KeypadListener;
import com.welrotec.common.securekeypad.listener.ICommunicationProtocol;
import com.welrotec.common.securekeypad.model.KeypadModel;
import com.welrotec.common.securekeypad.utils.KeypadConstants;
import com.welrotec.common.securekeypad.utils.KeypadMessages;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The keypad.  This draws the view and receives touch events, enforces the maximum number of characters
 */
public final class KeypadView extends View implements KeypadCallback {

    /**
     * Logging TAG
     */
    private static final String TAG = KeypadView.class.getSimpleName();


    private static final int STATE_IDLE = 0;
    private static final int STATE_ACTIVE = 1;

    /**
     * Maximum allowed button spacing.
     */
    private static final int MAX_BUTTON_SPACING = 10;

    /**
     * Minimum font size in pixels that a key text is shrunk to.
     */
    private static final int MIN_KEY_SIZE = 6;

    /**
     * Width of the insets for the key background image, in density-independent pixels
     */
    private static final int INSET_DP = 5;

    private static final int STROKE_DP = 2;

    /**
     * Model singleton instance
     */
    private final KeypadModel model;

    /**
     * Model singleton instance for getting the message strings to display
     */
    private final KeypadMessages errorMessages;

    /**
     * List of keys and their bounds in the keypad
     */
    private List<KeyBounds> keyButtons;

    /**
     * Index of the character that is selected when the button is pressed
     */
    private int selectedIndex;

    /**
     * The width of the keypad
     */
    private int widthPx;

    /**
     * The height of the keypad
     */
    private int heightPx;

    /**
     * Density of the display
     */
    private float displayDensity;

    /**
     * Bounds of the keyboard view
     */
    private Rect keypadBounds;

    /**
     * The number of rows in the keypad.
     */
    private int rows;

    /**
     * The number of columns in the keypad.
     */
    private int columns;

    /**
     * Width of a key
     */
    private int keyWidthPx;

    /**
     * Height of a key
     */
    private int keyHeightPx;

    /**
     * Paint for key backgrounds
     */
    private Paint keyPaint;

    /**
     * Paint for the keypad background
     */
    private Paint backgroundPaint;

    /**
     * Cached font metrics
     */
    private Paint.FontMetrics keyFontMetrics;

    /**
     * Cached FontMetrics
     */
    private Paint.FontMetrics okFontMetrics;

    /**
     * Paint for highlighting pressed keys
     */
    private Paint pressHighlightPaint;

    /**
     * Paint for grid outlines
     */
    private Paint gridPaint;

    /**
     * Clear key icon currently drawn
     */
    private Bitmap currentKeyBitmap;

    /**
     * Clear key icon in the normal character color
     */
    private Bitmap normalCharBitmap;

    /**
     * Clear key icon in the disabled character color
     */
    private Bitmap disabledCharBitmap;

    /**
     * Bounds for current key being drawn
     */
    private Rect currentRect;

    /**
     * Current key being drawn
     */
    private KeyBounds currentKey;

    /**
     * Paint for the key background image
     */
    private Paint backgroundImagePaint;

    /**
     * Bounds for fit image in button
     */
    private Rect imageBounds;

    /**
     * Bounds for the clear key in the bottom right corner
     */
    private Rect clearKeyRect;

    /**
     * Bounds for the OK key in the bottom left corner
     */
    private Rect okKeyRect;

    /**
     * Context of the parent activity
     */
    private Context context;

    /**
     * Paint for key characters
     */
    private Paint characterPaint;

    /**
     * Paint for the OK label
     */
    private Paint okTextPaint;

    /**
     * Rectangle pressed
     */
    private Rect pressedRect;

    /**
     * Paint for the character of the pressed key
     */
    private Paint selectedCharPaint;

    /**
     * Background image drawn on the keys
     */
    private Bitmap backgroundImage;

    /**
     * Background image scaled to the key size
     */
    private Bitmap scaledBackgroundBitmap;

    /**
     * Opacity of the background image on enabled keys
     */
    private float backgroundImageOpacity;

    /**
     * Opacity of the background image on disabled keys
     */
    private float disabledBackgroundOpacity;

    /**
     * Opacity of the pressed key highlight
     */
    private float highlightOpacity;

    /**
     * Listener that stores the entered keys for each box
     */
    private KeypadListener keypadListener;

    /**
     * Protocol interface for communicating with a client app
     */
    private final ICommunicationProtocol protocol;

    /**
     * Error message
     */
    private String errorMessage;

    /**
     * Boolean indicating OK pressed
     */
    private boolean okPressed;

    /**
     * Boolean indicating button pressed
     */
    private boolean buttonPressed;

    /**
     * Boolean indicating ready to draw
     */
    private boolean readyToDraw;

    /**
     * Boolean indicating layout is valid
     */
    private boolean layoutValid;

    /**
     * Boolean indicating the grid was fitted to the screen during validation
     */
    private boolean layoutFitted;

    /**
     * Current password box index greater than or equal to zero
     */
    private int passwordIndex;

    /**
     * The length of the string entered at the current index
     */
    private int enteredLength;

    /**
     * The minimum input length
     */
    private int minInputLength;

    /**
     * The maximum input length
     */
    private int maxInputLength;

    /**
     * Boolean indicating has the OK key
     */
    private boolean hasOkKey;

    /**
     * Boolean to enable automatic enable of OK
     */
    private boolean autoEnabledOk;

    /**
     * Boolean to indicate if empty keys are placed randomly
     */
    private boolean emptyKeyRandomization;

    /**
     * Number of blank keys available
     */
    private int emptyKeyCount;

    /**
     * The list of indexes containing blank keys
     */
    private List<Integer> emptyKeyIndexes;

    /**
     * The bounds of the blank keys
     */
    private List<Rect> emptyKeyRects;

    /**
     * Map between original indexes and shuffled indexes
     */
    private Map<Integer, Integer> shuffledIndexMap;

    /**
     * Map between button indexes and original indexes
     */
    private Map<Integer, Integer> buttonIndexMap;

    /**
     * Secure random seed value.
     */
    private long randomSeed;


    /**
     * Reads the configuration from the model singletons, pads the character array with blank
     * entries when empty keys are randomized, and shuffles the layout. The padding is added to the
     * model's shared array.
     */
    public KeypadView(Context context, KeypadListener keypadListener, ICommunicationProtocol protocol) {
        super(context);

        this.context = context;
        model = KeypadModel.getInstance();
        errorMessages = KeypadMessages.getInstance();
        this.keypadListener = keypadListener;
        this.protocol = protocol;
        keyButtons = new ArrayList<>();
        keyFontMetrics = new Paint.FontMetrics();
        okFontMetrics = new Paint.FontMetrics();
        shuffledIndexMap = new HashMap<>();
        // A missing array becomes an empty list, so the size loops here and in drawing run with
        // zero characters.
        if (model.getCharacterArray() == null) {
            model.setCharacterArray(new ArrayList<Character>());
        }
        // Identity map: display position i shows character i until shuffleCharacters replaces the
        // entries.
        for (int i = 0; i < model.getCharacterArray().size(); i++) {
            shuffledIndexMap.put(i, i);
        }
        buttonIndexMap = new HashMap<>();
        minInputLength = model.getMinimumInputLength();
        maxInputLength = model.getMaximumInputLength();
        // The OK key is left out only with automatic OK and a fixed length, where minimum equals
        // maximum.
        hasOkKey = !(model.isAutomaticOk() && minInputLength
                == maxInputLength);
        autoEnabledOk = model.isAutomaticEnabledOk();
        // Blank keys are only randomized when the whole layout is randomized.
        if (model.isLayoutRandomization()) {
            emptyKeyRandomization = model.isEmptyKeyRandomization();
        } else {
            emptyKeyRandomization = false;
        }
        emptyKeyRects = new ArrayList<>();
        emptyKeyIndexes = new ArrayList<>();
        emptyKeyCount = 0;
        if (emptyKeyRandomization) {
            emptyKeyIndexes.clear();
            // Computes emptyKeyCount for the requested grid, so the right number of blank entries
            // can be appended.
            computeGrid(model.getNumberOfRows(), model.getNumberOfColumns());
            for (int i = 0; i < emptyKeyCount; i++) {
                int index = model.getCharacterArray().size();
                // A '\0' entry marks a blank key: drawKeypad shades keys holding it, and the touch
                // handler rejects them.
                model.getCharacterArray().add('\0');
                emptyKeyIndexes.add(index);
                shuffledIndexMap.put(index, index);
            }
        }
        // Must run after the padding, so blank entries are shuffled together with the characters.
        shuffleCharacters();
        backgroundImage = model.getKeyBackgroundImage();
        backgroundImageOpacity = model.getKeyBackgroundImageOpacity();
        disabledBackgroundOpacity = model.getKeyDisabledBackgroundImageOpacity();
        highlightOpacity = model.getKeyHighlightColorOpacity();
    }

    /**
     * Returns the background image fitted to the given size with its aspect ratio kept, and caches
     * it. Later calls ignore the arguments until drawKeypad drops the cache. For example, a 200 by
     * 100 image in an 80 by 60 area has ratio 2; 80 / 2 = 40 fits the height, so the image is
     * scaled to 80 by 40.
     */
    private Bitmap scaleBackgroundImage(int keyWidth, int keyHeight) {

        if (scaledBackgroundBitmap == null) {
            // Scale the image to fit inside the rectangle preserving the aspect ratio
            float bgAspectRatio = (float) backgroundImage.getWidth() / backgroundImage.getHeight();
            // An image smaller than the area in both dimensions is copied at its own size rather
            // than enlarged.
            if (keyWidth > backgroundImage.getWidth() && keyHeight > backgroundImage.getHeight()) {
                scaledBackgroundBitmap = backgroundImage.copy(backgroundImage.getConfig(), backgroundImage.isMutable());
            } else {
                if ((keyWidth / bgAspectRatio) <= keyHeight) {
                    keyHeight = (int) (keyWidth / bgAspectRatio);
                } else {
                    keyWidth = (int) (keyHeight * bgAspectRatio);
                }
                try {
                    scaledBackgroundBitmap = Bitmap.createScaledBitmap(backgroundImage, keyWidth, keyHeight, true);
                } catch (IllegalArgumentException e) {
                    protocol.onError(e.getMessage());
                    if (context != null) {
                        ((Activity) context).finish();
                    }
                    return backgroundImage;
                }
            }
        }
        return scaledBackgroundBitmap;
    }


    /**
     * Prepares view for display
     *
     * @param width  The width to draw in pixels
     * @param height The height to draw in pixels
     * @return <code>true</code> if the keypad could be prepared for display
     */
    public boolean prepareKeypad(int width, int height) {
        buttonPressed = false;
        okPressed = false;
        widthPx = width;
        heightPx = height;
        // validateLayout compares key sizes against 30dp, so the size and density must be set
        // before it runs.
        readDisplayDensity();
        layoutFitted = false;
        layoutValid = validateLayout();
        // On an invalid layout the error goes to the client protocol and the hosting activity is
        // finished; the context is cast to Activity.
        if (!layoutValid) {
            readyToDraw = false;
            protocol.onError(errorMessage);
            if (context != null) {
                ((Activity) context).finish();
            }
            return false;
        }
        // Grid and key sizes are recomputed here from the model unless validation fitted them to
        // the screen; drawing and touch handling use these values.
        if (!layoutFitted) {
            computeGrid(model.getNumberOfRows(), model.getNumberOfColumns());
        }
        // Integer division leaves the remaining pixels unused at the right and bottom edges. For
        // example, 1000 px over 3 columns gives 333 px keys with 1 px left over.
        keyWidthPx = widthPx / columns;
        keyHeightPx = heightPx / rows;
        keypadBounds = new Rect(0, 0, width, height);
        keyPaint = new Paint();
        keyPaint.setTextAlign(Paint.Align.LEFT);
        keyPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        keyPaint.setColor(Color.BLACK);
        backgroundPaint = new Paint();
        backgroundPaint.setTextAlign(Paint.Align.LEFT);
        backgroundPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        keyPaint.setColor(Color.BLACK);
        gridPaint = new Paint();
        gridPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setStrokeWidth(model.getButtonSpacing() * displayDensity);
        gridPaint.setColor(model.getKeypadBorderSpaceColor());
        characterPaint = new Paint();
        characterPaint.setTextAlign(Paint.Align.CENTER);
        // These metrics are read at the default text size; drawKeypad reads them again after the
        // size is set.
        characterPaint.getFontMetrics(keyFontMetrics);
        characterPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        characterPaint.setColor(model.getButtonCharacterColorNormal());
        final float startSize = model.getKeyTextSize() * displayDensity;
        // "0" is the sample used to size every character; the selected-character paint gets the
        // same size.
        final float maxTextSize = fitTextSize(keyHeightPx, keyWidthPx, startSize, "0");
        characterPaint.setTextSize(maxTextSize);
        backgroundImagePaint = new Paint();
        okTextPaint = new Paint();
        okTextPaint.setTextAlign(Paint.Align.CENTER);
        okTextPaint.getFontMetrics(okFontMetrics);
        okTextPaint.setAntiAlias(true);
        okTextPaint.setStyle(Paint.Style.FILL);
        okTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        okTextPaint.setColor(model.getButtonCharacterColorNormal());
        float okTextSize = model.getKeyTextSize() * displayDensity;
        // The OK label is fitted on its own text, so its size can differ from the character size.
        okTextSize = fitTextSize(keyHeightPx, keyWidthPx, okTextSize, errorMessages.getOkLabel());
        okTextPaint.setTextSize(okTextSize);
        pressHighlightPaint = new Paint();
        selectedCharPaint = new Paint();
        selectedCharPaint.setTextAlign(Paint.Align.CENTER);
        selectedCharPaint.getFontMetrics(keyFontMetrics);
        selectedCharPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        selectedCharPaint.setColor(model.getButtonCharacterColorSelected());
        selectedCharPaint.setTextSize(maxTextSize);

        // Create the clear key icons in the normal and disabled colors
        int normalTextColor = model.getButtonCharacterColorNormal();
        normalCharBitmap = createCornerBitmap(normalTextColor);
        int disabledTextColor = model.getButtonCharacterColorDisabled();
        // With a transparent normal color, the icon pixels and the background share one value, so
        // replacing that color would fill the whole bitmap. The disabled icon is drawn afresh
        // instead.
        if (normalTextColor == Color.TRANSPARENT) {
            disabledCharBitmap = createCornerBitmap(disabledTextColor);
        } else {
            // Otherwise only the icon pixels change color, keeping the same shape and size.
            disabledCharBitmap = replacePixelColor(normalCharBitmap, normalTextColor, disabledTextColor);
        }
        return true;
    }

    /**
     * Drawing is enabled only here, and only for a layout that passed validation; onShow turns it
     * off again.
     */
    @Override
    public void onHide() {
        if (layoutValid) {
            readyToDraw = true;
        }
    }

    @Override
    protected void onDraw(Canvas offScreenCanvas) {
        super.onDraw(offScreenCanvas);
        if (readyToDraw) {
            offScreenCanvas.drawRect(keypadBounds, backgroundPaint);
            drawKeypad(offScreenCanvas);
        }
    }

    /**
     * Draw the keypad background color and buttons
     *
     * @param offScreenCanvas The canvas to be updated
     */
    private void drawKeypad(Canvas offScreenCanvas) {
        int xpos = 0;
        int ypos = 0;
        // The key list and blank rects are rebuilt on every draw; touch handling uses the lists
        // from the last draw.
        keyButtons.clear();
        emptyKeyRects.clear();
        // Drop the cached scaled background image so it is rebuilt for the current key size
        if (scaledBackgroundBitmap != null) {
            if (!scaledBackgroundBitmap.isRecycled()) {
                scaledBackgroundBitmap.recycle();
            }
            scaledBackgroundBitmap = null;
        }
        if (buttonIndexMap != null) {
            buttonIndexMap.clear();
        }
        int listIndex = 0;
        int totalChars = model.getCharacterArray().size();
        // Lays keys out row by row, left to right. The bottom-left cell is the OK key and the
        // bottom-right cell is the clear key.
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                currentKey = new KeyBounds();
                // Left uses col * keyWidthPx and right uses xpos, which tracks the same offset, so
                // every key is exactly keyWidthPx wide.
                currentRect = new Rect(col * keyWidthPx, row * keyHeightPx,
                        xpos + keyWidthPx, ypos + keyHeightPx);
                currentKey.setBounds(currentRect);
                keyButtons.add(currentKey);
                // listIndex counts character positions only and is checked against the blank
                // indexes to collect blank keys for touch rejection.
                if (emptyKeyRandomization && emptyKeyIndexes.contains(shuffledIndexMap.get(listIndex))) {
                    // The first and last keys of the last row are the fixed OK and clear keys
                    if (!(row == rows - 1 && (col == columns - 1 || (col == 0 && hasOkKey)))) {
                        emptyKeyRects.add(currentRect);
                    }
                }
                if (row == rows - 1 && col == columns - 1) {
                    clearKeyRect = currentRect;
                } else if (row == rows - 1 && col == 0 && hasOkKey) {
                    okKeyRect = currentRect;
                } else {
                    // Only character positions advance listIndex; the bottom-left cell does only
                    // when there is no OK key.
                    listIndex++;
                }
                keyPaint.setShader(createButtonGradient(currentRect));
                offScreenCanvas.drawRect(currentRect, keyPaint);
                // The inset leaves a margin of key gradient around the image; at density 3, 5 dp
                // is 15 px.
                if (backgroundImage != null) {
                    int insetSize = (int) (INSET_DP * displayDensity);
                    imageBounds = insetRect(currentRect, insetSize);
                    offScreenCanvas.drawRect(imageBounds, keyPaint);
                    final int alpha = Math.round(backgroundImageOpacity * 255);
                    backgroundImagePaint.setAlpha(alpha);
                    Bitmap bitmap = scaleBackgroundImage(imageBounds.width(), imageBounds.height());
                    offScreenCanvas.drawBitmap(bitmap, null, imageBounds, backgroundImagePaint);
                }
                xpos += keyWidthPx;
            }
            xpos = 0;
            ypos += keyHeightPx;
        }

        // Second pass over the same keys: i counts character positions in the same order as
        // listIndex, and letterCount counts them in the non-randomized case.
        Paint paint = new Paint();
        int i = 0;
        int letterCount = 0;
        // Shade the disabled, empty and unused keys
        for (KeyBounds currentKey : keyButtons) {
            Rect bounds = currentKey.getBounds();
            if (bounds.equals(okKeyRect)) {
                if (!autoEnabledOk) {
                    // Without auto-enabled OK, the key is shaded only in double entry on the
                    // second box, when the two boxes resolve to different values.
                    if (model.isDoublePasswordEntryMode() && passwordIndex == 1 && keypadListener.resolve(0) != keypadListener.resolve(1)) {
                        paint.setShader(createDisabledGradient(bounds));
                        offScreenCanvas.drawRect(bounds, paint);
                    }
                } else if (model.isDoublePasswordEntryMode()) {
                    if (passwordIndex == 1) {
                        int firstResolved = keypadListener.resolve(0);
                        int secondResolved = keypadListener.resolve(1);
                        // Each failed condition draws the disabled shade again over the same key.
                        if (enteredLength < minInputLength) {
                            paint.setShader(createDisabledGradient(bounds));
                            offScreenCanvas.drawRect(bounds, paint);
                        }
                        if ((firstResolved != secondResolved)) {
                            paint.setShader(createDisabledGradient(bounds));
                            offScreenCanvas.drawRect(bounds, paint);
                        }
                    } else {
                        if (enteredLength < minInputLength) {
                            paint.setShader(createDisabledGradient(bounds));
                            offScreenCanvas.drawRect(bounds, paint);
                        }
                    }
                } else {
                    if (enteredLength < minInputLength) {
                        paint.setShader(createDisabledGradient(bounds));
                        offScreenCanvas.drawRect(bounds, paint);
                    }
                }
            } else {
                if (bounds.equals(clearKeyRect)) {
                    // The clear key is shaded while nothing has been entered.
                    if (enteredLength <= 0) {
                        paint.setShader(createDisabledGradient(bounds));
                        offScreenCanvas.drawRect(bounds, paint);
                    }
                } else {
                    if (emptyKeyRandomization) {
                        int keyIndex = shuffledIndexMap.get(i);
                        char c = model.getCharacterArray().get(keyIndex);
                        // Blank entries are shaded and added to emptyKeyRects if the first pass
                        // did not collect them.
                        if (c == '\0') {
                            paint.setShader(createDisabledGradient(bounds));
                            offScreenCanvas.drawRect(bounds, paint);
                            if (backgroundImage != null) {
                                int insetSize = (int) (INSET_DP * displayDensity);
                                Rect rect = insetRect(bounds, insetSize);
                                offScreenCanvas.drawRect(rect, paint);
                                final int alpha = Math.round(disabledBackgroundOpacity * 255);
                                backgroundImagePaint.setAlpha(alpha);
                                // imageBounds holds the inset bounds of the last key laid out. All
                                // keys share one size, so the cached scaled image fits every key.
                                Bitmap bitmap = scaleBackgroundImage(imageBounds.width(), imageBounds.height());
                                offScreenCanvas.drawBitmap(bitmap, null, rect, backgroundImagePaint);
                            }
                            if (!emptyKeyRects.contains(bounds)) {
                                emptyKeyRects.add(bounds);
                            }
                        } else {
                            paint.setShader(createButtonGradient(bounds));
                            offScreenCanvas.drawRect(bounds, paint);
                            if (backgroundImage != null) {
                                int insetSize = (int) (INSET_DP * displayDensity);
                                Rect rect = insetRect(bounds, insetSize);
                                offScreenCanvas.drawRect(rect, paint);
                                final int alpha = Math.round(backgroundImageOpacity * 255);
                                backgroundImagePaint.setAlpha(alpha);
                                Bitmap bitmap = scaleBackgroundImage(imageBounds.width(), imageBounds.height());
                                offScreenCanvas.drawBitmap(bitmap, null, rect, backgroundImagePaint);
                            }
                        }
                    } else {
                        // Positions past the end of the character list get no character and are
                        // shaded.
                        if (letterCount >= totalChars) {
                            paint.setShader(createDisabledGradient(bounds));
                            offScreenCanvas.drawRect(bounds, paint);
                            if (backgroundImage != null) {
                                int insetSize = (int) (INSET_DP * displayDensity);
                                Rect rect = insetRect(bounds, insetSize);
                                offScreenCanvas.drawRect(rect, paint);
                                final int alpha = Math.round(disabledBackgroundOpacity * 255);
                                backgroundImagePaint.setAlpha(alpha);
                                Bitmap bitmap = scaleBackgroundImage(imageBounds.width(), imageBounds.height());
                                offScreenCanvas.drawBitmap(bitmap, null, rect, backgroundImagePaint);
                            }
                        }
                        letterCount++;
                    }
                    i++;
                }
            }
        }

        // The highlight goes under the characters, which are drawn next.
        if (buttonPressed && model.isVisibleButtonPress()) {
            pressHighlightPaint.setShader(createSelectedGradient(pressedRect));
            // Use the highlight opacity when keys have a background image
            if (backgroundImage != null) {
                // With a background image, the highlight takes its own opacity so the image can
                // show through.
                final int alpha = Math.round(highlightOpacity * 255);
                pressHighlightPaint.setAlpha(alpha);
            }
            offScreenCanvas.drawRect(pressedRect, pressHighlightPaint);
        }

        characterPaint.getFontMetrics(keyFontMetrics);
        int currentChar = 0;
        for (int count = 0; count < keyButtons.size(); count++) {
            Rect rect = keyButtons.get(count).getBounds();
            if (hasOkKey && okKeyRect.equals(rect)) {
                drawOkKey(offScreenCanvas);
            } else if (rect.equals(clearKeyRect)) {
                drawClearKey(offScreenCanvas);
            } else {
                float x = rect.exactCenterX();
                float y = rect.exactCenterY();
                // Shifts the baseline so the glyph box is centered. For example, ascent -30 and
                // descent 8 give an offset of 11 px below the center.
                float offset = -(keyFontMetrics.ascent + keyFontMetrics.descent) / 2.0f;
                y += offset;
                // buttonIndexMap maps key position to display position. Keys that get no character
                // have no entry, and the touch handler rejects them.
                if (currentChar < totalChars) {
                    char c = model.getCharacterArray().get(shuffledIndexMap.get(currentChar));
                    offScreenCanvas.drawText(Character.valueOf(c).toString(), x, y, characterPaint);
                    buttonIndexMap.put(count, currentChar);
                    currentChar++;
                }
            }
        }

        // Redraws the pressed character in the selected color over the normal one.
        if ((buttonPressed) && (pressedRect != null) && model.isVisibleButtonPress()) {
            // The OK and clear keys draw their own pressed state
            if (!pressedRect.equals(okKeyRect) && !pressedRect.equals(clearKeyRect)) {
                selectedCharPaint.setColor(model.getButtonCharacterColorSelected());
                float x = pressedRect.exactCenterX();
                float y = pressedRect.exactCenterY();
                float offset = -(keyFontMetrics.ascent + keyFontMetrics.descent) / 2.0f;
                y += offset;
                // selectedIndex is -1 after a character has been committed on release.
                if (selectedIndex >= 0) {
                    char c = model.getCharacterArray().get(shuffledIndexMap.get(selectedIndex));
                    offScreenCanvas.drawText("" + String.valueOf(c), x, y, selectedCharPaint);
                }
            }
        }


        // Grid lines are drawn over everything. Using <= also draws the outer border, giving
        // columns + 1 vertical lines.
        for (int col = 0; col <= columns; col++) {
            offScreenCanvas.drawLine(col * keyWidthPx, 0, col * keyWidthPx, rows * keyHeightPx, gridPaint);
        }

        for (int row = 0; row <= rows; row++) {
            offScreenCanvas.drawLine(0, row * keyHeightPx, widthPx, row * keyHeightPx, gridPaint);
        }
    }

    /**
     * Draw the clear key, which shows an arrow icon
     *
     * @param offScreenCanvas The canvas to be updated
     */
    private void drawClearKey(Canvas offScreenCanvas) {
        // Pick the icon for the enabled or disabled state
        if (enteredLength <= 0) {
            currentKeyBitmap = disabledCharBitmap;
        } else {
            currentKeyBitmap = normalCharBitmap;
        }
        //Centre the image
        final float x = clearKeyRect.left + (clearKeyRect.width() - currentKeyBitmap.getWidth()) / 2;
        final float y = clearKeyRect.top + (clearKeyRect.height() - currentKeyBitmap.getHeight()) / 2;
        // The position was computed from the normal or disabled icon; the pressed icon built here
        // has the same size because it uses the same key size. A new bitmap is created on every
        // draw while the key is held.
        if (buttonPressed && pressedRect != null && pressedRect.equals(clearKeyRect) && model.isVisibleButtonPress()) {
            currentKeyBitmap = createCornerBitmap(model.getButtonCharacterColorSelected());
        }
        if (backgroundImage != null && enteredLength <= 0) {
            final int alpha = Math.round(disabledBackgroundOpacity * 255);
            backgroundImagePaint.setAlpha(alpha);
            // imageBounds holds the inset bounds of the bottom-right key, the last one laid out,
            // which is this clear key.
            offScreenCanvas.drawBitmap(scaleBackgroundImage(imageBounds.width(), imageBounds.height()), null, imageBounds, backgroundImagePaint);
        }
        offScreenCanvas.drawBitmap(currentKeyBitmap, x, y, keyPaint);
    }

    /**
     * Draws the OK key.
     *
     * @param offScreenCanvas The canvas to be updated
     */
    private void drawOkKey(Canvas offScreenCanvas) {
        // With auto-enabled OK, the label is disabled below the minimum length. In double entry on
        // the second box, it is disabled whenever the two boxes resolve differently, whatever the
        // length.
        int okTextColor;
        if (model.isDoublePasswordEntryMode()) {
            if (!autoEnabledOk) {
                okTextColor = model.getButtonCharacterColorNormal();
            } else if (minInputLength > 0 && enteredLength < minInputLength) {
                okTextColor = model.getButtonCharacterColorDisabled();
            } else {
                okTextColor = model.getButtonCharacterColorNormal();
            }
            if (passwordIndex == 1) {
                int firstResolved = keypadListener.resolve(0);
                int secondResolved = keypadListener.resolve(1);
                if (firstResolved != secondResolved) {
                    okTextColor = model.getButtonCharacterColorDisabled();
                }
            }
        } else if (!autoEnabledOk) {
            okTextColor = model.getButtonCharacterColorNormal();
        } else if (minInputLength > 0 && enteredLength < minInputLength) {
            okTextColor = model.getButtonCharacterColorDisabled();
        } else {
            okTextColor = model.getButtonCharacterColorNormal();
        }
        okTextPaint.getFontMetrics(okFontMetrics);
        okTextPaint.setColor(okTextColor);
        float okX = okKeyRect.exactCenterX();
        float okY = okKeyRect.exactCenterY();
        float offset = -(okFontMetrics.ascent + okFontMetrics.descent) / 2.0f;
        okY += offset;
        offScreenCanvas.drawText(errorMessages.getOkLabel(), okX, okY, okTextPaint);
        // If selected, draw selected color text.
        if ((buttonPressed) && (pressedRect != null) && pressedRect.equals(okKeyRect) && model.isVisibleButtonPress()) {
            // The selected text is drawn over the normal text, then the color is restored for the
            // next draw.
            okTextPaint.setColor(model.getButtonCharacterColorSelected());
            offScreenCanvas.drawText(errorMessages.getOkLabel(), okX, okY, okTextPaint);
            okTextPaint.setColor(model.getButtonCharacterColorNormal());
        }
        // When disabled over a background image, dim the key and draw the OK text again on top
        if (okTextColor == model.getButtonCharacterColorDisabled() && backgroundImage != null) {
            // Dims the key with the disabled image opacity, then draws the label again so it stays
            // above the dimmed image.
            final int alpha = Math.round(disabledBackgroundOpacity * 255);
            backgroundImagePaint.setAlpha(alpha);
            int insetSize = (int) (INSET_DP * displayDensity);
            Rect rect = insetRect(okKeyRect, insetSize);
            offScreenCanvas.drawRect(rect, backgroundImagePaint);
            Bitmap bitmap = scaleBackgroundImage(imageBounds.width(), imageBounds.height());
            offScreenCanvas.drawBitmap(bitmap, null, rect, backgroundImagePaint);
            offScreenCanvas.drawText(errorMessages.getOkLabel(), okX, okY, okTextPaint);
        }
    }


    /**
     * Create a Rect object bounded by an existing Rect object, inset by the same amount on every side.
     *
     * @param parent The bounding Rect object
     * @param inset  The inset amount
     * @return A new bounding Rect with the provided insets
     */
    private Rect insetRect(Rect parent, final int inset) {
        Rect insetRect = new Rect(parent);
        insetRect.left += inset;
        insetRect.top += inset;
        insetRect.right -= inset;
        insetRect.bottom -= inset;
        return insetRect;
    }


    /**
     * Turns drawing off until onHide is called.
     */
    @Override
    public void onShow() {
        readyToDraw = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Key hits are decided on ACTION_DOWN; ACTION_UP commits only if the finger is still
        // inside the pressed key.
        final int action = motionEvent.getAction();
        if (action == MotionEvent.ACTION_DOWN) { // Only check coordinates on the down press
            for (int i = 0; i < keyButtons.size(); i++) {
                Rect button = keyButtons.get(i).getBounds();
                boolean touching = button != null && button.contains((int) motionEvent.getX(), (int) motionEvent.getY());
                if (touching) {
                    if (hasOkKey && button.equals(okKeyRect)) {
                        // On the down press, OK is only marked pressed when allowed; the entry is
                        // confirmed on release.
                        handleKeyAction(0);
                        break; // OK key found, no other key contains the point
                    }
                    // Clear acts at once on the down press with code -20, and only when something
                    // has been entered.
                    if (button.equals(clearKeyRect)) {
                        /* User pressed clear button */
                        if (enteredLength > 0) {
                            pressedRect = clearKeyRect;
                            buttonPressed = true;
                            keypadListener.setRange(passwordIndex, KeypadConstants.DELETE_BUTTON_PRESSED_VALUE);
                            protocol.keyPressWithIndexForTextField(KeypadConstants.DELETE_BUTTON_PRESSED_VALUE, passwordIndex);
                        }
                        break;
                    }
                    // At maximum length, further character keys are ignored while OK and clear
                    // still work.
                    if (enteredLength == maxInputLength) {
                        buttonPressed = false;
                        return true;
                    }
                    if (i < keyButtons.size()) {
                        pressedRect = keyButtons.get(i).getBounds();
                        buttonPressed = true;
                        if (buttonIndexMap != null) {
                            if (buttonIndexMap.containsKey(i)) {
                                if (emptyKeyRandomization) {
                                    // Returning false on ACTION_DOWN means the view receives no
                                    // further events of this gesture, so a blank key is never
                                    // committed.
                                    if (emptyKeyRects.contains(button)) {
                                        buttonPressed = false;
                                        return false;
                                    }
                                }
                                selectedIndex = buttonIndexMap.get(i);
                            } else {
                                // Keys without a character are rejected the same way.
                                buttonPressed = false;
                                return false;
                            }
                        }
                        break;
                    }
                }
            }
        } else if (action == MotionEvent.ACTION_UP && buttonPressed) {
            // Confirms only if OK was accepted on the down press and the release is still inside
            // it.
            if (okPressed && hasOkKey && okKeyRect.contains((int) motionEvent.getX(), (int) motionEvent.getY())
                    && pressedRect.equals(okKeyRect)) {
                handleKeyAction(1);
            } else if (!clearKeyRect.contains((int) motionEvent.getX(), (int) motionEvent.getY()) || !pressedRect.equals(clearKeyRect)) {
                if (pressedRect != null && pressedRect.contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
                    if (enteredLength == maxInputLength) {
                        return true;
                    }
                    // The character-list index is reported, not the display position, so the
                    // shuffled layout is not reported.
                    keypadListener.setRange(passwordIndex, shuffledIndexMap.get(selectedIndex));
                    protocol.keyPressWithIndexForTextField(shuffledIndexMap.get(selectedIndex), passwordIndex);
                    if (!hasOkKey) {
                        // Without an OK key, a fixed-length entry is confirmed automatically.
                        if (enteredLength == minInputLength && maxInputLength == minInputLength) {
                            handleKeyAction(1);
                        }
                    }
                    selectedIndex = -1;
                }
            }
            clearPressed();
        }

        // Every event, including moves, drops the key lists and schedules a redraw that rebuilds
        // them.
        keyButtons.clear();
        emptyKeyRects.clear();
        invalidate();
        return true;
    }

    /**
     * Handles the OK key.
     *
     * @param keyAction 0 when the OK key is pressed down, 1 to confirm the entry
     */
    private void handleKeyAction(int keyAction) {
        // On the down press, OK is marked pressed only when allowed. With auto-enabled OK, the
        // minimum length must be met or be zero. In double entry on the second box, both boxes
        // must also resolve equally.
        if (keyAction == 0) {
            if (model.isDoublePasswordEntryMode()) {
                int firstResolved = keypadListener.resolve(0);
                int secondResolved = keypadListener.resolve(1);
                if (autoEnabledOk) {
                    if (passwordIndex == 0) {
                        if (minInputLength == 0) {
                            pressedRect = okKeyRect;
                            markPressed();
                        } else if (enteredLength >= minInputLength) {
                            pressedRect = okKeyRect;
                            markPressed();
                        } else {
                            clearPressed();
                        }
                    } else {
                        if (minInputLength == 0) {
                            pressedRect = okKeyRect;
                            markPressed();
                        } else if (enteredLength >= minInputLength) {
                            pressedRect = okKeyRect;
                            markPressed();
                        } else {
                            clearPressed();
                        }
                        if (firstResolved != secondResolved) {
                            clearPressed();
                        }
                    }
                } else {
                    if (passwordIndex == 0) {
                        pressedRect = okKeyRect;
                        markPressed();
                    } else {
                        if (firstResolved != secondResolved) {
                            clearPressed();
                        } else {
                            pressedRect = okKeyRect;
                            markPressed();
                        }
                    }
                }
            } else {
                if (autoEnabledOk) {
                    if (minInputLength == 0) {
                        pressedRect = okKeyRect;
                        markPressed();
                    } else if (enteredLength >= minInputLength) {
                        pressedRect = okKeyRect;
                        markPressed();
                    } else {
                        clearPressed();
                    }
                } else {
                    pressedRect = okKeyRect;
                    markPressed();
                }
            }
        } else if (keyAction == 1) {
            int firstResolved = keypadListener.resolve(0);
            int secondResolved = keypadListener.resolve(1);
            if (model.isDoublePasswordEntryMode()) {
                // On the first box in double entry, the listener is reset, and -10 is sent only
                // for a fixed-length entry without an OK key.
                if (passwordIndex == 0) {
                    keypadListener.reset();
                    if (!hasOkKey) {
                        if (enteredLength == minInputLength && maxInputLength == minInputLength) {
                            sendOkKey();
                        }
                    }
                    clearPressed();
                } else {
                    // On the second box, a fixed-length entry sends -10 only when both boxes
                    // resolve equally; any other length sends it unconditionally.
                    if (enteredLength == minInputLength && maxInputLength == minInputLength) {
                        if (firstResolved == secondResolved) {
                            sendOkKey();
                        }
                        clearPressed();
                    } else {
                        sendOkKey();
                        clearPressed();
                    }
                }
            } else {
                sendOkKey();
                clearPressed();
            }
        }
    }

    private void markPressed() {
        buttonPressed = true;
        okPressed = true;
    }

    private void clearPressed() {
        buttonPressed = false;
        okPressed = false;
    }

    // Reports the key code -10 for the current box
    private void sendOkKey() {

        // Haptic feedback only accompanies a sent code; without a protocol nothing happens.
        if (protocol != null) {
            protocol.keyPressWithIndexForTextField(KeypadConstants.OK_BUTTON_PRESSED_VALUE, passwordIndex);
            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        }
    }

    /**
     * Set the currently selected box when a box is tapped by the user.
     *
     * @param currentlySelectedBox The selected box number
     * @param inputLength          the length of the characters tapped by the user
     */
    public void setCurrentlySelectedBoxAndLength(int currentlySelectedBox, int inputLength) {

        // These two values decide which keys are enabled and whether input is accepted, so the
        // view redraws.
        this.passwordIndex = currentlySelectedBox;
        this.enteredLength = inputLength;
        invalidate();
    }

    //Release Resources
    public void releaseResources() {
        // Call only when the view is finished; drawing and touch handling use the fields cleared
        // here.
        keypadBounds = null;
        keyPaint = null;
        backgroundPaint = null;
        keyFontMetrics = null;
        okFontMetrics = null;
        gridPaint = null;
        imageBounds = null;
        currentRect = null;
        currentKey = null;
        clearKeyRect = null;
        okKeyRect = null;
        okTextPaint = null;
        characterPaint = null;
        pressHighlightPaint = null;
        pressedRect = null;
        selectedCharPaint = null;
        backgroundImagePaint = null;
        emptyKeyRects = null;
        emptyKeyIndexes = null;
        if (keyButtons != null) {
            keyButtons.clear();
            if (keyButtons instanceof ArrayList) {
                ((ArrayList) keyButtons).trimToSize();
            }
            keyButtons = null;
        }
        if (buttonIndexMap != null && buttonIndexMap.size() > 0) {
            buttonIndexMap.clear();
        }
        if (shuffledIndexMap != null && shuffledIndexMap.size() > 0) {
            shuffledIndexMap.clear();
        }
        if (normalCharBitmap != null && !normalCharBitmap.isRecycled()) {
            normalCharBitmap.recycle();
            normalCharBitmap = null;
        }
        if (disabledCharBitmap != null && !disabledCharBitmap.isRecycled()) {
            disabledCharBitmap.recycle();
            disabledCharBitmap = null;
        }
        if (currentKeyBitmap != null && !currentKeyBitmap.isRecycled()) {
            currentKeyBitmap.recycle();
            currentKeyBitmap = null;
        }
        // The model's own key image stays for later keypads.
        if (backgroundImage != null && !backgroundImage.isRecycled() && backgroundImage != model.getKeyBackgroundImage()) {
            backgroundImage.recycle();
            backgroundImage = null;
        }
        if (scaledBackgroundBitmap != null && !scaledBackgroundBitmap.isRecycled()) {
            scaledBackgroundBitmap.recycle();
            scaledBackgroundBitmap = null;
        }
        if (emptyKeyRects != null) {
            emptyKeyRects.clear();
            emptyKeyRects = null;
        }
        if (emptyKeyIndexes != null) {
            emptyKeyIndexes.clear();
            emptyKeyIndexes = null;
        }
    }


    private void readDisplayDensity() {
        displayDensity = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Shrinks the requested grid while whole rows or columns would stay empty, then stores the
     * grid and the number of cells left blank. The key total is the character count plus one clear
     * key, plus one OK key unless automatic OK is set with a fixed length. For example, 10
     * characters with automatic OK and minimum equal to maximum give 11 keys. A requested 4 by 4
     * grid then has 5 blanks, which is at least the row count, so one row is removed and 3 by 4
     * remains with 1 blank.
     */
    private void computeGrid(int rows, int columns) {
        int keys = model.getCharacterArray().size();
        if (model.isAutomaticOk() && model.getMinimumInputLength() == model.getMaximumInputLength()) {
            keys++; // Add one for the clear key
        } else {
            keys += 2; // Add one for the clear key, one for OK
        }
        int totalKeys = rows * columns;
        int emptyKeyCount = totalKeys - keys;
        // First pass runs only when the blanks are at least the row count: it drops full rows
        // first, then full columns.
        if (emptyKeyCount >= rows) {
            while (emptyKeyCount - columns >= 0) {
                rows--;
                emptyKeyCount -= columns;
            }
            while (emptyKeyCount - rows >= 0) {
                columns--;
                emptyKeyCount -= rows;
            }
        }
        totalKeys = rows * columns;
        emptyKeyCount = totalKeys - keys;
        // Second pass on the reduced grid runs when the blanks are at least the column count: it
        // drops columns first, then rows.
        if (emptyKeyCount >= columns) {
            while (emptyKeyCount - rows >= 0) {
                columns--;
                emptyKeyCount -= rows;
            }
            while (emptyKeyCount - columns >= 0) {
                rows--;
                emptyKeyCount -= columns;
            }
        }
        this.rows = rows;
        this.columns = columns;
        // The constructor appends this many padding entries when empty keys are randomized. When
        // this runs again later, the padding is already in the character array and counts as keys.
        this.emptyKeyCount = (this.rows * this.columns) - keys;
    }

    /**
     * Builds the display-position-to-character map with a Fisher-Yates shuffle, so every order of
     * the characters is reachable. Without layout randomization, the identity map from the
     * constructor stays in place.
     */
    private void shuffleCharacters() {
        if (model.isLayoutRandomization()) {
            KeypadRandom.setEnabled(true);
            KeypadRandom.reset();
            SecureRandom randomSrc = new SecureRandom();
            // The seed adds the model seed to a fresh random value.
            randomSeed = randomSrc.nextLong() + model.getSeed();
            SecureRandom random = new SecureRandom();
            random.setSeed(randomSeed);
            List<Integer> shuffledIndexes = new ArrayList<>();
            for (int i = 0; i < model.getCharacterArray().size(); i++) {
                shuffledIndexes.add(i, i);
            }
            for (int i = shuffledIndexes.size() - 1; i > 0; i--) {
                // Picks from positions 0 to i inclusive; narrowing the range at each step keeps
                // the shuffle uniform.
                int index = random.nextInt(i + 1);
                // Simple swap
                Integer swap = shuffledIndexes.get(index);
                shuffledIndexes.set(index, shuffledIndexes.get(i));
                shuffledIndexes.set(i, swap);
            }
            for (int i = 0; i < model.getCharacterArray().size(); i++) {
                // Padding entries appended in the constructor are already in the array, so blank
                // keys also land at random positions.
                shuffledIndexMap.put(i, shuffledIndexes.get(i));
            }
        }
    }

    /**
     * Validates that all the keypad parameters are correct.
     *
     * @return <code>true</code> if the keypad displays properly; <code>false</code> otherwise
     */
    private boolean validateLayout() {
        // Checks run in order, and only the first failure's message is kept. The maximum length
        // must be 1 to 16, and there must be at least two columns.
        errorMessage = errorMessages.getKeyboardDisplayMessage();
        boolean valid = false;
        if (model.getCharacterArray() == null) {
            errorMessage = errorMessages.getNoCharactersMessage();
        } else if (!emptyKeyRandomization && (model.getCharacterArray().size() > 36)) {
            errorMessage = errorMessages.getKeysLimitMessage();
        } else if (emptyKeyRandomization && (emptyKeyCount > 0)
                && (model.getCharacterArray().size() - emptyKeyCount) > 36) {
            errorMessage = errorMessages.getKeysLimitMessage();
        } else if (model.getNumberOfColumns() == 0) {
            errorMessage = errorMessages.getColumnsZeroMessage();
        } else if (model.getNumberOfRows() == 0) {
            errorMessage = errorMessages.getRowsZeroMessage();
        } else if (model.getNumberOfColumns() <= 1) {
            errorMessage = errorMessages.getColumnsGreaterMessage();
        } else if (model.getButtonSpacing() > MAX_BUTTON_SPACING) {
            errorMessage = errorMessages.getButtonSpacingMessage();
        } else if (model.getMaximumInputLength() < 1) {
            errorMessage = errorMessages.getMaxValueMinMessage();
        } else if (model.getMaximumInputLength() > 16) {
            errorMessage = errorMessages.getMaxLengthMessage();
        } else { // Make sure the characters and the OK and clear keys fit in the grid
            int totalKeys = model.getNumberOfRows() * model.getNumberOfColumns();
            int numberOfKeys = model.getCharacterArray().size();
            // The grid must hold the characters plus the clear key, plus the OK key when present.
            if (hasOkKey) {
                if (numberOfKeys > (totalKeys - 2)) {
                    errorMessage = errorMessages.getOverflowMessage();
                } else if (model.getMinimumInputLength() > model.getMaximumInputLength()) {
                    errorMessage = errorMessages.getMaxValueMessage();
                } else {
                    valid = true;
                }
            } else {
                if (numberOfKeys > (totalKeys - 1)) {
                    errorMessage = errorMessages.getOverflowMessage();
                } else if (model.getMinimumInputLength() > model.getMaximumInputLength()) {
                    errorMessage = errorMessages.getMaxValueMessage();
                } else {
                    valid = true;
                }
            }
        }
        // When the layout is valid but a button would be smaller than 30dp,
        // try to fit the layout to the screen and fail if that is not possible
        if (valid) {
            // Checks one key against 30dp both as laid out and with rows and columns swapped. For
            // example, a 1080 by 600 px view at density 3 needs 90 px keys. With 4 rows and 3
            // columns the sizes are 360, 150, 200 and 270 px, all enough.
            if (model.getNumberOfColumns() != 0 && model.getNumberOfRows() != 0) {
                int buttonWidth = widthPx / model.getNumberOfColumns();
                int buttonHeight = heightPx / model.getNumberOfRows();
                int swappedButtonHeight = heightPx / model.getNumberOfColumns();
                int swappedButtonWidth = widthPx / model.getNumberOfRows();
                if (buttonHeight < (30 * displayDensity) || buttonWidth < (30 * displayDensity)
                        || swappedButtonWidth < (30 * displayDensity)
                        || swappedButtonHeight < (30 * displayDensity)) {
                    // Keys that are too small are accepted only if fitLayoutToScreen finds a grid.
                    if (!fitLayoutToScreen()) {
                        errorMessage = errorMessages.getButtonSizeMessage();
                        valid = false;
                    }
                }
            }
        }
        return valid;
    }

    /**
     * Try to optimize the layout to fit into the device form factor if the preset layout is too large.
     *
     * @return True if any re-layout has been accomplished.
     */
    private boolean fitLayoutToScreen() {
        boolean retValue = false;
        Activity activity = (Activity) context;
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Uses the full display size, not the view size. Both limits below take the smaller side,
        // so the grid fits either orientation. For example, 1080 by 1920 px at density 3 gives 12
        // and 21 keys per side, so both limits are 12.
        int width = display.getWidth();
        int height = display.getHeight();
        /* Keys must be at least 30dp in height and width */
        int maxColumns = Math.min((int) (width / (30f * displayDensity)),
                (int) (height / (30f * displayDensity)));
        int maxRows = Math.min((int) (height / (30f * displayDensity)), (int) (width / (30f * displayDensity)));
        int numKeys = model.getCharacterArray().size();
        if (hasOkKey) {
            numKeys += 2;
        } else {
            numKeys++;
        }
        // Ceiling division gives the columns needed when filling maxRows rows; for example, 14
        // keys over 12 rows need 2 columns.
        int columns = numKeys % maxRows == 0 ? numKeys / maxRows : (numKeys / maxRows) + 1;
        if (columns <= maxColumns) {
            retValue = true;
            layoutFitted = true;
            computeGrid(maxRows, columns);
        }
        return retValue;
    }

    /**
     * Vertical gradient over the key height; x is fixed, so the shading does not depend on the
     * column.
     */
    private Shader createDisabledGradient(Rect rect) {
        return new LinearGradient(0, rect.top, 0, rect.bottom,
                model.getButtonGradientDisabledStart(), model.getButtonGradientDisabledEnd(), Shader.TileMode.CLAMP);
    }

    private Shader createButtonGradient(Rect rect) {
        return new LinearGradient(0, rect.top, 0, rect.bottom,
                model.getButtonGradientStart(), model.getButtonGradientEnd(), Shader.TileMode.CLAMP);
    }

    private Shader createSelectedGradient(Rect rect) {
        return new LinearGradient(0, rect.top, 0, rect.bottom,
                model.getButtonGradientSelectedStart(), model.getButtonGradientSelectedEnd(),
                Shader.TileMode.CLAMP);
    }

    /**
     * Creates the clear key icon: a left-pointing triangle joined to a bar on the right.
     *
     * @param color color of the icon
     * @return the icon, or <code>null</code> when the keys have no size
     */
    private Bitmap createCornerBitmap(int color) {
        // The icon is half the size of the smaller key dimension
        int size = Math.min(keyWidthPx, keyHeightPx);
        // Prevent crash from invalid bitmap size
        if (size == 0) {
            return null;
        }
        // The icon side is half the smaller key dimension. For example, with side 20 the center
        // column is 9. Rows 0 to 9 widen from column 9 to column 0, row 10 repeats the widest row,
        // and rows 11 to 19 narrow back. The bar covers rows 5 to 15 in columns 10 to 19.
        int side = size / 2;
        int pixelCount = side * side;
        int[] colors = new int[pixelCount];
        for (int i = 0; i < pixelCount; i++) {
            colors[i] = Color.TRANSPARENT;
        }
        int center;
        boolean evenSide;
        // With an even side, the triangle point sits on the left of the two middle columns.
        if (side % 2 == 0) {
            center = side / 2 - 1;
            evenSide = true;
        } else {
            center = side / 2;
            evenSide = false;
        }
        int start = center;
        int x = start;
        boolean reachedEdge = false;
        boolean repeated = false;
        // Left part: each row runs from start to the center, widening to the edge and narrowing again
        for (int y = 0; y < side; y++) {
            for (; x <= center; x++) {
                colors[y * side + x] = color;
            }
            if (start == 0) {
                reachedEdge = true;
            }
            if (!reachedEdge) {
                start--;
            } else {
                // With an even side the widest row is drawn twice
                if (evenSide && start == 0 && !repeated) {
                    x = 0;
                    repeated = true;
                    continue;
                }
                start++;
            }
            x = start;
        }
        // Right part: a bar across the middle rows
        int top = side / 4;
        // The bar spans from a quarter of the side down to three quarters, right of the center
        // column.
        for (int y = top; y <= side / 2 + top; y++) {
            for (int col = center + 1; col < side; col++) {
                colors[y * side + col] = color;
            }
        }
        // ARGB_8888 keeps the transparent background of the icon.
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(colors, 0, side, 0, 0, side, side);
        return bitmap;

    }

    /**
     * Only pixels exactly equal to originalColor are replaced; all others keep their value.
     */
    private Bitmap replacePixelColor(Bitmap sourceBitmap, int originalColor, int replaceColor) {
        int w = sourceBitmap.getWidth();
        int h = sourceBitmap.getHeight();
        int[] src = new int[w * h];
        sourceBitmap.getPixels(src, 0, w, 0, 0, w, h);
        Bitmap.Config rgba = sourceBitmap.getConfig();
        Bitmap replaceColorBitmap;
        // getConfig can return null; ARGB_8888 is used then.
        if (rgba != null) {
            replaceColorBitmap = Bitmap.createBitmap(w, h, rgba);
        } else {
            replaceColorBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        for (int i = 0; i < src.length; i++) {
            if (src[i] == originalColor) {
                src[i] = replaceColor;
            }
        }
        replaceColorBitmap.setPixels(src, 0, w, 0, 0, w, h);
        return replaceColorBitmap;
    }

    /**
     * Fits the text inside the key.  The original font size is gradually reduced until the text fits.
     *
     * @param keyHeightPx Height of the key
     * @param keyWidthPx  Width of the key
     * @param originalSize The current size of the original text in pixels
     * @param keyText     The text rendered in the key
     * @return The text size that fits inside the key
     */
    private float fitTextSize(int keyHeightPx, int keyWidthPx, float originalSize, String keyText) {
        // Shrinks 1 px at a time until the text is below half the key height and half the width.
        // Half rounds up: a 101 px key gives a 51 px limit. Text shrinks only when it is strictly
        // over a limit, then until it is strictly under, and the size is not lowered past
        // MIN_KEY_SIZE.
        float minSize = MIN_KEY_SIZE;
        Paint paint = new Paint();
        Rect textBounds = new Rect();
        paint.setTextSize(originalSize);
        paint.getTextBounds(keyText, 0, keyText.length(), textBounds);
        float fitHeight = (keyHeightPx / 2);
        int testHeight = keyHeightPx - (int) fitHeight;
        if (textBounds.height() > testHeight) {
            while (textBounds.height() >= testHeight) {
                if (originalSize > minSize) {
                    originalSize--;
                }
                paint.setTextSize(originalSize);
                paint.getTextBounds(keyText, 0, keyText.length(), textBounds);
            }
        }
        float fitWidth = (keyWidthPx / 2);
        int testWidth = keyWidthPx - (int) fitWidth;
        if (textBounds.width() > testWidth) {
            while (textBounds.width() >= testWidth) {
                if (originalSize > minSize) {
                    originalSize--;
                }
                paint.setTextSize(originalSize);
                paint.getTextBounds(keyText, 0, keyText.length(), textBounds);
            }
        }
        return originalSize;
    }


}
