/*
 * Declares an empty package-private interface with no members.
 */
package com.welrotec.common.securekeypad.view;

interface KeypadElement {
}
