/*
 * Declares the typed view fields and two bindable variables, card and colorPair, for the
 * frag_local_resources layout. It also offers static factories that inflate that layout or wrap an
 * already inflated view as this type. The setters are abstract, so storing a value and refreshing
 * views is left to the concrete binding, while each getter returns its protected field unchanged.
 */
package com.caltelix.mia.mia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.caltelix.mia.mia.R;
import com.caltelix.mia.model.Card;
import com.caltelix.mia.model.ColorPair;

public abstract class FragLocalResourcesBinding extends ViewDataBinding {
  /**
   * Each view field is final and assigned once in the constructor from the mapped views.
   */
  @NonNull
  public final CardView cardParentContainer;

  @NonNull
  public final AppCompatImageView imgCardLogo;

  @NonNull
  public final ConstraintLayout layoutNoLocal;

  @NonNull
  public final TextView lbNolocalLine1;

  @NonNull
  public final TextView lbNolocalLine2;

  @NonNull
  public final TextView lbNolocalLine3;

  @NonNull
  public final RecyclerView rvKeys;

  @NonNull
  public final SwipeRefreshLayout swipeToRefresh;

  @NonNull
  public final TextView tvCompanyName;

  /**
   * Protected so the concrete binding can assign it in its setter; getCard and getColorPair return
   * null while these fields are unassigned.
   */
  @Bindable
  protected ColorPair mColorPair;

  @Bindable
  protected Card mCard;

  /**
   * _localFieldCount tells the base class how many observable model fields to track.
   */
  protected FragLocalResourcesBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CardView cardParentContainer, AppCompatImageView imgCardLogo,
      ConstraintLayout layoutNoLocal, TextView lbNolocalLine1, TextView lbNolocalLine2,
      TextView lbNolocalLine3, RecyclerView rvKeys, SwipeRefreshLayout swipeToRefresh,
      TextView tvCompanyName) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cardParentContainer = cardParentContainer;
    this.imgCardLogo = imgCardLogo;
    this.layoutNoLocal = layoutNoLocal;
    this.lbNolocalLine1 = lbNolocalLine1;
    this.lbNolocalLine2 = lbNolocalLine2;
    this.lbNolocalLine3 = lbNolocalLine3;
    this.rvKeys = rvKeys;
    this.swipeToRefresh = swipeToRefresh;
    this.tvCompanyName = tvCompanyName;
  }

  /**
   * getColorPair only returns mColorPair, so it reflects whatever the implementation of this
   * setter stores there.
   */
  public abstract void setColorPair(@Nullable ColorPair colorPair);

  @Nullable
  public ColorPair getColorPair() {
    return mColorPair;
  }

  public abstract void setCard(@Nullable Card card);

  @Nullable
  public Card getCard() {
    return mCard;
  }

  /**
   * Uses the default DataBindingComponent from DataBindingUtil; with attachToParent false, the
   * parent only supplies layout parameters and the caller must add the root.
   */
  @NonNull
  public static FragLocalResourcesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragLocalResourcesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent, @Nullable Object component) {
    // inflateInternal inflates R.layout.frag_local_resources and returns the binding cast to this
    // type, passing the component on to binding adapters.
    return ViewDataBinding.<FragLocalResourcesBinding>inflateInternal(inflater, R.layout.frag_local_resources, parent, attachToParent, component);
  }

  @NonNull
  public static FragLocalResourcesBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root has no layout parameters from a
    // container.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragLocalResourcesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragLocalResourcesBinding>inflateInternal(inflater, R.layout.frag_local_resources, null, false, component);
  }

  /**
   * For a view already inflated from frag_local_resources; delegates with the default component.
   */
  @Nullable
  public static FragLocalResourcesBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @Nullable
  public static FragLocalResourcesBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the layout id selecting this binding class.
    return (FragLocalResourcesBinding)bind(component, view, R.layout.frag_local_resources);
  }
}
