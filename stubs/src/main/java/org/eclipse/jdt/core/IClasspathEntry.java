/*
 * Stand-in for the IDE's Java model (runs only inside a running IDE): a classpath entry.
 */
package org.eclipse.jdt.core;

import org.eclipse.core.runtime.IPath;

public interface IClasspathEntry {

    int CPE_LIBRARY = 1;

    int getEntryKind();

    IPath getPath();
}
