/*
 * Carries one of four ErrorType values as its Throwable message, and toRxLocationExceptionType
 * maps a throwable back to a type by comparing its message with each enum name.
 */
package com.caltelix.mia.rxlocation.exception;

public class RxLocationException extends Throwable {

	public RxLocationException(ErrorType errorType) {
		super(errorType.toString());

	}

	public static ErrorType toRxLocationExceptionType(Throwable throwable) {

		if (throwable.getMessage().equals(ErrorType.LOCATION_PROVIDER_DISABLED.toString())) {
			return ErrorType.LOCATION_PROVIDER_DISABLED;
		} else if (throwable.getMessage().equals(ErrorType.LOCATION_PERMISSION_DENIED.toString())) {
			return ErrorType.LOCATION_PERMISSION_DENIED;
		} else if (throwable.getMessage().equals(ErrorType.LOCATION_IS_NULL.toString())) {
			return ErrorType.LOCATION_IS_NULL;
		} else {
			// Any message matching none of the first three names, including one from an unrelated
			// throwable, falls through to PLAY_SERVICES_OUT_DATED.
			return ErrorType.PLAY_SERVICES_OUT_DATED;
		}

	}

	/**
	 * Enum to define Error types fot the exception local
	 */
	public enum ErrorType {
		LOCATION_IS_NULL,
		LOCATION_PROVIDER_DISABLED,
		LOCATION_PERMISSION_DENIED,
		PLAY_SERVICES_OUT_DATED
	}

}
