/*
 * Typed handle for the frag_company_overview layout. It holds an avatar and a logo image, a card
 * owner row, a company name text, three guidelines, and one nullable CardMeta input whose use is
 * left to the subclass. Callers get an instance from the static inflate or bind methods, which all
 * pass R.layout.frag_company_overview to the data binding library, and then call setCardMeta.
 * Every view field is final and set once in the constructor, so a binding stays tied to the one
 * view tree it was built from.
 */
package com.caltelix.mia.mia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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
import com.caltelix.mia.model.CardMeta;

/**
 * Abstract: setCardMeta and the code that moves card data into the views come from a subclass.
 */
public abstract class FragCompanyOverviewBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatImageView cardAvatar;

  @NonNull
  public final ConstraintLayout cardMetaMainContainer;

  @NonNull
  public final LinearLayout containerCardOwner;

  @NonNull
  public final Guideline guideline12;

  @NonNull
  public final Guideline guideline13;

  @NonNull
  public final Guideline guideline15;

  @NonNull
  public final AppCompatImageView imgCardLogo;

  @NonNull
  public final TextView tvCardOwner;

  @NonNull
  public final TextView tvCompanyName;

  /**
   * Last value given to setCardMeta; it is null until set and getCardMeta returns it as stored.
   */
  @Bindable
  protected CardMeta mCardMeta;

  protected FragCompanyOverviewBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatImageView cardAvatar, ConstraintLayout cardMetaMainContainer,
      LinearLayout containerCardOwner, Guideline guideline12, Guideline guideline13,
      Guideline guideline15, AppCompatImageView imgCardLogo, TextView tvCardOwner,
      TextView tvCompanyName) {
    // The local field count tells the base class how many observed fields the subclass tracks.
    super(_bindingComponent, _root, _localFieldCount);
    this.cardAvatar = cardAvatar;
    this.cardMetaMainContainer = cardMetaMainContainer;
    this.containerCardOwner = containerCardOwner;
    this.guideline12 = guideline12;
    this.guideline13 = guideline13;
    this.guideline15 = guideline15;
    this.imgCardLogo = imgCardLogo;
    this.tvCardOwner = tvCardOwner;
    this.tvCompanyName = tvCompanyName;
  }

  public abstract void setCardMeta(@Nullable CardMeta cardMeta);

  @Nullable
  public CardMeta getCardMeta() {
    return mCardMeta;
  }

  @NonNull
  public static FragCompanyOverviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Takes the default component from DataBindingUtil; the four-argument overload does the
    // inflation.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragCompanyOverviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates frag_company_overview; when attachToRoot is true the root view is added to the
    // given parent.
    return ViewDataBinding.<FragCompanyOverviewBinding>inflateInternal(inflater, R.layout.frag_company_overview, root, attachToRoot, component);
  }

  @NonNull
  public static FragCompanyOverviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragCompanyOverviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent and no attachment, so the caller must add the returned root view.
    return ViewDataBinding.<FragCompanyOverviewBinding>inflateInternal(inflater, R.layout.frag_company_overview, null, false, component);
  }

  @NonNull
  public static FragCompanyOverviewBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragCompanyOverviewBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds a view that is already inflated; the cast assumes it came from frag_company_overview.
    return (FragCompanyOverviewBinding)bind(component, view, R.layout.frag_company_overview);
  }
}
