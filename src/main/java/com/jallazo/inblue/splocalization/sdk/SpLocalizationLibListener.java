package com.jallazo.inblue.splocalization.sdk;

/**
 * Fed only by IBSpLocalization. With MULTI_BEACONS no callback is ever made, and enum arguments
 * may be null if ordinals diverge.
 */
public interface SpLocalizationLibListener
{
	/**
	 * Notify the position of the Sp in a zone.
	 *
	 * @param device {@link LocDevice} The device with the corresponding data.
	 */
	void onNewPosition(LocDevice device);

	/**
	 * Notify an error of the algorithm
	 *
	 * @param error {@link SpLocalizationLib.Error} The corresponding error.
	 */
	void onError(SpLocalizationLib.Error error);

	/**
	 * Notify a calibration event
	 *
	 * @param cidpu {@link String} The device calibrated.
	 * @param event {@link SpLocalizationLib.CalibrationEvent} The corresponding calibration event.
	 */
	void onCalibrationEvent(String cidpu, SpLocalizationLib.CalibrationEvent event);
}
