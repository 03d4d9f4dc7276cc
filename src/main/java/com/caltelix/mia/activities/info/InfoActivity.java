package com.caltelix.mia.activities.info;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.tabs.TabLayout;
import com.caltelix.mia.App;
import com.caltelix.mia.activities.BaseActivity;
import com.caltelix.mia.mia.R;

import java.util.ArrayList;
import java.util.List;

public class InfoActivity extends BaseActivity implements InfoActivityView {

    private static final String TAG = InfoActivity.class.getSimpleName();
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.tabs)
    TabLayout mTabs;
    @BindView(R.id.info_vp)
    ViewPager mViewPager;
    private AlertDialog mAlertDialog;
    private List<View> mListViews;
    private ViewPagerAdapter myAdapter;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        ButterKnife.bind(this);
        // The empty default keeps a title if the lookup fails; the title then ends with " - ".
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mToolbar.setTitle(getString(R.string.info) + " - " + versionName);
        mToolbar.setTitleTextAppearance(this, R.style.Toolbar_TitleText);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mListViews = new ArrayList<>();
        // Builds one WebView per bundled asset, in the same order as the tabs, and collects them
        // in mListViews.
        addView(mListViews, "file:///android_asset/" + getString(R.string.imprint_file_name));
        addView(mListViews, "file:///android_asset/" + getString(R.string.data_privacy_file_name));
        addView(mListViews, "file:///android_asset/Copyright.html");

        setupViewPager(mViewPager);
        // Tabs are created from the adapter's pages and page titles, so the adapter is set first.
        mTabs.setupWithViewPager(mViewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return true;
    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addView(new WebView(this), getString(R.string.info_impressum));
        adapter.addView(new WebView(this), getString(R.string.info_datenschutz));
        adapter.addView(new WebView(this), getString(R.string.info_copyright));
        viewPager.setAdapter(adapter);
    }

    private void addView(List<View> viewList, String s) {
        WebView webView = new WebView(this);
        webView.setHorizontalScrollBarEnabled(false);
        webView.loadUrl(s);
        viewList.add(webView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes any open error dialog when the screen leaves the foreground, so it is not left
        // attached to a window that may be going away.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    @Override
    public Context getContext() {
        // Returns the shared App instance rather than this activity.
        return App.getInstance();
    }

    @Override
    public void showAlertDialog(int error) {
        AlertDialog.Builder errorDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        errorDialog.setMessage(error);
        errorDialog.setIcon(android.R.drawable.ic_dialog_alert);
        // The OK button closes the dialog through the field, which holds the most recently created
        // dialog.
        final DialogInterface.OnClickListener saveListener = (dialogInterface, i) -> mAlertDialog.dismiss();
        errorDialog.setPositiveButton(getString(R.string.btn_ok), saveListener);
        mAlertDialog = errorDialog.create();
        mAlertDialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow, enabled in onCreate, closes the screen instead of navigating
            // to a parent.
            case android.R.id.home:
                finish();
                return true;
            default:
                return false;
        }
    }

    public static class WebFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle bundle = getArguments();

            WebView webView = new WebView(getActivity());
            // Caching is turned off, so each load reads the asset again, and text is drawn at 90
            // percent of normal size.
            webView.getSettings().setCacheMode(
                    WebSettings.LOAD_NO_CACHE
            );
            webView.getSettings().setTextZoom(90);
            String[] assets = {"file:///android_asset/" + getString(R.string.imprint_file_name),
                    "file:///android_asset/" + getString(R.string.data_privacy_file_name),
                    "file:///android_asset/Copyright.html"};
            String uris = null;
            // Without arguments the WebView stays blank. Otherwise "pos" indexes the asset array,
            // defaulting to 0 (imprint); for example, the second page gets pos 1 and loads the
            // data privacy file. The adapter only passes 0 to 2, since it has three pages.
            if (bundle != null) {
                uris = assets[bundle.getInt("pos", 0)];
                webView.loadUrl(uris);
            }
            return webView;
        }
    }

    /**
     * Stores WebViews only to count pages, plus titles for the tab labels; getItem creates a fresh
     * WebFragment for each position instead of returning a stored view.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<WebView> views = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            // The key "pos" must match the one WebFragment reads, or every page falls back to
            // position 0.
            bundle.putInt("pos", position);
            Fragment fragment = new WebFragment();
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles stay aligned with pages because addView always appends a view and its title
            // together.
            return titles.get(position);
        }

        public void addView(WebView view, String title) {
            views.add(view);
            titles.add(title);
        }
    }
}
