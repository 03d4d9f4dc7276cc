package com.welrotec.api.source;

/**
 * The application's package data that will be used in generating the derived key.
 */
public interface PackageSource {
  /**
   * Provides an application unique package data that will be used in generating the derived key.
   *
   * @return the package data of the application with this library.
   */
  byte[] getPackageBytes();
}
