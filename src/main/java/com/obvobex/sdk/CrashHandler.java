package com.obvobex.sdk;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

/**
 * Catches the crashes (uncaught exceptions on every thread) of the app, logs the calling
 * stack, uninstalls the TA when a known corruption tag is found and then forwards the
 * exception to the previous default handler.
 **/
class CrashHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * The handler that was in place before install. Every crash is passed on to it.
	 */
	private static Thread.UncaughtExceptionHandler defaultHandler;
	private static String dataDirPath;


	private CrashHandler(Context context){
		// Static, so the data directory of the most recently constructed handler is the one passed
		// to uninstallTa.
		dataDirPath = MIBHelpers.getDataDirPath(context);
		MIBLog.logDebug("MIBUncaughtExceptionHandler", "Set uncaught exception handler");
	}

	/**
	 * Check if a stack trace contains a tagged cause of corruption
	 * @param aStackTrace The stack trace to be analyzed
	 * @return true is a corruption tag is detected
	 */
	private boolean isTaCorruption(String aStackTrace) {
		// A match is a plain substring test on the dumped stack trace, so any frame of that method
		// counts.
		ArrayList<String> tags = new ArrayList<>();
		tags.add("com.jallazo.inblue.keyring.gto.sdk.taadmin.TaAdmin.notifyProgress");
		for (String tag : tags) {
			if (aStackTrace.contains(tag)) return true;
		}
		return false;
	}

	/**
	 * The method that handles the exception and dumps it.
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		MIBLog.logError("MIBUncaughtExceptionHandler", "App has crashed");
		StringWriter sw = new StringWriter();
		try (PrintWriter pw = new PrintWriter(sw)) {
			ex.printStackTrace(pw);
			pw.close();

			String streamString = sw.toString();
			MIBLog.logError("MIBUncaughtExceptionHandler", "Crashed: " + streamString);
			try {
				handleTaCorruption(streamString);
			} catch (Throwable t) {
				MIBLog.logError("MIBUncaughtExceptionHandler", "Cannot handle TA corruption", t);
			}
			// Forwarding comes last so the dump is logged and the TA cleanup is started before the
			// previous handler runs. On Android that handler normally ends the process.
			defaultHandler.uncaughtException(thread, ex);
		} catch (Exception e) {
			MIBLog.logError("MIBUncaughtExceptionHandler", "Cannot create printWriter", e);
		}
	}

	/**
	 * Used to install the global exception handler for the app.
	 */

	static void install(Context context) {
		// A second call (retryInit) keeps the installed handler, so that the saved previous handler
		// stays the one that was in place before the SDK.
		if (Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler) {
			return;
		}
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context));
	}

	/**
	 * Checks for tagged corruption in the stacktrace, uninstall TAs if required
	 * @param streamString The stack trace to be analyzed
	 */
	private void handleTaCorruption(String streamString) {
		MIBTa ta = MIBTa.getInstance();
		if (isTaCorruption(streamString)) {
			MIBLog.logWarn("MIBUncaughtExceptionHandler", "TA corruption detected in dump.");
			// The uninstall is passed to destroyService as a callback instead of running at once.
			MIBManager.destroyService(new Runnable() {
				@Override
				public void run() {
					ta.uninstallTa(dataDirPath);
				}
			});

		}
	}
}
