package com.bea.workshop.wls.core.server;

/**
 * What the server tooling asks of a WebLogic runtime.
 */
public interface IWlsDeployRuntime
{
  IJ2EEDeploymentHelper getJ2EEDeploymentHelper();

  IEJBHelper getEJBHelper();

  IJspCompiler getJspCompiler();
}
