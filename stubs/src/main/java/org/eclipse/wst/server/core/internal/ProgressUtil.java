/*
 * Stand-in for the IDE's server framework (runs only inside a running IDE): hands on to the real
 * SubProgressMonitor of equinox common.
 */
package org.eclipse.wst.server.core.internal;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public final class ProgressUtil {

    private ProgressUtil() {
    }

    public static IProgressMonitor getSubMonitorFor(IProgressMonitor monitor, int ticks) {
        if (monitor == null)
            return new NullProgressMonitor();
        return new SubProgressMonitor(monitor, ticks);
    }
}
