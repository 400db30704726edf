package com.bea.workshop.wls.core.server.model;

import org.eclipse.core.runtime.IPath;

/**
 * A module that is published from a folder of its own.
 */
public interface IWeblogicDeployableModule
{
  IPath getDeploymentPath();
}
