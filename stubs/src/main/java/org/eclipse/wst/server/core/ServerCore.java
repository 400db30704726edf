/*
 * Stand-in for the IDE's server framework (runs only inside a running IDE): the runtimes the host
 * has defined, by id.
 */
package org.eclipse.wst.server.core;

import java.util.HashMap;
import java.util.Map;

public final class ServerCore {

    private static final Map<String, IRuntime> RUNTIMES = new HashMap<String, IRuntime>();

    private ServerCore() {
    }

    public static synchronized void addRuntime(IRuntime runtime) {
        RUNTIMES.put(runtime.getId(), runtime);
    }

    public static synchronized IRuntime findRuntime(String id) {
        return RUNTIMES.get(id);
    }
}
