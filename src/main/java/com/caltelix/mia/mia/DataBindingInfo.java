/*
 * Declares an empty public class with no members.
 */
package com.caltelix.mia.mia;

public class DataBindingInfo {}
