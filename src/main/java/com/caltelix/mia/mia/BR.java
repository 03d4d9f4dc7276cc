/*
 * Gives the binding variable names fixed integer ids from 0 to 12; InnerBrLookup in
 * DataBinderMapperImpl maps these same numbers back to the same names, so the two must change
 * together.
 */
package com.caltelix.mia.mia;

public class BR {
  public static final int _all = 0;

  public static final int card = 1;

  public static final int cardMeta = 2;

  public static final int channel = 3;

  public static final int channel2 = 4;

  public static final int colorPair = 5;

  public static final int eventHandler = 6;

  public static final int headerItem = 7;

  public static final int isConnected = 8;

  public static final int isFavorite = 9;

  public static final int locationListener = 10;

  public static final int report = 11;

  public static final int resource = 12;
}
