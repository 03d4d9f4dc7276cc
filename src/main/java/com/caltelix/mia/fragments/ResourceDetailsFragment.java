/*
 * Shows the details of one resource (its type, location, favourite switch and a list of channel
 * buttons) and keeps them current by observing view models scoped to the activity. onCreateView
 * registers observers for the resource, the vehicle and its ready-to-send flag, the virtual key
 * event and the card colours. Each resource change rebuilds the ChannelAdapter, and the vehicle,
 * ready and colour observers then update that adapter through the shared mAdapter field. Channel
 * taps, favourite toggles, pull-to-refresh and resume go back to the host through
 * InteractionListener, and two static binding adapters style the favourite switch and label the
 * channel buttons.
 */
package com.caltelix.mia.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.databinding.BindingAdapter;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.button.MaterialButton;
import com.obvobex.sdk.MIBVehicle;
import com.caltelix.mia.adapters.ChannelAdapter;
import com.caltelix.mia.logging.poblemreport.LogEvent;
import com.caltelix.mia.logging.poblemreport.LogEventType;
import com.caltelix.mia.logging.poblemreport.ProblemReportManager;
import com.caltelix.mia.mia.R;
import com.caltelix.mia.mia.databinding.FragResourceDetailsBinding;
import com.caltelix.mia.model.AddressModel;
import com.caltelix.mia.model.CardMeta;
import com.caltelix.mia.model.Channel;
import com.caltelix.mia.model.ColorPair;
import com.caltelix.mia.model.CommandModel;
import com.caltelix.mia.model.LocationModel;
import com.caltelix.mia.model.Resource;
import com.caltelix.mia.utils.ColorUtil;
import com.caltelix.mia.viewmodel.CardOverviewViewModel;
import com.caltelix.mia.viewmodel.ResourceViewModel;
import com.caltelix.mia.viewmodel.VKeyEventViewModel;

public class ResourceDetailsFragment extends Fragment {

    /**
     * Host activity, cast in onAttach; receives refresh, favourite and channel-click requests.
     */
    private InteractionListener mCallback;
    /**
     * Null until the first non-null resource arrives and replaced on every resource update, so
     * observers that fire earlier skip it and later ones update the current instance.
     */
    private ChannelAdapter mAdapter;
    private ResourceViewModel mViewModel;
    private CardOverviewViewModel mCardViewModel;
    private VKeyEventViewModel mVKeyEventViewModel;

