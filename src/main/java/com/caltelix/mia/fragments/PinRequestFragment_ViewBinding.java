/*
 * Binds the PIN fragment's two TextInputEditText fields and its submit and resend buttons from a
 * root view, then releases them on unbind. Each lookup requires its id to be present with the
 * stated type, and the fields stay null until this constructor runs, which is why the fragment's
 * click handling and setPin depend on the view having been created first.
 */
package com.caltelix.mia.fragments;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputEditText;
import com.caltelix.mia.mia.R;

public class PinRequestFragment_ViewBinding implements Unbinder {
  private PinRequestFragment target;

  public PinRequestFragment_ViewBinding(PinRequestFragment target, View source) {
    this.target = target;

    // The quoted field name is used only to describe the failure if this view is missing or has
    // another type.
    target.mEtPin1 = Utils.findRequiredViewAsType(source, R.id.et_pin1, "field 'mEtPin1'", TextInputEditText.class);
    target.mEtPin2 = Utils.findRequiredViewAsType(source, R.id.et_pin2, "field 'mEtPin2'", TextInputEditText.class);
    target.mBtnSubmitPin = Utils.findRequiredViewAsType(source, R.id.btn_pin_submit, "field 'mBtnSubmitPin'", Button.class);
    target.mBtmResendPin = Utils.findRequiredViewAsType(source, R.id.btn_resend_pin, "field 'mBtmResendPin'", Button.class);
  }

  @Override
  public void unbind() {
    PinRequestFragment target = this.target;
    // Unbinding twice fails because the first call cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEtPin1 = null;
    target.mEtPin2 = null;
    target.mBtnSubmitPin = null;
    target.mBtmResendPin = null;
  }
}
