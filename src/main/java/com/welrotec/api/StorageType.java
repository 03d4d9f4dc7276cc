package com.welrotec.api;

/**
 * 
 * StorageType defines which type of storage to use.
 */
public enum StorageType {
  /**
   * Passed to StorageFactory.createStorage to choose which storage is built.
   */
  STANDARD, CONFIDENTIAL, SECRET
}
