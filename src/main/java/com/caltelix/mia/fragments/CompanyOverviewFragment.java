/*
 * Inflates a data-bound company overview layout and keeps it filled with the card metadata held in
 * the activity-scoped CompanyViewModel. The view model comes from the activity, so a value set by
 * another fragment in the same activity reaches this view; LocalResourcesFragment sets it on every
 * card it shows.
 */
package com.caltelix.mia.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.caltelix.mia.mia.R;
import com.caltelix.mia.mia.databinding.FragCompanyOverviewBinding;
import com.caltelix.mia.viewmodel.CompanyViewModel;

/**
 * Shows information from a company contained in a card.
 *
 */
public class CompanyOverviewFragment extends Fragment {

  public static final String TAG = "CompanyOverviewFragment";

  private CompanyViewModel mViewModel;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    FragCompanyOverviewBinding binding = DataBindingUtil.inflate(
      inflater,
      R.layout.frag_company_overview,
      container,
      false
    );
    // Get the ViewModel from the context, shared with the activity.
    mViewModel = ViewModelProviders.of(getActivity()).get(CompanyViewModel.class);
    // Observing with the view lifecycle owner drops the observer when this view is destroyed, so a
    // re-created view gets a fresh subscription instead of stacking them; each metadata value goes
    // into the binding through setCardMeta.
    mViewModel.getCardMeta()
      .observe(getViewLifecycleOwner(), binding::setCardMeta);
    return binding.getRoot();
  }

}
