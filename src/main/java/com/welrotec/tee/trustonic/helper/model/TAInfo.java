/*
 * Accessors for an spid, a UUID and binaries, implemented by the basic info class.
 */
package com.welrotec.tee.trustonic.helper.model;

import java.util.UUID;

public interface TAInfo {
    int getSpid();
    void setSpid(int spid);
    byte[] getBinaries();
    UUID getUuid();
    void setUuid(UUID uuid);
    void setBinaries(byte[] binaries);
}
