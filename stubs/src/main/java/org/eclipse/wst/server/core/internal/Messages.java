/*
 * Stand-in for the IDE's server framework messages (runs only inside a running IDE).
 */
package org.eclipse.wst.server.core.internal;

public final class Messages {

    public static String publishingModule = "Publishing {0}...";

    private Messages() {
    }
}
