/*
 * Lazily created singleton that forwards each call to one TeeClientConnector fetched on the first
 * getInstance, adding no checks or call order of its own, and keeps an int counter that
 * TsmCommandProcessor raises once per CMP_CMD request.
 */
package com.calnelio.softtee.agentlibrary.proxy;

import android.content.Context;

import com.calnelio.softtee.agentlibrary.proxy.protocol.DeviceInfo2;
import com.calnelio.softtee.teecconnector.TeeClientConnector;
import com.calnelio.tee.agentlibrary.CmpException;
import com.calnelio.tee.agentlibrary.util.SystemInfo;

class TeeSession{

	private static TeeSession instance;
	private static TeeClientConnector teeConnector;
	private int counter=0;

	/**
	 * Synchronized so concurrent first calls create one instance and assign the shared connector
	 * once; later calls return it unchanged.
	 */
	public static synchronized TeeSession getInstance(){
		if (instance == null){
			instance = new TeeSession();
			TeeSession.teeConnector = TeeClientConnector.getInstance();
		}
		return instance;
	}

        //initialize the TEEC context
	long getSessionId()
	{
		return teeConnector.initializeContext();
	}
        //open the TEEC session
	long getMemoryFree()
	{
		return teeConnector.openSession();
	}

    // Send the cmd byte[] to the TEE and return its result
	byte[] sendCommand(byte[] cmd)
	{
		// The whole array length goes along with it, so a null cmd fails here with a
		// NullPointerException.
		return teeConnector.sendCommand(cmd, cmd.length);
	}
 	// close the TEEC session
	void connect(){
        teeConnector.closeSession();
    }

	// finalize the TEEC context
	void disconnect() {
        teeConnector.finalizeContext();
	}

	public byte[] getRootPaVersion()
	{
		return teeConnector.getTeeId();
  	}

	public int checkResult(byte[] res)
	{
		return teeConnector.getTaStatus(res);
	}

        //called while processing the CMP_CMD command
	public byte[] getPendingData()
	{
		return teeConnector.getLotaCommand();
	}

       	public DeviceInfo2 buildDeviceInfo(Context ctx) throws CmpException
	{
		DeviceInfo2 info = new DeviceInfo2();
		info.setImei(SystemInfo.getDeviceId(ctx));
		info.setAvailableSpace(SystemInfo.getAvailableStorage());

		byte[] peraRoot = getRootPaVersion();

		// A null Root PA version aborts with 5204, and the partly filled DeviceInfo2 is discarded.
		if(peraRoot == null){
			throw new CmpException("Failed to retrieve version from Root PA", 5204);
		}

		info.setSuid(peraRoot);
		return info;
	}

	/**
	 * Starts at 0 and lives as long as the singleton, so it carries across requests; reset does
	 * not touch it.
	 */
	public int getCounter()
	{
		return counter;
	}
	public void setCounter(int val)
	{
		counter = val;
	}
	public void reset()
	{
		teeConnector.clearStorageOnFailure();
	}

	public int feedByte(byte cmd)
	{
		return teeConnector.setDebugLogLevel(cmd);
	}


	public int getStatusCode()
	{
		return teeConnector.getDeviceRootedStatus();
	}

}
