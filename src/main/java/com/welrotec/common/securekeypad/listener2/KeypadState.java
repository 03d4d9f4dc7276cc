/*
 * Declares an empty interface with no members, visible only inside this listener2 package.
 */
package com.welrotec.common.securekeypad.listener2;

interface KeypadState{

}
