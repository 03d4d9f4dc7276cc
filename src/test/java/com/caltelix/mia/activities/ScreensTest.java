package com.caltelix.mia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.caltelix.mia.activities.info.InfoActivity;
import com.caltelix.mia.mia.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The screens reached from the options menu (settings, info: jobs A17, A18) and the consent step
 * of onboarding, opened as Android opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static Intent startedFromMenu(BaseActivity activity, Menu menu, int itemId) {
        assertTrue(activity.onOptionsItemSelected(menu.findItem(itemId)));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void optionsMenuOpensSettingsAndInfo() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_item_repair).isVisible());

        Intent settingsIntent = startedFromMenu(activity, menu, R.id.menu_item_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        Preference report = fragment.findPreference(settings.getString(R.string.pref_problem_reports));
        assertFalse(report.isEnabled());
        assertEquals("com.caltelix.mia.activities.feedback.FeedbackActivity", report.getIntent().getComponent().getClassName());

        Intent infoIntent = startedFromMenu(activity, menu, R.id.menu_item_info);
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, infoIntent).setup().get();
        TabLayout tabs = info.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals(info.getString(R.string.info_impressum), tabs.getTabAt(0).getText().toString());
    }

    @Test
    public void optInReturnsTheUsersAnswer() {
        OptInActivity accepting = Robolectric.buildActivity(OptInActivity.class).setup().get();
        accepting.findViewById(R.id.btn_opt_in_accept).performClick();
        assertTrue(accepting.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(accepting).getResultCode());

        OptInActivity declining = Robolectric.buildActivity(OptInActivity.class).setup().get();
        assertEquals(declining.getString(R.string.opt_in_title),
                ((androidx.appcompat.widget.Toolbar) declining.findViewById(R.id.toolbar)).getTitle().toString());
        declining.findViewById(R.id.btn_opt_in_decline).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(declining).getResultCode());
    }
}
