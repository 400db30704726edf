/*
 * Stand-in for the IDE's faceted project framework (runs only inside a running IDE): one faceted
 * project per project and one facet per id, kept as long as the JVM runs.
 */
package org.eclipse.wst.common.project.facet.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntime;

public final class ProjectFacetsManager {

    private static final Map<String, IProjectFacet> FACETS = new HashMap<String, IProjectFacet>();

    private static final Map<IProject, IFacetedProject> PROJECTS = new HashMap<IProject, IFacetedProject>();

    private ProjectFacetsManager() {
    }

    /**
     * Any id gets a facet here, made on first request, whereas the IDE throws
     * IllegalArgumentException for an id with no registered facet.
     */
    public static synchronized IProjectFacet getProjectFacet(final String id) {
        IProjectFacet facet = FACETS.get(id);
        if (facet == null) {
            facet = new IProjectFacet() {
                public String getId() {
                    return id;
                }
            };
            FACETS.put(id, facet);
        }
        return facet;
    }

    /**
     * Any project gets a faceted project here, whereas the IDE returns null for a project that is
     * not faceted.
     */
    public static synchronized IFacetedProject create(IProject project) throws CoreException {
        IFacetedProject faceted = PROJECTS.get(project);
        if (faceted == null) {
            faceted = new IFacetedProject() {
                private final Set<IProjectFacet> facets = new HashSet<IProjectFacet>();

                private IRuntime primary;

                public boolean hasProjectFacet(IProjectFacet facet) {
                    return facets.contains(facet);
                }

                public IRuntime getPrimaryRuntime() {
                    return primary;
                }

                public void installProjectFacet(IProjectFacet facet, Object config, IProgressMonitor monitor) {
                    facets.add(facet);
                }

                public void setPrimaryRuntime(IRuntime runtime, IProgressMonitor monitor) {
                    primary = runtime;
                }
            };
            PROJECTS.put(project, faceted);
        }
        return faceted;
    }
}
