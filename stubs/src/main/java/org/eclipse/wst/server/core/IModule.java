/*
 * Stand-in for the IDE's server framework (runs only inside a running IDE): a module, that is a
 * project the server publishes.
 */
package org.eclipse.wst.server.core;

import org.eclipse.core.resources.IProject;

public interface IModule {

    String getName();

    IProject getProject();
}
