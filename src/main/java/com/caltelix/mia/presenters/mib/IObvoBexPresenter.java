package com.caltelix.mia.presenters.mib;

import android.content.Context;

import com.obvobex.sdk.MIBVehicle;
import com.obvobex.sdk.MIBVehicleTable;
import com.caltelix.mia.model.Channel;

/**
 * Presenter for the ObvoBex vehicle screen. The implementation hands SDK work to an interactor
 * and sends its results back to the view.
 */
public interface IObvoBexPresenter {

    void init(Context context, String username);

    void interact(MIBVehicle vehicle, Channel channel,String tenantId, String resourceId);

    /**
     * The listener is passed on to the interactor's destroy call; the presenter does not run it
     * itself.
     */
    void onDestroy(Runnable mibDestroyedListener);

    void toggleBleScan(boolean isNeeded);

    MIBVehicleTable getAllVehicles();

    void reinitializeTA(Class<?> splashActivityClass);

    void restartApp(Context context, Class<?> splashActivityClass);

    boolean isRepairNeeded();

    void repairInitialization();
}
