/*
 * Stand-in for the IDE's project object: holds the name and folder the host gives it; getAdapter
 * is PlatformObject's, which asks the real adapter manager of equinox common.
 */
package org.eclipse.core.internal.resources;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.PlatformObject;

public class Project extends PlatformObject implements IProject {

    private final String name;

    private final IPath location;

    public Project(String name, IPath location) {
        this.name = name;
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public IPath getLocation() {
        return location;
    }
}
