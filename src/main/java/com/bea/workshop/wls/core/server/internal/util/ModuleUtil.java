/*
 * Classifies a module as EJB when its project has the jst.ejb facet.
 */
package com.bea.workshop.wls.core.server.internal.util;

import org.eclipse.wst.server.core.IModule;

public class ModuleUtil
{
  public static boolean isEJBModule(IModule module)
  {
    return FacetUtil.hasFacet(module, FacetUtil.FACET_JST_EJB);
  }
}
