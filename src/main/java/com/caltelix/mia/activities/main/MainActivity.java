/*
 * Hosts the card navigation graph and serves as the view for a main presenter and an ObvoBex
 * presenter, passing their results into activity-scoped view models that the fragments observe.
 * onCreate builds the URL scheme from the launching intent or from secure preferences, then asks
 * the presenter for stored cards; updateCardsAdapter, onCardLoaded and updateKeys carry cards and
 * resources into those view models. Choosing a card goes through showCardOverview, which navigates
 * and starts ObvoBex once fine location is granted. Vehicle callbacks and Bluetooth state
 * broadcasts refresh whichever destination is current through refreshCurrentScreen. The alert and
 * progress dialogs live in mAlertDialog and mProgressDialog, and onPause dismisses both.
 */
package com.caltelix.mia.activities.main;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.obvobex.sdk.MIBVehicle;
import com.obvobex.sdk.MIBVehicleTable;
import com.caltelix.mia.App;
import com.caltelix.mia.activities.BaseActivity;
import com.caltelix.mia.activities.mib.IObvoBexView;
import com.caltelix.mia.activities.welcome.WelcomeActivity;
import com.caltelix.mia.adapters.ResourceAdapter;
import com.caltelix.mia.exceptions.MIAException;
import com.caltelix.mia.fragments.CardsListFragment;
import com.caltelix.mia.fragments.LocalResourcesFragment;
import com.caltelix.mia.fragments.ResourceDetailsFragment;
import com.caltelix.mia.fragments.ScannerFragment;
import com.caltelix.mia.logging.LoggingManager;
import com.caltelix.mia.logging.poblemreport.LogEvent;
import com.caltelix.mia.logging.poblemreport.LogEventType;
import com.caltelix.mia.logging.poblemreport.ProblemReportManager;
import com.caltelix.mia.mia.R;
import com.caltelix.mia.model.Card;
import com.caltelix.mia.model.CardMeta;
import com.caltelix.mia.model.Channel;
import com.caltelix.mia.model.QRCodeBody;
import com.caltelix.mia.model.Resource;
import com.caltelix.mia.model.URLScheme;
import com.caltelix.mia.presenters.main.MainPresenter;
import com.caltelix.mia.presenters.main.MainPresenterImpl;
import com.caltelix.mia.presenters.mib.IObvoBexPresenter;
import com.caltelix.mia.presenters.mib.ObvoBexPresenter;
import com.caltelix.mia.rxlocation.RxLocation;
import com.caltelix.mia.utils.ColorUtil;
import com.caltelix.mia.utils.CrashUtil;
import com.caltelix.mia.utils.UriUtils;
import com.caltelix.mia.viewmodel.CardOverviewViewModel;
import com.caltelix.mia.viewmodel.CardsListViewModel;
import com.caltelix.mia.viewmodel.ResourceViewModel;
import com.caltelix.mia.viewmodel.VKeyEventViewModel;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Implements the fragment listener interfaces so fragments call back into the activity, which
 * routes each request to a presenter, to a view model or to navigation.
 */
