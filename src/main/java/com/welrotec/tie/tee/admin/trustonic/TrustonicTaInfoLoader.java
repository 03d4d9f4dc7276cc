/*
 * Fills a TA info object with trusted application binaries, either from TrustletStorage or by
 * converting an AXF image. loadTa reads the stored binary and its perso data by UUID. loadAxf
 * converts the image through a converter class found by reflection and saves the result back to
 * storage. Results are written into the passed info object rather than returned, and storage and
 * reflection failures are logged and swallowed.
 */
package com.welrotec.tie.tee.admin.trustonic;

import com.welrotec.tee.trustonic.helper.model.BasicTrustonicTAInfo;
import com.welrotec.tee.trustonic.helper.model.BinaryPersoData;
import com.welrotec.tie.tee.admin.TeeAdminService;
import com.welrotec.tie.tee.admin.TeeState;
import com.welrotec.tie.tee.admin.log.TeeLog;
import com.calnelio.trustonictee.agentlibrary.proxy.StorageException;
import com.calnelio.trustonictee.agentlibrary.proxy.TrustletStorage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

public class TrustonicTaInfoLoader {

    /**
     * Created lazily in getInstance; the loader holds no other state.
     */
    private static TrustonicTaInfoLoader instance;

    private final static String logTag = TrustonicTaInfoLoader.class.getSimpleName();

    private TrustonicTaInfoLoader() {
    }

    public static TrustonicTaInfoLoader getInstance() {
        if (instance == null) {
            instance = new TrustonicTaInfoLoader();
        }
        return instance;
    }

    public void loadTa(BasicTrustonicTAInfo taInfo) {
        loadStoredTa(taInfo);
    }

    private void loadStoredTa(BasicTrustonicTAInfo taInfo) {
        fetchStoredBinary(taInfo.getUuid(), taInfo);
        // Checks the info object itself, so a binary set before this call also produces the
        // success log.
        if (taInfo.getBinaries() != null) {
            TeeLog.debug(logTag, "TA Binary successfully loaded");
        }
    }

    public void loadAxf(byte[] aAxfBytes, BasicTrustonicTAInfo aTaInfo) {
            convertAxf(aAxfBytes, aTaInfo);
    }

    private void convertAxf(byte[] axf, BasicTrustonicTAInfo taInfo){
        try {
            int spid = taInfo.getSpid();
            // Hyphens are stripped, so 123e4567-e89b-12d3-a456-426614174000 becomes
            // 123e4567e89b12d3a456426614174000. This form is passed to the converter and is also
            // used as the storage key.
            String uuid = taInfo.getUuid().toString().replaceAll("-", "");
            String deviceId = TeeAdminService.INSTANCE.getDeviceId();

            // The debug converter is looked up reflectively since it is only present with debug support
            Class<?> c = Class.forName("com.welrotec.tie.tee.admin.trustonic.debug.AxfConverter");
            // The converter class is an enum, and its first constant is the receiver for the
            // toTlBin call.
            Object axfConverterInstance = c.getEnumConstants()[0];
            Method m = c.getDeclaredMethod("toTlBin",int.class , String.class, String.class, byte[].class);
            // The arguments go in the order spid, device id, hyphen-free UUID, AXF bytes.
            byte[] convertedAxfBinary = (byte[]) m.invoke(axfConverterInstance, spid, deviceId, uuid, axf);
            // Set before saving, so the info object keeps the converted binary even if the storage
            // call below fails.
            taInfo.setBinaries(convertedAxfBinary);

            if (taInfo.getBinaries() != null) {
                TeeLog.debug(logTag, "TA binary successfully converted from axf");

                TrustletStorage storage = TrustletStorage.getInstance(TeeState.INSTANCE.getContext());
                try {
                    storage.saveTrustlet(uuid, convertedAxfBinary);
                } catch (StorageException e) {
                    TeeLog.error(logTag, "Error in loading TA binary.. " + e.getMessage(), e);
                }
            }
        }catch (UnsatisfiedLinkError le) {
            TeeLog.error(logTag,"DEBUG is not enabled", le);
        }catch(NoClassDefFoundError le){
            TeeLog.error(logTag,"DEBUG is not enabled", le);
        }
        catch(IllegalAccessException le){
            TeeLog.error(logTag,"DEBUG is not enabled", le);
        }
        catch(IllegalArgumentException le){
            TeeLog.error(logTag,"DEBUG is not enabled", le);
        }
        catch(InvocationTargetException le){
            TeeLog.error(logTag,"DEBUG is not enabled", le);
        }
        catch(NoSuchMethodException le){
            TeeLog.error(logTag,"DEBUG is not enabled", le);
        }
        catch(SecurityException le){
            TeeLog.error(logTag,"DEBUG is not enabled", le);
        }
        catch(ClassNotFoundException le){
            TeeLog.error(logTag,"DEBUG is not enabled", le);
        }
    }

    private byte[] fetchStoredBinary(UUID aUuid, BasicTrustonicTAInfo aTaInfo) {
        byte[] binaries = null;
        TrustletStorage storage = TrustletStorage.getInstance(TeeState.INSTANCE.getContext());
        try {
            // Looks up the trustlet by the UUID's standard hyphenated string.
            final String uuid = aUuid.toString();
            binaries = storage.loadTrustlet(uuid);
            // Perso data is read only when a binary was found.
            if (binaries != null) {
                TeeLog.warn(logTag, "TA binary is set ("+binaries+")");
                aTaInfo.setBinaries(binaries);

                // Set perso data.
                Map<Integer, byte[]> datas = storage.loadAllPersoData(uuid);
                TeeLog.warn(logTag, "Map perso data = "+datas.size());

                // Each map key becomes the index of one BinaryPersoData entry added to the info
                // object.
                for (Integer i : datas.keySet()) {
                    aTaInfo.addPersoData(new BinaryPersoData(i, datas.get(i)));
                    TeeLog.warn(logTag, "Perso data "+i+" retrieved");
                }
            }
        } catch (StorageException e) {
            TeeLog.error(logTag, "Error in loading TA binary.. " + e.getMessage(), e);
        }
        // Callers rely on the values set on aTaInfo; the return value carries nothing.
        return null;
    }
}
