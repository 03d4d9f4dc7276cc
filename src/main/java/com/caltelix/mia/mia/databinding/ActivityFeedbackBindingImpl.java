/*
 * Concrete binding for the feedback screen: it locates the views, records changed inputs in a bit
 * mask, and on rebind copies the report string into the report text field. setReport,
 * invalidateAll and a toolbar change each set a bit in mDirtyFlags and ask for a rebind.
 * executeBindings then takes and clears the mask under the object lock and updates only what those
 * bits require. The toolbar's own binding is invalidated, given the lifecycle owner and executed
 * alongside this one.
 */
package com.caltelix.mia.mia.databinding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.caltelix.mia.mia.R;

public class ActivityFeedbackBindingImpl extends ActivityFeedbackBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Eleven binding slots. Slot 0, the root, contains an include tagged toolbar whose binding
        // goes into slot 2.
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(11);
        sIncludes.setIncludes(0, 
            new String[] {"toolbar"},
            new int[] {2},
            new int[] {com.caltelix.mia.mia.R.layout.toolbar});
        // These views are found by id and mapped to slots 3 to 10. Slots 0 to 2 are found by tag
        // or through the include.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.textView3, 3);
        sViewsWithIds.put(R.id.textInputLayout3, 4);
        sViewsWithIds.put(R.id.et_user_input, 5);
        sViewsWithIds.put(R.id.button2, 6);
        sViewsWithIds.put(R.id.textInputLayoutReport, 7);
        sViewsWithIds.put(R.id.guideline, 8);
        sViewsWithIds.put(R.id.guideline2, 9);
        sViewsWithIds.put(R.id.progressBar2, 10);
    }

    public ActivityFeedbackBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the view tree and fills an array of 11 slots, which the private
        // constructor casts to typed views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private ActivityFeedbackBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 1: the toolbar binding is observed as local field 0, which
        // onFieldChange handles.
        super(bindingComponent, root, 1
            , (MaterialButton) bindings[6]
            , (ConstraintLayout) bindings[0]
            , (TextInputEditText) bindings[1]
            , (TextInputEditText) bindings[5]
            , (Guideline) bindings[8]
            , (Guideline) bindings[9]
            , (ProgressBar) bindings[10]
            , (TextInputLayout) bindings[4]
            , (TextInputLayout) bindings[7]
            , (TextView) bindings[3]
            , (com.caltelix.mia.mia.databinding.ToolbarBinding) bindings[2]
            );
        // Clears the tags used to locate these views during mapping, so the tags are free for
        // other use.
        this.containerFeedback.setTag(null);
        this.etReport.setTag(null);
        setRootTag(root);
        // Forces a full first bind.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x4 means bind everything. It falls inside the 0x6 mask in executeBindings,
                // so the report text is written even if setReport was never called.
                mDirtyFlags = 0x4L;
        }
        toolbarLayout.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the included toolbar also counts, because its bindings run during this
        // binding's executeBindings.
        if (toolbarLayout.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 11 is the binding id of report. Any other id returns false so the caller can try
        // elsewhere.
        if (11 == variableId) {
            setReport((String) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setReport(@Nullable String Report) {
        this.mReport = Report;
        synchronized(this) {
            // Bit 0x2 marks the report as changed; the text is set on the next executeBindings.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(11);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Passes the same owner on, so the included toolbar follows the same lifecycle.
        toolbarLayout.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeToolbarLayout((com.caltelix.mia.mia.databinding.ToolbarBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeToolbarLayout(com.caltelix.mia.mia.databinding.ToolbarBinding ToolbarLayout, int fieldId) {
        // Only field id 0 sets the toolbar bit 0x1. That bit lies outside the 0x6 mask, so it
        // causes a rebind but no report update.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copies and clears under the lock, so changes that arrive while bindings run set fresh
        // bits and cause another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String report = mReport;

        // After setReport alone the flags are 0x2, and 0x2 & 0x6 is non-zero, so etReport gets the
        // text. After a toolbar change alone the flags are 0x1, 0x1 & 0x6 is 0, and the step is
        // skipped.
        if ((dirtyFlags & 0x6L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.etReport, report);
        }
        // Runs the toolbar's pending bindings on every pass, whatever bits were set here.
        executeBindingsOn(toolbarLayout);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): toolbarLayout
        flag 1 (0x2L): report
        flag 2 (0x4L): null
    flag mapping end*/
}