    public static final String TAG = ResourceDetailsFragment.class
            .getSimpleName();


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement InteractionListener fails here at attach time, so
            // later code can call mCallback without further checks.
            mCallback = (InteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Must implement listener");
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (mCallback != null) {
            // Asks the host to reload the details each time the fragment returns to the
            // foreground, as well as on pull-to-refresh.
            mCallback.onResourceDetailRefreshRequested();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragResourceDetailsBinding binding = DataBindingUtil.inflate(inflater, R.layout.frag_resource_details, container, false);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Scoped to the activity, so these view models are shared with the host and its other
        // fragments instead of being created per fragment.
        mViewModel = ViewModelProviders.of(getActivity()).get(ResourceViewModel.class);
        mCardViewModel = ViewModelProviders.of(getActivity()).get(CardOverviewViewModel.class);
        mVKeyEventViewModel = ViewModelProviders.of(getActivity()).get(VKeyEventViewModel.class);


        // Each resource emission builds a new adapter in updateResource, so the current vehicle
        // and ready-to-send values are copied into it here; their own observers may have fired
        // before this adapter existed.
        mViewModel.getResource().observe(getViewLifecycleOwner(), resource -> {
            updateResource(resource, binding);
            if (mAdapter != null) {
                mAdapter.setVehicle(mViewModel.getVehicle().getValue());
                // Only a non-null ready flag is passed on, the same rule the ready-to-send
                // observer follows.
                if (mViewModel.getReadyToSendMibCommand().getValue() != null) {
                    mAdapter.setReadyToSendCommand(mViewModel.getReadyToSendMibCommand().getValue());
                }
            }
        });
        observeVehicle(mViewModel.getResource().getValue(), binding);
        observeVKeyStatus(binding);

        // Colours are applied only when a card with meta is present; a null card or meta keeps the
        // last colours.
        mCardViewModel.getCard().observe(getViewLifecycleOwner(), card -> {
            if(card != null && card.getCardMeta() != null) {
                updateMeta(card.getCardMeta(), binding);
            }
        });

        binding.swipeToRefresh.setOnRefreshListener(() -> {
            if (mCallback != null) {
                mCallback.onResourceDetailRefreshRequested();
            }
            // The spinner is hidden right after the host is asked to refresh, so it does not wait
            // for new data to arrive.
            binding.swipeToRefresh.setRefreshing(false);
        });

        return binding.getRoot();
    }

    private void observeVKeyStatus(FragResourceDetailsBinding binding) {
        mVKeyEventViewModel.getEvent().observe(getViewLifecycleOwner(), event -> {
            if (event == null) {
                return;
            }

            // Only VIRTUAL_KEY_ADDED shows the key icon; any other non-null event hides it, and a
            // null event leaves it as it is.
            if (event == VKeyEventViewModel.AddRemoveEvent.VIRTUAL_KEY_ADDED) {
                binding.imgVkey.setImageResource(R.drawable.ic_key_icon);
                binding.imgVkey.setVisibility(View.VISIBLE);
            } else {
                binding.imgVkey.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Registers two observers: one derives the connected flag from the vehicle's communication
     * state and passes the vehicle to the adapter, the other passes on non-null ready-to-send
     * values.
     */
    private void observeVehicle(Resource resource, FragResourceDetailsBinding binding) {
        mViewModel.getVehicle().observe(getViewLifecycleOwner(), vehicle -> {
            Log.d(TAG, "MIB_observeVehicle mViewModel.getVehicle onChanged ");
            if (vehicle == null) {
                Log.d(TAG, "MIB_observeVehicle onChanged vehicle = null");
                binding.setIsConnected(false);
            } else {
                Log.d(TAG, "MIB_observeVehicle onChanged state = " + vehicle.getMibCommunicationState().name());
                // Counts as connected for CONNECTED or IN_RANGE; any other state, or no vehicle at
                // all, shows as disconnected.
                binding.setIsConnected((vehicle.getMibCommunicationState() == MIBVehicle.CommunicationState.CONNECTED) ||
                        (vehicle.getMibCommunicationState() == MIBVehicle.CommunicationState.IN_RANGE));
            }
            if (mAdapter != null) {
                mAdapter.setVehicle(vehicle);
            }
        });

        mViewModel.getReadyToSendMibCommand().observe(getViewLifecycleOwner(), readyToSendCommand -> {
            if (readyToSendCommand == null)
                return;

            Log.d(TAG, "MIB_observeVehicle  ObvoBexLibReadyToSendCommands = " + readyToSendCommand);
            if (mAdapter != null) {
                mAdapter.setReadyToSendCommand(readyToSendCommand);
            }
        });
    }

    /**
     * Rebinds every view that depends on the resource and creates a fresh ChannelAdapter for its
     * channels; a null resource leaves the screen unchanged.
     */
    private void updateResource(Resource resource, FragResourceDetailsBinding binding) {
        Log.d(TAG, "MIB_ResourceDetailsFragment updateResource ");
        if (resource == null) {
            return;
        }

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(resource.getName());

        binding.setResource(resource);
        String resourceTypeText = getResourceTypeText(resource);
        binding.tvResourceType.setText(resourceTypeText);
        setLocation(resource, binding);

        binding.setIsFavorite(resource.isFavorite());

        binding.switchFav.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // The switch is compared with the bound favourite value, so a change that already
            // matches it, such as one caused by binding that value, does not call the host.
            if (binding.getIsFavorite() != isChecked) {
                binding.setIsFavorite(isChecked);
                mCallback.onResourceFavouriteSwitchChanged(resource, isChecked);
            }
        });

        binding.setLocationListener(keyLatLng -> {
            // Builds a Maps navigation URI from the key coordinates; for example, latitude 48.1
            // and longitude 11.5 give google.navigation:q=48.1,11.5, and the intent is limited to
            // the Google Maps package.
            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + keyLatLng.getLatitude() + "," + keyLatLng.getLongitude());
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapIntent);
        });

        // When the container background is not a plain ColorDrawable, -1 is used, which as an ARGB
        // color int is opaque white; otherwise the background colour becomes the channel text
        // colour.
        int textColor = -1;
        Drawable background = binding.containerResourceDetails.getBackground();
        if (background instanceof ColorDrawable) {
            textColor = ((ColorDrawable) background).getColor();
        }

        boolean isInRadius = resource.isKeyInAccessableRadius();
        boolean isLevelLow = resource.getSecurityLevelType() == Resource.SecurityLevelType.LOW;
        boolean isVisible = resource.isShouldBeShown();
        boolean isReachable = resource.isCurrentlyReachable();
        boolean isJallazoResource = resource.isJallazoResource();

        // Channels are enabled when the resource is visible and also Jallazo, or visible and
        // unreachable with low security, or visible and unreachable with the key in radius.
        // Example: visible, unreachable, not LOW and not in radius gives disabled.
        boolean isEnabled = ((isVisible && isJallazoResource) || (!isReachable && isVisible && isLevelLow) || (!isReachable && isInRadius && isVisible));

        // The ColorPair pairs the container colour with the resource type text colour, and each
        // channel click goes to the host together with this resource.
        mAdapter = new ChannelAdapter(resource.getChannels(),
                isEnabled,
                new ColorPair(textColor, binding.tvResourceType.getCurrentTextColor()),
                channel -> mCallback.onResourceChannelClicked(resource, channel));

        binding.rvResChannels.setHasFixedSize(true);
        binding.rvResChannels.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.rvResChannels.setAdapter(mAdapter);
        // Log System
        ProblemReportManager.getInstance().logEvent(new LogEvent(LogEventType.MIA_RESOURCE.getValue() + " | " +
                "Resource: " + resource.getName() + ", # of Channels: " + resource.getChannels().size() +
                ", isEnabled: " + isEnabled +
                ", isInRadius: " + resource.isKeyInAccessableRadius() +
                ", securityLevel: " + resource.getSecurityLevelType().toString()));
    }

    /**
     * Cars with a valid time fence show only the valid label and hide the address. Cars without a
     * fence or with an invalid one, and all other types, show the address text under a label for
     * that case.
     */
    private void setLocation(Resource resource, FragResourceDetailsBinding binding) {
        if (resource.getType() == Resource.ResourceType.CAR) {
            Resource.TimeFence timeFence = resource.getTimeFence();
            if (timeFence != null && timeFence.isTimeFenceValid()) {
                binding.labelPosition.setText(R.string.lbl_location_jallazo_valid);
                binding.tvLocation.setVisibility(View.GONE);
            } else {
                binding.tvLocation.setVisibility(View.VISIBLE);
                binding.labelPosition.setText(R.string.lbl_location_jallazo_invalid);
                setLocationText(resource, binding);
            }
        } else {
            binding.tvLocation.setVisibility(View.VISIBLE);
            binding.labelPosition.setText(R.string.lbl_location_resource);
            setLocationText(resource, binding);
        }
    }

    private void setLocationText(Resource resource, FragResourceDetailsBinding binding) {
        LocationModel location = resource.getLocation();

        StringBuilder locationText = new StringBuilder();
        // No location gives the no-location text, and a location without an address leaves the
        // text empty.
        if (location == null) {
            locationText.append(getString(R.string.lbl_no_location));
        } else {
            // With an address, street and house number fill the first line and zip code and city
            // the second, for example "Main St 5" then "12345 Springfield".
            AddressModel addressModel = location.getAddressModel();
            if (addressModel != null) {
                locationText.append(addressModel.getStreet());
                locationText.append(" ");
                locationText.append(addressModel.getHouseNumber());
                locationText.append("\n");
                locationText.append(addressModel.getZipCode());
                locationText.append(" ");
                locationText.append(addressModel.getCity());
            }
        }

        binding.tvLocation.setText(locationText);
    }

    private String getResourceTypeText(Resource resource) {
        Resource.ResourceType resourceType = resource.getType();
        if (resourceType == null) {
            return "";
        }

        // Cars show their own name instead of a fixed type label; a null type, or a type with no
        // case here, gives an empty string.
        switch (resourceType) {
            case DOOR:
                return getString(R.string.lbl_resource_door);
            case CAR:
                return resource.getName();
            case GATE:
                return getString(R.string.lbl_resource_gate);
            case DEFAULT:
                return getString(R.string.lbl_resource_default);
            default:
                return "";
        }
    }

    /**
     * Parses the card's primary and secondary colour strings with ColorUtil and applies the pair
     * to the binding and, once it exists, to the adapter.
     */
    private void updateMeta(CardMeta meta, FragResourceDetailsBinding binding) {
        int secondaryColor = ColorUtil.parseColor(meta.getSecondaryColor());
        int primaryColor = ColorUtil.parseColor(meta.getPrimaryColor());

        ColorPair colorPair = new ColorPair(primaryColor, secondaryColor);
        binding.setColorPair(colorPair);

        if(mAdapter != null) {
            mAdapter.updateColors(colorPair);
        }
    }

    /**
     * Binding adapter for the switchColors attribute; it tints the thumb and track with
     * ColorStateLists keyed on the checked state, and a null pair leaves the switch untouched.
     */
    @BindingAdapter("switchColors")
    public static void setSwitchColor(SwitchCompat switchCompat, ColorPair colorPair) {
        if (colorPair != null) {
            // The negated attribute means the state_checked flag must be absent; entries are
            // matched in order, so each switch state maps to exactly one colour.
            final int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_checked}, // unchecked
                    new int[]{android.R.attr.state_checked}  // checked
            };

            final int[] thumbColors = new int[]{
                    ColorUtil.manipulateColor(colorPair.getPrimary(), 0.9f),   // unchecked
                    ColorUtil.manipulateColor(colorPair.getSecondary(), 1.0f), // checked
            };

            // The track uses the primary colour adjusted with factor 0.7 in both states, so only
            // the thumb colour changes when the switch is toggled.
            final int[] trackColors = new int[]{
                    ColorUtil.manipulateColor(colorPair.getPrimary(), 0.7f), // unchecked
                    ColorUtil.manipulateColor(colorPair.getPrimary(), 0.7f)  // checked
            };

            // Getting different drawable states depending on the thumb selection
            Drawable thumbDrawableState = switchCompat.getThumbDrawable();
            // Wrapping the drawable with DrawableCompat lets the tint list take effect on older
            // platform versions too.
            DrawableCompat.setTintList(DrawableCompat.wrap(thumbDrawableState), new ColorStateList(states, thumbColors));
            // Getting different drawable states depending on the track selection
            Drawable trackDrawableState = switchCompat.getTrackDrawable();
            DrawableCompat.setTintList(DrawableCompat.wrap(trackDrawableState), new ColorStateList(states, trackColors));
        }
    }


    /**
     * Binding adapter for assignmentLabel. The commands OPEN, CLOSE, approve and revoke, in any
     * letter case, get fixed button texts; any other command, or no command, shows the channel's
     * assignment label, and a null channel leaves the button text unchanged.
     */
    @BindingAdapter("assignmentLabel")
    public static void setAssignmentLabel(MaterialButton button, Channel channel) {
        if (channel != null) {
            String assignmentLabel = channel.getAssignmentLabel();
            CommandModel command = channel.getCommand();
            if (command != null) {
                String strCommand = command.getValue();

                if (strCommand.equalsIgnoreCase("OPEN")) {
                    button.setText(R.string.btn_open);
                    return;
                } else if (strCommand.equalsIgnoreCase("CLOSE")) {
                    button.setText(R.string.btn_close);
                    return;
                } else if (strCommand.equalsIgnoreCase("approve")) {
                    button.setText(R.string.btn_approve);
                    return;
                } else if (strCommand.equalsIgnoreCase("revoke")) {
                    button.setText(R.string.btn_revoke);
                    return;
                }
            }
            button.setText(assignmentLabel);
        }
    }

    /**
     * Implemented by the host activity; onAttach enforces this.
     */
    public interface InteractionListener {
        void onResourceChannelClicked(Resource resource, Channel channel);

        void onResourceDetailsRequested(Resource resource);

        void onResourceFavouriteSwitchChanged(Resource resource, boolean isFavorite);

        void onResourceDetailRefreshRequested();
    }

    public interface LocationDetailsListener {
        void onMapRequest(Resource.KeyLatLong keyLatLng);
    }
}
