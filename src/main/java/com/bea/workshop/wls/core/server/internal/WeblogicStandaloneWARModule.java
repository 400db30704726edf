package com.bea.workshop.wls.core.server.internal;

import org.eclipse.wst.server.core.IModule;

/**
 * A web module published on its own, outside any EAR.
 */
public class WeblogicStandaloneWARModule extends WeblogicModule {

    public WeblogicStandaloneWARModule(IModule module) {
        super(module);
    }
}
