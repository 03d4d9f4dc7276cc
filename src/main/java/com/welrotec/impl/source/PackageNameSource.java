/*
 * Supplies the application's package name as bytes through one lazily created shared instance,
 * reading the context from StorageContext on each call.
 */
package com.welrotec.impl.source;

import android.content.Context;

import com.welrotec.api.StorageContext;
import com.welrotec.api.source.PackageSource;

public final class PackageNameSource implements PackageSource {
  private static PackageNameSource instance;

  public static synchronized PackageNameSource getInstance() {
    if (instance == null) {
      instance = new PackageNameSource();
    }
    return instance;
  }

  @Override
  public byte[] getPackageBytes() {

    return readPackageName();
  }

  private byte[] readPackageName() {
    byte[] packageName = null;
    Context context;
    context = StorageContext.getInstance().getContext();
    // getBytes uses the platform default charset, and StorageContext must already be configured or
    // getInstance throws IllegalStateException.
    packageName = context.getPackageName().getBytes();

    return packageName;
  }
}
