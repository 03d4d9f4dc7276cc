/*
 * Creates the ITeeDeviceInfo implementation for a storage type and TEE type. It loads the class by
 * name through reflection and calls its public constructor. The shared factory keeps the last
 * instance it created in deviceInfo and returns it, and TeeState calls it while the admin service
 * is being prepared.
 */
package com.welrotec.tie.tee.admin;

import android.content.Context;

import com.welrotec.tie.tee.admin.constant.StorageType;
import com.calnelio.tee.agentlibrary.Utils.TEE_TYPE;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class DeviceInfoFactory {
	private final String TAG = DeviceInfoFactory.class.getSimpleName();
	private static DeviceInfoFactory instance;
	ITeeDeviceInfo deviceInfo;

	public static DeviceInfoFactory getInstance() {
		if (instance == null)
			instance = new DeviceInfoFactory();

		return instance;
	}

	public ITeeDeviceInfo createDeviceInfo(Context context, TEE_TYPE type, StorageType storageType) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		try {

			// SECURE_STORAGE uses the no-argument constructor and ignores both type and context;
			// TEE_STORAGE picks the class from the TEE type and passes context to its Context
			// constructor.
			if (storageType == StorageType.SECURE_STORAGE) {
				Class deviceInfoStorageClass = Class.forName("com.welrotec.tie.tee.admin.TeeDeviceInfoStorage");
				Constructor constructor = deviceInfoStorageClass.getConstructor();
				deviceInfo = (ITeeDeviceInfo) constructor.newInstance();
			} else if (storageType == StorageType.TEE_STORAGE) {
				Class deviceInfoClass = null;
				if (type == TEE_TYPE.WELROTEC_SOFTTEE) {
					deviceInfoClass = Class.forName("com.welrotec.tie.tee.admin.DefaultTeeDeviceInfo");
				} else if (type == TEE_TYPE.TRUSTONIC_TEE) {
					deviceInfoClass = Class.forName("com.welrotec.tie.tee.admin.PrefsTeeDeviceInfo");
				} else {
					// Any other TEE type, including null, ends in an unchecked RuntimeException,
					// which none of the catch blocks below intercepts.
					throw new RuntimeException("Wrong TEE type found.");
				}
				Constructor constructor = deviceInfoClass.getConstructor(Context.class);
				deviceInfo = (ITeeDeviceInfo) constructor.newInstance(context);
			} else {
                // Also reached when storageType is null.
                throw new RuntimeException("Valid Storage not found");
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw e;
		} catch (InstantiationException e) {
			e.printStackTrace();
			throw e;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw e;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw e;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			throw e;
		}

		return deviceInfo;
	}
}
