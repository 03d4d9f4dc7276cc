/*
 * Typed handle for the frag_all_resources layout: a container, a swipe-to-refresh wrapper and a
 * list, plus a nullable ColorPair that the subclass uses to colour the screen. Instances come from
 * the static inflate and bind methods, which all pass R.layout.frag_all_resources to the data
 * binding library. The caller then sets the colour pair.
 */
package com.caltelix.mia.mia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.caltelix.mia.mia.R;
import com.caltelix.mia.model.ColorPair;

/**
 * Subclasses supply setColorPair and the view updates. The three view fields are final and
 * assigned once.
 */
public abstract class FragAllResourcesBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout clContainer;

  @NonNull
  public final RecyclerView rvAllResources;

  @NonNull
  public final SwipeRefreshLayout swipeToRefresh;

  /**
   * Holds the last value given to setColorPair; it is null until then and getColorPair returns it
   * unchanged.
   */
  @Bindable
  protected ColorPair mColorPair;

  protected FragAllResourcesBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout clContainer, RecyclerView rvAllResources, SwipeRefreshLayout swipeToRefresh) {
    super(_bindingComponent, _root, _localFieldCount);
    this.clContainer = clContainer;
    this.rvAllResources = rvAllResources;
    this.swipeToRefresh = swipeToRefresh;
  }

  public abstract void setColorPair(@Nullable ColorPair colorPair);

  @Nullable
  public ColorPair getColorPair() {
    return mColorPair;
  }

  @NonNull
  public static FragAllResourcesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Falls back to the default binding component from DataBindingUtil.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragAllResourcesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragAllResourcesBinding>inflateInternal(inflater, R.layout.frag_all_resources, root, attachToRoot, component);
  }

  @NonNull
  public static FragAllResourcesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragAllResourcesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and without attaching, so the caller adds the returned root view.
    return ViewDataBinding.<FragAllResourcesBinding>inflateInternal(inflater, R.layout.frag_all_resources, null, false, component);
  }

  @NonNull
  public static FragAllResourcesBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragAllResourcesBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view came from frag_all_resources.
    return (FragAllResourcesBinding)bind(component, view, R.layout.frag_all_resources);
  }
}
