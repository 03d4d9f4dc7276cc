/*
 * Holds package-wide numeric settings and three 15-byte seed arrays as implicit interface
 * constants.
 */
package com.welrotec.passcode.storage;

interface StorageConstants {

  int SALT_LENGTH = 2000;

  int ITERATION_COUNT = 8000;

  int FLAG_ONE = 1;

  byte[] SEED_A = new byte[15];

  byte[] SEED_B = new byte[15];

  byte[] SEED_C = new byte[15];

  int FLAG_TWO = 1;

  int TIMEOUT_MS = 5000;

}
