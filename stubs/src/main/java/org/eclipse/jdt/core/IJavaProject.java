/*
 * Stand-in for the IDE's Java model (runs only inside a running IDE): a Java project holding the
 * classpath and output folder the host gives it.
 */
package org.eclipse.jdt.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IJavaProject {

    IProject getProject();

    /** Workspace-relative, its first segment the project's name, as in the IDE. */
    IPath getOutputLocation();

    IClasspathEntry[] getResolvedClasspath(boolean ignoreUnresolvedEntry);

    void setRawClasspath(IClasspathEntry[] entries, IPath outputLocation, IProgressMonitor monitor);
}
