/*
 * Hosts a two-tab pager of local and all resources, and themes the header and tabs from the
 * current card's colors. The tab layout and the pager are kept in sync in both directions. Every
 * card update from the activity-scoped CardOverviewViewModel is applied by setUpView, which also
 * publishes the card meta to CompanyViewModel. Each time the fragment resumes, it asks the hosting
 * activity to refresh resources.
 */
package com.caltelix.mia.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.tabs.TabLayout;
import com.caltelix.mia.adapters.ResourceAdapter;
import com.caltelix.mia.mia.R;
import com.caltelix.mia.mia.databinding.FragCardOverviewBinding;
import com.caltelix.mia.model.Card;
import com.caltelix.mia.model.CardMeta;
import com.caltelix.mia.model.ColorPair;
import com.caltelix.mia.utils.ColorUtil;
import com.caltelix.mia.viewmodel.CardOverviewViewModel;
import com.caltelix.mia.viewmodel.CompanyViewModel;

public class CardOverviewFragment extends Fragment {

    public static final String TAG = "CardOverviewFragment";
    private CompanyViewModel viewModel;
    private CardOverviewViewModel cardOverviewViewModel;
    private ResourceAdapter.ResourceClickedListener mListener;

    private class PagerAdapter extends FragmentPagerAdapter {

        /**
         * Taken from the tabs declared in the layout, so the page count follows the layout, while
         * getItem and getPageTitle have cases only for positions 0 and 1.
         */
        private int mTabsNumber;

        public PagerAdapter(FragmentManager fm, int tabs) {
            super(fm);
            this.mTabsNumber = tabs;
        }

        @Override
        public Fragment getItem(int i) {
            // Position 0 is the local list and 1 the full list; this order has to match the tab
            // order, because tabs and pages are linked by index.
            switch (i) {
                case 0:
                    return new LocalResourcesFragment();
                case 1:
                    return new AllResourcesFragment();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return mTabsNumber;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return CardOverviewFragment.this.getString(R.string.label_local_keys);
                case 1:
                    return CardOverviewFragment.this.getString(R.string.label_all_keys);
                default:
                    return null;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate, before onCreateView registers its observer, because that observer
        // needs cardOverviewViewModel.
        initViewModels();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final FragCardOverviewBinding binding = DataBindingUtil.inflate(
                inflater, R.layout.frag_card_overview, container, false);
        // Uses the child fragment manager, so the page fragments belong to this fragment.
        final PagerAdapter adapter = new PagerAdapter(getChildFragmentManager(),
                binding.tabs.getTabCount());
        binding.pager.setAdapter(adapter);
        // Pager swipes move the tab indicator, and the listener below does the reverse: selecting
        // a tab moves the pager.
        binding.pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(binding.tabs));

        binding.tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                binding.pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Observes with the view lifecycle, so the observer is dropped when the view is destroyed
        // and a recreated view registers a fresh one without duplicates.
        cardOverviewViewModel.getCard().observe(getViewLifecycleOwner(), new Observer<Card>() {
            @Override
            public void onChanged(Card card) {
                setUpView(card, binding);
            }
        });

        return binding.getRoot();
    }

    private void initViewModels() {
        viewModel = ViewModelProviders.of(getActivity()).get(CompanyViewModel.class);
        cardOverviewViewModel = ViewModelProviders.of(getActivity()).get(CardOverviewViewModel.class);
    }

    private void setUpView(Card card, FragCardOverviewBinding binding) {
        // A null card or card meta is replaced by an empty CardMeta so colors still resolve from
        // its defaults.
        CardMeta cardMeta = null;
        if (card != null && card.getCardMeta() != null) {
            cardMeta = card.getCardMeta();
        }
        else {

            cardMeta = new CardMeta();
        }
        int primary = ColorUtil.parseColor(cardMeta.getPrimaryColor());
        int secondary = ColorUtil.parseColor(cardMeta.getSecondaryColor());
        binding.setColorPair(new ColorPair(primary, secondary));
        // The card may still be null here even though cardMeta is not, so the layout's bindings
        // receive a possibly null card.
        binding.setCard(card);
        binding.tabs.setTabTextColors(ColorUtil.transparent(secondary, 0.7f), secondary);
        binding.tabs.setSelectedTabIndicatorColor(secondary);
        // setValue has to run on the main thread, which holds here because LiveData calls its
        // observers on that thread.
        viewModel.getCardMeta().setValue(cardMeta);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (ResourceAdapter.ResourceClickedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Must implement listener");
        }
    }

    @Override
    public void onResume() {
        // Every resume, including a return from another screen, triggers a resource refresh in the
        // activity.
        super.onResume();
        if (mListener != null)
            mListener.onResourcesRefreshRequested();
    }
}
