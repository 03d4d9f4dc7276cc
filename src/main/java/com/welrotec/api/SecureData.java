/*
 * Abstract holder for data to be stored, obtained through a builder: fromBytes returns a
 * CryptoSettings.Builder, whose build() yields the SecureData.
 */
package com.welrotec.api;

import com.welrotec.passcode.storage.CryptoSettings;

public abstract class SecureData {

  protected SecureData() {}

  public static Builder fromBytes(byte[] data) {
    return new CryptoSettings.Builder(data);
  }

  public static interface Builder {
    public Builder withSecurityLevel(SecurityLevel level);

    public Builder withOption(String key, Object value);

    public SecureData build();
  }
}
