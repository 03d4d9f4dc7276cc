/*
 * Declares a package-private class with no fields or methods.
 */
package com.welrotec.teecompatibility.bsa;

class EmptyHolder {
  
}
