package com.welrotec.api;

/**
 * Security levels that can be set on SecureData.
 */
public enum SecurityLevel {
  /**
   * Ordinals follow declaration order. If they are compared or persisted, append new levels at the
   * end.
   */
  LOW, MEDIUM, HIGH
}
