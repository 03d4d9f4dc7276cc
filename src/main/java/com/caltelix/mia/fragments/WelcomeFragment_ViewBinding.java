/*
 * Binds WelcomeFragment's welcome TextView from a root view and clears it on unbind, following
 * ButterKnife's Unbinder contract.
 */
package com.caltelix.mia.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.caltelix.mia.mia.R;

public class WelcomeFragment_ViewBinding implements Unbinder {
    private WelcomeFragment target;

    @UiThread
    public WelcomeFragment_ViewBinding(WelcomeFragment target, View source) {
        this.target = target;

        // Throws if tv_welcome is missing or is not a TextView; the quoted field name appears in
        // that error.
        target.mTvWelcome = Utils.findRequiredViewAsType(source, R.id.tv_welcome, "field 'mTvWelcome'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        WelcomeFragment target = this.target;
        // A second unbind throws, because the first one clears target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTvWelcome = null;
    }
}
