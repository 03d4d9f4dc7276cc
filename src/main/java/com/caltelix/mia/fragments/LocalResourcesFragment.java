/*
 * Displays the resources of the card held in the activity-scoped CardOverviewViewModel in a
 * RecyclerView, coloured from the card's metadata. Each emitted card restyles the binding,
 * publishes its metadata to the shared CompanyViewModel and re-subscribes to the resource and
 * vehicle streams, which all feed the one ResourceAdapter created in onCreate. A scanned QR code
 * selects the matching resource row, and a swipe asks the host activity for a refresh. The host
 * must implement both CardOverviewListener and ResourceAdapter.ResourceClickedListener.
 */
package com.caltelix.mia.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obvobex.sdk.MIBVehicleTable;
import com.caltelix.mia.adapters.ResourceAdapter;
import com.caltelix.mia.mia.R;
import com.caltelix.mia.mia.databinding.FragLocalResourcesBinding;
import com.caltelix.mia.model.Card;
import com.caltelix.mia.model.CardMeta;
import com.caltelix.mia.model.ColorPair;
import com.caltelix.mia.model.QRCodeBody;
import com.caltelix.mia.model.Resource;
import com.caltelix.mia.utils.ColorUtil;
import com.caltelix.mia.viewmodel.CardOverviewViewModel;
import com.caltelix.mia.viewmodel.CompanyViewModel;

import java.util.List;

/**
 * Shows the keys and groups depicted in the current card entity or setting the {@link DefaultItemAnimator} and passes
 * it to the corresponding Recycler View in this fragment.
 */
public class LocalResourcesFragment extends Fragment {

    private CardOverviewViewModel cardOverviewViewModel;

    /**
     * Lets the host push a reordered resource list back into this fragment after onCardLoaded.
     */
    public interface KeyFetchedCallback {

        void onKeysSequenceChanged(List<Resource> resources);
    }

    public interface CardOverviewListener {

        void onCardLoaded(Card card, KeyFetchedCallback callback);

    }

    public static final String TAG = "LocalResourcesFragment";

    private CompanyViewModel viewModel;

    private ResourceAdapter mResourceAdapter;

    private CardOverviewListener callback;

