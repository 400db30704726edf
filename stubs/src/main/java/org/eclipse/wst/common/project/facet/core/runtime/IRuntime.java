/*
 * Stand-in for the IDE's faceted project framework (runs only inside a running IDE): a project's
 * target runtime, named like the server runtime it stands for.
 */
package org.eclipse.wst.common.project.facet.core.runtime;

public interface IRuntime {

    String getName();
}
