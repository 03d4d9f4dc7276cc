/*
 * Lays out channel buttons in rows of one or two after ordering the channels into three blocks:
 * those without a command, then offline commands, then online commands. Each list position gets
 * its own row, but a two-button row also shows the next channel of the same group, and that next
 * channel's row is hidden, so pairing depends on a channel's offset within its group. On every
 * bind the adapter recomputes whether each channel is enabled and writes the result into the
 * Channel. The inputs are the clickable flag, the vehicle's communication and lock state and the
 * ready-to-send flag, and setVehicle and setReadyToSendCommand rebind all rows so changes take
 * effect.
 */
package com.caltelix.mia.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.obvobex.sdk.MIBVehicle;
import com.caltelix.mia.mia.R;
import com.caltelix.mia.mia.databinding.ItemChannelOneButtonBinding;
import com.caltelix.mia.mia.databinding.ItemChannelTwoButtonsBinding;
import com.caltelix.mia.model.Channel;
import com.caltelix.mia.model.ColorPair;
import com.caltelix.mia.model.CommandModel;

import java.util.Collections;
import java.util.List;

/**
 * This DataBindingAdapter arranges the buttons representing the resource channels
 * in rows of one or two buttons.
 * It can be used with two different layouts "item_channel_one_button" and "item_channel_two_buttons".
 */
