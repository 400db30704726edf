/*
 * Stand-in for the IDE's server framework (runs only inside a running IDE): a server runtime, an
 * installation folder, with the delegate the plug-in contributes for it.
 */
package org.eclipse.wst.server.core;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IRuntime {

    String getId();

    IPath getLocation();

    Object loadAdapter(Class adapter, IProgressMonitor monitor);
}
