package com.caltelix.mia.interactors.splash;

import android.content.Context;

/********************************************
 * @description: Splash interactor interface
 */
public interface SplashInteractor {
    /********************************************
     * @description: response handler of onboarded check
     */
    interface CheckFinishedListener {
        /********************************************
         * @description: trigger if client is already onboarded which is indicated with comma separated string of tenants
         */
        void onUserOnboarded(String tenantsOfOnBoardedURLSchemes);

        /********************************************
         * @description: trigger in case of error
         */
        void onError(String error);
    }

    /********************************************
     * @description: check for which tenants the client is onboarded
     */
    void isOnboarded(String appId, Context context, CheckFinishedListener checkFinishedListener);
}