    private ResourceAdapter.ResourceClickedListener mOnResourceClicked;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Both casts must succeed; if the host lacks either interface, attaching fails with a
            // ClassCastException.
            callback = (CardOverviewListener) context;
            mOnResourceClicked = (ResourceAdapter.ResourceClickedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Must implement listener");
        }

    }

    /**
     * Initialise {@link ResourceAdapter} with the given data and store it locally.
     * @param savedInstanceState Bundle instance protected view states from earlier
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViewModels();
        // onAttach runs before onCreate, so mOnResourceClicked is already set from the host when
        // the adapter is built; the same adapter instance survives view re-creation and is
        // re-attached in onCreateView.
        mResourceAdapter = new ResourceAdapter(null, true, mOnResourceClicked, null);
    }

    /**
     * Build and initialize the content view of this Fragment.
     * @return the associated {@link View} for this view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final FragLocalResourcesBinding binding = DataBindingUtil.inflate(
                inflater,
                R.layout.frag_local_resources,
                container,
                false
        );

        binding.rvKeys.setAdapter(mResourceAdapter);

        // Every card emission restyles the view and re-registers the resource and vehicle
        // observers for that card.
        cardOverviewViewModel.getCard().observe(getViewLifecycleOwner(), new Observer<Card>() {
            @Override
            public void onChanged(Card card) {
                setUpView(card, binding);
                setUpCallback(card, binding);
            }
        });

        cardOverviewViewModel.getScannedQrCode().observe(getViewLifecycleOwner(), new Observer<QRCodeBody.QRCode>() {
            @Override
            public void onChanged(final QRCodeBody.QRCode qrCode) {
                if (qrCode == null) {
                    return;
                }
                String resourceId = qrCode.getResourceId();
                // Walks the adapter's current list looking for the scanned resource id; a null
                // code is ignored.
                for (int i = 0; i < mResourceAdapter.getResources().size(); i++) {
                    final Resource resource = mResourceAdapter.getResources().get(i);
                    if (!resource.getId().equals(resourceId)) {
                        continue;
                    }
                    // The row is scrolled to and clicked only if its view holder is currently laid
                    // out; otherwise the loop moves on to later positions, and if no matching
                    // bound row is found nothing happens.
                    final RecyclerView.ViewHolder viewHolder = binding.rvKeys.findViewHolderForAdapterPosition(i);
                    if (viewHolder != null) {
                        binding.rvKeys.smoothScrollToPosition(i);
                        mResourceAdapter.clickThis(resource);
                        return;
                    }
                }
            }
        });

        binding.swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mOnResourceClicked != null) {
                    mOnResourceClicked.onResourcesRefreshRequested();
                }
                // The spinner is hidden at once; the refresh itself is left to the host and this
                // fragment does not wait for it to finish.
                binding.swipeToRefresh.setRefreshing(false);
            }
        });

        binding.rvKeys.setItemAnimator(new DefaultItemAnimator());

        return binding.getRoot();
    }

    private void initViewModels() {
        viewModel = ViewModelProviders.of(getActivity()).get(CompanyViewModel.class);
        cardOverviewViewModel = ViewModelProviders.of(getActivity()).get(CardOverviewViewModel.class);
    }

    private void setUpView(Card card, FragLocalResourcesBinding binding) {

        // A null card or card meta falls back to an empty CardMeta so the colours and the shared
        // view model still get an object; setCard still receives the card, or null.
        CardMeta cardMeta;
        if (card != null && card.getCardMeta() != null) {
            cardMeta = card.getCardMeta();
        } else {
            cardMeta = new CardMeta();
        }
        // Both colours come from the metadata, which may be the empty fallback, and go to the
        // layout as one ColorPair.
        int primaryColor = ColorUtil.parseColor(cardMeta.getPrimaryColor());
        int secondaryColor = ColorUtil.parseColor(cardMeta.getSecondaryColor());
        binding.setColorPair(new ColorPair(primaryColor, secondaryColor));
        binding.setCard(card);
        // Publishing the metadata to the activity-scoped view model is what updates
        // CompanyOverviewFragment.
        viewModel.getCardMeta().setValue(cardMeta);
        toggleCardBackground(binding);
    }

    public void setUpCallback(final Card card, final FragLocalResourcesBinding binding) {
        // Without these removals, each new card would add another pair of observers to the same
        // LiveData, and older observers would keep writing resources into stale card objects.
        cardOverviewViewModel.getResources().removeObservers(getViewLifecycleOwner());
        cardOverviewViewModel.getVehicles().removeObservers(getViewLifecycleOwner());
        cardOverviewViewModel.getResources().observe(getViewLifecycleOwner(), new Observer<List<Resource>>() {
            @Override
            public void onChanged(List<Resource> resources) {
                // The card captured here is the one from the emission that registered this
                // observer; the list is stored on it and handed to the adapter with that card's
                // metadata.
                card.setResources(resources);
                mResourceAdapter.updateParallel(card.getCardMeta(), resources, null);
                toggleCardBackground(binding);
            }
        });
        cardOverviewViewModel.getVehicles().observe(getViewLifecycleOwner(), new Observer<MIBVehicleTable>() {
            @Override
            public void onChanged(MIBVehicleTable mibVehicleTable) {
                // Vehicle updates pass only the table, with the metadata and resource arguments
                // null.
                mResourceAdapter.updateParallel(null, null, mibVehicleTable);
            }
        });
        // The host receives the card plus a callback that lets it send reordered resources
        // straight to this fragment's adapter.
        if (null != callback) {
            callback.onCardLoaded(
                    card,
                    new KeyFetchedCallback() {
                        public void onKeysSequenceChanged(List<Resource> resources) {
                            if (null != mResourceAdapter) {
                                mResourceAdapter.updateParallel(null, resources, null);
                                toggleCardBackground(binding);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Check for the resource list size in order to set if the background card is dislayed or not
     */
    public void toggleCardBackground(FragLocalResourcesBinding binding) {
        // Reads the adapter's list, so it must run after each adapter update: with 0 resources the
        // empty-state layout shows and the list is hidden, with 1 or more the reverse.
        if (mResourceAdapter.getResources().size() == 0) {
            binding.layoutNoLocal.setVisibility(View.VISIBLE);
            binding.rvKeys.setVisibility(View.GONE);
        } else {
            binding.layoutNoLocal.setVisibility(View.GONE);
            binding.rvKeys.setVisibility(View.VISIBLE);
        }
    }
}
