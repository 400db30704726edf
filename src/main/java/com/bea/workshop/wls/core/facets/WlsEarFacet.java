package com.bea.workshop.wls.core.facets;

import org.eclipse.wst.common.project.facet.core.IProjectFacet;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

/**
 * The facet of a WebLogic EAR project, whose library references come from its
 * META-INF/weblogic-application.xml.
 */
public class WlsEarFacet
{
  public static final String ID = "wls.ear";

  public static final IProjectFacet FACET = ProjectFacetsManager.getProjectFacet(ID);
}
