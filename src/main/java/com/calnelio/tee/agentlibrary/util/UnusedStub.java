/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.calnelio.tee.agentlibrary.util;

class UnusedStub { }
