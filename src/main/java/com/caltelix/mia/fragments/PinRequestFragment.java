/*
 * Collects a PIN through two input fields and reports submit and resend clicks to the host
 * activity, which must implement OnButtonClickedListener. Both fields start disabled once the view
 * is created and become editable only when the host calls setPin, which fills the first field.
 * Submitting requires both fields to be non-empty and sends the second field's text.
 */
package com.caltelix.mia.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.textfield.TextInputEditText;
import com.caltelix.mia.mia.R;

/**
 * Handles the user's PIN input.
 *
 */
public class PinRequestFragment extends Fragment
  implements View.OnClickListener {
  public interface OnButtonClickedListener {
    void onRegisterButtonClicked(String pin);

    void onResendPinButtonClicked();
  }

  /**
   * static TAG for Logging
   */
  public static final String TAG = PinRequestFragment.class.getSimpleName();

  private OnButtonClickedListener mCallback;

  @BindView(R.id.et_pin1)
  TextInputEditText mEtPin1;
  @BindView(R.id.et_pin2)
  TextInputEditText mEtPin2;
  @BindView(R.id.btn_pin_submit)
  Button mBtnSubmitPin;
  @BindView(R.id.btn_resend_pin)
  Button mBtmResendPin;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      // A host that does not implement the listener makes attaching fail with a localized
      // ClassCastException.
      mCallback = (OnButtonClickedListener) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(getString(R.string.exception_no_listener));
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.frag_onboarding_pin_request, container, false);
    // Fills the @BindView fields from the inflated view; they stay null until this runs.
    ButterKnife.bind(this, view);

    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mEtPin1.setEnabled(false);
    mEtPin2.setEnabled(false);
    mBtnSubmitPin.setOnClickListener(this);
    mBtmResendPin.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    // The checks run in order: an empty first field gets the error and stops there, then an empty
    // second field, and only when both have text is the second field's value reported.
    if (v.getId() == mBtnSubmitPin.getId()) {
      if (TextUtils.isEmpty(mEtPin1.getText())) {
        mEtPin1.setError(getString(R.string.error_empty_pin));
      } else if (TextUtils.isEmpty(mEtPin2.getText())) {
        mEtPin2.setError(getString(R.string.error_empty_pin));
      } else {
        mCallback.onRegisterButtonClicked(mEtPin2.getText().toString());
      }
    } else if (v.getId() == mBtmResendPin.getId()) {
      mCallback.onResendPinButtonClicked();
    }
  }

  /**
   * Must be called only after onCreateView has bound the views, otherwise the fields are still
   * null; the PIN goes into the first field only, leaving the second for the user.
   */
  public void setPin(String pin) {
    // The fields stay disabled until a PIN has been set
    mEtPin1.setEnabled(true);
    mEtPin2.setEnabled(true);
    mEtPin1.setText(pin);
  }

}