public class MainActivity extends BaseActivity
    implements MainActivityView, LocalResourcesFragment.CardOverviewListener, CardsListFragment.CardSelectedListener,
    ResourceAdapter.ResourceClickedListener, ResourceDetailsFragment.InteractionListener, IObvoBexView,
    ScannerFragment.ScannerListener {

  private final static String TAG = MainActivity.class.getSimpleName();
  /**
   * Matched in onRequestPermissionsResult to recognise the ObvoBex permission request.
   */
  private static final int PERMISSION_REQUEST_MIB = 2000;

  //TODO necessary?
  private boolean isCardLoaded = false;
  /**
   * Resolved from nav_host_fragment in onCreate; its current destination decides what
   * refreshCurrentScreen refreshes and whether onResourceDetailsRequested navigates at all.
   */
  private NavController mNavController;
  @BindView(R.id.bottom_nav)
  BottomNavigationView mBottomNav;
  /**
   * Created once in initProgressDialog and reused for every message; showAlertDialog(MIAException)
   * with a null exception shows it as well.
   */
  private ProgressDialog mProgressDialog;
  /**
   * Holds the last alert built by the String form of showAlertDialog, by showTwoOptionsDialog or
   * by showConfirmationDialog; its isShowing check keeps a second alert from stacking, and several
   * OK listeners dismiss the alert through this field rather than through their dialog argument.
   */
  private AlertDialog mAlertDialog;
  /**
   * Set in onCreate and passed to the presenter for card fetches and refreshes; its resource
   * server is used when keys are fetched in onCardLoaded.
   */
  private URLScheme mScheme;
  private MainPresenter mPresenter;
  private IObvoBexPresenter mObvoBexPresenter;
  /**
   * Keys of the current card. updateKeys replaces the contents in place, so getAllKeys and
   * updateKeysSequence hand out this same list instance.
   */
  private List<Resource> mResources;
  private LocationManager mLocationMgr;
  /**
   * Set by showCardOverview and onCardLoaded, and replaced in updateCardsAdapter when a refreshed
   * card has the overview's tenant; updateKeys writes resources into it, so it must be set before
   * keys arrive.
   */
  private Card currentCard;
  /**
   * Stored by onCardLoaded and notified by updateKeysSequence with the current key list.
   */
  private LocalResourcesFragment.KeyFetchedCallback onKeysFetchedCallback;
  /**
   * True until a single-card list first opens the overview automatically, in updateCardsAdapter or
   * after a deletion; clearing it stops later card refreshes from navigating again.
   */
  private boolean onAppStarted = true;

  /**
   * Stays null until both location permissions are granted; initLocationService creates it, and
   * the GPS subscription and key fetches receive it.
   */
  protected RxLocation mRxLocation;
  /**
   * Live between onResume and onPause; subscribeForGpsNavigationServiceStatusUpdated does nothing
   * while it is still subscribed.
   */
  private Subscription gpsNavigationServiceSubscription;

  @BindView(R.id.toolbar)
  Toolbar mToolbar;

  /**
   * Obtained from ViewModelProviders scoped to this activity, so fragments that request the same
   * classes from the activity share these instances and see every value set here.
   */
  private CardsListViewModel mCardsListViewModel;
  private CardOverviewViewModel mCardOverviewViewModel;
  private ResourceViewModel mResourceDetailsViewModel;
  private VKeyEventViewModel mVKeyEventViewModel;

  /**
   * Taken from the adapter in onCreate and then updated by mBluetoothStateReceiver; it decides
   * whether offline channels may go through ObvoBex.
   */
  private boolean isBluetoothEnabled;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    CrashUtil.logCustomAction(getString(R.string.main_activity_name));
    ButterKnife.bind(this);
    setSupportActionBar(mToolbar);

    // Snapshot of the adapter state at creation; later changes arrive only through the broadcast
    // receiver, which enableBle registers.
    isBluetoothEnabled = isBluetoothEnabled();

    mNavController = Navigation.findNavController(this, R.id.nav_host_fragment);
    // Looks up the same view ButterKnife bound above, so both references are equal.
    mBottomNav = findViewById(R.id.bottom_nav);
    NavigationUI.setupWithNavController(mBottomNav, mNavController);
    NavigationUI.setupActionBarWithNavController(this, mNavController);

    // The cards list and resource details screens show without the bottom bar; every other
    // destination brings it back.
    mNavController.addOnDestinationChangedListener((controller, destination, arguments) -> {

      final int destinationId = destination.getId();

      if (destinationId == R.id.cardsListFragment || destinationId == R.id.resourceDetailsFragment) {
        // hide bottom navigation panel
        mBottomNav.setVisibility(View.GONE);
      } else {
        // show bottom navigation panel
        mBottomNav.setVisibility(View.VISIBLE);
      }
    });

    // Initialize Location related Service
    initLocationService();

    initViewModels();

    initProgressDialog();

    mResources = new ArrayList<>();
    // initLocationService ran before this assignment, so it could not hand mRxLocation to the
    // presenter; the presenter gets it through the constructor instead, and that value may be null
    // if permissions were missing.
    mPresenter = new MainPresenterImpl(this, DEVICE_ID, isSSLEnabled(), mRxLocation);

    // A deep-link uri, when present, supplies the servers; otherwise they come from secure
    // preferences.
    Uri uri = getIntent().getData();

    Bundle bundle = getIntent().getExtras();
    // May hold several tenants separated by commas, as the split below shows; it stays empty when
    // the intent has no extras or no tenantId.
    String tenantIds = "";
    if (bundle != null) {
      tenantIds = bundle.getString("tenantId", "");
    }

    mObvoBexPresenter = new ObvoBexPresenter(this);

    // Without a uri, the servers are read under keys built from the whole tenant string, for
    // example "resource_server:a" and "authorization_server:a" for tenant "a"; missing entries
    // give null servers.
    if (uri == null) {
      String resourceServer = SecurePreferences.getStringValue("resource_server:" + tenantIds, null);
      String authorizationServer = SecurePreferences.getStringValue("authorization_server:" + tenantIds, null);
      mScheme = new URLScheme(resourceServer, authorizationServer, tenantIds, null, null, null);
    } else {
      // With a uri, UriUtils.extractUrl builds the scheme, and a non-empty tenant extra overrides
      // the tenant taken from the uri.
      mScheme = UriUtils.extractUrl(uri);
      if (!tenantIds.isEmpty()) {
        mScheme.setTenantId(tenantIds);
      }
    }

    // Runs after mScheme is built because the scheme is passed in.
    mPresenter.fetchCardsFromDb(mScheme, DEVICE_ID);

    // For "a,b" logging starts once for "a" and once for "b"; empty entries such as those from
    // "a,,b" are skipped, and an empty extra splits into one empty entry, so no logging starts.
    String[] tenantList = tenantIds.split(",");
    for (String tenantId : tenantList) {
      if (!tenantId.isEmpty()) {
        LoggingManager.getInstance().initLogging(DEVICE_ID, tenantId, this);
      }
    }
  }

  /**
   * Fine and coarse location are requested when missing (initLocationService needs both), so
   * onRequestPermissionsResult is not called when they are already granted.
   */
  private void requestMibPermissions() {
    // Multipermission requested here
    List<String> permissions = new ArrayList<>();
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
    }
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    // The list is copied into a correctly sized array, and the system request is made only when at
    // least one permission is missing.
    int sizePermissionList = permissions.size();
    String[] permissionArray = new String[sizePermissionList];
    permissions.toArray(permissionArray);

    if (sizePermissionList != 0) {
      ActivityCompat.requestPermissions(this, permissionArray, PERMISSION_REQUEST_MIB);
    }
  }

  /**
   * Only fine location is checked here, whereas initLocationService also requires coarse location,
   * so a true result does not by itself create mRxLocation.
   */
  private boolean checkMibPermissions() {
    return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  private void initViewModels() {
    mCardsListViewModel = ViewModelProviders.of(this).get(CardsListViewModel.class);
    mCardOverviewViewModel = ViewModelProviders.of(this).get(CardOverviewViewModel.class);
    mResourceDetailsViewModel = ViewModelProviders.of(this).get(ResourceViewModel.class);
    mVKeyEventViewModel = ViewModelProviders.of(this).get(VKeyEventViewModel.class);
  }

  /**
   * The dialog style depends on the SDK level: Lollipop and later get MyAlertDialogStyle, older
   * versions AlertDialog_Holo.
   */
  private void initProgressDialog() {
    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
      mProgressDialog = new ProgressDialog(MainActivity.this, R.style.MyAlertDialogStyle);
    } else {
      mProgressDialog = new ProgressDialog(MainActivity.this, R.style.AlertDialog_Holo);
    }
    mProgressDialog.setCancelable(true);
  }

  /**
   * Dismissing both dialogs here keeps them from being shown over a paused window, and stopping
   * the GPS subscription ends updates until onResume subscribes again.
   */
  @Override
  protected void onPause() {
    if (mAlertDialog != null && mAlertDialog.isShowing()) {
      mAlertDialog.dismiss();
    }
    if (mProgressDialog != null && mProgressDialog.isShowing()) {
      mProgressDialog.dismiss();
    }
    unsubscribe(gpsNavigationServiceSubscription);
    // Clearing the flag makes onResume call authenticate again each time the activity returns to
    // the foreground.
    isAuthenticated = false;
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    String message = getString(R.string.error_no_gps_service);
    // The blocking dialog opens only when location exists and its services are unavailable; with a
    // null mRxLocation the condition is false and the layout is left usable.
    showLayoutBlockingDialog(message, mRxLocation != null && !mRxLocation.isLocationServicesAvailable());
    // Subscribing after the initial check lets later GPS provider changes show or hide the same
    // blocking dialog.
    subscribeForGpsNavigationServiceStatusUpdated();
    if (!isAuthenticated) {
      isAuthenticated = authenticate();
    }
  }

  /**
   * unregisterReceiver throws if enableBle never registered the receiver; the catch logs that, or
   * any presenter failure, and super.onDestroy still runs.
   */
  @Override
  protected void onDestroy() {
    try {
      mPresenter.onDestroy();
      mObvoBexPresenter.onDestroy(null);
      unregisterReceiver(mBluetoothStateReceiver);
    } catch (Exception e) {
      CrashUtil.logException(e);
    }
    super.onDestroy();
  }

  /**
   * Both location permissions are required; without them mRxLocation stays null. The presenter is
   * updated only once it exists, which is not yet the case during the first call from onCreate.
   */
  private void initLocationService() {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      mLocationMgr = (LocationManager) getSystemService(LOCATION_SERVICE);
      mRxLocation = new RxLocation(this, mLocationMgr);
      if (mPresenter != null) {
        mPresenter.setRxLocation(mRxLocation);
      }
    }
  }

  /**
   * Calling this repeatedly is harmless while the subscription is live. A null mRxLocation
   * triggers another initLocationService attempt so a grant made since onCreate is picked up; if
   * it is still null, nothing subscribes.
   */
  protected void subscribeForGpsNavigationServiceStatusUpdated() {
    if (gpsNavigationServiceSubscription != null && !gpsNavigationServiceSubscription.isUnsubscribed()) {
      return;
    }
    // Just to check, if mRxLocation was not initialized
    if (mRxLocation == null) {
      initLocationService();
    }
    if (mRxLocation == null) {
      return;
    }
    // Status checks run on a new thread, but results are observed on the main thread because
    // onNext updates the layout-blocking dialog.
    gpsNavigationServiceSubscription = mRxLocation.observeGPSNavigationProviderStatus()
                                                  .subscribeOn(Schedulers.newThread())
                                                  .observeOn(AndroidSchedulers.mainThread())
                                                  .subscribe(new Subscriber<Boolean>() {
                                                    @Override
                                                    public void onCompleted() {

                                                    }

                                                    @Override
                                                    public void onError(Throwable e) {
                                                      Log.e("Location Service", e.getMessage());
                                                    }

                                                    @Override
                                                    public void onNext(Boolean gpsEnabled) {
                                                      showLayoutBlockingDialog(getString(R.string.error_no_gps_service), !gpsEnabled);
                                                      Log.e("Location Service", "GPS Service is ENABLED = " + gpsEnabled);
                                                    }
                                                  });
  }

  /**
   * Accepts null or already-ended subscriptions and only unsubscribes live ones.
   */
  private void unsubscribe(Subscription subscription) {
    if (subscription != null && !subscription.isUnsubscribed()) {
      subscription.unsubscribe();
    }
  }

  /**
   * Posted with runOnUiThread so presenters can call it from background threads; nothing is shown
   * while the activity is finishing, and failures from show are printed rather than thrown.
   */
  @Override
  public void showProgressDialog(final String message) {
    runOnUiThread(() -> {
      if (!isFinishing()) {
        try {
          mProgressDialog.setIndeterminate(true);
          mProgressDialog.setMessage(message);
          mProgressDialog.setCancelable(true);
          mProgressDialog.show();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  @Override
  public void hideProgressDialog() {
    // Also posted to the UI thread; dismissing only a showing dialog makes extra hide calls
    // harmless.
    runOnUiThread(() -> {
      if (!isFinishing() && mProgressDialog != null && mProgressDialog.isShowing()) {
        mProgressDialog.dismiss();
      }
    });
  }

  /**
   * Copies the keys into mResources, the current card and the overview view model. setValue on
   * LiveData must run on the main thread, and currentCard must already be set by showCardOverview
   * or onCardLoaded.
   */
  @Override
  public void updateKeys(List<Resource> currentCardResources) {
    mResources.clear();
    mResources.addAll(currentCardResources);
    currentCard.setResources(currentCardResources);
    mCardOverviewViewModel.getResources().setValue(currentCardResources);
  }

  @Override
  public void updateKeysSequence() {
    if (onKeysFetchedCallback != null) {
      onKeysFetchedCallback.onKeysSequenceChanged(mResources);
    }
  }

  /**
   * An already showing alert wins and this call is dropped; a null exception shows the progress
   * dialog instead of an alert.
   */
  @Override
  public void showAlertDialog(MIAException exception) {
    if (mAlertDialog != null && mAlertDialog.isShowing()) { //Don't show multiple Alert Dialogs
      return;
    }
    if (exception != null) {
      showAlertDialog(exception.getMessageResourceId(), exception.getTitleId());
    } else {
      if (!isFinishing()) {
        mProgressDialog.show();
      }
    }
  }

  /**
   * A title id of -1 means no title; the OK button dismisses through mAlertDialog.
   */
  @Override
  public void showAlertDialog(int message, int title) {
    showAlertDialog(getString(message), title != -1 ? getString(title) : null, getString(R.string.btn_ok),
                    (dialog, which) -> mAlertDialog.dismiss());
  }

  /**
   * Builds and shows on the UI thread, replacing any showing progress dialog so the alert is not
   * hidden behind it, and stores the alert in mAlertDialog for the duplicate checks.
   */
  public void showAlertDialog(final String message, final String title, final String positiveButtonMessage,
                              final DialogInterface.OnClickListener positiveClickListener) {
    runOnUiThread(() -> {
      if (!isFinishing()) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle);
        builder.setMessage(message);
        if (title != null) {
          builder.setTitle(title);
        }
        builder.setPositiveButton(positiveButtonMessage, positiveClickListener);
        mAlertDialog = builder.create();
        if (mProgressDialog.isShowing()) {
          mProgressDialog.dismiss();
        }
        mAlertDialog.show();
      }
    });
  }

  /**
   * The duplicate check runs before posting to the UI thread. A messageId of -1 leaves out the
   * message, a null positive text leaves out that button, and the neutral button only cancels.
   */
  @Override
  public void showTwoOptionsDialog(int titleId, int messageId, String buttonNegativeMsg, String buttonPositiveMsg,
                                   DialogInterface.OnClickListener negativeButtonListener,
                                   DialogInterface.OnClickListener positiveButtonListener) {
    if (mAlertDialog != null && mAlertDialog.isShowing()) { //Don't show multiple Alert Dialogs
      return;
    }
    runOnUiThread(() -> {
      if (!isFinishing()) {
        if (!isFinishing()) {
          AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle);
          builder.setTitle(titleId);
          if (messageId != -1) {
            builder.setMessage(messageId);
          }
          builder.setCancelable(true);
          builder.setNegativeButton(buttonNegativeMsg, negativeButtonListener);
          if (buttonPositiveMsg != null) {
            builder.setPositiveButton(buttonPositiveMsg, positiveButtonListener);
          }
          builder.setNeutralButton(R.string.btn_cancel, (dialog, which) -> {
            dialog.dismiss();
          });
          mAlertDialog = builder.create();
          mAlertDialog.show();
        }
      }
    });
  }

  @Override
  public void showFeedbackIcon(boolean isSuccess) {
    runOnUiThread(() -> showFeedbackDialog(isSuccess));
  }

  /**
   * Success shows a short snackbar on container_cards; failure builds an alert that is not stored
   * in mAlertDialog, so the duplicate checks do not see it.
   */
  private void showFeedbackDialog(boolean isSuccess) {
    if (isSuccess) {
      Snackbar.make(findViewById(R.id.container_cards), R.string.action_success, Snackbar.LENGTH_SHORT).show();
    } else {
      if (!isFinishing()) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.lbl_feedback_failed);
        builder.setIcon(R.drawable.ic_x);
        builder.setPositiveButton(R.string.btn_ok, (dialog, which) -> dialog.dismiss());
        builder.create().show();
      }
    }
  }

  @Override
  public void toggleProgressDialog(boolean show) {
    // Showing always uses the fetch-cards status text; both branches already post to the UI thread
    // themselves.
    runOnUiThread(() -> {
      if (show) {
        showProgressDialog(getString(R.string.status_fetch_cards));
      } else {
        hideProgressDialog();
      }
    });
  }

  /**
   * Returns the application instance rather than this activity, so callers hold no reference to
   * the activity.
   */
  @Override
  public Context getContext() {
    return App.getInstance();
  }

  /**
   * The first list of exactly one card opens its overview directly. Otherwise, with a current
   * card, the first non-null card whose tenant matches the overview tenant, ignoring case, becomes
   * current and refreshes the bar and view model; for example tenant "ACME" matches a stored
   * "acme".
   */
  @Override
  public void updateCardsAdapter(List<Card> cards) {
    mCardsListViewModel.getCardsList().setValue(cards);
    if (onAppStarted && cards != null && cards.size() == 1) {
      onAppStarted = false;
      showCardOverview(cards.get(0));
    } else if (currentCard != null) {
      for (Card card : cards) {
        if (card == null) {
          continue;
        }
        if (card.getTenant().equalsIgnoreCase(mCardOverviewViewModel.getTenant().getValue())) {
          currentCard = card;
          setupBottomNavBar();
          mCardOverviewViewModel.getTenant().setValue(currentCard.getTenant());
          mCardOverviewViewModel.getCard().setValue(card);
          break;
        }
      }
    }
    hideProgressDialog();
  }

  /**
   * Only errorCodeLevel1 1500 builds a dialog; any other code shows nothing. Both buttons just
   * dismiss through mAlertDialog.
   */
  @Override
  public void showConfirmationDialog(final MIAException exception, final String body) {
    if (isFinishing()) {
      return;
    }
    if (exception.getErrorCodeLevel1() == 1500) {
      AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle);
      builder.setMessage(exception.getMessageResourceId());
      builder.setTitle(exception.getTitleId());
      // Positive button action
      builder.setPositiveButton(R.string.btn_ok, (dialogInterface, i) -> mAlertDialog.dismiss());
      // Negative button action
      builder.setNegativeButton(R.string.btn_cancel, (dialogInterface, i) -> {
        mAlertDialog.dismiss();
      });
      mAlertDialog = builder.create();
      mAlertDialog.show();
    }
  }

  @Override
  public List<Resource> getAllKeys() {
    return this.mResources;
  }

  /**
   * The card is removed from the list held by the view model, which is then set back. The message
   * uses the stored card's meta name, or the tenant when no meta is available.
   */
  @Override
  public void removeCardFromUI(final Card removedCard) {
    List<Card> cards = mCardsListViewModel.getCardsList().getValue();
    CardMeta meta = removedCard.getCardMeta();
    if (removedCard != null && cards != null) {
      int index = cards.indexOf(removedCard);
      if (index >= 0) {
        meta = cards.get(index).getCardMeta();
        cards.remove(index);
        mCardsListViewModel.getCardsList().setValue(cards);
      }
    }
    showAlertDialog(getString(R.string.delete_card_message, meta != null ? meta.getName() : removedCard.getTenant()), null,
                    getString(R.string.btn_ok), (dialog, which) -> {
                      mAlertDialog.dismiss();
                      if (cards != null) {
                        if (cards.size() == 1 && onAppStarted) {
                          onAppStarted = false;
                          showCardOverview(cards.get(0));
                        } else if (cards.size() == 0) {
                          Intent intent = new Intent(MainActivity.this, WelcomeActivity.class);
                          startActivity(intent);
                          finish();
                        }
                      }
                    });
  }

  @Override
  public void shareQrResult(QRCodeBody.QRCode qrCode) {
    mCardOverviewViewModel.getScannedQrCode().setValue(qrCode);
  }

  @Override
  public void refreshResource(Resource resource) {
    mResourceDetailsViewModel.getResource().setValue(resource);
  }

  /**
   * Keys are fetched only once per card selection; onCardSelectedFromList resets isCardLoaded,
   * while the callback is replaced on every call.
   */
  @Override
  public void onCardLoaded(Card card, LocalResourcesFragment.KeyFetchedCallback callback) {
    if (card == null) {
      return;
    }
    currentCard = card;
    String tenantId = mCardOverviewViewModel.getTenant().getValue();
    if (!isCardLoaded) {
      mPresenter.fetchKeysForCurrentCardFromDb(mScheme.getResourceServer(), tenantId, DEVICE_ID, mRxLocation);
      isCardLoaded = true;
    }
    onKeysFetchedCallback = callback;
  }

  /**
   * Ignored while details are already shown, so the destination is not pushed twice. The vehicle
   * may be null when no ObvoBex vehicle has this cidpu.
   */
  @Override
  public void onResourceDetailsRequested(Resource resource) {
    if (mNavController.getCurrentDestination().getId() == R.id.resourceDetailsFragment) {
      return;
    }
    mResourceDetailsViewModel.getResource().setValue(resource);

    // Vehicles are matched by the resource's cidpu against the table the ObvoBex presenter
    // currently holds.
    MIBVehicle vehicle = mObvoBexPresenter.getAllVehicles().lookForVehicleWithCidpu(resource.getCidpu());
    mResourceDetailsViewModel.getVehicle().setValue(vehicle);

    // The disabled list holds upper-cased transceiver IDs, as stored by mibDisableSendCommand, so
    // the ID is upper-cased before comparing; a disabled vehicle opens details with sending turned
    // off.
    LinkedList<String> list = mCardOverviewViewModel.getVehicleCommandDisabled().getValue();
    if (vehicle != null && list != null && list.contains(vehicle.getMibKey().getTransceiverID().toUpperCase())) {
      mResourceDetailsViewModel.getReadyToSendMibCommand().postValue(false);
    } else {
      mResourceDetailsViewModel.getReadyToSendMibCommand().postValue(true);
    }

    mNavController.navigate(R.id.resourceDetailsFragment);
  }

  @Override
  public void onResourcesRefreshRequested() {
    // The vehicle table is posted before the presenter refreshes the resource list for the
    // overview tenant.
    mCardOverviewViewModel.getVehicles().postValue(mObvoBexPresenter.getAllVehicles());
    mPresenter.refreshResourcesList(mCardOverviewViewModel.getTenant().getValue(), mRxLocation);
  }

  /**
   * Online channels run on a new thread, off the main thread. Offline channels go through
   * ObvoBex only while Bluetooth is on, and nothing happens when no vehicle matches the
   * resource's cidpu.
   */
  @Override
  public void onResourceChannelClicked(Resource resource, Channel channel) {
    if (channel.getCommand().isOnline()) {
      new Thread(() -> mPresenter.interactWithResource(mCardOverviewViewModel.getTenant().getValue(), resource.getId(), channel)).start();
    } else {
      if (isBluetoothEnabled) {
        MIBVehicle currentVehicle = mObvoBexPresenter.getAllVehicles().lookForVehicleWithCidpu(resource.getCidpu());
        if (currentVehicle != null) {
          mObvoBexPresenter.interact(currentVehicle, channel, mCardOverviewViewModel.getTenant().getValue(), resource.getId());
        }
      } else {
        // With Bluetooth off, an offline channel only shows the no-Bluetooth alert.
        showAlertDialog(R.string.excp_body_no_bluetooth, R.string.excp_title_no_bluetooth);
      }
    }
  }

  @Override
  public void onResourceDetailRefreshRequested() {
    // Does nothing when no resource is shown; otherwise it posts the matching vehicle, or null,
    // and refreshes the resource under the current card's tenant.
    Resource resource = mResourceDetailsViewModel.getResource().getValue();
    if (resource != null) {
      MIBVehicle vehicle = mObvoBexPresenter.getAllVehicles().lookForVehicleWithCidpu(resource.getCidpu());
      mResourceDetailsViewModel.getVehicle().postValue(vehicle);
      mPresenter.refreshResource(mCardOverviewViewModel.getCard().getValue().getTenant(), resource.getId());
    }
  }

  /**
   * The tenant is set before navigating so the overview fragment reads it, and the card is set
   * after. ObvoBex starts now only with fine location granted; otherwise it starts from
   * onRequestPermissionsResult after a grant.
   */
  public void showCardOverview(Card card) {
    this.currentCard = card;
    mCardOverviewViewModel.getTenant().setValue(currentCard.getTenant());
    // The tenant is also written to TENANT_ID alongside the view model.
    TENANT_ID = currentCard.getTenant();
    setupBottomNavBar();
    mNavController.navigate(R.id.cardOverviewFragment);
    mCardOverviewViewModel.getCard().setValue(card);
    if (checkMibPermissions()) {
      initObvoBex(currentCard.getTenant());
    } else {
      requestMibPermissions();
    }
  }

  /**
   * With no current card or card meta, a default CardMeta supplies the colours. Checked items get the full
   * primary colour; unchecked ones get ColorUtil.transparent of it at 0.7.
   */
  private void setupBottomNavBar() {
    CardMeta meta = currentCard != null && currentCard.getCardMeta() != null ? currentCard.getCardMeta() : new CardMeta();
    @ColorInt int textAndIconColor = ColorUtil.parseColor(meta.getPrimaryColor());
    @ColorInt int bkgColor = ColorUtil.parseColor(meta.getSecondaryColor());
    mBottomNav.setBackgroundColor(bkgColor);
    // ColorStateList uses the first spec that matches, so the checked state comes first and the
    // negated state_checked catches every unchecked item.
    int[][] stateList = new int[2][1];
    stateList[0] = new int[]{android.R.attr.state_checked};
    stateList[1] = new int[]{-android.R.attr.state_checked};
    int colors[] = new int[]{textAndIconColor, ColorUtil.transparent(textAndIconColor, .7f)};
    ColorStateList list = new ColorStateList(stateList, colors);
    mBottomNav.setItemTextColor(list);
    mBottomNav.setItemIconTintList(list);
  }


  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // An empty grantResults, as happens when the request is interrupted, counts as denied. After a
    // grant, mRxLocation is created first and ObvoBex then starts for the tenant held by the
    // overview view model.
    if (requestCode == PERMISSION_REQUEST_MIB) {
      boolean allPermissionsGranted = grantResults.length > 0 && areAllPermissionGranted(grantResults);
      if (allPermissionsGranted) {
        ProblemReportManager.getInstance().logEvent(
            new LogEvent(LogEventType.GENERIC.getValue() + " | MIB permissions have been granted!"));
        //permissions granted
        initLocationService();
        initObvoBex(mCardOverviewViewModel.getTenant().getValue());
      } else {
        ProblemReportManager.getInstance().logEvent(
            new LogEvent(LogEventType.GENERIC.getValue() + " | MIB permissions have NOT been granted!"));
        showAlertDialog(R.string.error_permission_denied, R.string.title_permission_required);
      }
    }
  }

  private void initObvoBex(String tenantId) {
    // The user id is read under tenantId + ":extUserID" and is null when nothing is stored.
    String extUserId = SecurePreferences.getStringValue(tenantId + ":extUserID", null);
    if (mObvoBexPresenter != null) {
      mObvoBexPresenter.init(getBaseContext(), extUserId);
    }
  }

  /**
   * Returns false on the first denied result; an empty array returns true, which is why the caller
   * also checks its length.
   */
  private boolean areAllPermissionGranted(int[] grantResults) {
    for (int grantResult : grantResults) {
      if (grantResult == PackageManager.PERMISSION_DENIED) {
        return false;
      }
    }
    return true;
  }

  //QR calling page
  @Override
  public void onScanResult(String text) {
    // The overview tab is selected before validation so its result is shown there; any exception
    // thrown while validating shows the unknown-QR alert.
    try {
      mBottomNav.setSelectedItemId(R.id.cardOverviewFragment);
      mPresenter.validateQrCode(mCardOverviewViewModel.getTenant().getValue(), text);
    } catch (Exception e) {
      showAlertDialog(R.string.qr_unknown, R.string.exception_title_qr);
    }
  }

  /**
   * Every state change updates isBluetoothEnabled, but only the settled OFF and ON states refresh
   * the screen and toggle the BLE scan; the transitional states are ignored.
   */
  private final BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        isBluetoothEnabled = (state == BluetoothAdapter.STATE_ON);
        switch (state) {
          case BluetoothAdapter.STATE_OFF:
            refreshCurrentScreen();
            mObvoBexPresenter.toggleBleScan(isBluetoothEnabled);
            break;
          case BluetoothAdapter.STATE_TURNING_OFF:
            break;
          case BluetoothAdapter.STATE_ON:
            refreshCurrentScreen();
            mObvoBexPresenter.toggleBleScan(isBluetoothEnabled);
            break;
          case BluetoothAdapter.STATE_TURNING_ON:
            break;
        }
      }
    }
  };

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Home acts as back; the repair item starts repairInitialization and tells the user, then
    // falls through to the superclass.
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
      case R.id.menu_item_repair:
        if (mObvoBexPresenter != null) {
          mObvoBexPresenter.repairInitialization();
          showAlertDialog(R.string.repair_message, R.string.repair_title);
        }
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The repair item is shown only while the ObvoBex presenter reports that repair is needed.
    if (mObvoBexPresenter != null) {
      menu.findItem(R.id.menu_item_repair).setVisible(mObvoBexPresenter.isRepairNeeded());
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onCardSelectedFromList(int position) {
    List<Card> cards = mCardsListViewModel.getCardsList().getValue();
    // Positions outside the list, or a missing list, are ignored; resetting isCardLoaded lets
    // onCardLoaded fetch keys for the newly chosen card.
    if (position > -1 && cards != null && position < cards.size()) {
      isCardLoaded = false;
      showCardOverview(cards.get(position));
    }
  }

  @Override
  public void onCardsRefreshRequested() {
    mPresenter.refreshCard(mScheme, DEVICE_ID);
  }

  @Override
  public void onResourceFavouriteSwitchChanged(Resource resource, boolean isFavorite) {
    // The resource is changed in place, and the snackbar text is formatted with the resource name.
    resource.setFavorite(isFavorite);
    // display snackbar status
    String favoriteMessage = String.format(getString(isFavorite ? R.string.message_added_to_favorites
                                                                : R.string.message_removed_from_favorites), resource.getName());
    Snackbar.make(findViewById(android.R.id.content), favoriteMessage, Snackbar.LENGTH_SHORT)
            .show();
  }

  @Override
  public void enableBle() {
    // Enables an existing, disabled adapter directly, then registers the state receiver that
    // onDestroy unregisters.
    final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
    BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
    // Ensures Bluetooth is available on the device and enables it directly if it is off.
    if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
      bluetoothAdapter.enable();
    }

    IntentFilter filter = new IntentFilter();
    filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    registerReceiver(mBluetoothStateReceiver, filter);
  }

  @Override
  public void onVehicleUpdated(MIBVehicle vehicle, MIBVehicleTable vehicleTable) {
    // The whole table goes to the overview; the details view gets the vehicle only when its
    // transceiver ID equals the shown resource's cidpu, ignoring case.
    mCardOverviewViewModel.getVehicles().postValue(vehicleTable);
    Resource currentResource = mResourceDetailsViewModel.getResource().getValue();
    if (currentResource != null && currentResource.getCidpu().equalsIgnoreCase(vehicle.getMibKey().getTransceiverID())) {
      mResourceDetailsViewModel.getVehicle().postValue(vehicle);
    }
  }

  @Override
  public void onVehicleAdded(MIBVehicle vehicle, MIBVehicleTable vehicleTable) {
    // Same matching as onVehicleUpdated, plus a key-added event and a refresh of the current
    // screen.
    mCardOverviewViewModel.getVehicles().postValue(vehicleTable);
    Resource currentResource = mResourceDetailsViewModel.getResource().getValue();
    if (currentResource != null && currentResource.getCidpu().equalsIgnoreCase(vehicle.getMibKey().getTransceiverID())) {
      mResourceDetailsViewModel.getVehicle().postValue(vehicle);
    }
    mVKeyEventViewModel.getEvent().postValue(VKeyEventViewModel.AddRemoveEvent.VIRTUAL_KEY_ADDED);
    refreshCurrentScreen();
  }

  @Override
  public void onVehicleRemoved(MIBVehicle vehicle, MIBVehicleTable vehicleTable) {
    // A removed vehicle that matches the shown resource is replaced by null in the details view
    // model before the key-removed event is posted.
    mCardOverviewViewModel.getVehicles().postValue(vehicleTable);
    Resource currentResource = mResourceDetailsViewModel.getResource().getValue();
    if (currentResource != null && currentResource.getCidpu().equalsIgnoreCase(vehicle.getMibKey().getTransceiverID())) {
      mResourceDetailsViewModel.getVehicle().postValue(null);
    }
    mVKeyEventViewModel.getEvent().postValue(VKeyEventViewModel.AddRemoveEvent.VIRTUAL_KEY_REMOVED);
    refreshCurrentScreen();
  }

  /**
   * Only the overview and resource details destinations are refreshed; any other destination is
   * left unchanged.
   */
  private void refreshCurrentScreen() {
    int fragmentId = mNavController.getCurrentDestination().getId();
    switch (fragmentId) {
      case R.id.cardOverviewFragment:
        onResourcesRefreshRequested();
        break;
      case R.id.resourceDetailsFragment:
        onResourceDetailRefreshRequested();
        break;
    }
  }

  @Override
  public void mibReadyToSendCommand() {
    // Clears disabled IDs for every vehicle, not just one, posts the emptied list back, then
    // re-enables sending in the details view model.
    LinkedList<String> list = mCardOverviewViewModel.getVehicleCommandDisabled().getValue();
    if (list != null && list.size() > 0) {
      list.clear();
      mCardOverviewViewModel.getVehicleCommandDisabled().postValue(list);
    }
    mResourceDetailsViewModel.getReadyToSendMibCommand().postValue(true);
  }

  @Override
  public void mibDisableSendCommand(MIBVehicle vehicle) {
    // The ID is stored upper-cased, so "ab12" becomes "AB12" and matches the upper-case comparison
    // in onResourceDetailsRequested; the details flag turns off only when the shown resource's
    // cidpu matches.
    String disabledVehicleTransceiverId = vehicle.getMibKey().getTransceiverID();
    LinkedList<String> list = mCardOverviewViewModel.getVehicleCommandDisabled().getValue();
    if (list == null) {
      list = new LinkedList<>();
    }
    list.add(disabledVehicleTransceiverId.toUpperCase());
    mCardOverviewViewModel.getVehicleCommandDisabled().postValue(list);

    Resource currentResource = mResourceDetailsViewModel.getResource().getValue();
    if (currentResource != null && currentResource.getCidpu().equalsIgnoreCase(disabledVehicleTransceiverId)) {
      mResourceDetailsViewModel.getReadyToSendMibCommand().postValue(false);
    }
  }

  @Override
  public void showMibProgress(int stringId) {
    showProgressDialog(getString(stringId));
  }

  @Override
  public void showRestartAppDialog() {
    // The button restarts the app through the ObvoBex presenter; the dialog itself does not
    // dismiss here.
    showAlertDialog(getString(R.string.restart_message), getString(R.string.restart_title), getString(R.string.restart_action), (dialog, which)
        -> {
      if (mObvoBexPresenter != null) {
        mObvoBexPresenter.restartApp(this, MainActivity.class);
      }
    });
  }

  @Override
  public void showReinitializeTADialog() {
    // Same texts as the restart dialog, but the button calls reinitializeTA instead of restarting.
    showAlertDialog(getString(R.string.restart_message), getString(R.string.restart_title), getString(R.string.restart_action), (dialog, which)
        -> {
      if (mObvoBexPresenter != null) {
        mObvoBexPresenter.reinitializeTA(MainActivity.class);
      }
    });
  }

  @Override
  public void showNetworkIssueDialog(Runnable retryRunnable) {
    // The retry runs before dismissal; a null runnable makes the button only close the dialog.
    showAlertDialog(getString(R.string.network_message), getString(R.string.network_title), getString(R.string.retry), (dialog, which) -> {
      if (retryRunnable != null) {
        retryRunnable.run();
      }
      dialog.dismiss();
    });
  }

  public boolean isBluetoothEnabled() {
    // A device without Bluetooth has no default adapter, which yields false.
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
  }
}
