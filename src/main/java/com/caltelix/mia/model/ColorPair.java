package com.caltelix.mia.model;

/**
 * A card's two colours as ARGB ints: primary for backgrounds, secondary for text and icons.
 */
public class ColorPair {

    private final int primary;
    private final int secondary;

    public ColorPair(int primary, int secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    public int getPrimary() {
        return primary;
    }

    public int getSecondary() {
        return secondary;
    }
}
