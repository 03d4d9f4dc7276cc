/*
 * Package-private marker interface with no methods, so implementers must provide nothing.
 */
package com.welrotec.common.securekeypad.uihandler;

interface UiCallback {

}
