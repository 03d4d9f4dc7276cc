/*
 * Stand-in for the Root PA client-side service interface (outside code that can't be had): the provisioning calls
 * the Trustonic command processor makes, on top of the binder interface.
 */
package com.rootpa.client.service.model;

import android.os.RemoteException;

import com.c.b.e.c.InvokeResult;

public interface RootPaService extends com.rootpa.service.ipc.model.RootPaService {

    InvokeResult requestSpStructure(SpId spId, StructureReceiver receiver) throws RemoteException;

    InvokeResult provisionSp(int uid, SpId spId) throws RemoteException;

    InvokeResult acquireLock(int uid) throws RemoteException;
}
