/*
 * Declares a session handler contract: a support check, a version, a start call taking a
 * Notification, URL and timeout, and an error code getter.
 */
package com.welrotec.teecompatibility.bsa;

import com.calnelio.tee.agentlibrary.proxy.Notification;

public abstract interface SessionHandler {
  public abstract boolean isSupported();
  public abstract int getVersion();
  public abstract boolean start(Notification notification, String url, int timeout);
  public abstract int getErrorCode();
}
