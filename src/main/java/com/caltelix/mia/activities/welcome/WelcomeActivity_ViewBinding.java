/*
 * Binds the welcome screen's image, toolbar, Continue and Cancel buttons and QR floating button
 * into WelcomeActivity's fields, and clears them again on unbind. WelcomeActivity calls
 * ButterKnife.bind in onCreate, which requires all five ids in its layout.
 */
package com.caltelix.mia.activities.welcome;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.caltelix.mia.mia.R;

public class WelcomeActivity_ViewBinding implements Unbinder {
  private WelcomeActivity target;

  public WelcomeActivity_ViewBinding(WelcomeActivity target) {
    // Defaults the search root to the window's decor view, covering the whole activity layout.
    this(target, target.getWindow().getDecorView());
  }

  public WelcomeActivity_ViewBinding(WelcomeActivity target, View source) {
    this.target = target;

    // Each lookup throws if its id is missing or has a different view type, so a layout change
    // fails at bind time rather than at first use.
    target.mImgOnboarding = Utils.findRequiredViewAsType(source, R.id.img_onboarding1, "field 'mImgOnboarding'", AppCompatImageView.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mBtnContinueOnboarding = Utils.findRequiredViewAsType(source, R.id.btn_onboarding_continue, "field 'mBtnContinueOnboarding'", Button.class);
    target.mBtnCancel = Utils.findRequiredViewAsType(source, R.id.btn_onboarding_cancel, "field 'mBtnCancel'", Button.class);
    target.mBtnQrCode = Utils.findRequiredViewAsType(source, R.id.qrcodeActionButton, "field 'mBtnQrCode'", FloatingActionButton.class);
  }

  @Override
  public void unbind() {
    WelcomeActivity target = this.target;
    // target is cleared before the fields, so a second unbind fails with this exception.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After unbind all five bound fields are null, so the activity must not touch these views
    // later.
    target.mImgOnboarding = null;
    target.mToolbar = null;
    target.mBtnContinueOnboarding = null;
    target.mBtnCancel = null;
    target.mBtnQrCode = null;
  }
}
