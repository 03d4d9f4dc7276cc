/*
 * Stand-in for the Root PA service's trustlet state (com.c.b.e.c, outside code that can't be had). The project's
 * code only carries it from the service into its own Trustlet structure.
 */
package com.c.b.e.c;

public class BasicStatus {
}
