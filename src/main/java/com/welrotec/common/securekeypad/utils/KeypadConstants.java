package com.welrotec.common.securekeypad.utils;

import android.graphics.Color;

/**
 * The purpose of this class is to store all the constants which will be used by keypad library.
 */
public final class KeypadConstants {

    public static final int MINIMUM_BUTTON_SIZE = 30;

    public static final int FIRST_EDIT_TEXT_VALUE = 0;
    public static final int SECOND_EDIT_TEXT_VALUE = 1;

    public static final int DEFAULT_NO_OF_ROWS = 4;

    public static final int DEFAULT_NO_OF_COLUMNS = 4;

    public static final float DEFAULT_KEY_HIGHLIGHT_OPACITY = 0.8f;

    public static final float DEFAULT_KEY_BACKGROUND_OPACITY = 1f;
    public static final float DEFAULT_KEY_DISABLED_BACKGROUND_OPACITY = 0.2f;

    public static final int DEFAULT_BUTTON_GRADIENT_START = 0xFFD6D6D9;
    public static final int DEFAULT_BUTTON_GRADIENT_END = 0xFFC6C7CA;

    public static final int DEFAULT_BUTTON_GRADIENT_SELECTED_START = 0xFFF88F12;
    public static final int DEFAULT_BUTTON_GRADIENT_SELECTED_END = 0xFFF88F12;

    public static final int DEFAULT_BUTTON_GRADIENT_DISABLED_START = 0xFF444444;
    public static final int DEFAULT_BUTTON_GRADIENT_DISABLED_END = 0xFF444444;
    public static final int KEY_TEXT_FONT_SIZE = 20;
    public static final float MAXIMUM_ALPHA_VALUE = 255f;
    public static final boolean IS_VISIBLE_BUTTON_PRESS = false;


    public static final int DEFAULT_KEYPAD_BORDER_SPACE_COLOR = 0xff000000;

    public static final int DEFAULT_CHARACTER_COLOR = 0xFF000000;

    public static final int DEFAULT_CHARACTER_COLOR_SELECTED = 0xFFFFFFFF;

    public static final int DEFAULT_CHARACTER_COLOR_DISABLED = Color.LTGRAY;

    public static final int DEFAULT_SCREEN_BACKGROUND = 0xFF000000;

    public static final int DEFAULT_TOPBAR_BACKGROUND = 0xFF00FFFF;

    public static final int DEFAULT_LABEL_TEXT_COLOR = 0xFFFFFFFF;

    public static final int DEFAULT_TEXT_FIELD_BACKGROUND_FOCUS_COLOR = 0xFF0066CC;
    public static final int DEFAULT_TEXT_FIELD_BACKGROUND_UNFOCUS_COLOR = 0xffA9A9A9;

    public static final int DEFAULT_TEXT_BORDER_FOCUS_COLOR = 0xFF0066CC;
    public static final int DEFAULT_TEXT_BORDER_UNFOCUS_COLOR = 0xffA9A9A9;

    public static final int DEFAULT_MINIMUM_INPUT_LENGTH = 0;

    public static final int DEFAULT_MAXIMUM_INPUT_LENGTH = 8;

    public static final int DEFAULT_INPUT_TEXT_FONT_SIZE = 20;

    public static final int DEFAULT_BUTTON_SPACING = 3;

    public static final boolean DEFAULT_AUTOMATIC_OK = false;
    public static final boolean IS_LAYOUT_RANDOMIZATION = false;
    public static final boolean DEFAULT_AUTOMATIC_ENABLED_OK = true;

    public static final boolean IS_EMPTY_KEY_RANDOMIZATION = false;

    public static final boolean DEFAULT_DOUBLE_PASSWORD_ENTRY_MODE = false;

    public static final int DELETE_BUTTON_PRESSED_VALUE = -20;
    public static final int OK_BUTTON_PRESSED_VALUE = -10;

    public static final String DEFAULT_CHARACTERS_KEYPAD = "";

    public static final String DEFAULT_TEXT_LABEL = "";

    public static final int LABEL_FONT_SIZE = 20;

    public static final int DEFAULT_LOGO_POSITION = 0;

    public static final String DEFAULT_SECOND_TEXT_LABEL = "";

    public static final int DEFAULT_IMAGE = 0;

    public static final int MAXIMUM_KEYS = 36;

    public static final int MAXIMUM_INPUT_LENGTH = 16;

    public static final char DUMMY_CHARACTER = '\u0000';

    public static final int DEFAULT_VALUE_OF_SEED = 1;

    public static final long MAXIMUM_SEED_VALUE = 9999;

    public static final boolean DEFAULT_VISIBLE_BUTTON_PRESS = true;

    public static final double DEFAULT_DIALOG_HEIGHT_TO_SCREEN_RATIO = 0.6;

    public static final double DEFAULT_DIALOG_WIDTH_TO_SCREEN_RATIO = 0.6;

    public static final boolean DEFAULT_IS_DIALOG = false;
}
