/*
 * Builds class loaders over the jars in the server/lib folder of a project's primary runtime and
 * hands them out through the Eclipse adapter mechanism. CorePlugin.start registers the factory for
 * IProject, so adapting a project to WlsRuntimeClassLoader calls getAdapter. That goes from the
 * project's facets to its primary runtime name, looks the runtime up in ServerCore and lists its
 * jars. A new loader is made on every request, and failures give null rather than an exception.
 */
package com.bea.workshop.wls.core;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.ServerCore;

/**
 * A class loader over the jars of a project's WebLogic runtime, those in its server/lib folder.
 */
public class WlsRuntimeClassLoader extends URLClassLoader
{
  public static final String LIB_FOLDER = "server/lib";

  public WlsRuntimeClassLoader(URL[] urls)
  {
    // URLClassLoader asks this parent first, so classes the plug-in itself sees take precedence
    // over the runtime jars.
    super(urls, WlsRuntimeClassLoader.class.getClassLoader());
  }

  /**
   * Adapts a project to the class loader of its primary runtime; null when the project has no
   * runtime the server tooling knows.
   */
  public static class Factory implements IAdapterFactory
  {
    public Object getAdapter(Object adaptableObject, Class adapterType)
    {
      if (adapterType != WlsRuntimeClassLoader.class || !(adaptableObject instanceof IProject))
      {
        return null;
      }
      try
      {
        IFacetedProject facetedProject = ProjectFacetsManager.create((IProject) adaptableObject);
        if (facetedProject == null || facetedProject.getPrimaryRuntime() == null)
        {
          return null;
        }
        IRuntime runtime = ServerCore.findRuntime(facetedProject.getPrimaryRuntime().getName());
        if (runtime == null)
        {
          return null;
        }
        List<URL> urls = new ArrayList<URL>();
        // A missing server/lib folder makes listFiles return null, which yields a loader with no
        // URLs, not null.
        File[] jars = runtime.getLocation().append(LIB_FOLDER).toFile().listFiles();
        for (int i = 0; jars != null && i < jars.length; i++)
        {
          // Only files ending in lowercase ".jar" directly in the folder are taken; subfolders are
          // not searched.
          if (jars[i].getName().endsWith(".jar"))
          {
            urls.add(jars[i].toURI().toURL());
          }
        }
        return new WlsRuntimeClassLoader(urls.toArray(new URL[urls.size()]));
      }
      catch (CoreException e)
      {
        return null;
      }
      catch (MalformedURLException e)
      {
        return null;
      }
    }

    public Class[] getAdapterList()
    {
      return new Class[] { WlsRuntimeClassLoader.class };
    }
  }
}
