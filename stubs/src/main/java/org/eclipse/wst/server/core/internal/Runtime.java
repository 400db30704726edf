/*
 * Stand-in for the IDE's server framework (runs only inside a running IDE): a server runtime with
 * the id, folder, attributes and delegate the host gives it.
 */
package org.eclipse.wst.server.core.internal;

import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.server.core.IRuntime;

public class Runtime extends Base implements IRuntime {

    private final String id;

    private final IPath location;

    public Runtime(String id, IPath location) {
        this.id = id;
        this.location = location;
    }

    public String getId() {
        return id;
    }

    public IPath getLocation() {
        return location;
    }
}
