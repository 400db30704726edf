package com.bea.workshop.wls.core.server.model;

import org.eclipse.wst.server.core.IModule;

/**
 * A module as the WebLogic server publishes it, with what changed since the last publish.
 */
public interface IWeblogicModule
{
  /** The application name on the server. */
  String getDeployName();

  IModule getModule();

  IWeblogicModule[] getChildModules();

  /** True when the module changed and must be redeployed. */
  boolean redeploy();

  /** True when an application must be undeployed and deployed again as a whole. */
  boolean fullRedeploy();
}
