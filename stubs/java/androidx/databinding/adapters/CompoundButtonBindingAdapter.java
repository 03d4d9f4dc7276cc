/*
 * Stand-in for androidx.databinding.adapters.CompoundButtonBindingAdapter (androidx.databinding:adapters is
 * not served): the adapter the bindings call.
 */
package androidx.databinding.adapters;

import android.widget.CompoundButton;

public class CompoundButtonBindingAdapter {

    /** Changes the state only when it differs, so no listener sees a change that did not happen. */
    public static void setChecked(CompoundButton view, boolean checked) {
        if (view.isChecked() != checked) {
            view.setChecked(checked);
        }
    }
}
