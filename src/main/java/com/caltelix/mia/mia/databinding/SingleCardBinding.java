package com.caltelix.mia.mia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.caltelix.mia.mia.R;
import com.caltelix.mia.model.CardMeta;
import com.caltelix.mia.model.ColorPair;

/**
 * Binding for one row of the card list: the card's logo, company and owner on a card of the
 * card's primary colour.
 */
public abstract class SingleCardBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatImageView imgCardLogo;

  @NonNull
  public final CardView singleCardContainer;

  @NonNull
  public final TextView tvCardOwner;

  @NonNull
  public final TextView tvCompanyName;

  @Bindable
  protected CardMeta mCardMeta;

  @Bindable
  protected ColorPair mColorPair;

  protected SingleCardBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatImageView imgCardLogo, CardView singleCardContainer, TextView tvCardOwner,
      TextView tvCompanyName) {
    super(_bindingComponent, _root, _localFieldCount);
    this.imgCardLogo = imgCardLogo;
    this.singleCardContainer = singleCardContainer;
    this.tvCardOwner = tvCardOwner;
    this.tvCompanyName = tvCompanyName;
  }

  public abstract void setCardMeta(@Nullable CardMeta cardMeta);

  @Nullable
  public CardMeta getCardMeta() {
    return mCardMeta;
  }

  public abstract void setColorPair(@Nullable ColorPair colorPair);

  @Nullable
  public ColorPair getColorPair() {
    return mColorPair;
  }

  @NonNull
  public static SingleCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  @Deprecated
  public static SingleCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<SingleCardBinding>inflateInternal(inflater, R.layout.single_card, root, attachToRoot, component);
  }

  @NonNull
  public static SingleCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  @Deprecated
  public static SingleCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<SingleCardBinding>inflateInternal(inflater, R.layout.single_card, null, false, component);
  }

  public static SingleCardBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static SingleCardBinding bind(@NonNull View view, @Nullable Object component) {
    return (SingleCardBinding)bind(component, view, R.layout.single_card);
  }
}
