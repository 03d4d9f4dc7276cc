/*
 * Declares an empty interface with no members, visible only inside this config package.
 */
package com.welrotec.common.securekeypad.config;

interface KeypadOptions{
}
