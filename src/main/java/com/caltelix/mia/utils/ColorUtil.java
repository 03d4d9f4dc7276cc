package com.caltelix.mia.utils;

import android.graphics.Color;

public class ColorUtil {

    /**
     * Modify each of the RGB levels of the given color by the given factor
     *
     * @param color  the color whose RGB levels need to be modified
     * @param factor the factor that indicates how much the RGB levels need to be increased
     * @return the color with dimmed or lightened RGB levels
     */
    public static int manipulateColor(int color, float factor) {
        // Alpha is kept. Each channel is scaled and capped at 255: red 200 with factor 0.8 gives
        // 160, and with factor 1.5 gives 300, capped to 255.
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.argb(a,
                Math.min(r, 255),
                Math.min(g, 255),
                Math.min(b, 255));
    }

    /**
     * Try to parse color from hex string.
     * at first try: parse string as hex after adding #
     * second same but use radix 10 to parse string.
     *
     * @param color a color in form of a string
     * @return int in case of fail: 0
     */
    public static int parseColor(String color) {
        int returnInt = 0;
        try {
            // Expects the hex digits without '#', so "FF0000" gives opaque red. A string that
            // fails as hex is retried as a signed decimal ARGB int. If both fail, 0 (fully
            // transparent black) is returned.
            returnInt = Color.parseColor("#" + color);
        } catch (Exception e) {
            e.printStackTrace();

            try {
                returnInt = Integer.parseInt(color);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return returnInt;
    }

    /**
     * Lightens a color by a given ratio: factor 0 leaves it unchanged, 1.0 gives white
     *
     * @param color  the color to lighten
     * @param factor the fraction to lighten the color (0.0 - 1.0)
     * @return lighter color
     */
    public static int lighter(int color, float factor) {
        // Blends each channel toward 255: red 100 with factor 0.5 gives (100*0.5/255 + 0.5)*255 =
        // 177.5, truncated to 177. Alpha is kept.
        int red = (int) ((Color.red(color) * (1 - factor) / 255 + factor) * 255);
        int green = (int) ((Color.green(color) * (1 - factor) / 255 + factor) * 255);
        int blue = (int) ((Color.blue(color) * (1 - factor) / 255 + factor) * 255);
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    /**
     * Returns the color with its alpha set to the given fraction
     *
     * @param color  the color to make transparent
     * @param factor the opacity of the result (0.0 - 1.0)
     * @return transparent color
     */
    public static int transparent(int color, float factor) {
        int r = Math.round(Color.red(color));
        int g = Math.round(Color.green(color));
        int b = Math.round(Color.blue(color));
        int a = 255;
        // The color's own alpha is ignored; factor 0.5 gives alpha 127 after truncation.
        return Color.argb((int) (a * factor), Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
    }

}
