/*
 * Stand-in for the IDE's faceted project framework (runs only inside a running IDE): the facets
 * and primary runtime the host gives a project.
 */
package org.eclipse.wst.common.project.facet.core;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntime;

public interface IFacetedProject {

    boolean hasProjectFacet(IProjectFacet facet);

    IRuntime getPrimaryRuntime();

    void installProjectFacet(IProjectFacet facet, Object config, IProgressMonitor monitor);

    void setPrimaryRuntime(IRuntime runtime, IProgressMonitor monitor);
}
