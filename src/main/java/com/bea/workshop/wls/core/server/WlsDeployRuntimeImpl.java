/*
 * Supplies the WebLogic runtime's deployment helper, EJB helper and JSP compiler, and each getter
 * builds a new instance on every call.
 */
package com.bea.workshop.wls.core.server;

import com.bea.workshop.wls.core.server.internal.WlsJ2EEDeploymentHelper;

public class WlsDeployRuntimeImpl implements IWlsDeployRuntime
{
	 public IJ2EEDeploymentHelper getJ2EEDeploymentHelper()
     {
		 return new WlsJ2EEDeploymentHelper();
     }
     
	 public IEJBHelper getEJBHelper()
    {
      return new EJBHelper();
    }
	  
     public IJspCompiler getJspCompiler()
     {
       return new WlsJspCompilerImpl();
     }
}
