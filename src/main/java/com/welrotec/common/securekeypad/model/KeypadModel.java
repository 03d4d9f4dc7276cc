package com.welrotec.common.securekeypad.model;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.welrotec.common.securekeypad.utils.KeypadMessages;
import com.welrotec.common.securekeypad.utils.TextAlignment;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide keypad configuration: key characters, input length limits, grid layout, colors,
 * fonts, dialog sizing and randomization settings. Validating setters throw
 * IllegalArgumentException with text from KeypadMessages, and on failure they leave the field
 * unchanged.
 */
@SuppressWarnings({"unused", "CanBeFinal"})
public final class KeypadModel {

    private static final String LIBRARY_VERSION = "2.3.4-Android";
    private static final int ZERO = 0;
    private static final int ONE = 1;
    private static KeypadModel instance;
    private Bitmap backgroundImage;
    private Bitmap image;
    private String secondTextLabel;
    private int keypadBorderSpaceColor;
    private TextAlignment logoPosition;
    private TextAlignment labelTextPosition;
    private List<Character> characterArray;
    private List<Character> characterBuffer = new ArrayList<>();
    private int screenBackGroundColor;
    private int topBarBackGroundColor;
    private double dialogWidthToScreenRatio;
    private double dialogHeightToScreenRatio;
    private int buttonCharacterColorNormal;
    private int buttonCharacterColorSelected;
    private int buttonCharacterColorDisabled;
    private int labelTextColor;
    private int buttonSpacing;
    private int numberOfRows;
    private int numberOfColumns;
    private int minimumInputLength;
    private int maximumInputLength;
    private int textBorderFocusColor;
    private int textBorderUnfocusColor;
    private int buttonGradientStart;
    private int buttonGradientEnd;
    private int inputTextSize;
    private int labelFontSize;
    private int keyTextSize;
    private int textFieldBackgroundUnfocusColor;
    private int textFieldBackgroundFocusColor;
    private String textLabel;
    private boolean automaticEnabledOk;
    private boolean automaticOk;
    private boolean doublePasswordEntryMode;
    private boolean visibleButtonPress;
    private boolean layoutRandomization;
    private int buttonGradientSelectedStart;
    private int buttonGradientSelectedEnd;
    private int buttonGradientDisabledStart;
    private int buttonGradientDisabledEnd;
    private float keyBackgroundImageOpacity;
    private float keyDisabledBackgroundImageOpacity;
    private float keyHighlightColorOpacity;
    private Bitmap keyBackgroundImage;
    private float keypadWidth;
    private float keypadHeight;
    private boolean dialog;
    private boolean emptyKeyRandomization;
    private long seed;
    private KeypadMessages messages;

