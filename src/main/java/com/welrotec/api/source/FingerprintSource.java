package com.welrotec.api.source;

/**
 * The application's fingerprint data in bytes that will represent a unique data.
 */
public interface FingerprintSource {

  /**
   * Provides an application unique device data that will be used in generating the derived key.
   *
   * @return the fingerprint data in bytes that will be used as application unique key.
   */
  byte[] getFingerprint();
}
