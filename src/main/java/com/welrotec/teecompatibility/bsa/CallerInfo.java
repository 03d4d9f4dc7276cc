/*
 * Holds a caller's pid and identifying bytes, both passed through ByteArrays.copyBytes on the way
 * in and out. BsaConnection sends the bytes hex-encoded in a request header, and getUid reports
 * this process's uid.
 */
package com.welrotec.teecompatibility.bsa;

import android.os.Process;

import com.calnelio.tee.agentlibrary.util.ByteArrays;

class CallerInfo
{
  private final int pid;
  private final byte[] data;
  
  CallerInfo(byte[] data, int pid)
  {
    this.data = ByteArrays.copyBytes(data);
    this.pid = pid;
  }
  
  int getPid()
  {
    return this.pid;
  }
  
  byte[] getBytes()
  {
    return ByteArrays.copyBytes(this.data);
  }
  
  static int getUid()
  {
    return Process.myUid();
  }
}
