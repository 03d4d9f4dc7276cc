/*
 * Single-instance entry point for TEE administration. It detects which TEE types the device
 * supports and reads ids, status and device information from the service and device info held by
 * TeeState. It also starts install, uninstall and update tasks. prepare or prepareVersion2 must
 * run first, because many methods read TeeState.INSTANCE.getService() or getDeviceInfo(), which
 * stay null until then, and those methods throw NullPointerException. The two prepare methods
 * differ only in the storage type they hand to DeviceInfoFactory.
 */
package com.welrotec.tie.tee.admin;

import android.content.Context;

import com.welrotec.tie.tee.admin.constant.StorageType;
import com.welrotec.tie.tee.admin.constant.TA_STATUS;
import com.welrotec.tie.tee.admin.constant.TEE_STATUS;
import com.welrotec.tie.tee.admin.log.TeeLog;
import com.welrotec.tie.tee.admin.softtee.SoftTeeProvider;
import com.welrotec.tie.tee.admin.task.ITeeAdminNotification;
import com.welrotec.tie.tee.admin.task.InstallTask;
import com.welrotec.tie.tee.admin.task.ProvisionTask;
import com.welrotec.tie.tee.admin.task.UninstallTask;
import com.welrotec.tie.tee.admin.trustonic.TrustonicDeviceChecker;
import com.calnelio.tee.agentlibrary.CmpException;
import com.calnelio.tee.agentlibrary.ISpPaService;
import com.calnelio.tee.agentlibrary.ISpPaService.DataPayload;
import com.calnelio.tee.agentlibrary.Utils.TEE_TYPE;

import java.util.ArrayList;
import java.util.List;

/**
 * The Tee admin service.
 */
public enum TeeAdminService {

	INSTANCE;

	private final static byte DEVICE_INFO_TYPE_A = 1;
	private final static byte DEVICE_INFO_TYPE_B = 8;
	private final static byte DEVICE_INFO_TYPE_C = 6;
	private final static byte DEVICE_INFO_TYPE_D = 1;
	private final static byte DEVICE_INFO_TYPE_E = 3;
	private final static byte DEVICE_INFO_TYPE_F = 0;
	private final static byte DEVICE_INFO_TYPE_G = 0;
	private final static byte DEVICE_INFO_TYPE_H = 0;
	private final static byte DEVICE_INFO_TYPE_I = 2;

	private static final String TAG = TeeAdminService.class.getSimpleName();
	private final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	private List<TeeDetector> checkers;

	TeeAdminService() {
		checkers = new ArrayList<TeeDetector>();
		// Checkers are queried in insertion order, so a device that supports both types reports
		// the Trustonic type before the soft TEE type.
		checkers.add(new TrustonicDeviceChecker());
		checkers.add(new SoftTeeProvider());

	}

	/**
	 * @return the detected TEE types
	 */

	public List<TEE_TYPE> getSupportedTeeDevices() {
		return detectSupportedTypes();
	}

	/**
	 * Asks every checker on each call with no caching; the list is empty when no checker reports
	 * support.
	 */
	private List<TEE_TYPE> detectSupportedTypes() {
		List<TEE_TYPE> supportedTee = new ArrayList<TEE_TYPE>();
		for (TeeDetector checker : checkers) {
			if (checker.isSupported()) {

				TEE_TYPE tee = checker.getTeeType();
				supportedTee.add(tee);
				TeeLog.debug(TAG, tee + " is detected");
			}
		}
		return supportedTee;

	}

	/**
	 * @return the service_Id
	 */

	public int getServiceId() {
		// Stays -1 when getTeeMessage throws CmpException; a null service, before prepare, throws
		// NullPointerException instead.
		int serviceId = -1;
		ISpPaService service = TeeState.INSTANCE.getService();
		try {
			serviceId = service.getTeeMessage().getId();
		} catch (CmpException e) {
			e.printStackTrace();
		}

		return serviceId;
	}

	/**
	 * @return the ta_Id
	 */

	public byte[] getTaId() {
		byte[] taId = null;
		taId = TeeState.INSTANCE.getService().getServiceBytes();
		return taId;
	}

