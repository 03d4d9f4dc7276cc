package com.caltelix.mia.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.caltelix.mia.mia.R;

/**
 * Welcome text of the onboarding screen: with an invitation (argument "withButton") it invites to
 * continue, without one it tells how to get a card.
 */
public class WelcomeFragment extends Fragment {

    private static final String KEY_SHOW_BUTTON = "withButton";

    public interface ButtonClickedListener {
        void onContinueButtonClicked();
    }

    @BindView(R.id.tv_welcome)
    TextView mTvWelcome;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_welcome, container, false);
        ButterKnife.bind(this, view);
        boolean withButton = getArguments() != null && getArguments().getBoolean(KEY_SHOW_BUTTON, false);
        mTvWelcome.setText(withButton ? R.string.welcome_with_invitation : R.string.welcome_without_invitation);
        return view;
    }
}
