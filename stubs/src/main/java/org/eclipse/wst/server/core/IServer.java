/*
 * Stand-in for the IDE's server framework (runs only inside a running IDE): a server.
 */
package org.eclipse.wst.server.core;

public interface IServer {

    String getName();
}
