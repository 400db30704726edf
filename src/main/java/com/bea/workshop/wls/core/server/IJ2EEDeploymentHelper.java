/*
 * Contract for putting modules on a WebLogic server and asking it what it holds. initialize takes
 * the server to work against, and the tests call it before driving the helper directly.
 * deployStart and deployFinish take only a monitor, while the deploy, redeploy and undeploy calls
 * act on single modules or on one generated EAR. The other methods query the server or a domain
 * folder.
 */
package com.bea.workshop.wls.core.server;

import com.bea.workshop.wls.core.server.internal.WeblogicServer;
import com.bea.workshop.wls.core.server.model.IWeblogicModule;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.wst.server.core.internal.Server;

/**
 * Publishes modules to a WebLogic server and reads what it holds.
 */
public interface IJ2EEDeploymentHelper
{
  void initialize(WeblogicServer server);

  void deployStart(IProgressMonitor monitor) throws CoreException;

  void deployFinish(IProgressMonitor monitor);

  void distributeAndStart(IWeblogicModule module, IProgressMonitor monitor) throws CoreException;

  void deploy(IWeblogicModule module, IProgressMonitor monitor) throws CoreException;

  void deployAutoGenerateEarApplication(Server server, List<IWeblogicModule> modules, IProgressMonitor monitor)
      throws CoreException;

  void redeploy(IWeblogicModule module, IProgressMonitor monitor) throws CoreException;

  /**
   * The tests expect true after a deployed module is removed and false for a name the server does
   * not hold.
   */
  boolean undeploy(IWeblogicModule module, IProgressMonitor monitor) throws CoreException;

  boolean undeploy(String moduleName, IProgressMonitor monitor) throws CoreException;

  /**
   * Returns its result as a status code instead of throwing, and PublishJobsTest pairs each kind
   * of mismatch with its code.
   */
  IStatus validateRemote(WeblogicServer server);

  String[] getModules(IProgressMonitor monitor) throws CoreException;

  String getAvailableModuleNames(IProgressMonitor monitor) throws CoreException;

  /**
   * The tests expect a CoreException whose message names serverName when it is not the domain's
   * server.
   */
  String getAdminUsername(String path, String serverName) throws CoreException;

  String getAdminPassword(String path, String serverName) throws CoreException;
}
