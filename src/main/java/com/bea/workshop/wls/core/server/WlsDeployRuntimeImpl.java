package com.bea.workshop.wls.core.server;

import com.bea.workshop.wls.core.server.internal.WlsJ2EEDeploymentHelper;

/**
 * Every getter builds a new instance, so nothing is cached or shared between calls.
 */
public class WlsDeployRuntimeImpl implements IWlsDeployRuntime
{
	 public IJ2EEDeploymentHelper getJ2EEDeploymentHelper()
     {
		 WlsJ2EEDeploymentHelper dph = null;
		 dph = new WlsJ2EEDeploymentHelper();
		 return dph;
     }
     
	 public IEJBHelper getEJBHelper()
    {
      EJBHelper h = null;
	    h = new EJBHelper();
	    
      return h;
    }
	  
     public IJspCompiler getJspCompiler()
     {
       WlsJspCompilerImpl h = new WlsJspCompilerImpl();
       return h;
     }
}