	/**
	 * @return the device id as an upper-case hex string
	 */

	public String getDeviceId() {
		String deviceId = null;
		deviceId = computeDeviceIdHex();
		return deviceId;
	}

	/**
	 * Returns null both when no service is loaded yet and when reading the payload throws
	 * CmpException, which is only logged at info level.
	 */
	private String computeDeviceIdHex() {
		String ss = null;

		ISpPaService service = TeeState.INSTANCE.getService();
		if (service != null) {
			try {
				byte[] deviceBytes = service.getTeeMessage().getPayload();
				ss = bytesToHex(deviceBytes);
			} catch (CmpException e) {
				String msg = "An exception occurred when detecting device id: " + e.getMessage();
				TeeLog.info(TAG, msg);
			}
		}
		return ss;
	}

	private String bytesToHex(byte[] bytes) {
		// Two characters per byte, high nibble first, so {0x0A, 0xFF} becomes "0AFF"; an empty
		// array gives an empty string.
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			// Masking with 0xFF maps the signed byte to 0..255; without it, (byte) 0xAB would be
			// -85, and -85 >>> 4 is an out-of-range index. With the mask, 0xAB gives
			// HEX_DIGITS[10] = 'A' and HEX_DIGITS[11] = 'B'.
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEX_DIGITS[v >>> 4];
			hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * @return the hash of the device Id of manager interface
	 */

	public byte[] getHashOfDeviceId() {
		byte[] hash = null;
		ISpPaService service = TeeState.INSTANCE.getService();
		try {
			// Returns the service's signed parameters as the hash, or null after a CmpException.
			hash = service.getSignedParams();
		} catch (CmpException e) {
			e.printStackTrace();
		}

		return hash;
	}

	/**
	 * @return the service Version
	 */
	public String getServiceVersion() {
		return TeeState.INSTANCE.getService().getServiceName();
	}

	/**
	 * @param context
	 * @param type
	 */
	public void prepare(Context context, TEE_TYPE type) {
		prepareStorage(context, type);
	}

	private void prepareStorage(Context context, TEE_TYPE type) {
		// initService must run before initDeviceInfo, because TeeState builds the device info from
		// the context and type that initService stored.
		TeeState.INSTANCE.initService(context, type);
		TeeState.INSTANCE.initDeviceInfo(context, type,
				StorageType.SECURE_STORAGE);

	}

	/**
	 * @param context
	 * @param type
	 */
	public void prepareVersion2(Context context, TEE_TYPE type) {
		prepareVersion2Storage(context, type);
	}

	private void prepareVersion2Storage(Context context, TEE_TYPE type) {
		TeeState.INSTANCE.initService(context, type);
		TeeState.INSTANCE.initDeviceInfo(context, type, StorageType.TEE_STORAGE);

	}

	/**
	 * @return The status of the TEE device
	 */
	public TEE_STATUS getDeviceTeeStatus() {
		TEE_STATUS status;
		status = loadDeviceTeeStatus();
		return status;
	}

	private TEE_STATUS loadDeviceTeeStatus() {
		// Reads through the device info created during prepare; before prepare it is null and this
		// throws NullPointerException.
		TEE_STATUS status = TeeState.INSTANCE.getDeviceInfo().load();
		return status;
	}

	/**
	 * @param taId
	 * @return The status of the provided TA
	 */

	public TA_STATUS getTaStatus(byte[] taId) {
		TA_STATUS status;
		status = loadTaStatus(taId);
		return status;
	}

	private TA_STATUS loadTaStatus(byte[] taId) {
		TA_STATUS status = TeeState.INSTANCE.getDeviceInfo().loadTAStatus(taId);
		return status;
	}

	/**
	 * @return true if the TA status is TA_ENABLE_PROV_SUCCESSFUL
	 */
	public boolean isTAInstalled() {
		// False when the service gives no TA id, or when the stored status is anything other than
		// TA_ENABLE_PROV_SUCCESSFUL.
		boolean isInstalled = false;
		byte[] taId = getTaId();

		if (taId != null) {
			TA_STATUS taStatus = INSTANCE.getTaStatus(taId);
			if (taStatus == TA_STATUS.TA_ENABLE_PROV_SUCCESSFUL) {
				isInstalled = true;
			}
		}
		return isInstalled;
	}

	/**
	 * @return the device information
	 */

	public byte[] getDeviceInfos() {
		byte[] deviceInfos = null;
		deviceInfos = buildDeviceInfos();
		return deviceInfos;
	}

	private byte[] buildDeviceInfos() {

		ISpPaService service = TeeState.INSTANCE.getService();
		byte[] deviceInfos = new byte[14];
		int teeStatus = service.getStatus();
		int serviceProviderVersion = service.getProtocolVersion();

		// Fixed layout, with the TEE status at index 2 and the
		// service provider version at index 13
		deviceInfos[0] = 2;
		deviceInfos[1] = DEVICE_INFO_TYPE_A;
		// The cast keeps only the low eight bits, so a status of 260 is stored as 4; the version
		// at index 13 is truncated the same way.
		deviceInfos[2] = (byte) teeStatus;

		deviceInfos[3] = 4;
		deviceInfos[4] = DEVICE_INFO_TYPE_C;
		deviceInfos[5] = DEVICE_INFO_TYPE_E;
		deviceInfos[6] = DEVICE_INFO_TYPE_D;

		deviceInfos[7] = DEVICE_INFO_TYPE_B;
		deviceInfos[8] = DEVICE_INFO_TYPE_F;
		deviceInfos[9] = 78;
		deviceInfos[10] = DEVICE_INFO_TYPE_G;
		deviceInfos[11] = DEVICE_INFO_TYPE_I;
		deviceInfos[12] = 1;

		deviceInfos[13] = (byte) serviceProviderVersion;

		return deviceInfos;
	}

	/**
	 * @param level
	 *            a level of debug
	 * @return the result of the service call
	 */
	public int setDebugLogLevel(byte level) {
		return applyDebugLogLevel(level);
	}

	private int applyDebugLogLevel(byte level) {
		return TeeState.INSTANCE.getService().setLogLevel(level);
	}

	/**
	 * @param listener
	 */
	public void doTaInstallation(ITeeAdminNotification listener) {
		runTaInstallation(listener, null);
	}

	public void doTaInstallation(ITeeAdminNotification listener, DataPayload taPackage) {
		runTaInstallation(listener, taPackage);
	}

	private void runTaInstallation(ITeeAdminNotification listener,
			DataPayload taPackage) {
		// The install task receives this service instance as well as the listener and the loaded
		// service; UninstallTask is built the same way.
		InstallTask install = new InstallTask(listener,
				TeeState.INSTANCE.getService(), this);
		// A null package still starts the task; the cast gives the null a byte[] type, so the call
		// resolves as it would with a real payload.
		if (taPackage != null) {
			install.execute(taPackage.getPayload());
		} else {
			install.execute((byte[]) null);
		}
	}

	/**
	 * @param listener
	 */
	public void doTaUnInstallation(ITeeAdminNotification listener) {
		runTaUninstallation(listener);
	}

	private void runTaUninstallation(ITeeAdminNotification listener) {
		UninstallTask uninstall = new UninstallTask(listener,
				TeeState.INSTANCE.getService(), this);
		uninstall.execute();
	}

	/**
	 * @param listener
	 */
	public void doTaUpdate(ITeeAdminNotification listener) {
		runTaUpdate(listener, null);
	}

	/**
	 * @param listener
	 */
	public void doTaUpdate(ITeeAdminNotification listener, DataPayload taPackage) {
		runTaUpdate(listener, taPackage);
	}

	private void runTaUpdate(ITeeAdminNotification listener,
			DataPayload taPackage) {
		// Unlike install and uninstall, the update task is not given this service instance.
		ProvisionTask update = new ProvisionTask(listener,
				TeeState.INSTANCE.getService());
		if (taPackage != null) {
			update.execute(taPackage.getPayload());
		} else {
			update.execute((byte[]) null);
		}
	}

}
