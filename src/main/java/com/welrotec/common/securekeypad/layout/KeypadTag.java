/*
 * Declares an empty interface with no members, visible only inside this layout package.
 */
package com.welrotec.common.securekeypad.layout;

interface KeypadTag{

}
