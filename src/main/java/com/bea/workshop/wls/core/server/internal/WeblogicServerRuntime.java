package com.bea.workshop.wls.core.server.internal;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.wst.server.core.internal.Runtime;

/**
 * The runtime delegate: the JDK that the WebLogic runtime was given, or the one running the IDE.
 */
public class WeblogicServerRuntime {

    public static final String ATTR_VM_LOCATION = "vmLocation";

    private final Runtime runtime;

    public WeblogicServerRuntime(Runtime runtime) {
        this.runtime = runtime;
    }

    public IPath getVMLocation() {
        return new Path(runtime.getAttribute(ATTR_VM_LOCATION, System.getProperty("java.home")));
    }
}
