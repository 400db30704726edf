/*
 * Tells whether a module's project carries a given project facet. Shortcuts for the web and EJB
 * facets are looked up once, when the class loads.
 */
package com.bea.workshop.wls.core.server.internal.util;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.common.project.facet.core.IProjectFacet;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.server.core.IModule;

public class FacetUtil
{
  public static final IProjectFacet FACET_JST_WEB = ProjectFacetsManager.getProjectFacet("jst.web");

  public static final IProjectFacet FACET_JST_EJB = ProjectFacetsManager.getProjectFacet("jst.ejb");

  public static boolean hasWebFacet(IModule module)
  {
    return hasFacet(module, FACET_JST_WEB);
  }

  /** False when the module's project has no faceted project. */
  public static boolean hasFacet(IModule module, IProjectFacet facet)
  {
    try
    {
      // create builds the project's faceted view. Any CoreException it throws counts as the facet
      // being absent, so callers get false instead of an error.
      return ProjectFacetsManager.create(module.getProject()).hasProjectFacet(facet);
    }
    catch (CoreException e)
    {
      return false;
    }
  }
}
