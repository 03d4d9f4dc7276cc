/*
 * Lists cards in a reverse-ordered RecyclerView fed by the activity-scoped CardsListViewModel.
 * Card selection and pull-to-refresh are forwarded to the hosting activity through
 * CardSelectedListener. Views are bound with ButterKnife in onCreateView and unbound in
 * onDestroyView, while the adapter and the LiveData observer live for the whole fragment.
 */
package com.caltelix.mia.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.caltelix.mia.adapters.CardsAdapter;
import com.caltelix.mia.mia.R;
import com.caltelix.mia.model.Card;
import com.caltelix.mia.viewmodel.CardsListViewModel;

import java.util.ArrayList;
import java.util.List;

public class CardsListFragment extends Fragment implements AdapterView.OnItemClickListener {

    private CardsAdapter mCardsAdapter;
    private CardSelectedListener mListener;
    private CardsListViewModel mViewModel;
    private Unbinder mUnbinder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mViewModel = ViewModelProviders.of(getActivity())
                .get(CardsListViewModel.class);
        // Observed with the fragment as owner, so updates keep reaching the same adapter across
        // view recreation. Delivery starts only once the fragment is started, by which point the
        // adapter created below exists.
        mViewModel.getCardsList().observe(this, new Observer<List<Card>>() {
            @Override
            public void onChanged(List<Card> cards) {
                updateCardsList(cards);
            }
        });
        // Created once and reused by each view this fragment inflates.
        mCardsAdapter = new CardsAdapter(new ArrayList<>(), this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (CardSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Must implement listener");
        }
    }

    private void updateCardsList(List<Card> cards) {
        mCardsAdapter.refresh(cards);
    }

    /**
     * These fields are valid only between ButterKnife.bind in onCreateView and unbind in
     * onDestroyView.
     */
    @BindView(R.id.rv_cards_list)
    RecyclerView mRvCards;
    @BindView(R.id.swipeToRefresh)
    SwipeRefreshLayout swipeToRefresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_cards_list,
                container, false);
        mUnbinder = ButterKnife.bind(this, view);

        mRvCards.setHasFixedSize(true);
        // reverseLayout is true, so position 0 appears at the bottom and the list fills from the
        // end.
        mRvCards.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, true));

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
                R.string.main_activity_toolbar_title);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        mRvCards.setAdapter(mCardsAdapter);
        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mListener != null)
                    mListener.onCardsRefreshRequested();
                // The spinner is cleared immediately rather than when the refresh completes.
                swipeToRefresh.setRefreshing(false);
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mUnbinder != null) {
            // Unbinding clears the bound view fields, so the fragment keeps no references to a
            // destroyed view.
            mUnbinder.unbind();
            mUnbinder = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Forwards the clicked position unchanged to the listener that was set in onAttach.
        mListener.onCardSelectedFromList(position);
    }

    /**
     * Has to be implemented by the hosting activity, as onAttach enforces.
     */
    public interface CardSelectedListener {
        void onCardSelectedFromList(int position);
        void onCardsRefreshRequested();
    }
}
