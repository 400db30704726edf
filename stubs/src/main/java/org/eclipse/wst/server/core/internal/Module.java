/*
 * Stand-in for the IDE's server framework (runs only inside a running IDE): a module made from a
 * project, named like it.
 */
package org.eclipse.wst.server.core.internal;

import org.eclipse.core.resources.IProject;
import org.eclipse.wst.server.core.IModule;

public class Module implements IModule {

    private final IProject project;

    public Module(IProject project) {
        this.project = project;
    }

    public String getName() {
        return project.getName();
    }

    public IProject getProject() {
        return project;
    }
}
