/*
 * Base for list rows; getType reports TYPE_HEADER or TYPE_ELEMENT.
 */
package com.caltelix.mia.adapters.items;

public abstract class GroupListItem {
    public abstract int getType();

    public static final int TYPE_HEADER = 1;
    public static final int TYPE_ELEMENT = 0;
}
