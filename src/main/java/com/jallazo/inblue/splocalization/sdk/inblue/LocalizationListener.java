/*
 * IBSpLocalization reports positions, errors and calibration outcomes here; SpLocalizationLib
 * forwards them to the app.
 */
package com.jallazo.inblue.splocalization.sdk.inblue;

public interface LocalizationListener
{
	void onNewPosition(IBLocDevice device);

	void onError(IBSpLocalization.Error error);

	void onCalibrationEvent(String vehicle, IBSpLocalization.CalibrationEvent event);
}
