/*
 * Declares the validate check that protocol messages run, which throws BsaException on failure.
 */
package com.welrotec.teecompatibility.bsa.protocol;

import com.welrotec.teecompatibility.bsa.BsaException;

abstract interface Validatable
{
  public abstract void validate()
    throws BsaException;
  
}
