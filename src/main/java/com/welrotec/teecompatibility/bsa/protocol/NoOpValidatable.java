/*
 * Implements validate as an empty method, so checking it always succeeds.
 */
package com.welrotec.teecompatibility.bsa.protocol;

public class NoOpValidatable
  implements Validatable
{
  public void validate() {}
}
