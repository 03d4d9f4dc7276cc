/*
 * Abstract binding for the frag_scanner layout that holds its seven id'd views (scanner view,
 * raster image and button, flash button and text, options row, info text) and offers static
 * factories. The inflate overloads without a component fill in DataBindingUtil's default component
 * and end in inflateInternal with the layout id. bind does the same for a view that is already
 * inflated.
 */
package com.caltelix.mia.mia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.caltelix.mia.mia.R;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public abstract class FragScannerBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout btnFlash;

  @NonNull
  public final AppCompatButton btnRaster;

  @NonNull
  public final AppCompatImageView imgRaster;

  @NonNull
  public final LinearLayout options;

  @NonNull
  public final ZXingScannerView scannerView;

  @NonNull
  public final TextView tvFlash;

  @NonNull
  public final TextView tvScannerInfo;

  /**
   * The subclass supplies the views found in the layout; the fields are final, so they stay fixed
   * for the life of the binding.
   */
  protected FragScannerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout btnFlash, AppCompatButton btnRaster, AppCompatImageView imgRaster,
      LinearLayout options, ZXingScannerView scannerView, TextView tvFlash,
      TextView tvScannerInfo) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnFlash = btnFlash;
    this.btnRaster = btnRaster;
    this.imgRaster = imgRaster;
    this.options = options;
    this.scannerView = scannerView;
    this.tvFlash = tvFlash;
    this.tvScannerInfo = tvScannerInfo;
  }

  /**
   * Passes root and attachToRoot through unchanged; with a null root the view is not attached.
   */
  @NonNull
  public static FragScannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  @Deprecated
  public static FragScannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragScannerBinding>inflateInternal(inflater, R.layout.frag_scanner, root, attachToRoot, component);
  }

  @NonNull
  public static FragScannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  @Deprecated
  public static FragScannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflated with no parent and not attached, so the caller must add the returned root to a
    // container.
    return ViewDataBinding.<FragScannerBinding>inflateInternal(inflater, R.layout.frag_scanner, null, false, component);
  }

  /**
   * Use this for a view already inflated from frag_scanner.
   */
  public static FragScannerBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static FragScannerBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view was inflated from frag_scanner.
    return (FragScannerBinding)bind(component, view, R.layout.frag_scanner);
  }
}
