/*
 * Error codes the SDK reports, and their Parcelable form. A parcel carries only the constant's
 * ordinal, and CREATOR turns it back through fromCode, which indexes values() by that number. For
 * every constant before PIN_CODE_NOT_NEEDED the ordinal equals errorCode.
 */
package com.jallazo.inblue.sdk.lib;

import android.os.Parcel;
import android.os.Parcelable;

public enum InBlueLibError implements Parcelable {

  NO_ERROR(0),
  SCANNING_FAILED(1),

  TA_DEPLOYMENT(2),

  INVALID_CREDENTIALS(3),
  WRONG_PIN_CODE(4),
  PIN_CODE_BLOCKED(5),
  KEY_IS_EXPIRED(6),
  KEY_NOT_YET_ACTIVE(7),
  PIN_CODE_EXCEEDED(8),
  RIGHTS_REFUSED(9),
  PIN_CODE_NOT_SET(10),
  WRONG_PIN_FORMAT(11),

  SYNC_ALREADY_ONGOING(12),
  RECEIVED_PACKET_WITH_WRONG_FORMAT(13),
  TIMEOUT_OCCURRED(14),

  CONNECTION_INTERRUPTED_BLE(15),
  BLE_CONNECTION_ERROR(16),
  OS_CONNECTION_ERROR(17),

  TA_PERSONALIZATION(18),

  PAIRING_FAILED(19),
  INCORRECT_PAIRING_PIN_CODE(20),
  RECEIVING_DATA_TIMEOUT(21),
  INCORRECT_DATA_FORMAT_FOR_PAIRING(22),

  OTHER_ERROR(23),
  INSYNC_NOT_RECEIVED(24),

  DIAGNOSTIC_DATA_NOT_RECEIVED(25),
  NB_COMMAND_MAX_REACHED(26),
  REBOOT_NEEDED(27),
  WRONG_CHALLENGE(28),
  REPEATED_CHALLENGE(29),
  TA_UNINSTALLATION_FAILED(30),
  TA_UPDATE_FAILED(31),
  /**
   * No constant uses code 32, so from here on the ordinal is one less than errorCode: 32 and 33
   * here, 33 and 34 for the next constant.
   */
  PIN_CODE_NOT_NEEDED(33),
  CHECK_FOR_REMOTE_DIAGNOSTIC(34);


  private int errorCode;

  InBlueLibError(int errorCode) {
    this.errorCode = errorCode;
  }

  /**
   * The argument is used as an ordinal. fromCode(5) gives PIN_CODE_BLOCKED, and fromCode(33) gives
   * CHECK_FOR_REMOTE_DIAGNOSTIC, whose getCode is 34. Values below 0 or of 34 and above give null.
   */
  static InBlueLibError fromCode(int code) {
    if (code >= 0 && code < InBlueLibError.values().length) {
      return InBlueLibError.values()[code];
    }
    return null;
  }

  public int getCode() {
    return errorCode;
  }


  public static final Parcelable.Creator<InBlueLibError> CREATOR = new Parcelable.Creator<InBlueLibError>() {
    @Override
    public InBlueLibError createFromParcel(Parcel source) {
      return readFromParcel(source);
    }

    @Override
    public InBlueLibError[] newArray(int size) {
      return createArray(size);
    }

    public InBlueLibError readFromParcel(Parcel source) {
      return InBlueLibError.fromCode(source.readInt());
    }

    public InBlueLibError[] createArray(int size) {
      return new InBlueLibError[size];
    }
  };


  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Writes the ordinal rather than getCode, which is the value fromCode expects when the parcel
    // is read back.
    dest.writeInt(this.ordinal());
  }
}
