/*
 * Shows every resource of the current card in a list fed by three LiveData sources from the
 * activity-scoped CardOverviewViewModel: the card, its resources and the vehicles. Each update
 * passes the adapter only the part it has and null for the rest. Swipe-to-refresh is forwarded to
 * the hosting activity. A scanned QR code scrolls to its resource and clicks it when that row is
 * laid out.
 */
package com.caltelix.mia.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.caltelix.mia.adapters.GroupResourceAdapter;
import com.caltelix.mia.adapters.ResourceAdapter;
import com.caltelix.mia.mia.R;
import com.caltelix.mia.mia.databinding.FragAllResourcesBinding;
import com.caltelix.mia.model.CardMeta;
import com.caltelix.mia.model.ColorPair;
import com.caltelix.mia.model.Resource;
import com.caltelix.mia.utils.ColorUtil;
import com.caltelix.mia.viewmodel.CardOverviewViewModel;

public class AllResourcesFragment extends Fragment {

    private GroupResourceAdapter mAdapter;
    private ResourceAdapter.ResourceClickedListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach runs before onCreate, so mListener is already set when it is passed to the
        // adapter here.
        mAdapter = new GroupResourceAdapter(null, false, mListener, null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The hosting activity has to implement the click listener; otherwise attaching fails
            // with a ClassCastException.
            mListener = (ResourceAdapter.ResourceClickedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Must implement listener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        FragAllResourcesBinding binding = DataBindingUtil.inflate(inflater, R.layout.frag_all_resources, container, false);
        // Scoped to the activity, so this fragment shares one view model instance with
        // CardOverviewFragment and the other tab.
        CardOverviewViewModel model = ViewModelProviders.of(getActivity()).get(CardOverviewViewModel.class);
        model.getCard().observe(getViewLifecycleOwner(), card -> {
            if (card != null) {
                CardMeta cardMeta = card.getCardMeta();
                // Colors are updated only when the card has metadata, but the adapter is still
                // updated with a null meta.
                if (cardMeta != null) {
                    int primary = ColorUtil.parseColor(cardMeta.getPrimaryColor());
                    int secondary = ColorUtil.parseColor(cardMeta.getSecondaryColor());
                    binding.setColorPair(new ColorPair(primary, secondary));
                }
                mAdapter.updateParallel(cardMeta, card.getResources(), null);
            }
        });
        model.getResources().observe(getViewLifecycleOwner(), resources -> mAdapter.updateParallel(null, resources, null));
        model.getVehicles().observe(getViewLifecycleOwner(), vehicles ->
                mAdapter.updateParallel(null, null, vehicles));
        binding.rvAllResources.setAdapter(mAdapter);
        binding.swipeToRefresh.setOnRefreshListener(() -> {
            if (mListener != null)
                mListener.onResourcesRefreshRequested();
            // The spinner is stopped at once rather than when the refresh completes.
            binding.swipeToRefresh.setRefreshing(false);
        });
        model.getScannedQrCode().observe(getViewLifecycleOwner(), qrCode -> {
            if (qrCode == null)
                return;

            // Scroll to the scanned resource
            String resourceId = qrCode.getResourceId();
            // Linear search over the adapter's current list. A match is acted on only if its view
            // holder exists, which for a RecyclerView means the row is currently laid out;
            // otherwise the loop keeps searching later positions.
            for (int i = 0; i < mAdapter.getResources().size(); i++) {
                Resource res = mAdapter.getResources().get(i);
                if (res.getId().equals(resourceId)){
                    final RecyclerView.ViewHolder vh = binding.rvAllResources.findViewHolderForAdapterPosition(i);
                    if (vh != null) {
                        binding.rvAllResources.smoothScrollToPosition(i);
                        mAdapter.clickThis(res);
                        break;
                    }
                }
            }
        });
        return binding.getRoot();
    }

}
