/*
 * Wraps a server framework module for publishing. The deploy name is the module's name, and the
 * deployment path is its project's location on disk. Two flags record whether the module must be
 * redeployed and whether that redeploy must be full. Both start false and change only together,
 * through setRedeploy.
 */
package com.bea.workshop.wls.core.server.internal;

import com.bea.workshop.wls.core.server.model.IWeblogicDeployableModule;
import com.bea.workshop.wls.core.server.model.IWeblogicModule;

import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.server.core.IModule;

/**
 * A module published under its name from its project's folder. The server framework sets what
 * changed since the last publish.
 */
public class WeblogicModule implements IWeblogicModule, IWeblogicDeployableModule {

    private final IModule module;

    private boolean redeploy;

    private boolean fullRedeploy;

    public WeblogicModule(IModule module) {
        this.module = module;
    }

    public String getDeployName() {
        return module.getName();
    }

    public IModule getModule() {
        return module;
    }

    /**
     * A plain module has no children, and a new empty array is built on each call.
     */
    public IWeblogicModule[] getChildModules() {
        return new IWeblogicModule[0];
    }

    public boolean redeploy() {
        return redeploy;
    }

    public boolean fullRedeploy() {
        return fullRedeploy;
    }

    public void setRedeploy(boolean redeploy, boolean fullRedeploy) {
        this.redeploy = redeploy;
        this.fullRedeploy = fullRedeploy;
    }

    public IPath getDeploymentPath() {
        return module.getProject().getLocation();
    }
}
