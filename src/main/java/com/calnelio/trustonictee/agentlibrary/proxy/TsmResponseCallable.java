/*
 * Callable that forwards a list of responses to the bound provisioning service in one IPC call.
 * call delegates to sendResponses, which maps the raw SP entries into ExtendedBlock structures and
 * passes them, together with the calling process uid and the response list, to processResponses.
 * It returns the service's result, and a RemoteException propagates out of call.
 */
package com.calnelio.trustonictee.agentlibrary.proxy;

import android.os.RemoteException;
import android.util.Log;

import com.c.b.e.c.ExtendedBlock;
import com.c.b.e.c.InvokeResult;
import com.rootpa.service.ipc.model.RootPaService;
import com.calnelio.tee.agentlibrary.LogConfig;
import com.calnelio.tee.agentlibrary.util.SystemInfo;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.CmpResponseMapper;

import java.util.List;
import java.util.concurrent.Callable;

final class TsmResponseCallable implements Callable<InvokeResult> {
	final List spEntries;
	final RootPaService service;
	final List responses;

	TsmResponseCallable(List spEntries, RootPaService service, List responses) {
		this.spEntries = spEntries;
		this.service = service;
		this.responses = responses;
	}

	@Override
	public InvokeResult call() throws RemoteException {
		return sendResponses();
	}

	public InvokeResult sendResponses() throws RemoteException {
		List<ExtendedBlock> sl = CmpResponseMapper.toSpStructures(spEntries);
		InvokeResult invokeResult = service.processResponses(
				SystemInfo.getProcessUid(), sl, responses);

		// Logged after the IPC call, so no count appears if processResponses throws.
		if (LogConfig.logEnabled) {
			Log.i("TsmCommandProcessor",
					"Total of " + responses.size() + " response(s) to send.");
		}
		return invokeResult;
	}
}
