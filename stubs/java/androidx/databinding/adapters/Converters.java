/*
 * Stand-in for androidx.databinding.adapters.Converters (androidx.databinding:adapters is not served): the
 * colour conversions the bindings call. The bindings hold the drawable as Converters.ColorTypes.
 */
package androidx.databinding.adapters;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;

public class Converters {

    public static ColorTypes convertColorToDrawable(int color) {
        return new ColorTypes(color);
    }

    public static ColorStateList convertColorToColorStateList(int color) {
        return ColorStateList.valueOf(color);
    }

    /** A drawable of one colour. */
    public static class ColorTypes extends ColorDrawable {
        public ColorTypes(int color) {
            super(color);
        }
    }
}
