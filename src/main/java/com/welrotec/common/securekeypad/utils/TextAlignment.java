package com.welrotec.common.securekeypad.utils;

/**
 * <p>
 * Enum used to define allowed text alignments.
 * </p>
 *
 * <p>
 * Holds two changeable defaults: the left default (initially <code>TextAlignment.LEFT</code>)
 * and the center default (initially <code>TextAlignment.CENTER</code>).
 * </p>
 */
public enum TextAlignment {

    /**
     * Left alignment.
     */
    LEFT(0),

    /**
     * Center alignment.
     */
    CENTER(1),

    /**
     * Right alignment.
     */
    RIGHT(2);

    /**
     * Holds 0, 1, 2 in declaration order, the same numbers as ordinal(). It is a separate field,
     * so reordering the constants does not change it.
     */
    private int value;

    /**
     * Shared default returned by {@link #getLeftDefault()}.
     */
    private static TextAlignment leftDefault;

    /**
     * Shared default returned by {@link #getCenterDefault()}.
     */
    private static TextAlignment centerDefault;

    TextAlignment(int value) {
        this.value = value;
    }

    /**
     * Returns the value of TextAlignment.
     *
     * @return int value of named constants
     */
    public int getValue() {
        return value;
    }

    /**
     * Returns the default value change for <code>TextAlignment.LEFT</code>.
     *
     * @return TextAlignment value
     */
    public static TextAlignment getLeftDefault() {
        // Null means "not set": after setLeftDefault(null), the next call falls back to LEFT.
        if (leftDefault == null) {
            leftDefault = LEFT;
        }
        return leftDefault;
    }

    /**
     * Changes the default value change for <code>TextAlignment.LEFT</code>.
     *
     * @param leftDefault Default value change for <code>TextAlignment.LEFT</code>
     */
    public static void setLeftDefault(TextAlignment leftDefault) {
        // Static, so the change applies process-wide to every later caller of getLeftDefault.
        TextAlignment.leftDefault = leftDefault;
    }

    /**
     * Returns the default value change for <code>TextAlignment.CENTER</code>.
     *
     * @return TextAlignment value
     */
    public static TextAlignment getCenterDefault() {

        // Same fallback as getLeftDefault: a null default, set or never set, becomes CENTER here.
        if (centerDefault == null) {
            centerDefault = CENTER;
        }
        return centerDefault;
    }

    /**
     * Changes the default value change for <code>TextAlignment.CENTER</code>.
     *
     * @param centerDefault Default value change for <code>TextAlignment.CENTER</code>
     */
    public static void setCenterDefault(TextAlignment centerDefault) {
        // Static and shared; passing null restores CENTER on the next getCenterDefault call.
        TextAlignment.centerDefault = centerDefault;
    }

}
