/*
 * Data-binding base for the item_resource layout. It holds the row's container, two guidelines,
 * three image views and four text views, plus three bindable variables: the resource, its colour
 * pair and a connection flag. Getters return the protected fields that the subclass setters fill.
 * The static inflate and bind factories resolve the layout id through ViewDataBinding, defaulting
 * the component to DataBindingUtil's.
 */
package com.caltelix.mia.mia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.caltelix.mia.mia.R;
import com.caltelix.mia.model.ColorPair;
import com.caltelix.mia.model.Resource;

public abstract class ItemResourceBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout containerItemResource;

  @NonNull
  public final Guideline guideline23;

  @NonNull
  public final Guideline guideline24;

  @NonNull
  public final AppCompatImageView imgConnection;

  @NonNull
  public final AppCompatImageView imgDetails;

  @NonNull
  public final AppCompatImageView resourceKeyImg;

  @NonNull
  public final TextView tvBluetooth;

  @NonNull
  public final TextView tvCarCompanyName;

  @NonNull
  public final TextView tvResourceName;

  @NonNull
  public final TextView tvResourceValidity;

  /**
   * Like mColorPair and mIsConnected, this field is written by a subclass setter and read back
   * unchanged by its getter.
   */
  @Bindable
  protected Resource mResource;

  @Bindable
  protected ColorPair mColorPair;

  /**
   * mIsConnected is a boxed Boolean, so null is allowed; the subclass treats null as false when
   * binding.
   */
  @Bindable
  protected Boolean mIsConnected;

  /**
   * The ten view arguments arrive in the order the subclass takes them from its mapped slot array.
   * _localFieldCount is the number of observed objects ViewDataBinding tracks, which the subclass
   * passes as 0.
   */
  protected ItemResourceBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout containerItemResource, Guideline guideline23, Guideline guideline24,
      AppCompatImageView imgConnection, AppCompatImageView imgDetails,
      AppCompatImageView resourceKeyImg, TextView tvBluetooth, TextView tvCarCompanyName,
      TextView tvResourceName, TextView tvResourceValidity) {
    super(_bindingComponent, _root, _localFieldCount);
    this.containerItemResource = containerItemResource;
    this.guideline23 = guideline23;
    this.guideline24 = guideline24;
    this.imgConnection = imgConnection;
    this.imgDetails = imgDetails;
    this.resourceKeyImg = resourceKeyImg;
    this.tvBluetooth = tvBluetooth;
    this.tvCarCompanyName = tvCarCompanyName;
    this.tvResourceName = tvResourceName;
    this.tvResourceValidity = tvResourceValidity;
  }

  public abstract void setResource(@Nullable Resource resource);

  @Nullable
  public Resource getResource() {
    return mResource;
  }

  public abstract void setColorPair(@Nullable ColorPair colorPair);

  @Nullable
  public ColorPair getColorPair() {
    return mColorPair;
  }

  public abstract void setIsConnected(@Nullable Boolean isConnected);

  @Nullable
  public Boolean getIsConnected() {
    return mIsConnected;
  }

  @NonNull
  public static ItemResourceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemResourceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates R.layout.item_resource into root and returns its binding;
    // attachToRoot has the same meaning as in LayoutInflater.inflate.
    return ViewDataBinding.<ItemResourceBinding>inflateInternal(inflater, R.layout.item_resource, root, attachToRoot, component);
  }

  @NonNull
  public static ItemResourceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemResourceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent and attachToRoot false, the row is inflated detached and the caller adds
    // it to a parent itself.
    return ViewDataBinding.<ItemResourceBinding>inflateInternal(inflater, R.layout.item_resource, null, false, component);
  }

  public static ItemResourceBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemResourceBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes view is the root of an item_resource layout.
    return (ItemResourceBinding)bind(component, view, R.layout.item_resource);
  }
}
