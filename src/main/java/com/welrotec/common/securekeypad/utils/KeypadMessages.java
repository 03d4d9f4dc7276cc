/*
 * Holds the keypad library's texts, mostly validation messages plus a library name, a prompt and
 * the OK key label, as one lazily created, process-wide instance. Each field starts with an
 * English default and can be replaced through its setter. Callers fetch the shared object through
 * getInstance and read texts through getters, so a change made by one caller is seen by every
 * later reader. Only getInstance is synchronized; the getters and setters are not.
 */
package com.welrotec.common.securekeypad.utils;

/**
 * The purpose of this class is to store all the messages which will be used by keypad library.
 */
public final class KeypadMessages {

    /**
     * Fields
     */
    private static KeypadMessages instance;

    /**
     * Plain mutable state like every field here; its getter returns the field directly, with no
     * copy or fallback value.
     */
    private String libraryName = "WelrotecSecureKeypadLibrary";
    private String promptMessage = "Please enter the keys.";
    /**
     * Two literals joined at compile time into one constant string.
     */
    private String overflowMessage = "There are more character keys than keypad buttons. Please make" +
            " sure to configure enough keypad buttons to associate with all the characters.";
    private String maxValueMessage = "Maximum input value should be greater than or equal to minimum input value.";
    private String noCharactersMessage = "No characters to display.";
    private String columnsZeroMessage = "Columns cannot be zero.";
    private String rowsZeroMessage = "Rows cannot be zero.";
    private String columnsGreaterMessage = "Number of columns. should be greater than 1.";
    /**
     * The 36 here, the 16 in maxLengthMessage and the 9999 in seedValueMessage are literal text
     * that matches MAXIMUM_KEYS, MAXIMUM_INPUT_LENGTH and MAXIMUM_SEED_VALUE in KeypadConstants;
     * changing those constants leaves these strings unchanged.
     */
    private String keysLimitMessage = "Keys cannot be more than 36.";
    private String buttonSpacingMessage = "Button spacing should be less than 10.";
    private String maxLengthMessage = "Maximum input length is more than 16.";
    private String maxValueMinMessage = "Maximum input value should be greater than or equal to 1.";
    private String buttonSizeMessage = "Button size is less than standard size.";
    private String keypadInterruptedMessage = "Keypad interrupted.";
    private String keyboardDisplayMessage = "Keyboard cannot be displayed.";
    private String seedValueMessage = "Seed value cannot be less than zero or greater than 9999.";
    private String buttonSpaceMessage = "Button space value can't be less than one or greater than eight.";
    private String labelNullMessage = "Label text cannot be null.";
    private String rowsNotZeroMessage = "Number of rows can't be zero.";
    /**
     * Wording nearly matches columnsGreaterMessage, yet it is a separate field, so setting one
     * leaves the other untouched; rowsNotZeroMessage and rowsZeroMessage pair the same way.
     */
    private String columnsNotGreaterMessage = "Number of columns should be greater than 1.";
    private String minLengthMessage = "Minimum input length can't be less than zero or greater than sixteen.";
    private String labelFontSizeMessage = "Label font size can't be zero  or less.";
    private String textFontSizeMessage = "Text font size can't be zero  or less.";
    private String keypadWidthMessage = "Keypad width can't be less than or equal to zero.";
    private String keypadHeightMessage = "Keypad height can't be less than or equal to zero.";
    private String invalidColorMessage = "Invalid color integer value.";
    private String dialogWidthMessage = "Dialog width to screen ratio must be greater than 0";
    private String dialogHeightMessage = "Dialog height to Screen ratio must be greater than 0";
    /**
     * Key label rather than an error message, kept under the same getter and setter pattern as the
     * messages.
     */
    private String okLabel = "OK";


    /**
     * Private, so code outside this class can obtain an instance only through getInstance, and
     * everyone shares one set of texts.
     */
    private KeypadMessages() {
    }

    /**
     * Provides the shared KeypadMessages instance, creating it on first use.
     *
     * @return keypadMessages
     */
    public static synchronized KeypadMessages getInstance() {
        // Lazy creation: the first call builds the instance with the field defaults above, and
        // because the method is synchronized, two threads racing on that first call cannot each
        // create one.
        if (instance == null) {

            instance = new KeypadMessages();
        }
        // Every later call returns that same object, so text changed through any setter is visible
        // to all holders of it.
        return instance;
    }

    public String getLibraryName() {
        return libraryName;
    }

    /**
     * Stores the argument as given, with no null or empty check; a null passed here comes back
     * from getLibraryName, and the same holds for every setter in this class.
     */
    public void setLibraryName(String libraryName) {
        this.libraryName = libraryName;
    }

    public String getPromptMessage() {
        return promptMessage;
    }

    /**
     * Replacing a message affects only later reads; a string already fetched keeps its old
     * wording, since Java strings are immutable.
     */
    public void setPromptMessage(String promptMessage) {
        this.promptMessage = promptMessage;
    }

    public String getOverflowMessage() {
        return overflowMessage;
    }

    public void setOverflowMessage(String overflowMessage) {
        this.overflowMessage = overflowMessage;
    }

    public String getMaxValueMessage() {
        return maxValueMessage;
    }

    public void setMaxValueMessage(String maxValueMessage) {
        this.maxValueMessage = maxValueMessage;
    }

    public String getNoCharactersMessage() {
        return noCharactersMessage;
    }

    public void setNoCharactersMessage(String noCharactersMessage) {
        this.noCharactersMessage = noCharactersMessage;
    }

    public String getColumnsZeroMessage() {
        return columnsZeroMessage;
    }

