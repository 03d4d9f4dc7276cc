/*
 * Shows a list of cards in a RecyclerView and stretches each row so the cards share the parent's
 * height evenly. Each bind reads a card's CardMeta, parses its primary and secondary colors into a
 * ColorPair and hands both to the row's data binding. A tap on a row is reported to the click
 * listener with the row's position.
 */
package com.caltelix.mia.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.caltelix.mia.mia.R;
import com.caltelix.mia.mia.databinding.SingleCardBinding;
import com.caltelix.mia.model.Card;
import com.caltelix.mia.model.CardMeta;
import com.caltelix.mia.model.ColorPair;
import com.caltelix.mia.utils.ColorUtil;

import java.util.List;

/**
 * This adapter is used to display the list of cards.
 */
public class CardsAdapter extends RecyclerView.Adapter<CardsAdapter.ViewHolder> {

    /**
     * Height of the parent as measured when the last holder was created; each bind divides it
     * among the cards.
     */
    private int parentHeight;
    private List<Card> mCards;
    private AdapterView.OnItemClickListener listener;

    public CardsAdapter(List<Card> cards, AdapterView.OnItemClickListener listener) {
        this.listener = listener;
        this.mCards = cards;
    }

    @NonNull
    @Override
    public CardsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        SingleCardBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.single_card,
                parent, false);
        parentHeight = parent.getMeasuredHeight();
        return new ViewHolder(binding, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull final CardsAdapter.ViewHolder holder, final int position) {
        CardMeta cardMeta = mCards.get(position).getCardMeta();
        // A card without meta is bound with a default CardMeta, so the color parsing and binding
        // below never see null.
        if (cardMeta == null) {
            cardMeta = new CardMeta();
        }
        // Bind only runs for positions below getItemCount, so the list holds at least one card
        // here. Example: a 900-pixel parent and 3 cards give 300, and the row's minimum height
        // becomes 285.
        int itemHeight = parentHeight / mCards.size();
        holder.itemView.setMinimumHeight(itemHeight - 15);
        int primary = ColorUtil.parseColor(cardMeta.getPrimaryColor());
        int secondary = ColorUtil.parseColor(cardMeta.getSecondaryColor());
        ColorPair colorPair = new ColorPair(primary, secondary);
        holder.binding.setCardMeta(cardMeta);
        holder.binding.setColorPair(colorPair);
    }

    @Override
    public int getItemCount() {
        return mCards.size();
    }

    /**
     * Replaces the list reference and rebinds every row, so row heights are recomputed from the
     * new card count.
     */
    public void refresh(List<Card> cards) {
        this.mCards = cards;
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private SingleCardBinding binding;
        private AdapterView.OnItemClickListener listener;

        public ViewHolder(@NonNull SingleCardBinding binding, final AdapterView.OnItemClickListener listener) {
            super(binding.getRoot());
            this.binding = binding;
            this.listener = listener;
            binding.singleCardContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The parent argument is null and the id is 0. The position comes from
                        // getAdapterPosition, which is RecyclerView.NO_POSITION if the holder is
                        // no longer bound to an item.
                        listener.onItemClick(null, v, getAdapterPosition(), 0);
                    }
                }
            });
        }
    }

    public interface CardSelectedListener {
        void onCardSelected();
    }
}
