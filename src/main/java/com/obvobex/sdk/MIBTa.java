/*
 * Single shared controller of the TA install lifecycle: it maps inBlue library state changes onto
 * its own State, reports progress and outcomes to the manager's listener, retries user
 * initialization and sorts requested keys into categories. installTa resets the counters and calls
 * retryInstall, which runs an InitializeUserRetry; that retry's success callback calls
 * forceInstall, which gives the library the identification data and starts a timeout observer.
 * onStateChanged then drives the flow: in-progress states restart the observer, a timeout or a
 * fall back to not-deployed retries, and READY after PIN_CODE_NOT_SET reports SUCCESS. Once
 * maxRetries attempts are used, retryInstall reports FAILED with an error picked from logcat and
 * stays blocked until the install params are reset.
 */
package com.obvobex.sdk;

import com.jallazo.inblue.sdk.InBlueLib;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class MIBTa {

	/**
	 * Mirrors the inBlue library states, plus UNKNOWN for any library state that mapState does not
	 * list.
	 */
	public enum State {
		/** The eBox is initializing */
		INITIALIZING,
		/** The eBox is not initialized */
		NOT_INITIALIZED,
		/** TA is installed but the pin code has not been set yet */
		PIN_CODE_NOT_SET,
		/** The pin code is blocked */
		PIN_CODE_BLOCKED,
		/** The PUK code is blocked */
		PUK_CODE_BLOCKED,
		
		/** The eBox is ready */
		READY,
		/** TA is not deployed on this equipment */
		TA_NOT_DEPLOYED,
		/** TA is ready to be installed */
		TA_READY_FOR_INSTALLATION,
		/** TA is installing */
		TA_INSTALLING,
		/** TA is finalizing */
		TA_FINALIZING,
		/** TA is personalizing */
		TA_PERSONALIZING,
		/** TA is updating */
		TA_UPDATING,
		
		/** The inBlue SDK state has no known mapping */
		UNKNOWN
	}
	
	/**
	 * Status passed to onTAInstallationEnded. RETRY marks an attempt about to be retried rather
	 * than a final end, so it leaves the counters untouched.
	 */
	public enum InstallationStatus {
		FAILED,
		SUCCESS,
		NO_KEY_TO_PROCESS,
		RETRY
	}
	
	public enum KeyRetryStatus {
		TRY_TO_REQUEST_AWAITED_KEYS,
		NO_AWAITING_KEY,
		NO_KEY_RECEIVED_TIME_OUT,
		KEY_REQUEST_FAIL,
		WAIT_FOR_OTHER_KEYS
	}
	
	public enum KeyCategory {
		/** Key matching the key of the vehicle registered for its transceiver,
		 *  or vehicle key not found among the requested keys */
		RECEIVED,
		/** Active key whose transceiver already has a vehicle with another key */
		PLANNED,
		/** Active key with no vehicle yet for its transceiver */
		AWAITED
	}
	
	/**
	 * Number of user-initialization attempts allowed before retryInstall reports FAILED.
	 */
	private int maxRetries = 3;
	
	/**
	 * Watchdog delay for the state observer: if no state change restarts it within this time, the
	 * install is retried.
	 */
	private int initTimeoutMillis = 30000;
	
	/**
	 * Progress ceiling. Increments that go past it are not reported, and TA_PERSONALIZING reports
	 * this value directly.
	 */
	private static int maxProgress = 90;
	
	/**
	 * Cumulative progress percent. TA_READY_FOR_INSTALLATION sets it to 20, and each installing or
	 * finalizing state adds 5.
	 */
	private int installProgress;
	/**
	 * Attempts made in the current install cycle. retryInitUser increments it; resetInstallParams
	 * and any final notifyInstallationEnded reset it to 0.
	 */
	private int initRetryCount;
	/**
	 * Set once FAILED is reported, and blocks further retryInstall calls until resetInstallParams
	 * or clearRetryFinished clears it.
	 */
	private boolean retryFinished;
	
	/**
	 * Package-visible so UserInitSuccessCallback can clear it before forceInstall, which ignores
	 * calls while this is true.
	 */
	boolean taInstalling;
	private boolean taInstalled;
	/**
	 * True while a user initialization retry is outstanding; a TA_NOT_DEPLOYED state seen in that
	 * time triggers another retry.
	 */
	private boolean userInitPending;
	
	private DelayedAction retryAction;
	private DelayedAction pinCodeAction;
	private DelayedAction stateObserverAction;
	
	private State state = State.NOT_INITIALIZED;
	private State previousState = State.NOT_INITIALIZED;
	
	/**
	 * Kept so classifyKeys can be rerun with null keys against a newer vehicle table.
	 */
	private ArrayList<MIBKey> lastRequestedKeys;
	private Hashtable<KeyCategory, ArrayList<MIBKey>> keysByCategory;

	static String logTag = "MIBTa";
	
	private static MIBTa instance;
	
	private MIBTa() {
		MIBLog.logEnter(logTag);
	}
	
	/**
	 * Creates the shared instance on first use; synchronized so that concurrent first calls do not
	 * create two.
	 */
	static synchronized MIBTa getInstance() {
		if (instance == null) { instance = new MIBTa(); }
		return instance;
	}
	
	/**
	 * Start the state observer job.
	 */
	private void startStateObserver() {
		MIBLog.logEnter(logTag);
		
		// Cancelling first means each call restarts the timeout instead of adding a second
		// observer.
		stopStateObserver();
		MIBLog.logDebug(logTag, "Launch TA state observer");	
		stateObserverAction = new DelayedAction(new Runnable() {
			@Override
			public void run() {
				// The timeout fired with no further state change, so the install is tried again at
				// once.
				retryInstall(true);
			}
		}, initTimeoutMillis);

	}
	
	/**
	 * Creation of MIBException.
	 * @return MIBException
	 */
	private MIBException createFailureException() {
		MIBLog.logEnter(logTag);
		
		LogcatReader reader = LogcatReader.getInstance();
		reader.readLogcat();
		
		ErrorEntry eTaCorrupted = reader.findError(MIBError.Name.TA_CORRUPTED);
		ErrorEntry eNetwork = reader.findError(MIBError.Name.INBLUE_NETWORK_CNX_ERROR);
		ErrorEntry eDebug = reader.findError(MIBError.Name.DEBUGGER_DETECTED);

		// Errors are looked up in the captured logcat. The first match in the order debugger, TA
		// corruption, network wins; otherwise NO_PUSH_RECEIVED is used if the manager is not ready
		// for keys, and TA_INIT_TIMEOUT if it is.
		MIBException mibException = null;
		if(!MIBManager.getInstance().isReadyForKeys()) {
			mibException = new MIBException(MIBError.Name.NO_PUSH_RECEIVED);
		}
		
		
		if (eDebug != null) {
		mibException = new MIBException(eDebug.getName(), eDebug);
		}	

		else if (eTaCorrupted != null) {
			mibException = new MIBException(eTaCorrupted.getName(), eTaCorrupted);
		}
		else if (eNetwork != null) {
			mibException = new MIBException(eNetwork.getName(), eNetwork);
		}
		// if everything is null, then create a exception with 'TA_INIT_TIMEOUT' error
		else if (mibException == null) {
			mibException = new MIBException(MIBError.Name.TA_INIT_TIMEOUT);
		}
		return mibException;
	}
	
	/**
	 * Cancel the pending retry
	 */
	private void cancelRetry() {
		MIBLog.logEnter(logTag);
		if (retryAction != null) {
			MIBLog.logInfo(logTag, "Stop retry initialized user delayed action");
			retryAction.cancel();
		}
	}
	
	/**
	 * Stop the state observer job.
	 */
	private void stopStateObserver() {
		MIBLog.logEnter(logTag);
			
		if (stateObserverAction != null) {
			MIBLog.logDebug(logTag, "Stop TA state observer");	
			stateObserverAction.cancel();
		}
	}
	
	/**
	 * Check if keys still not requested.
	 */
	boolean hasAwaitedKeys() {
		MIBLog.logEnter(logTag);
		
		// Null before the first successful classifyKeys, which counts as no awaited keys.
		ArrayList<MIBKey> alAwait = this.getKeysByCategory(KeyCategory.AWAITED);
		if (alAwait == null) { return false; }
		
		return alAwait.size() > 0;
	}
	
	boolean isRetryFinished() {
		return this.retryFinished;
	}
	
	boolean isInstalling() {
		return this.taInstalling;
	}
	
	void resetInstallParams() {
		MIBLog.logEnter(logTag);
		MIBLog.logDebug(logTag, "Reset ta installation params");
		
		// Starting from zero attempts with retryFinished cleared lets retryInstall run again after
		// an earlier FAILED.
		initRetryCount = 0;
		taInstalling = false;
		clearRetryFinished();
	}
	
	void markRetryFinished() {
		MIBLog.logEnter(logTag);
		
		MIBLog.logDebug(logTag, "setIsTaInstallRetryFinished");
		retryFinished = true;
	}
	
	void installTa() {
		MIBLog.logEnter(logTag);
		MIBLog.logInfo(logTag, "Try to install TA ....");				
		
		// Only uninstallTa clears taInstalled, so installTa does nothing until then.
		if (taInstalled) {
			MIBLog.logInfo(logTag, "TA already installed, nothing to do");
			return;
		}
		
		resetInstallParams();
		// Immediate first attempt; the count is 0, so no RETRY notice is sent.
		retryInstall(true);
	}
	
	void clearRetryFinished() {
		MIBLog.logEnter(logTag);
		
		MIBLog.logDebug(logTag, "unsetIsTaInstallRetryFinished");
		retryFinished = false;
	}
	
	void refreshKeys() {
		MIBManager.getInBlueLib().refreshVirtualKeys();
	}
	
	/**
	 * Sort the last requested keys into received, awaited and planned keys.
	 */
	void classifyKeys(MIBVehicleTable vehicleTable, ArrayList<MIBKey> mibKeys) {
		MIBLog.logEnter(logTag);
		
		if (mibKeys != null) {
			// A null list reuses the previous request, so the categories can be recomputed after
			// the vehicle table changes.
			this.lastRequestedKeys = mibKeys;
		}
	    
		if (lastRequestedKeys == null) {
			MIBLog.logError(logTag, "classifyKeys -> no _lastRequestedKeys");
			return;
		}
		
		// The categories are rebuilt from scratch on each call, so keys from an earlier
		// classification never linger.
		keysByCategory = new Hashtable<KeyCategory, ArrayList<MIBKey>>();
		keysByCategory.put(KeyCategory.RECEIVED, new ArrayList<MIBKey>());
		keysByCategory.put(KeyCategory.AWAITED, new ArrayList<MIBKey>());
		keysByCategory.put(KeyCategory.PLANNED, new ArrayList<MIBKey>());

		// working space
		MIBKey key;
		MIBVehicle vehicle;

		Date now = new Date();

		// filter received keys
		for (int i = 0; i < lastRequestedKeys.size(); i++) {
			
			key = lastRequestedKeys.get(i);

			String vin = key.getTransceiverID();
			// RECEIVED needs a vehicle stored under the key's transceiver ID whose own key has the
			// same computed id; any other key falls through to the suitability test.
			if (vehicleTable.containsKey(vin)){
				String keyId = MIBKey.computeKeyId(key);
				
				vehicle = vehicleTable.get(vin);
				if (vehicle != null && keyId.equals(MIBKey.computeKeyId(vehicle.getMibKey()))) {
					// good key received linked to this vin_code
					keysByCategory.get(KeyCategory.RECEIVED).add(key);
					continue;
				}
			}
			
			// key suitable for future receiption
			if (key.getApiVehicleId() != null
					&& key.getEndDate().compareTo(now) >= 0
					&& key.getStatus() == MIBKey.Status.ACTIVE)
			{
				// Only keys with an API vehicle id, an end date not in the past and ACTIVE status
				// reach here; all other keys are left out of every category. A key goes to PLANNED
				// when MIBVehicle.findVehicle finds a vehicle for its transceiver, and to AWAITED
				// when that returns null.
				if (MIBVehicle.findVehicle(vehicleTable, key.getTransceiverID()) == null) {
					// no vehicle set for this transceiverID => AWAITED
					keysByCategory.get(KeyCategory.AWAITED).add(key);
				} else {
					// vehicle already exist but its different to key => PLANNED
					keysByCategory.get(KeyCategory.PLANNED).add(key);
				}
			}
			/* key not suitable for future reception => is rejected
			 * in this case, the key will not be processed by the TA*/
		}//for
		
		/* collect rejected keys
		 ******************************/
		boolean found;
		
		// search for unreceived keys
		ArrayList<MIBKey> rejectedKeys = new ArrayList<MIBKey>();
		// Each vehicle whose key is not among the received keys is collected, even if that key was
		// never requested, and then added to RECEIVED under a marker id.
		for (MIBVehicle vehicleItem : vehicleTable.getValues()) {

			found = false;
			for (MIBKey receivedKey : keysByCategory.get(KeyCategory.RECEIVED)) {
			
				if (MIBKey.computeKeyId(vehicleItem.getMibKey()).equals(MIBKey.computeKeyId(receivedKey))) {
					found = true;
					break;
				}

			}//for receivedkey
			
			if (!found) {
				// unreceived key detected
				rejectedKeys.add(vehicleItem.getMibKey());
			}
		}//for vehicleItem in vehicleTable
		
		// mark the unreceived keys as not found on the MIB server and add them to the received ones
		for (MIBKey keyRejected : rejectedKeys) {
			// The marker replaces both ids on the vehicle's key object before it is put in
			// RECEIVED.
			keyRejected.setId("not_found_on_mib_server");
			keyRejected.setApiVehicleId("not_found_on_mib_server");
			keysByCategory.get(KeyCategory.RECEIVED).add(keyRejected);
		}
	}
	
	/*
	 * ========================================
	 * 					 GETTER
	 * ========================================
	 */
	
	int getTimeoutMillis() {
		return this.initTimeoutMillis;
	}
	
	/**
	 * Clear TA data in inblue SDK
	 */
	private void clearInblueData(String dataPath) {
		MIBLog.logEnter(logTag);
		MIBLog.logDebug(logTag, "clear all inblue data");
		
		// The paths are relative to dataPath; deleting them removes the inBlue library's stored
		// data so that a later install starts fresh.
		deleteFile(dataPath, "/databases/__TD_StorageDb");
		deleteFile(dataPath, "/databases/__TD_StorageDb-journal");
		deleteFile(dataPath, "/files/tee");
		deleteFile(dataPath, "/files/__TD_Level3");
		deleteFile(dataPath, "/shared_prefs/SpFile.xml");
		deleteFile(dataPath, "/shared_prefs/inblue_sdk_persistent_values.xml");
	}
	
	State mapState(InBlueLib.State iLibState) {
		
		MIBLog.logDebug(logTag, "Current inblue lib state: " + iLibState.name());
		
		// Name-for-name mapping; any library value not listed falls through to UNKNOWN with an
		// error log.
		switch (iLibState) {
		
		case NOT_INITIALIZED: 		return State.NOT_INITIALIZED;
		case INITIALIZING: 			return State.INITIALIZING;
		case TA_NOT_DEPLOYED: 		return State.TA_NOT_DEPLOYED;
		case TA_UPDATING: 			return State.TA_UPDATING;
		case READY: 				return State.READY;
	
		case PIN_CODE_NOT_SET: 		return State.PIN_CODE_NOT_SET;
		case PIN_CODE_BLOCKED: 		return State.PIN_CODE_BLOCKED;
	
		case TA_INSTALLING: 		return State.TA_INSTALLING;
		case PUK_CODE_BLOCKED: 		return State.PUK_CODE_BLOCKED;
	
		case TA_READY_FOR_INSTALLATION: return State.TA_READY_FOR_INSTALLATION;
		case TA_FINALIZING: 			return State.TA_FINALIZING;
		case TA_PERSONALIZING: 			return State.TA_PERSONALIZING;
		}
		MIBLog.logError(logTag, "unknown inblue lib state: " + iLibState.name());
		return State.UNKNOWN;
	}
	
	@Deprecated
	MIBManager.MIBLibState mapLibState(InBlueLib.State iLibState) {

		// Same mapping as mapState but into MIBManager.MIBLibState, which onStateChanged still
		// uses for the listener's state callback.
		switch (iLibState) {
		
		case NOT_INITIALIZED:
			return MIBManager.MIBLibState.NOT_INITIALIZED;
		case INITIALIZING:
			return MIBManager.MIBLibState.INITIALIZING;
		case TA_NOT_DEPLOYED:
			return MIBManager.MIBLibState.TA_NOT_DEPLOYED;
		case TA_UPDATING:
			return MIBManager.MIBLibState.TA_UPDATING;
		case READY:
			return MIBManager.MIBLibState.READY;
	
		case PIN_CODE_NOT_SET:
			return MIBManager.MIBLibState.PIN_CODE_NOT_SET;
		case PIN_CODE_BLOCKED:
			return MIBManager.MIBLibState.PIN_CODE_BLOCKED;
	
		case TA_INSTALLING:
			return MIBManager.MIBLibState.TA_INSTALLING;
		case PUK_CODE_BLOCKED:
			return MIBManager.MIBLibState.PUK_CODE_BLOCKED;
	
		case TA_READY_FOR_INSTALLATION:
			return MIBManager.MIBLibState.TA_READY_FOR_INSTALLATION;
		case TA_FINALIZING:
			return MIBManager.MIBLibState.TA_FINALIZING;
		case TA_PERSONALIZING:
			return MIBManager.MIBLibState.TA_PERSONALIZING;
		}
		MIBLog.logError(logTag, "unknown inblue lib state: " + iLibState.name());
		return MIBManager.MIBLibState.UNKNOWN;
	}
	
	/**
	 * Increase the installation progress status.
	 * @param increase
	 */
	private void increaseInstallProgress(int increase) {
		MIBLog.logEnter(logTag);
		
		// Progress keeps accumulating past maxProgress; only the notification is skipped. For
		// example, 20 plus 5 on TA_INSTALLING reports 25, and then plus 5 on TA_FINALIZING reports
		// 30.
		installProgress += increase;

		if (installProgress > maxProgress) {
			return;
		}

		notifyInstalling(installProgress);
	}
	
	
	/*
	 * Communicate with MIBLIstener
	 */
	
	private void notifyInstalling(int progress) {
		MIBLog.logEnter(logTag);
		
		MIBListener listener = MIBManager.getInstance().getListener();
		// With no listener registered, nothing is reported or logged.
		if (listener != null) {
			listener.onTAInstalling(progress);
			MIBListener.logOnTAInstalling(progress);
		}	
	}
	
	/**
	 * Retry the user initialization, right away or after 2000 ms.
	 */
	private void retryInitUser(boolean immediately) {
		MIBLog.logEnter(logTag);
		
		// Without a key user id, no attempt is made and the counter is not incremented.
		if (MIBHelpers.isNullOrEmpty(MIBManager.getInstance().getKeyUserId())) {
			MIBLog.logError(logTag, "Cannot retry to initialize user, key user id not set. Check you've called initializeUser at least once before.");
			return;
		}
		Runnable retryTask = new InitializeUserRetry(this);
		// Set before the attempt so that a TA_NOT_DEPLOYED reported during it triggers another
		// retry.
		userInitPending = true;
		initRetryCount++;
		
		if (immediately) {
			MIBLog.logInfo(logTag, "Do not wait for retrying user initialisation");
			// Runs the retry on the calling thread.
			retryTask.run();
		} else {
			MIBLog.logInfo(logTag, "Wait " + 2000 + "ms before retrying user initialisation");
			// Any earlier delayed retry is cancelled, so only the newest one is pending.
			cancelRetry();
			retryAction = new DelayedAction(retryTask, 2000);
		}
	}
	
	ArrayList<MIBKey> getKeysByCategory(KeyCategory category) {
		// Null until classifyKeys has run once.
		if (keysByCategory == null) { return null; }
		
		return keysByCategory.get(category);
	}
	
	/*
	 * ========================================
	 * 					 SETTER
	 * ========================================
	 */
	
	void setTimeoutMillis(int millis) {
		MIBLog.logEnter(logTag);
		
		initTimeoutMillis = millis;
	}
	
	/*
	 * ========================================
	 * 					 Other
	 * ========================================
	 */
	
	boolean isInstalled() {
		return this.taInstalled;
	}
	
	/**
	 * Uninstall TA
	 */
	void uninstallTa(String dataPath) {
		MIBLog.logEnter(logTag);
		MIBLog.logDebug(logTag, "uninstall Ta");
		
		// Clearing taInstalled after the data is removed lets a later installTa proceed.
		clearInblueData(dataPath);
		taInstalled = false;
	}
	
	private void deleteFile(String path, String stringToRemove) {
		MIBLog.logEnter(logTag);
		MIBHelpers.deleteFile(path, stringToRemove);
	}
	
	void forceInstall(JSONObject callbackParam) throws MIBException {
		MIBLog.logEnter(logTag);
		MIBLog.logInfo(logTag, "Force TA installation");
		
		// Calls made during an install or after it has completed are ignored, which is why the
		// success callback clears taInstalling first.
		if (taInstalled || taInstalling) {
			MIBLog.logInfo(logTag, "TA is already installed or is installing => ignore force install TA");
			return;
		}
		JSONObject identificationData = updateIdentificationData(callbackParam);	
		
		// The identification data, with the new token when one was given, is handed to the
		// library; the observer then retries if no state change follows within the timeout.
		MIBManager.getInBlueLib().setIdentificationData(identificationData.toString());
		MIBTa.getInstance().startStateObserver();
		
	}
	
	/**
	 * Retry the user initialization unless the max retry count has been reached,
	 * in which case the installation ends as failed.
	 */
	void retryInstall(boolean immediately) {
		MIBLog.logEnter(logTag);
		
		// After FAILED, nothing more happens until resetInstallParams clears the flag.
		if (isRetryFinished()) {
			MIBLog.logInfo(logTag, "Do not retry user initialization, max has been reached.");
			return;
		}
		
		// With maxRetries at 3, attempts run at counts 0, 1 and 2, each raising the count by one;
		// the fourth call sees 3 and reports FAILED.
		if (initRetryCount >= maxRetries) {
			MIBException e = createFailureException();
			// Logcat capture stops once the error has been read from it.
			LogcatReader.getInstance().stop();
			
			MIBLog.logInfo(logTag, "User initialisation tries max count reached or ta corruption suspicion");
			markRetryFinished();
			notifyInstallationEnded(InstallationStatus.FAILED, e);
			
		} else {
			// Every attempt after the first tells the listener that a retry is starting.
			if(initRetryCount > 0) {
				notifyInstallationEnded(InstallationStatus.RETRY, null);
			}
			LogcatReader.getInstance().start();	
			retryInitUser(immediately);
		}

	}
	
	/**
	 * Notify the installation is end with status or new retry are appeared.
	 * @param status
	 * @param error
	 */
	void notifyInstallationEnded(InstallationStatus status, MIBException error) {
		MIBLog.logEnter(logTag);
		
		MIBManager manager = MIBManager.getInstance();
		MIBListener listener = manager.getListener();

		// A final status ends the cycle: the observer is stopped and the counters and flags are
		// reset. retryFinished is left as it is, so retryInstall stays blocked after FAILED.
		if (status != InstallationStatus.RETRY) {
			stopStateObserver();
			userInitPending = false;
			manager.clearRefreshing();
			initRetryCount = 0;
			taInstalling = false;
		}
		if (listener != null)
		{
			listener.onTAInstallationEnded(status, error);
			MIBListener.logOnTAInstallationEnded(status, error);
		}
	}
	
	/**
	 * Put the token of the last initialize response into the identification data.
	 */
	private JSONObject updateIdentificationData(JSONObject callbackParam) throws MIBException {
		MIBLog.logEnter(logTag);
		MIBLog.logInfo(logTag, "Update the identification data  with response data of the last initialize call");
		
		InBlueLib lib = MIBManager.getInBlueLib();
		JSONObject identification;
		try {
			identification = new JSONObject(lib.getIdentificationData());
		
			// With no callback data, the library's current identification data is returned
			// unchanged.
			if (callbackParam == null) {
				MIBLog.logDebug(logTag, "No app initialized performed, nothing to update");
				return identification;
			}
			
			// getJSONObject and getString throw JSONException when sdkData or token is missing,
			// and that becomes JSON_PARSE_ERROR.
			String sdkTokenBase64 = callbackParam.getJSONObject("sdkData").getString("token");
	
			if(MIBHelpers.isNullOrEmpty(sdkTokenBase64)) {
				throw new MIBException(MIBError.Name.INBLUE_SDK_TOKEN_EMPTY);
			}
	
			identification.put("token", sdkTokenBase64);
		} catch (JSONException e) {
			throw new MIBException(MIBError.Name.JSON_PARSE_ERROR, e);
		}

		return identification;
	}
	
	
	/*
	 * ========================================
	 * 				STATE 	
	 * ========================================
	 */
	
	void onStateChanged(InBlueLib.State libState) {
		MIBLog.logEnter(logTag);
		
		MIBManager manager = MIBManager.getInstance();
		InBlueLib lib = MIBManager.getInBlueLib();
		State newState = mapState(libState);
		
		MIBManager.MIBLibState mappedLibState = mapLibState(libState);
		
		// The listener hears only real changes, compared by name. previousState is updated on
		// every call, so a repeated state has itself as the previous one.
		if ( !state.toString().equals(newState.toString()) ) {
			if (manager.getListener() != null) {
				manager.getListener().onStateHasChanged(mappedLibState);
			}
		}
		previousState = state;
		state = newState;
		MIBListener listener = manager.getListener();
		MIBLog.logInfo(logTag, "Current state: " + state.name() + ", previous one: " + previousState.name());
		switch (state) {

		case NOT_INITIALIZED:
		case INITIALIZING: 
		case PIN_CODE_BLOCKED:
		case PUK_CODE_BLOCKED:
			break;
			
		case TA_READY_FOR_INSTALLATION:{
			
			// The action depends on the state being left. A repeat returns early without touching
			// progress, coming from TA_NOT_DEPLOYED only stops the observer, and any state other
			// than NOT_INITIALIZED schedules a delayed retry.
			switch (previousState) {
			case NOT_INITIALIZED:
				taInstalling = false;
				break;
			case TA_NOT_DEPLOYED:
				stopStateObserver();
				break;
			case TA_READY_FOR_INSTALLATION:
				taInstalling = false;
				return;
			default:
				taInstalling = false;
				retryInstall(false);
				break;
			}
			
			if (listener != null) {
				// set 20% to to progress bar
				installProgress = 0;
				increaseInstallProgress(0);
				installProgress = 20;
			}
			break;
		}
		case TA_NOT_DEPLOYED: {
			taInstalling = false;
			// Falling back to not-deployed right after ready-for-install, or while a user init
			// retry is pending, counts as a failed attempt and is retried after the delay.
			// Arriving from other states ends the install with NO_KEY_TO_PROCESS.
			if (previousState == State.TA_READY_FOR_INSTALLATION || userInitPending) {
				stopStateObserver();
				retryInstall(false);
			} else if (previousState != State.TA_NOT_DEPLOYED &&
					previousState != State.NOT_INITIALIZED &&
					previousState != State.TA_NOT_DEPLOYED) {
				notifyInstallationEnded(InstallationStatus.NO_KEY_TO_PROCESS, null);
			}
			break;
		}
		case TA_FINALIZING: {
			// Each in-progress state restarts the watchdog, so only a stall longer than
			// initTimeoutMillis triggers a retry.
			startStateObserver();
			if (listener != null) {
				increaseInstallProgress(5);
			}
			break;
		}
		case TA_INSTALLING: {
			taInstalling = true;
			// Logcat capture starts here so that a later failure can be classified by
			// createFailureException.
			LogcatReader.getInstance().start();
			startStateObserver();
			if (listener != null) {
				increaseInstallProgress(5);	
			}
			break;
		}
		case TA_PERSONALIZING: {
			startStateObserver();
			// Reports the ceiling directly, without changing installProgress.
			notifyInstalling(maxProgress);
			break;
		}
		case PIN_CODE_NOT_SET: {
			startStateObserver();
		
			// Repeated entries replace the pending PIN action instead of stacking them.
			if (pinCodeAction != null) {
				pinCodeAction.cancel();
			}
		
			// The PIN is set after a 3000 ms delay, and the observer keeps running until READY
			// stops it.
			pinCodeAction = new DelayedAction( new Runnable() {
				public void run() {
					lib.setPinCode("000000", "000000");
				}
			}, 3000);
			break;
		}
		case READY: {
			stopStateObserver();
			taInstalling = false;
			MIBVehicle.startUpdateLoop();
			// SUCCESS is reported only when READY follows PIN_CODE_NOT_SET. READY reached from
			// other states still starts vehicle updates and the key refresh.
			if (previousState == State.PIN_CODE_NOT_SET) {
				if (listener != null) {
					listener.onTAInstalling(100);
					MIBListener.logOnTAInstalling(100);
				}
				LogcatReader.getInstance().stop();
				notifyInstallationEnded(InstallationStatus.SUCCESS, null);
			}
			// The ready notifications fire once per installation, until uninstallTa clears
			// taInstalled.
			if (!taInstalled) {
				taInstalled = true;
				manager.notifyReadyToSend();
				if (listener != null) {
					listener.onTAReady();
				}
			}
			manager.addLogContext("TA_VERSION", manager.getTAVersion());
			//launch request keys ask at the end of inBlue init
			new DelayedAction( new Runnable() {
				public void run() {
					refreshKeys();
				}
			}, 2000);
			break;
		}
		case TA_UPDATING: {
			startStateObserver();
			break;
		}
		// Reached by UNKNOWN, which has no case of its own.
		default: {
			MIBLog.logError(logTag, "Unknown MIB TA state");
		}
		}	
	}

}