    public void setColumnsZeroMessage(String columnsZeroMessage) {
        this.columnsZeroMessage = columnsZeroMessage;
    }

    public String getRowsZeroMessage() {
        return rowsZeroMessage;
    }

    public void setRowsZeroMessage(String rowsZeroMessage) {
        this.rowsZeroMessage = rowsZeroMessage;
    }

    public String getColumnsGreaterMessage() {
        return columnsGreaterMessage;
    }

    public void setColumnsGreaterMessage(String columnsGreaterMessage) {
        this.columnsGreaterMessage = columnsGreaterMessage;
    }

    public String getKeysLimitMessage() {
        return keysLimitMessage;
    }

    public void setKeysLimitMessage(String keysLimitMessage) {
        this.keysLimitMessage = keysLimitMessage;
    }

    public String getButtonSpacingMessage() {
        return buttonSpacingMessage;
    }

    public void setButtonSpacingMessage(String buttonSpacingMessage) {
        this.buttonSpacingMessage = buttonSpacingMessage;
    }

    /**
     * No synchronization here, so a value set from another thread is not guaranteed to be visible
     * without outside synchronization.
     */
    public String getMaxLengthMessage() {
        return maxLengthMessage;
    }

    public void setMaxLengthMessage(String maxLengthMessage) {
        this.maxLengthMessage = maxLengthMessage;
    }

    public String getMaxValueMinMessage() {
        return maxValueMinMessage;
    }

    public void setMaxValueMinMessage(String maxValueMinMessage) {
        this.maxValueMinMessage = maxValueMinMessage;
    }

    public String getButtonSizeMessage() {
        return buttonSizeMessage;
    }

    public void setButtonSizeMessage(String buttonSizeMessage) {
        this.buttonSizeMessage = buttonSizeMessage;
    }

    public String getKeypadInterruptedMessage() {
        return keypadInterruptedMessage;
    }

    public void setKeypadInterruptedMessage(String keypadInterruptedMessage) {
        this.keypadInterruptedMessage = keypadInterruptedMessage;
    }

    public String getKeyboardDisplayMessage() {
        return keyboardDisplayMessage;
    }

    public void setKeyboardDisplayMessage(String keyboardDisplayMessage) {
        this.keyboardDisplayMessage = keyboardDisplayMessage;
    }

    public String getSeedValueMessage() {
        return seedValueMessage;
    }

    /**
     * The text is returned as stored, with no placeholders filled in, so any number in it must be
     * edited in the string itself.
     */
    public void setSeedValueMessage(String seedValueMessage) {
        this.seedValueMessage = seedValueMessage;
    }

    public String getButtonSpaceMessage() {
        return buttonSpaceMessage;
    }

    public void setButtonSpaceMessage(String buttonSpaceMessage) {
        this.buttonSpaceMessage = buttonSpaceMessage;
    }

    public String getLabelNullMessage() {
        return labelNullMessage;
    }

    public void setLabelNullMessage(String labelNullMessage) {
        this.labelNullMessage = labelNullMessage;
    }

    public String getRowsNotZeroMessage() {
        return rowsNotZeroMessage;
    }

    public void setRowsNotZeroMessage(String rowsNotZeroMessage) {
        this.rowsNotZeroMessage = rowsNotZeroMessage;
    }

    public String getColumnsNotGreaterMessage() {
        return columnsNotGreaterMessage;
    }

    public void setColumnsNotGreaterMessage(String columnsNotGreaterMessage) {
        this.columnsNotGreaterMessage = columnsNotGreaterMessage;
    }

    public String getMinLengthMessage() {
        return minLengthMessage;
    }

    /**
     * This text spells the range out in words, zero to sixteen, while maxLengthMessage uses the
     * digit 16; both are fixed text and follow no constant.
     */
    public void setMinLengthMessage(String minLengthMessage) {
        this.minLengthMessage = minLengthMessage;
    }

    public String getLabelFontSizeMessage() {
        return labelFontSizeMessage;
    }

    public void setLabelFontSizeMessage(String labelFontSizeMessage) {
        this.labelFontSizeMessage = labelFontSizeMessage;
    }

    public String getTextFontSizeMessage() {
        return textFontSizeMessage;
    }

    public void setTextFontSizeMessage(String textFontSizeMessage) {
        this.textFontSizeMessage = textFontSizeMessage;
    }

    public String getKeypadWidthMessage() {
        return keypadWidthMessage;
    }

    public void setKeypadWidthMessage(String keypadWidthMessage) {
        this.keypadWidthMessage = keypadWidthMessage;
    }

    public String getKeypadHeightMessage() {
        return keypadHeightMessage;
    }

    public void setKeypadHeightMessage(String keypadHeightMessage) {
        this.keypadHeightMessage = keypadHeightMessage;
    }

    /**
     * One shared string for every invalid color, so the message itself does not say which value
     * failed.
     */
    public String getInvalidColorMessage() {
        return invalidColorMessage;
    }

    public void setInvalidColorMessage(String invalidColorMessage) {
        this.invalidColorMessage = invalidColorMessage;
    }

    public String getDialogWidthMessage() {
        return dialogWidthMessage;
    }

    public void setDialogWidthMessage(String dialogWidthMessage) {
        this.dialogWidthMessage = dialogWidthMessage;
    }

    public String getDialogHeightMessage() {
        return dialogHeightMessage;
    }

    public void setDialogHeightMessage(String dialogHeightMessage) {
        this.dialogHeightMessage = dialogHeightMessage;
    }

    public String getOkLabel() {
        return okLabel;
    }

    /**
     * An empty string or null is stored as given; nothing here restores the default OK text.
     */
    public void setOkLabel(String okLabel) {
        this.okLabel = okLabel;
    }
}
