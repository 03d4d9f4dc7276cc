/*
 * Declares what the main screen can ask of its presenter: acting on resources and cards, loading
 * cards and keys from the local database, validating QR codes, and cleaning up on destroy. Four
 * older resource actions remain marked deprecated.
 */
package com.caltelix.mia.presenters.main;

import com.caltelix.mia.model.Channel;
import com.caltelix.mia.model.Resource;
import com.caltelix.mia.model.URLScheme;
import com.caltelix.mia.rxlocation.RxLocation;

/**
 * The MainPresenter interface defines the contract of actions
 * that can be triggered from any of the {@link android.view.View view}
 * implementations.
 */
public interface MainPresenter {

  void interactWithResource(String id, String cardId, Channel channel);

  void refreshResource(String id, String cardID);

  void refreshResourcesList(String cardID, RxLocation rxLocation);

  void refreshCard(URLScheme scheme, String pin);

  /**
   * Supplies a location source apart from refreshResourcesList and fetchKeysForCurrentCardFromDb,
   * which each take one as a parameter.
   */
  void setRxLocation(RxLocation rxLocation);

  void fetchCardsFromDb(URLScheme urlScheme, String pin);

  void fetchKeysForCurrentCardFromDb(String resourceServer, String tenantId, String clientId, RxLocation rxLocation);

  void validateQrCode(String cardId, String qrCode);

  void onDestroy();

  @Deprecated
  void toggleResource(String id, Resource resource);

  @Deprecated
  void closeResource(String methodId, String resourceId);

  @Deprecated
  void openResource(String methodId, String resourceId, boolean target);

  @Deprecated
  void openResourceByQR(String cardId, String qr);

}