    // initDefaults runs before messages is assigned. It must keep writing fields directly rather
    // than calling the validating setters, because those read messages to build their exception
    // text.
    private KeypadModel() {
        super();
        this.initDefaults();
        this.messages = KeypadMessages.getInstance();
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public TextAlignment getLogoPosition() {
        return logoPosition;
    }

    // No null check is made here, so null is stored as given.
    public void setLogoPosition(TextAlignment logoPosition) {
        this.logoPosition = logoPosition;
    }

    /**
     * initialize the necessary objects. excute it only when instantiating the control with this method only the defaults are
     * initialized.
     */
    private void initDefaults() {
        this.characterArray = new ArrayList<>();
        char[] keypadCharacterArray = "".toCharArray();
        for (char c : keypadCharacterArray) {
            this.characterArray.add(c);
        }
        // These defaults are written straight to the fields and skip the setters' checks.
        // keypadBorderSpaceColor, keypadWidth, keypadHeight, backgroundImage and
        // keyBackgroundImage are not set here and keep Java's zero or null defaults.
        this.dialogWidthToScreenRatio = 0.6;
        this.dialogHeightToScreenRatio = 0.6;
        this.buttonSpacing = 3;
        this.screenBackGroundColor = Color.BLACK;
        this.topBarBackGroundColor = Color.CYAN;
        this.buttonCharacterColorNormal = Color.BLACK;
        this.buttonCharacterColorSelected = Color.WHITE;
        this.buttonCharacterColorDisabled = Color.LTGRAY;
        this.buttonGradientStart = 0xffd6d6d9;
        this.buttonGradientEnd = 0xffc6c7ca;
        this.buttonGradientSelectedStart = 0xfff88f12;
        this.buttonGradientSelectedEnd = 0xfff88f12;
        this.buttonGradientDisabledStart = 0xff444444;
        this.buttonGradientDisabledEnd = 0xff444444;
        this.labelTextColor = Color.WHITE;
        this.labelTextPosition = TextAlignment.getCenterDefault();
        // The default grid is 4 rows by 4 columns, sixteen cells, and it satisfies the setters'
        // lower bounds of 1 row and 2 columns.
        this.numberOfRows = 4;
        this.numberOfColumns = 4;
        this.minimumInputLength = 0;
        this.maximumInputLength = 8;
        this.automaticEnabledOk = true;
        this.automaticOk = false;
        this.doublePasswordEntryMode = false;
        this.textBorderFocusColor = 0xff0066cc;
        this.textBorderUnfocusColor = 0xffa9a9a9;
        this.textFieldBackgroundFocusColor = 0xff0066cc;
        this.textFieldBackgroundUnfocusColor = 0xffa9a9a9;
        this.visibleButtonPress = false;
        this.layoutRandomization = false;
        this.image = null;
        this.secondTextLabel = "";
        this.labelFontSize = 20;
        this.keyTextSize = 20;
        this.inputTextSize = 20;
        this.textLabel = "";
        this.dialog = false;
        this.emptyKeyRandomization = false;
        // The default seed of 1 lies inside the 0 to 9999 range that setSeed enforces.
        this.seed = 1;
        this.logoPosition = TextAlignment.getLeftDefault();
        // Opacity defaults are 1.0 for enabled key images, 0.2 for disabled ones and 0.8 for the
        // highlight color.
        this.keyBackgroundImageOpacity = 1.0f;
        this.keyDisabledBackgroundImageOpacity = 0.2f;
        this.keyHighlightColorOpacity = 0.8f;
    }

    /**
     * Get model instance (isolate the necessary objects).
     *
     * @return KeypadModel instance
     */
    public synchronized static KeypadModel getInstance() {
        // Creation is synchronized, so concurrent first calls get the same model. Because the
        // model is shared, every setter changes what all later callers of getInstance see.
        if (KeypadModel.instance == null) {
            instance = new KeypadModel();
        }
        return KeypadModel.instance;
    }

    /**
     * Destroy the instance (freeing necessary objects).
     */
    public static void destroyObject() {
        // This only drops the shared reference. The next getInstance builds a new model with the
        // values from initDefaults, and callers still holding the old instance keep using it.
        if (KeypadModel.instance != null) {
            KeypadModel.instance = null;
        }
    }

    /**
     * Wipe the character array and the character buffer.
     */
    @SuppressWarnings("ConstantConditions")
    public void wipe() {
        // The step builds a list of the same length filled with NUL characters, swaps it into the
        // field, then clears and trims it. The field ends with no elements and minimal capacity.
        if (this.characterArray != null && this.characterArray.size() > 0) {
            ArrayList<Character> newArray = new ArrayList<>();
            for (int i = 0; i < this.characterArray.size(); i++) {
                // Index i always equals the list's current size here, so add(i, ...) appends. A
                // three-key list yields three NUL entries before the clear.
                newArray.add(i, (char) 0x00);
            }
            this.characterArray = newArray;
            newArray.clear();
            newArray.trimToSize();
            this.characterArray.clear();
            if (characterArray instanceof ArrayList) {
                ((ArrayList) this.characterArray).trimToSize();
            }
        }
        // The buffer goes through the same fill, swap, clear and trim sequence as the key list
        // above.
        if (this.characterBuffer != null && this.characterBuffer.size() > 0) {
            ArrayList<Character> newBuffer = new ArrayList<>();
            for (int i = 0; i < this.characterBuffer.size(); i++) {
                newBuffer.add(i, (char) 0x00);
            }
            this.characterBuffer = newBuffer;
            newBuffer.clear();
            newBuffer.trimToSize();
            this.characterBuffer.clear();
            if (characterBuffer instanceof ArrayList) {
                ((ArrayList) this.characterBuffer).trimToSize();
            }
        }
        // After wipe both fields are null, so getCharacterArray returns null until
        // setCharacterArray is called again. Nothing in this class recreates the character buffer.
        this.characterArray = null;
        this.characterBuffer = null;
    }

    /**
     * Checks if is double password entry mode.
     *
     * @return true if double password entry mode is enabled, false otherwise
     */
    public boolean isDoublePasswordEntryMode() {
        return this.doublePasswordEntryMode;
    }

    /**
     * Sets the double password entry mode.
     *
     * @param value the new double password entry mode
     */
    public void setDoublePasswordEntryMode(boolean value) {
        this.doublePasswordEntryMode = value;
    }

    /**
     * Gets the character array.
     *
     * @return the character array
     */
    public List<Character> getCharacterArray() {
        // This returns the model's own list rather than a copy. Changes made through it alter the
        // keys directly and bypass the size and duplicate rules of setCharacterArray. After wipe
        // it returns null.
        return this.characterArray;
    }

    /**
     * Sets the character array.
     *
     * @param characterArray the new character array
     */
    @SuppressWarnings("ForLoopReplaceableByForEach")
    public void setCharacterArray(List<Character> characterArray) {
        // Null and empty lists are rejected before any state changes, so a failed call keeps the
        // previous keys and buffer.
        if (characterArray == null || characterArray.isEmpty()) {
            throw new IllegalArgumentException(this.messages.getPromptMessage());
        }
        // The 36-key limit is checked on the list as passed, before duplicates are removed. Forty
        // entries holding only ten distinct characters are still rejected, while exactly 36
        // entries are accepted.
        if (characterArray.size() > 36) {
            throw new IllegalArgumentException(this.messages.getKeysLimitMessage());
        }
        // Keys are copied into a new list that keeps the first occurrence of each character in its
        // original order, so ['1','2','1','3'] becomes ['1','2','3']. Later changes to the
        // caller's list do not reach the model.
        this.characterArray = new ArrayList<>();
        for (Character aCharacterArray : characterArray) {
            if (!this.characterArray.contains(aCharacterArray)) {
                this.characterArray.add(aCharacterArray);
            }
        }
        // Replacing the keys also discards any buffered input by dropping the buffer reference.
        if (this.characterBuffer != null) {
            this.characterBuffer = null;
        }
    }

    /**
     * Gets the button spacing.
     *
     * @return the button spacing
     */
    public int getButtonSpacing() {
        return this.buttonSpacing;
    }

    /**
     * Sets the button spacing.
     *
     * @param buttonSpacing the new button spacing
     */
    public void setButtonSpacing(int buttonSpacing) {
        // The accepted range is 1 to 8 inclusive, and the default of 3 falls inside it. Values of
        // 0 or 9 throw.
        if (buttonSpacing < 1 || buttonSpacing > 8) {
            throw new IllegalArgumentException(this.messages.getButtonSpaceMessage());
        }
        this.buttonSpacing = buttonSpacing;
    }

    /**
     * Gets the background image.
     *
     * @return the background image
     */
    public Bitmap getBackgroundImage() {
        return this.backgroundImage;
    }

    /**
     * Sets the background image.
     *
     * @param backgroundImage the new background image
     */
    public void setBackgroundImage(Bitmap backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    /**
     * Gets the screen background color.
     *
     * @return the screen background color
     */
    public int getScreenBackGroundColor() {
        return this.screenBackGroundColor;
    }

    /**
     * Sets the screen background color.
     *
     * @param screenBackGroundColor the new screen background color
     */
    public void setScreenBackGroundColor(int screenBackGroundColor) {
        // This follows the pattern of every color setter here: the value goes through checkColor,
        // which throws for positive values, so a rejected color raises an exception rather than
        // being ignored.
        if (this.checkColor(screenBackGroundColor)) {
            this.screenBackGroundColor = screenBackGroundColor;
        }
    }

    /**
     * Gets the top bar background color.
     *
     * @return the top bar background color
     */
    public int getTopBarBackGroundColor() {
        return this.topBarBackGroundColor;
    }

    /**
     * Sets the top bar background color.
     *
     * @param topBarBackGroundColor the new top bar background color
     */
    public void setTopBarBackGroundColor(int topBarBackGroundColor) {
        if (this.checkColor(topBarBackGroundColor)) {
            this.topBarBackGroundColor = topBarBackGroundColor;
        }
    }

    /**
     * Gets the button character color normal.
     *
     * @return the button character color normal
     */
    public int getButtonCharacterColorNormal() {
        return this.buttonCharacterColorNormal;
    }

    /**
     * Sets the button character color normal.
     *
     * @param buttonCharacterColorNormal the new button character color normal
     */
    public void setButtonCharacterColorNormal(int buttonCharacterColorNormal) {
        if (this.checkColor(buttonCharacterColorNormal)) {
            this.buttonCharacterColorNormal = buttonCharacterColorNormal;
        }
    }

    /**
     * Gets the button character color selected.
     *
     * @return the button character color selected
     */
    public int getButtonCharacterColorSelected() {
        return this.buttonCharacterColorSelected;
    }

    /**
     * Sets the button character color selected.
     *
     * @param buttonCharacterColorSelected the new button character color selected
     */
    public void setButtonCharacterColorSelected(int buttonCharacterColorSelected) {
        if (this.checkColor(buttonCharacterColorSelected)) {
            this.buttonCharacterColorSelected = buttonCharacterColorSelected;
        }
    }

    /**
     * Gets the button character color disabled.
     *
     * @return the button character color disabled
     */
    public int getButtonCharacterColorDisabled() {
        return this.buttonCharacterColorDisabled;
    }

    /**
     * Sets the button character color disabled.
     *
     * @param buttonCharacterColorDisabled the new button character color disabled
     */
    public void setButtonCharacterColorDisabled(int buttonCharacterColorDisabled) {
        if (this.checkColor(buttonCharacterColorDisabled)) {
            this.buttonCharacterColorDisabled = buttonCharacterColorDisabled;
        }
    }

    /**
     * Gets the text label.
     *
     * @return the text label
     */
    public String getTextLabel() {
        return this.textLabel;
    }

    /**
     * Sets the text label.
     *
     * @param textLabel the new text label
     */
    public void setTextLabel(String textLabel) {
        if (textLabel == null) {
            throw new IllegalArgumentException(this.messages.getLabelNullMessage());
        }
        // Surrounding whitespace is trimmed, so "  PIN " is stored as "PIN" and a label of only
        // spaces is stored with length zero. Null throws instead of being stored.
        this.textLabel = textLabel.trim();
    }

    /**
     * Gets the second text label.
     *
     * @return the second text label
     */
    public String getSecondTextLabel() {
        return this.secondTextLabel;
    }

    /**
     * Sets the second text label.
     *
     * @param secondTextLabel the new second text label
     */
    public void setSecondTextLabel(String secondTextLabel) {
        if (secondTextLabel == null) {
            throw new IllegalArgumentException(this.messages.getLabelNullMessage());
        }
        // Null is rejected the same way as for the main label, and the stored text is trimmed.
        this.secondTextLabel = secondTextLabel.trim();
    }

    /**
     * Gets the label text color.
     *
     * @return the label text color
     */
    public int getLabelTextColor() {
        return this.labelTextColor;
    }

    /**
     * Sets the label text color.
     *
     * @param labelTextColor the new label text color
     */
    public void setLabelTextColor(int labelTextColor) {
        if (this.checkColor(labelTextColor)) {
            this.labelTextColor = labelTextColor;
        }
    }

    /**
     * Gets the label text position.
     *
     * @return the label text position
     */
    public TextAlignment getLabelTextPosition() {
        return this.labelTextPosition;
    }

    /**
     * Sets the label text position.
     *
     * @param labelTextPosition the new label text position
     */
    public void setLabelTextPosition(TextAlignment labelTextPosition) {
        // No null check is made here, so null is stored as given.
        this.labelTextPosition = labelTextPosition;
    }

    /**
     * Gets the keypad border space color.
     *
     * @return the keypad border space color
     */
    public int getKeypadBorderSpaceColor() {
        return this.keypadBorderSpaceColor;
    }

    /**
     * Sets the keypad border space color.
     *
     * @param keypadBorderSpaceColor the new keypad border space color
     */
    public void setKeypadBorderSpaceColor(int keypadBorderSpaceColor) {
        if (this.checkColor(keypadBorderSpaceColor)) {
            this.keypadBorderSpaceColor = keypadBorderSpaceColor;
        }
    }

    /**
     * Gets the number of rows.
     *
     * @return the number of rows
     */
    public int getNumberOfRows() {
        return this.numberOfRows;
    }

    /**
     * Sets the number of rows.
     *
     * @param numberOfRows the new number of rows
     */
    public void setNumberOfRows(int numberOfRows) {
        // Rows must be at least 1, so zero and negative counts throw.
        if (numberOfRows <= 0) {
            throw new IllegalArgumentException(this.messages.getRowsNotZeroMessage());
        }
        this.numberOfRows = numberOfRows;
    }

    /**
     * Gets the number of columns.
     *
     * @return the number of columns
     */
    public int getNumberOfColumns() {
        return this.numberOfColumns;
    }

    /**
     * Sets the number of columns.
     *
     * @param numberOfColumns the new number of columns
     */
    public void setNumberOfColumns(int numberOfColumns) {
        // Columns must be at least 2, a stricter bound than rows, so a single-column layout
        // throws.
        if (numberOfColumns <= 1) {
            throw new IllegalArgumentException(this.messages.getColumnsNotGreaterMessage());
        }
        this.numberOfColumns = numberOfColumns;
    }

    /**
     * Gets the minimum input length.
     *
     * @return the minimum input length
     */
    public int getMinimumInputLength() {
        return this.minimumInputLength;
    }

    /**
     * Sets the minimum input length.
     *
     * @param minimumInputLength the new minimum input length
     */
    public void setMinimumInputLength(int minimumInputLength) {
        if (minimumInputLength < ZERO || minimumInputLength > 16) {
            throw new IllegalArgumentException(this.messages.getMinLengthMessage());
        }
        this.minimumInputLength = minimumInputLength;
    }

    /**
     * Gets the maximum input length.
     *
     * @return the maximum input length
     */
    public int getMaximumInputLength() {
        return this.maximumInputLength;
    }

    /**
     * Sets the maximum input length.
     *
     * @param maximumInputLength the new maximum input length
     */
    public void setMaximumInputLength(int maximumInputLength) {
        // Both bounds are inclusive: 0 and 16 are accepted, while -1 and 17 throw.
        if (maximumInputLength < ZERO || maximumInputLength > 16) {
            throw new IllegalArgumentException(this.messages.getMinLengthMessage());
        }
        this.maximumInputLength = maximumInputLength;
    }

    /**
     * Sets the automatic enabled ok.
     *
     * @param automaticEnabledOk the new automatic enabled ok
     */
    public void setAutomaticEnabledOk(boolean automaticEnabledOk) {
        this.automaticEnabledOk = automaticEnabledOk;
    }

    /**
     * Checks if is automatic enabled ok.
     *
     * @return true if the 'ok' button is automatically enabled, false otherwise
     */
    public boolean isAutomaticEnabledOk() {
        return this.automaticEnabledOk;
    }

    /**
     * Checks if is automatic ok.
     *
     * @return true if automatic ok is enabled, false otherwise
     */
    public boolean isAutomaticOk() {
        return this.automaticOk;
    }

    /**
     * Sets the automatic ok.
     *
     * @param automaticOk the new automatic ok
     */
    public void setAutomaticOk(boolean automaticOk) {
        this.automaticOk = automaticOk;
    }

    /**
     * Checks if is visible button press.
     *
     * @return true if the button-press feedback is enabled, false otherwise
     */
    public boolean isVisibleButtonPress() {
        return this.visibleButtonPress;
    }

    /**
     * Sets the visible button press.
     *
     * @param visibleButtonPress the new visible button press
     */
    public void setVisibleButtonPress(boolean visibleButtonPress) {
        this.visibleButtonPress = visibleButtonPress;
    }

    /**
     * Checks if is layout randomization.
     *
     * @return true if layout randomization is enabled, false otherwise
     */
    public boolean isLayoutRandomization() {
        return this.layoutRandomization;
    }

    /**
     * Sets the layout randomization.
     *
     * @param layoutRandomization the new layout randomization
     */
    public void setLayoutRandomization(boolean layoutRandomization) {
        this.layoutRandomization = layoutRandomization;
    }

    /**
     * Get the key background image.
     *
     * @return the key background image.
     */
    public Bitmap getKeyBackgroundImage() {
        return this.keyBackgroundImage;
    }

    /**
     * Set the key background image.
     *
     * @param keyBackgroundImage the new key background image.
     */
    public void setKeyBackgroundImage(Bitmap keyBackgroundImage) {
        this.keyBackgroundImage = keyBackgroundImage;
    }

    /**
     * Get the key background image opacity.
     *
     * @return the key background image opacity.
     */
    public float getKeyBackgroundImageOpacity() {
        return this.keyBackgroundImageOpacity;
    }

    /**
     * Set the key background image opacity.
     *
     * @param keyBackgroundImageOpacity the new key background image opacity.
     */
    public void setKeyBackgroundImageOpacity(float keyBackgroundImageOpacity) {
        // No range check is made on opacity, so the float is stored exactly as given.
        this.keyBackgroundImageOpacity = keyBackgroundImageOpacity;
    }

    /**
     * Get the disabled key background image opacity.
     *
     * @return the disabled key background image opacity.
     */
    public float getKeyDisabledBackgroundImageOpacity() {
        return this.keyDisabledBackgroundImageOpacity;
    }

    /**
     * Set the disabled key background image opacity.
     *
     * @param keyDisabledBackgroundImageOpacity the new disabled key background image opacity.
     */
    public void setKeyDisabledBackgroundImageOpacity(float keyDisabledBackgroundImageOpacity) {
        // The value is stored without a range check, like the other opacity setters.
        this.keyDisabledBackgroundImageOpacity = keyDisabledBackgroundImageOpacity;
    }

    /**
     * Get the key highlight color opacity.
     *
     * @return the key highlight color opacity
     */
    public float getKeyHighlightColorOpacity() {
        return this.keyHighlightColorOpacity;
    }

    /**
     * Set the key highlight color opacity.
     *
     * @param keyHighlightColorOpacity the new key highlight color opacity
     */
    public void setKeyHighlightColorOpacity(float keyHighlightColorOpacity) {
        // The value is stored without a range check, like the other opacity setters.
        this.keyHighlightColorOpacity = keyHighlightColorOpacity;
    }

    /**
     * Gets the button gradient start.
     *
     * @return the button gradient start
     */
    public int getButtonGradientStart() {
        return this.buttonGradientStart;
    }

    /**
     * Sets the button gradient start.
     *
     * @param buttonGradientStart the new button gradient start
     */
    public void setButtonGradientStart(int buttonGradientStart) {
        if (this.checkColor(buttonGradientStart)) {
            this.buttonGradientStart = buttonGradientStart;
        }
    }

    /**
     * Gets the button gradient end.
     *
     * @return the button gradient end
     */
    public int getButtonGradientEnd() {
        return this.buttonGradientEnd;
    }

    /**
     * Sets the button gradient end.
     *
     * @param buttonGradientEnd the new button gradient end
     */
    public void setButtonGradientEnd(int buttonGradientEnd) {
        if (this.checkColor(buttonGradientEnd)) {
            this.buttonGradientEnd = buttonGradientEnd;
        }
    }

    /**
     * Gets the button gradient selected start.
     *
     * @return the button gradient selected start
     */
    public int getButtonGradientSelectedStart() {
        return this.buttonGradientSelectedStart;
    }

    /**
     * Sets the button gradient selected start.
     *
     * @param buttonGradientSelectedStart the new button gradient selected start
     */
    public void setButtonGradientSelectedStart(int buttonGradientSelectedStart) {
        if (this.checkColor(buttonGradientSelectedStart)) {
            this.buttonGradientSelectedStart = buttonGradientSelectedStart;
        }
    }

    /**
     * Gets the button gradient selected end.
     *
     * @return the button gradient selected end
     */
    public int getButtonGradientSelectedEnd() {
        return this.buttonGradientSelectedEnd;
    }

    /**
     * Sets the button gradient selected end.
     *
     * @param buttonGradientSelectedEnd the new button gradient selected end
     */
    public void setButtonGradientSelectedEnd(int buttonGradientSelectedEnd) {
        if (this.checkColor(buttonGradientSelectedEnd)) {
            this.buttonGradientSelectedEnd = buttonGradientSelectedEnd;
        }
    }

    /**
     * Gets the button gradient disabled start.
     *
     * @return the button gradient disabled start
     */
    public int getButtonGradientDisabledStart() {
        return this.buttonGradientDisabledStart;
    }

    /**
     * Sets the button gradient disabled start.
     *
     * @param buttonGradientDisabledStart the new button gradient disabled start
     */
    public void setButtonGradientDisabledStart(int buttonGradientDisabledStart) {
        if (this.checkColor(buttonGradientDisabledStart)) {
            this.buttonGradientDisabledStart = buttonGradientDisabledStart;
        }
    }

    /**
     * Gets the button gradient disabled end.
     *
     * @return the button gradient disabled end
     */
    public int getButtonGradientDisabledEnd() {
        return this.buttonGradientDisabledEnd;
    }

    /**
     * Sets the button gradient disabled end.
     *
     * @param buttonGradientDisabledEnd the new button gradient disabled end
     */
    public void setButtonGradientDisabledEnd(int buttonGradientDisabledEnd) {
        if (this.checkColor(buttonGradientDisabledEnd)) {
            this.buttonGradientDisabledEnd = buttonGradientDisabledEnd;
        }
    }

    /**
     * Gets the label font size.
     *
     * @return the label font size
     */
    public int getLabelFontSize() {
        return this.labelFontSize;
    }

    /**
     * Sets the label font size.
     *
     * @param value the new label font size
     */
    public void setLabelFontSize(int value) {
        // Font sizes must be strictly positive, so zero throws. The input and key text sizes below
        // use the same rule.
        if (value <= 0) {
            throw new IllegalArgumentException(this.messages.getLabelFontSizeMessage());
        }
        this.labelFontSize = value;
    }

    /**
     * Gets the input text size.
     *
     * @return the input text size
     */
    public int getInputTextSize() {
        return this.inputTextSize;
    }

    /**
     * Sets the input text size.
     *
     * @param inputTextSize the new input text size
     */
    public void setInputTextSize(int inputTextSize) {
        // Zero and negative sizes throw, and the field keeps its previous value.
        if (inputTextSize <= 0) {
            throw new IllegalArgumentException(this.messages.getTextFontSizeMessage());
        }
        this.inputTextSize = inputTextSize;
    }

    /**
     * Gets the key text size.
     *
     * @return the key text size
     */
    public int getKeyTextSize() {
        return this.keyTextSize;
    }

    /**
     * Sets the characters font size.
     *
     * @param value the new characters font size
     */
    public void setKeyTextSize(int value) {
        if (value <= 0) {
            throw new IllegalArgumentException(this.messages.getTextFontSizeMessage());
        }
        this.keyTextSize = value;
    }

    /**
     * Gets the keypad width.
     *
     * @return the keypad width
     */
    public float getKeypadWidth() {
        return this.keypadWidth;
    }

    /**
     * Sets the keypad width.
     *
     * @param keypadWidth the new keypad width
     */
    public void setKeypadWidth(float keypadWidth) {
        // The width must be strictly positive. Until it is set, the field keeps 0, so
        // getKeypadWidth returns 0 for a model that was never given a width.
        if (keypadWidth <= 0) {
            throw new IllegalArgumentException(this.messages.getKeypadWidthMessage());
        }
        this.keypadWidth = keypadWidth;
    }

    /**
     * Gets the keypad height.
     *
     * @return the keypad height
     */
    public float getKeypadHeight() {
        return this.keypadHeight;
    }

    /**
     * Sets the keypad height.
     *
     * @param keypadHeight the new keypad height
     */
    public void setKeypadHeight(float keypadHeight) {
        // The height must be strictly positive. Until it is set, getKeypadHeight returns 0.
        if (keypadHeight <= 0) {
            throw new IllegalArgumentException(this.messages.getKeypadHeightMessage());
        }
        this.keypadHeight = keypadHeight;
    }

    /**
     * Gets the text border focus color.
     *
     * @return the text border focus color
     */
    public int getTextBorderFocusColor() {
        return this.textBorderFocusColor;
    }

    /**
     * Sets the text border focus color.
     *
     * @param textBorderFocusColor the new text border focus color
     */
    public void setTextBorderFocusColor(int textBorderFocusColor) {
        if (this.checkColor(textBorderFocusColor)) {
            this.textBorderFocusColor = textBorderFocusColor;
        }
    }

    /**
     * Gets the text border unfocus color.
     *
     * @return the text border unfocus color
     */
    public int getTextBorderUnfocusColor() {
        return this.textBorderUnfocusColor;
    }

    /**
     * Sets the text border unfocus color.
     *
     * @param textBorderUnfocusColor the new text border unfocus color
     */
    public void setTextBorderUnfocusColor(int textBorderUnfocusColor) {
        if (this.checkColor(textBorderUnfocusColor)) {
            this.textBorderUnfocusColor = textBorderUnfocusColor;
        }
    }

    /**
     * Gets the text field background focus color.
     *
     * @return the text field background focus color
     */
    public int getTextFieldBackgroundFocusColor() {
        return this.textFieldBackgroundFocusColor;
    }

    /**
     * Sets the text field background focus color.
     *
     * @param textFieldBackgroundFocusColor the new text field background focus color
     */
    public void setTextFieldBackgroundFocusColor(int textFieldBackgroundFocusColor) {
        if (this.checkColor(textFieldBackgroundFocusColor)) {
            this.textFieldBackgroundFocusColor = textFieldBackgroundFocusColor;
        }
    }

    /**
     * Gets the text field background unfocus color.
     *
     * @return the text field background unfocus color
     */
    public int getTextFieldBackgroundUnfocusColor() {
        return this.textFieldBackgroundUnfocusColor;
    }

    /**
     * Sets the text field background unfocus color.
     *
     * @param textFieldBackgroundUnfocusColor the new text field background unfocus color
     */
    public void setTextFieldBackgroundUnfocusColor(int textFieldBackgroundUnfocusColor) {
        if (this.checkColor(textFieldBackgroundUnfocusColor)) {
            this.textFieldBackgroundUnfocusColor = textFieldBackgroundUnfocusColor;
        }
    }

    /**
     * Checks if is dialog.
     *
     * @return true if keypad should be shown as a dialog, false if it should occupy the whole screen
     */
    public boolean isDialog() {
        return this.dialog;
    }

    /**
     * Sets the dialog mode.
     * <p/>
     * <p>
     * If the value is set to true, the keypad will be presented as a modal dialog (similar to an alert) instead of
     * presenting the keypad in fullscreen
     * </p>
     *
     * @param dialog true if the keypad should be displayed as a dialog, false otherwise
     */
    public void setIsDialog(boolean dialog) {
        this.dialog = dialog;
    }

    /**
     * Gets the dialog width to screen ratio.
     *
     * @return the dialog width to screen ratio
     */
    public double getDialogWidthToScreenRatio() {
        return this.dialogWidthToScreenRatio;
    }

    /**
     * Sets the dialog width to screen ratio.
     *
     * @param dialogWidthToScreenRatio the new dialog width to screen ratio
     */
    public void setDialogWidthToScreenRatio(double dialogWidthToScreenRatio) {
        // Only a lower bound is enforced. ZERO is promoted to double, so 0.0 and negatives throw,
        // while any positive ratio, including values above 1, is accepted. The default is 0.6.
        if (dialogWidthToScreenRatio <= ZERO) {
            throw new IllegalArgumentException(this.messages.getDialogWidthMessage());
        }
        this.dialogWidthToScreenRatio = dialogWidthToScreenRatio;
    }

    /**
     * Gets the dialog height to screen ratio.
     *
     * @return the dialog height to screen ratio
     */
    public double getDialogHeightToScreenRatio() {
        return this.dialogHeightToScreenRatio;
    }

    /**
     * Sets the dialog height to screen ratio.
     *
     * @param dialogHeightToScreenRatio the new dialog height to screen ratio
     */
    public void setDialogHeightToScreenRatio(double dialogHeightToScreenRatio) {
        // This uses the same rule as the width ratio: strictly positive, with no upper bound. The
        // default is 0.6.
        if (dialogHeightToScreenRatio <= ZERO) {
            throw new IllegalArgumentException(this.messages.getDialogHeightMessage());
        }
        this.dialogHeightToScreenRatio = dialogHeightToScreenRatio;
    }

    /**
     * Check color.
     *
     * @param color the color, must not be positive
     * @return true if the color is accepted
     */
    private boolean checkColor(int color) {
        // Colors are packed ARGB ints, so any value whose alpha byte is 0x80 or more has the sign
        // bit set and is negative. Only those values and zero pass this check. For example,
        // 0xff0066cc is negative and is accepted, while 0x7f000000 is positive and throws. The
        // method never returns false: it either throws or returns true. So the if in each color
        // setter never skips the assignment silently.
        if (color > ZERO) {
            throw new IllegalArgumentException(this.messages.getInvalidColorMessage());
        }
        return true;
    }

    /**
     * Checks if empty keys should be randomized.
     *
     * @return true if empty keys should be randomized, false otherwise
     */
    public boolean isEmptyKeyRandomization() {
        return emptyKeyRandomization;
    }

    /**
     * Sets whether empty keys should be randomized.
     *
     * @param emptyKeyRandomization true to enable randomization of empty keys.
     */
    public void setEmptyKeyRandomization(boolean emptyKeyRandomization) {
        this.emptyKeyRandomization = emptyKeyRandomization;
    }

    /**
     * Gets the seed.
     *
     * @return the seed
     */
    public long getSeed() {
        return this.seed;
    }

    /**
     * Sets the seed value.
     *
     * @param seed the new seed
     */
    public void setSeed(long seed) {
        // Both bounds are inclusive: 0 and 9999 are accepted, while -1 and 10000 throw.
        if (seed < 0 || seed > 9999) {
            throw new IllegalArgumentException(this.messages.getSeedValueMessage());
        }
        this.seed = seed;
    }

    /**
     * Gets the library version.
     *
     * @return the library version
     */
    public static String getLibraryVersion() {
        // This returns the constant string defined at the top of the class. No instance is needed,
        // so it can be called before getInstance.
        return LIBRARY_VERSION;
    }
}
