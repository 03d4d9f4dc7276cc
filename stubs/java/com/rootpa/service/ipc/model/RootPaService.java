/*
 * Stand-in for the Root PA provisioning service's binder interface (outside code that can't be had): the calls the
 * Trustonic proxy makes on the bound service.
 */
package com.rootpa.service.ipc.model;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.c.b.e.c.ExtendedBlock;
import com.c.b.e.c.InvokeResult;
import com.c.b.e.c.ParcelBlock;
import com.c.b.e.c.SuidHolder;

import java.util.List;

public interface RootPaService extends IInterface {

    InvokeResult readSuid(SuidHolder suid) throws RemoteException;

    InvokeResult fetchSuid(SuidHolder suid) throws RemoteException;

    InvokeResult readParcel(ParcelBlock versions) throws RemoteException;

    InvokeResult releaseLock(int uid) throws RemoteException;

    InvokeResult processResponses(int uid, List<ExtendedBlock> commands, List responses) throws RemoteException;

    abstract class Stub {

        /** The service object behind a binder of this process, or null when it offers none. */
        public static RootPaService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(RootPaService.class.getName());
            return local instanceof RootPaService ? (RootPaService) local : null;
        }
    }
}
