/*
 * A virtual key with its validity window, built either from an InBlue VirtualKey or from a server
 * JSON record, and turned back into JSON for callers. The two constructors fill different fields:
 * the VirtualKey path sets tsr and status ACTIVE but no id or vehicle, while the JSON path sets
 * id, vehicle and a parsed status and leaves tsr null. Availability is worked out from the current
 * clock each time it is read. checkKeysAwaitingInstallation sends a KeysRequest and lets the MIBTa
 * singleton sort the returned keys before choosing the success or failure action.
 */
package com.obvobex.sdk;

import android.content.Context;

import com.jallazo.inblue.sdk.VirtualKey;

import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIBKey  {

  private Date tsr;
  private String transceiverID;
  private Date startDate;
  private Date endDate;
  private Status status;
  private String apiVehicleId;
  private String id;

  private static String TAG = "MIBKey";

  public enum Status {
    DELETED,
    ACTIVE,
    UNKNOWN
  }

  public enum Availability {
    AVAILABLE,
    NOT_YET_AVAILABLE,
    EXPIRED,
    UNKNOWN
  }

  /**
   * Hashes transceiver ID, start and end into an MD5 hex string, e.g. from "ABC-<start>-<end>";
   * Date.toString uses the default time zone, so the same key can hash differently on devices in
   * other zones. The raw joined string is returned if MD5 is unavailable.
   */
  static String computeKeyId(MIBKey k) {
    MIBLog.logEnter(TAG);
    String val = k.getTransceiverID() + "-" + k.getStartDate().toString() + "-" + k.getEndDate().toString();
    try {
      return MIBHelpers.md5(val);
    } catch (NoSuchAlgorithmException e) {
      // should not happen, md5 is a default impl
    }

    return val;
  }

  private Status parseStatus(String statusStr)
  {
    // Only the exact lowercase values are recognised; anything else is logged and mapped to
    // UNKNOWN.
    if (statusStr.equals("deleted")) {
      return Status.DELETED;
    } else if (statusStr.equals("active")) {
      return Status.ACTIVE;
    } else {
      MIBLog.logInfo(TAG, "Unknown key status: " + statusStr);
      return Status.UNKNOWN;
    }
  }

  MIBKey(VirtualKey key) {
    MIBLog.logEnter(TAG);
    // One day before the key's tsr
    this.tsr = MIBHelpers.addMinutesToDate(key.getTsr(), -1440);
    this.transceiverID = key.getCidpu().toUpperCase();
    this.startDate = key.getStartDate();
    this.endDate = key.getEndDate();
    this.status = Status.ACTIVE;
    this.apiVehicleId = null;
  }

  MIBKey(JSONObject data) throws JSONException, ParseException {
    MIBLog.logEnter(TAG);
    // Every field is read with getString, so a missing entry throws JSONException and no key is
    // built.
    this.transceiverID = data.getString("cidpu").toUpperCase();
    this.startDate = MIBHelpers.convertUTCDateStringToDate(data.getString("startDate"), null);
    this.endDate = MIBHelpers.convertUTCDateStringToDate(data.getString("endDate"), null);
    this.status = parseStatus(data.getString("status"));
    this.apiVehicleId = data.getString("vehicle");
    this.id = data.getString("id");
  }

  void setId(String id) {
    this.id = id;
  }

  public String getApiVehicleId() {
    return this.apiVehicleId;
  }

  /**
   * Both bounds are inclusive: a key whose startDate or endDate equals the current instant counts
   * as AVAILABLE.
   */
  public Availability getAvailability() {
    if (this.startDate == null || this.endDate == null) {
      return Availability.UNKNOWN;
    }

    Date now = new Date();

    if (now.before(this.startDate)) {
      return Availability.NOT_YET_AVAILABLE;
    }

    if (now.after(this.endDate)) {
      return Availability.EXPIRED;
    }

    return Availability.AVAILABLE;
  }

  public Date getEndDate() {
    return this.endDate;
  }

  public String getId() {
    return this.id;
  }

  public Date getStartDate() {
    return this.startDate;
  }

  public Status getStatus() {
    return this.status;
  }

  public String getTransceiverID() {
    return this.transceiverID == null ? null : this.transceiverID.toUpperCase();
  }

  public Date getTsr() {
    return this.tsr;
  }

  /**
   * Any exception while filling the object is swallowed, so the result can be partial; tsr,
   * apiKeyId and apiVehicleId are left out when absent or empty.
   */
  public JSONObject toJSON() {
    JSONObject o = new JSONObject();
    try {
      o.put("cidpu", getTransceiverID());
      if (getTsr() != null) {
        o.put("tsr", MIBHelpers.convertDateToUTCString(getTsr(), null));
      }
      o.put("startDate", MIBHelpers.convertDateToUTCString(getStartDate(), null));
      o.put("endDate", MIBHelpers.convertDateToUTCString(getEndDate(), null));
      // Availability is recomputed on each call, so the same key serialises differently as time
      // passes.
      o.put("availability", getAvailability());
      if (!MIBHelpers.isNullOrEmpty(getId())) {
        o.put("apiKeyId", getId());
      }
      if (!MIBHelpers.isNullOrEmpty(getApiVehicleId())) {
        o.put("apiVehicleId", getApiVehicleId());
      }
    } catch (Exception e) {
      // shouldn't happen
    }

    return o;
  }

  @Override
  public String toString() {
    return this.toJSON().toString();
  }

  public static JSONArray toJSONArray(List<MIBKey> list) {
    JSONArray array = new JSONArray();
    for (MIBKey k : list) {
      array.put(k.toJSON());
    }

    return array;
  }

  void setApiVehicleId(String apiVehicleId) {
    this.apiVehicleId = apiVehicleId;
  }

  /**
   * Asks the server whether keys are waiting for installation
   */
  static void checkKeysAwaitingInstallation(
      final String userId,
      final String deviceId,
      final MIBVehicleTable vehicleTable,
      final Task2 successAction,
      final Task2 failureAction,
      final Callback<MIBException> errorCallback
  ) {
    MIBLog.logEnter(TAG);

    final MIBTa ta = MIBTa.getInstance();
    final Context context = MIBManager.getInstance().getContext();

    MIBLog.logInfo(TAG, "Asking MIB server for checking if keys are waiting for installation");
    (new KeysRequest(context, deviceId, userId) {
      @Override
      protected void deliverKeys(ArrayList<MIBKey> allKeys) {
        // classifyKeys updates MIBTa's state first, and hasAwaitedKeys then reads that state to
        // pick the success or the failure action.
        ta.classifyKeys(vehicleTable, allKeys);
        if (ta.hasAwaitedKeys()) {
          if (successAction != null) {
            successAction.run();
          }
        } else {
          if (failureAction != null) {
            failureAction.run();
          }
        }
      }

      @Override
      protected void deliverError(MIBException error) {
        if (errorCallback != null) {
          errorCallback.onResult(error);
        }
      }
    }).launch();
  }
}
