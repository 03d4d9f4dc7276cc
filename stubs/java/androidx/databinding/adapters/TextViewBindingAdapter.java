/*
 * Stand-in for androidx.databinding.adapters.TextViewBindingAdapter (androidx.databinding:adapters is not
 * served): the one adapter the bindings call.
 */
package androidx.databinding.adapters;

import android.text.TextUtils;
import android.widget.TextView;

public class TextViewBindingAdapter {

    /** Sets the text unless it already reads the same, so an edit's cursor is kept. */
    public static void setText(TextView view, CharSequence text) {
        CharSequence old = view.getText();
        if ((text == null || text.length() == 0) && (old == null || old.length() == 0)) {
            return;
        }
        if (text != null && old != null && TextUtils.equals(text.toString(), old.toString())) {
            return;
        }
        view.setText(text);
    }
}
