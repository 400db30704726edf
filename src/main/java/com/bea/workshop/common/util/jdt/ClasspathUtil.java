package com.bea.workshop.common.util.jdt;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;

public class ClasspathUtil
{
  /**
   * The absolute paths of the project's output folder and of its library entries, in that order.
   * Workspace paths, whose first segment is the project's name, are resolved against its folder.
   */
  public static List<IPath> createClasspath(IJavaProject javaProject) throws CoreException
  {
    List<IPath> paths = new ArrayList<IPath>();
    if (javaProject.getOutputLocation() != null)
    {
      paths.add(toAbsolute(javaProject, javaProject.getOutputLocation()));
    }
    for (IClasspathEntry entry : javaProject.getResolvedClasspath(true))
    {
      if (entry.getEntryKind() == IClasspathEntry.CPE_LIBRARY)
      {
        paths.add(toAbsolute(javaProject, entry.getPath()));
      }
    }
    return paths;
  }

  private static IPath toAbsolute(IJavaProject javaProject, IPath path)
  {
    String projectName = javaProject.getProject().getName();
    if (path.segmentCount() > 0 && path.segment(0).equals(projectName))
    {
      return javaProject.getProject().getLocation().append(path.removeFirstSegments(1));
    }
    return path;
  }
}
