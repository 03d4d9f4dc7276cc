/*
 * Typed handle for the frag_card_overview layout: a view pager and a tab strip with two tab items.
 * It also holds two nullable inputs, a ColorPair and a Card. The static inflate and bind methods
 * all pass R.layout.frag_card_overview to the data binding library. The subclass decides which of
 * the two inputs reach the views.
 */
package com.caltelix.mia.mia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;
import com.caltelix.mia.mia.R;
import com.caltelix.mia.model.Card;
import com.caltelix.mia.model.ColorPair;

/**
 * Subclasses supply both setters. The view fields are final and assigned once in the constructor.
 */
public abstract class FragCardOverviewBinding extends ViewDataBinding {
  @NonNull
  public final ViewPager pager;

  @NonNull
  public final TabItem tabAllResources;

  @NonNull
  public final TabItem tabNearbyResources;

  @NonNull
  public final TabLayout tabs;

  /**
   * Last pair passed to setColorPair, null until set.
   */
  @Bindable
  protected ColorPair mColorPair;

  /**
   * Last card passed to setCard, null until set; getCard returns it as stored.
   */
  @Bindable
  protected Card mCard;

  protected FragCardOverviewBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ViewPager pager, TabItem tabAllResources, TabItem tabNearbyResources, TabLayout tabs) {
    super(_bindingComponent, _root, _localFieldCount);
    this.pager = pager;
    this.tabAllResources = tabAllResources;
    this.tabNearbyResources = tabNearbyResources;
    this.tabs = tabs;
  }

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

  @NonNull
  public static FragCardOverviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default binding component from DataBindingUtil.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragCardOverviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragCardOverviewBinding>inflateInternal(inflater, R.layout.frag_card_overview, root, attachToRoot, component);
  }

  @NonNull
  public static FragCardOverviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragCardOverviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflated without a parent and not attached, so the caller must add the root view.
    return ViewDataBinding.<FragCardOverviewBinding>inflateInternal(inflater, R.layout.frag_card_overview, null, false, component);
  }

  @NonNull
  public static FragCardOverviewBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragCardOverviewBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view came from frag_card_overview.
    return (FragCardOverviewBinding)bind(component, view, R.layout.frag_card_overview);
  }
}
