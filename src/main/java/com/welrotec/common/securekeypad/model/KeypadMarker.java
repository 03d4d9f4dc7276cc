package com.welrotec.common.securekeypad.model;

/**
 * Marker interface of the keypad model package.
 */
interface KeypadMarker {
}
