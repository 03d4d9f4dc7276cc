/*
 * Binds the cards-list fragment's RecyclerView and SwipeRefreshLayout fields from a root view and
 * clears them again. The constructor looks up each view by id and requires it to exist with the
 * given type, and unbind works only once per binding.
 */
package com.caltelix.mia.fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.caltelix.mia.mia.R;

public class CardsListFragment_ViewBinding implements Unbinder {
  private CardsListFragment target;

  public CardsListFragment_ViewBinding(CardsListFragment target, View source) {
    this.target = target;

    target.mRvCards = Utils.findRequiredViewAsType(source, R.id.rv_cards_list, "field 'mRvCards'", RecyclerView.class);
    target.swipeToRefresh = Utils.findRequiredViewAsType(source, R.id.swipeToRefresh, "field 'swipeToRefresh'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    CardsListFragment target = this.target;
    // A second unbind fails here because the first call nulled the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRvCards = null;
    target.swipeToRefresh = null;
  }
}
