/*
 * Stand-in for the IDE's faceted project framework (runs only inside a running IDE): a facet.
 */
package org.eclipse.wst.common.project.facet.core;

public interface IProjectFacet {

    String getId();
}
