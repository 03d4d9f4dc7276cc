/*
 * Declares the typed handle for the activity_feedback layout. It holds one final field per named
 * view and a nullable report string that a subclass pushes into the views. Callers get an instance
 * from the static inflate or bind methods, which all pass R.layout.activity_feedback to the data
 * binding library, and then call setReport. The included toolbar is held as its own nested
 * binding.
 */
package com.caltelix.mia.mia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.caltelix.mia.mia.R;

/**
 * Abstract: setReport and the code that updates the views come from a subclass. Every view field
 * is final and assigned once in the constructor.
 */
public abstract class ActivityFeedbackBinding extends ViewDataBinding {
  @NonNull
  public final MaterialButton button2;

  @NonNull
  public final ConstraintLayout containerFeedback;

  @NonNull
  public final TextInputEditText etReport;

  @NonNull
  public final TextInputEditText etUserInput;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final Guideline guideline2;

  @NonNull
  public final ProgressBar progressBar2;

  @NonNull
  public final TextInputLayout textInputLayout3;

  @NonNull
  public final TextInputLayout textInputLayoutReport;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final ToolbarBinding toolbarLayout;

  /**
   * Last value passed to setReport, null until then. It is marked bindable so property-change
   * listeners can observe it by its binding id.
   */
  @Bindable
  protected String mReport;

  protected ActivityFeedbackBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialButton button2, ConstraintLayout containerFeedback, TextInputEditText etReport,
      TextInputEditText etUserInput, Guideline guideline, Guideline guideline2,
      ProgressBar progressBar2, TextInputLayout textInputLayout3, TextInputLayout textInputLayoutReport,
      TextView textView3, ToolbarBinding toolbarLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.button2 = button2;
    this.containerFeedback = containerFeedback;
    this.etReport = etReport;
    this.etUserInput = etUserInput;
    this.guideline = guideline;
    this.guideline2 = guideline2;
    this.progressBar2 = progressBar2;
    this.textInputLayout3 = textInputLayout3;
    this.textInputLayoutReport = textInputLayoutReport;
    this.textView3 = textView3;
    this.toolbarLayout = toolbarLayout;
    // Registers the included toolbar binding as contained by this one, so the toolbar's pending
    // updates run through this binding.
    setContainedBinding(this.toolbarLayout);
  }

  public abstract void setReport(@Nullable String report);

  @Nullable
  public String getReport() {
    return mReport;
  }

  @NonNull
  public static ActivityFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default binding component from DataBindingUtil; the four-argument overload does the
    // actual inflation.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityFeedbackBinding>inflateInternal(inflater, R.layout.activity_feedback, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the caller must add the returned root view
    // itself.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityFeedbackBinding>inflateInternal(inflater, R.layout.activity_feedback, null, false, component);
  }

  @NonNull
  public static ActivityFeedbackBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityFeedbackBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds to a view that is already inflated; the cast assumes the view came from
    // activity_feedback.
    return (ActivityFeedbackBinding)bind(component, view, R.layout.activity_feedback);
  }
}
