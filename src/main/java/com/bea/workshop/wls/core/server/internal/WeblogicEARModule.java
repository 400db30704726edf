/*
 * EAR module whose child modules are fixed at construction and returned unchanged, in place of the
 * base class's empty array.
 */
package com.bea.workshop.wls.core.server.internal;

import com.bea.workshop.wls.core.server.model.IWeblogicModule;

import org.eclipse.wst.server.core.IModule;

/**
 * An EAR with its web and EJB modules.
 */
public class WeblogicEARModule extends WeblogicModule {

    private final IWeblogicModule[] children;

    public WeblogicEARModule(IModule module, IWeblogicModule[] children) {
        super(module);
        this.children = children;
    }

    public IWeblogicModule[] getChildModules() {
        return children;
    }
}
