/*
 * Declares what a presenter can ask of the main screen: show, hide or toggle a progress dialog,
 * refresh or remove cards in the list, and show alert, confirmation and two-button dialogs. It
 * also reads and updates the list of key resources and shares a QR code result.
 */
package com.caltelix.mia.activities.main;

import android.content.Context;
import android.content.DialogInterface;

import com.caltelix.mia.exceptions.MIAException;
import com.caltelix.mia.model.Card;
import com.caltelix.mia.model.QRCodeBody;
import com.caltelix.mia.model.Resource;

import java.util.List;

public interface MainActivityView {

    void showProgressDialog(String message);

    Context getContext();

    void hideProgressDialog();

    void updateCardsAdapter(List<Card> cardList);

    void removeCardFromUI(Card item);

    void showAlertDialog(MIAException e);

    void showAlertDialog(int messageId, int titleId);

    void showConfirmationDialog(MIAException exception, String uid);

    void toggleProgressDialog(boolean show);

    void showFeedbackIcon(boolean isVisible);

    /**
     * The caller supplies both click listeners, so what each button does is decided outside the
     * view.
     */
    void showTwoOptionsDialog(int titleId, int msgId, String positiveButtonTitle,
            String negativeButtonTitle, DialogInterface.OnClickListener positiveClickListener,
            DialogInterface.OnClickListener negativeClickListener);

    List<Resource> getAllKeys();

    void updateKeys(List<Resource> keys);

    void refreshResource(Resource resource);

    void updateKeysSequence();

    void shareQrResult(QRCodeBody.QRCode qrCode);
}