public class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "ChannelAdapter";
    private List<Channel> channels;
    private boolean clickable;
    private ColorPair colorPair;
    /**
     * View types returned by getItemViewType; onCreateViewHolder treats any value other than
     * VIEW_ONE_CHANNEL as a two-button row.
     */
    private static final int VIEW_ONE_CHANNEL = 100;
    private static final int VIEW_TWO_CHANNELS = 200;
    private ChannelClickedListener listener;
    /**
     * Counts of channels with a command, split by the online flag. Only sortChannels sets them,
     * and channels without a command are in neither count.
     */
    private int numOfflineChannels = 0;
    private int numOnlineChannels = 0;
    private boolean skipNextPosition = false;
    private MIBVehicle mVehicle;
    private boolean isReadyToSendCommand;


    public interface ChannelClickedListener {
        void onChannelClicked(Channel channel);
    }

    public class SingleButtonViewHolder extends RecyclerView.ViewHolder {
        MaterialButton btn;
        private ItemChannelOneButtonBinding binding;

        SingleButtonViewHolder(View itemView) {
            super(itemView);
            binding = ItemChannelOneButtonBinding.bind(itemView);
            btn = itemView.findViewById(R.id.btnChannel);
        }
    }

    public class DoubleButtonViewHolder extends RecyclerView.ViewHolder {
        MaterialButton btn1, btn2;
        private ItemChannelTwoButtonsBinding binding;

        DoubleButtonViewHolder(View itemView) {
            super(itemView);
            binding = ItemChannelTwoButtonsBinding.bind(itemView);
            btn1 = itemView.findViewById(R.id.btnChannel1);
            btn2 = itemView.findViewById(R.id.btnChannel2);

        }
    }

    public ChannelAdapter(List<Channel> list, boolean clickable, ColorPair colorPair, ChannelClickedListener
            listener) {
        this.channels = list;
        this.clickable = clickable;
        this.colorPair = colorPair;
        this.listener = listener;
        // Sorts the passed list in place, so the caller's list takes the same order, and fills the
        // group counts that view types and pairing rely on.
        sortChannels();
    }

    @Override
    public int getItemViewType(int position) {
        // A channel without a command, or the only channel of its group, gets a single-button row;
        // every other channel gets the two-button layout.
        Channel channel = channels.get(position);
        if (channel.getCommand() == null) {
            return VIEW_ONE_CHANNEL;
        }
        if (channel.getCommand().isOnline()) {
            return numOnlineChannels == 1 ? VIEW_ONE_CHANNEL : VIEW_TWO_CHANNELS;
        }
        return numOfflineChannels == 1 ? VIEW_ONE_CHANNEL : VIEW_TWO_CHANNELS;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return viewType == VIEW_ONE_CHANNEL ? new SingleButtonViewHolder(LayoutInflater.from(parent.getContext()).inflate
                (R.layout.item_channel_one_button, parent, false)) :
                new DoubleButtonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_channel_two_buttons,
                        parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int i) {
        // A two-button row at position i also shows channel i+1, so the row at i+1 hides itself.
        // Whether a row is hidden depends only on its position within its group.
        skipNextPosition = isSecondOfPair(i);
        if(skipNextPosition){
            holder.itemView.setVisibility(View.GONE);
            return;
        }
        // Holders are recycled, so a row hidden earlier as the second of a pair must be made
        // visible again.
        holder.itemView.setVisibility(View.VISIBLE);
        if (holder instanceof DoubleButtonViewHolder) {
            DoubleButtonViewHolder twoButtonHolder = (DoubleButtonViewHolder) holder;
            twoButtonHolder.binding.setColorPair(colorPair);
            twoButtonHolder.binding.setEventHandler(listener);
            Channel c1 = channels.get(i);
            c1.setEnabled(getEnabledStatus(c1.getCommand()));
            Log.d(TAG, "CHANNEL1 " + c1.getAssignmentLabel() + " is " + c1.getEnabled().get());
            twoButtonHolder.binding.setChannel(c1);
            twoButtonHolder.btn1.setVisibility(View.VISIBLE);
            // The second button starts hidden and is shown only when a next channel exists and
            // shares the first channel's online flag. At a group's last even offset the row keeps
            // one button.
            twoButtonHolder.btn2.setVisibility(View.GONE);
            if (channels.size() > (i + 1)) {
                Channel c2 = channels.get(i + 1);
                // Because of the sort, a channel that follows one with a command also has a
                // command, so c2.getCommand() is not null here.
                if (c2.getCommand().isOnline() == c1.getCommand().isOnline()) {
                    c2.setEnabled(getEnabledStatus(c2.getCommand()));
                    Log.d(TAG, "CHANNEL2 " + c2.getAssignmentLabel() + " is " + c2.getEnabled().get());
                    twoButtonHolder.binding.setChannel2(c2);
                    twoButtonHolder.btn2.setVisibility(View.VISIBLE);
                    skipNextPosition = true;
                }
            }
        } else if (holder instanceof SingleButtonViewHolder) {
            SingleButtonViewHolder oneButtonHolder = (SingleButtonViewHolder) holder;
            oneButtonHolder.binding.setColorPair(colorPair);
            oneButtonHolder.binding.setEventHandler(listener);
            Channel c1 = channels.get(i);
            c1.setEnabled(getEnabledStatus(c1.getCommand()));
            Log.d(TAG, "CHANNEL " + c1.getAssignmentLabel() + " is " + c1.getEnabled().get());
            oneButtonHolder.binding.setChannel(c1);
            oneButtonHolder.btn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Without a command the result is just the clickable flag. With a vehicle set, online commands
     * are enabled, while offline ones need the ready flag and a vehicle in range. In that case an
     * unlocked vehicle disables only OPEN and any other lock state disables only CLOSE, compared
     * ignoring case. Without a vehicle, a channel is enabled only if it is clickable and its
     * command is online.
     */
    private boolean getEnabledStatus(CommandModel command) {
        if (command == null) {
            return clickable;
        }
        if (mVehicle != null) {
            if (command.isOnline()) {
                return true;
            } else {
                if (isReadyToSendCommand && mVehicle.getMibCommunicationState() != MIBVehicle.CommunicationState.NOT_IN_RANGE) {
                    if (mVehicle.getMibLockState() == MIBVehicle.LockState.UNLOCKED) {
                        boolean enabled = !command.getValue().equalsIgnoreCase(CommandModel.CommandValue.OPEN.toString());
                        Log.d(TAG, "MIB_observeVehicle command.getValue() = " + command.getValue());
                        Log.d(TAG, "MIB_observeVehicle inside state UNLOCKED, Channel " + command.getValue() + " will be set to " + enabled);
                        return enabled;
                    } else {
                        boolean enabled = !command.getValue().equalsIgnoreCase(CommandModel.CommandValue.CLOSE.toString());
                        Log.d(TAG, "MIB_observeVehicle inside state LOCKED, Channel " + command.getValue() + " will be set to " + enabled);
                        Log.d(TAG, "MIB_observeVehicle command.getValue() = " + command.getValue());
                        return enabled;
                    }
                } else {
                    return false;
                }
            }
        }
        if (clickable && command.isOnline()) {
            return true;
        }
        return false;
    }

    /**
     * Works out the channel's offset from the start of its group and reports odd offsets. Example:
     * 1 channel without a command, 3 offline and 2 online. The offline group starts at 1, so
     * position 2 (offset 1) is hidden and position 3 (offset 2) shows alone, because position 4 is
     * online. The online group starts at 4, so position 5 is hidden.
     */
    private boolean isSecondOfPair(int position) {
        CommandModel command = channels.get(position).getCommand();
        if (command == null) {
            return false;
        }
        // Channels without a command sort first, so this is where the offline group begins.
        int groupStart = channels.size() - numOnlineChannels - numOfflineChannels;
        if (command.isOnline()) {
            groupStart += numOfflineChannels;
        }
        return (position - groupStart) % 2 == 1;
    }

    @Override
    public int getItemCount() {
        return channels != null ? channels.size() : 0;
    }

    /**
     * A null pair is ignored and the current colors are kept.
     */
    public void updateColors(ColorPair colorPair) {
        if (colorPair == null) {
            return;
        }
        this.colorPair = colorPair;
        notifyDataSetChanged();
    }

    private void sortChannels() {
        // Order is no command first, then offline, then online. Collections.sort is stable, so
        // channels keep their original order inside each block.
        Collections.sort(channels, (channel, channel2) -> {
            CommandModel command1 = channel.getCommand();
            CommandModel command2 = channel2.getCommand();
            if (command1 == null || command2 == null) {
                return command1 == command2 ? 0 : (command1 == null ? -1 : 1);
            } else if (command1.isOnline() == command2.isOnline()) {
                return 0;
            }
            return command1.isOnline() ? 1 : -1;
        });
        numOnlineChannels = 0;
        numOfflineChannels = 0;
        for (Channel channel : channels) {
            if (channel.getCommand() == null) {
                continue;
            }
            if (channel.getCommand().isOnline()) {
                numOnlineChannels++;
            } else {
                numOfflineChannels++;
            }
        }
    }

    public void setVehicle(MIBVehicle mVehicle) {
        this.mVehicle = mVehicle;
        notifyDataSetChanged();
    }

    public void setReadyToSendCommand(boolean isReadyToSendCommand) {
        this.isReadyToSendCommand = isReadyToSendCommand;
        notifyDataSetChanged();
    }
}
