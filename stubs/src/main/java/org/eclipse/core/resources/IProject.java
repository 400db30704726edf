/*
 * Stand-in for the IDE's workspace project, which exists only inside a running IDE: the members
 * the plug-in calls. getAdapter goes through the real adapter manager (see internal Project).
 */
package org.eclipse.core.resources;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;

public interface IProject extends IAdaptable {

    String getName();

    /** The project's folder on disk. */
    IPath getLocation();
}
