/*
 * Stand-in for androidx.databinding.adapters.ImageViewBindingAdapter (androidx.databinding:adapters is not
 * served): the adapter the bindings call.
 */
package androidx.databinding.adapters;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ImageViewBindingAdapter {

    public static void setImageDrawable(ImageView view, Drawable drawable) {
        view.setImageDrawable(drawable);
    }
}
