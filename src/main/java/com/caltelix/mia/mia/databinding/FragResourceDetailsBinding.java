/*
 * Declares the view fields and five bindable variables for the frag_resource_details layout:
 * connection state, favourite state, the Resource shown, its ColorPair and a
 * ResourceDetailsFragment.LocationDetailsListener. Static factories inflate the layout or wrap an
 * existing view and return it typed as this class. The setters are abstract, so storing a value
 * and refreshing views is up to the concrete binding, while each getter returns its protected
 * field as is. View fields are final and filled once from the constructor arguments.
 */
package com.caltelix.mia.mia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.caltelix.mia.fragments.ResourceDetailsFragment;
import com.caltelix.mia.mia.R;
import com.caltelix.mia.model.ColorPair;
import com.caltelix.mia.model.Resource;

public abstract class FragResourceDetailsBinding extends ViewDataBinding {
  /**
   * Barriers are ConstraintLayout helpers that show nothing; they are kept as fields like every
   * other view with an id.
   */
  @NonNull
  public final Barrier area1BarrierBottom;

  @NonNull
  public final Barrier area2BarrierBottom;

  @NonNull
  public final ConstraintLayout containerResourceDetails;

  @NonNull
  public final View divider;

  @NonNull
  public final View divider3;

  @NonNull
  public final AppCompatImageView imgConnection;

  @NonNull
  public final AppCompatImageView imgVkey;

  @NonNull
  public final TextView labelCompany;

  @NonNull
  public final TextView labelConnection;

  @NonNull
  public final TextView labelFav;

  @NonNull
  public final TextView labelPosition;

  @NonNull
  public final TextView labelType;

  @NonNull
  public final TextView labelValidity;

  @NonNull
  public final Barrier labelsBarrierEnd;

  @NonNull
  public final TextView linkLocationMap;

  @NonNull
  public final Barrier locationBarrierBottom;

  @NonNull
  public final RecyclerView rvResChannels;

  @NonNull
  public final SwipeRefreshLayout swipeToRefresh;

  @NonNull
  public final SwitchCompat switchFav;

  @NonNull
  public final TextView tvCompany;

  @NonNull
  public final TextView tvConnection;

  @NonNull
  public final TextView tvIsFav;

  @NonNull
  public final TextView tvLocation;

  @NonNull
  public final TextView tvNoChannels;

  @NonNull
  public final TextView tvResourceType;

  @NonNull
  public final TextView tvResourceValidity;

  /**
   * A boxed Boolean can be null as well as true or false, so unboxing getIsConnected or
   * getIsFavorite straight into a boolean throws NullPointerException while the value is unset.
   */
  @Bindable
  protected Boolean mIsConnected;

  @Bindable
  protected Boolean mIsFavorite;

  @Bindable
  protected Resource mResource;

  @Bindable
  protected ColorPair mColorPair;

  /**
   * Holds a callback rather than display data; getLocationListener returns whatever was last
   * stored, possibly null.
   */
  @Bindable
  protected ResourceDetailsFragment.LocationDetailsListener mLocationListener;

  /**
   * Many neighbouring parameters share a type, such as TextView or Barrier, so a swap in the
   * caller's argument order would still compile but wire the wrong view to a field.
   */
  protected FragResourceDetailsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Barrier area1BarrierBottom, Barrier area2BarrierBottom,
      ConstraintLayout containerResourceDetails, View divider, View divider3,
      AppCompatImageView imgConnection, AppCompatImageView imgVkey, TextView labelCompany,
      TextView labelConnection, TextView labelFav, TextView labelPosition, TextView labelType,
      TextView labelValidity, Barrier labelsBarrierEnd, TextView linkLocationMap,
      Barrier locationBarrierBottom, RecyclerView rvResChannels, SwipeRefreshLayout swipeToRefresh,
      SwitchCompat switchFav, TextView tvCompany, TextView tvConnection, TextView tvIsFav,
      TextView tvLocation, TextView tvNoChannels, TextView tvResourceType,
      TextView tvResourceValidity) {
    super(_bindingComponent, _root, _localFieldCount);
    this.area1BarrierBottom = area1BarrierBottom;
    this.area2BarrierBottom = area2BarrierBottom;
    this.containerResourceDetails = containerResourceDetails;
    this.divider = divider;
    this.divider3 = divider3;
    this.imgConnection = imgConnection;
    this.imgVkey = imgVkey;
    this.labelCompany = labelCompany;
    this.labelConnection = labelConnection;
    this.labelFav = labelFav;
    this.labelPosition = labelPosition;
    this.labelType = labelType;
    this.labelValidity = labelValidity;
    this.labelsBarrierEnd = labelsBarrierEnd;
    this.linkLocationMap = linkLocationMap;
    this.locationBarrierBottom = locationBarrierBottom;
    this.rvResChannels = rvResChannels;
    this.swipeToRefresh = swipeToRefresh;
    this.switchFav = switchFav;
    this.tvCompany = tvCompany;
    this.tvConnection = tvConnection;
    this.tvIsFav = tvIsFav;
    this.tvLocation = tvLocation;
    this.tvNoChannels = tvNoChannels;
    this.tvResourceType = tvResourceType;
    this.tvResourceValidity = tvResourceValidity;
  }

  /**
   * getIsConnected only returns mIsConnected, so it shows whatever the implementation of this
   * setter stores there.
   */
  public abstract void setIsConnected(@Nullable Boolean isConnected);

  @Nullable
  public Boolean getIsConnected() {
    return mIsConnected;
  }

  public abstract void setIsFavorite(@Nullable Boolean isFavorite);

  /**
   * Returns null while mIsFavorite is unassigned.
   */
  @Nullable
  public Boolean getIsFavorite() {
    return mIsFavorite;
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

  /**
   * The listener is passed in as a bindable variable, like the data values.
   */
  public abstract void setLocationListener(
      @Nullable ResourceDetailsFragment.LocationDetailsListener locationListener);

  @Nullable
  public ResourceDetailsFragment.LocationDetailsListener getLocationListener() {
    return mLocationListener;
  }

  /**
   * Passes the default component from DataBindingUtil; attachToParent true adds the inflated root
   * to parent at once.
   */
  @NonNull
  public static FragResourceDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragResourceDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent, @Nullable Object component) {
    // inflateInternal inflates R.layout.frag_resource_details and returns its binding cast to this
    // type.
    return ViewDataBinding.<FragResourceDetailsBinding>inflateInternal(inflater, R.layout.frag_resource_details, parent, attachToParent, component);
  }

  @NonNull
  public static FragResourceDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the caller must add the root view itself.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragResourceDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragResourceDetailsBinding>inflateInternal(inflater, R.layout.frag_resource_details, null, false, component);
  }

  /**
   * For a view already inflated from frag_resource_details; delegates with the default component.
   */
  @Nullable
  public static FragResourceDetailsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @Nullable
  public static FragResourceDetailsBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the layout id selecting this binding class.
    return (FragResourceDetailsBinding)bind(component, view, R.layout.frag_resource_details);
  }
}
