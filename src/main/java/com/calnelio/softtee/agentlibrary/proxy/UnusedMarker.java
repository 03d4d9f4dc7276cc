/*
 * Declares an empty package-private class with no members.
 */
package com.calnelio.softtee.agentlibrary.proxy;

class UnusedMarker {

}
