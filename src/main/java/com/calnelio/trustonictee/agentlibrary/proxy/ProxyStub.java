/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.calnelio.trustonictee.agentlibrary.proxy;

class ProxyStub { }
