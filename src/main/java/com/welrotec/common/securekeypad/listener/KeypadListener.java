/*
 * Declares an empty package-private interface with no methods, visible only within this package.
 */
package com.welrotec.common.securekeypad.listener;

interface KeypadListener {
}
