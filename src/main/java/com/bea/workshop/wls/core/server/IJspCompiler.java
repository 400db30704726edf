/*
 * Contract for precompiling an archive's JSPs: it returns the compiler's exit code and keeps its
 * output to read afterwards.
 */
package com.bea.workshop.wls.core.server;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IJspCompiler
{
  int compile(IProject project, File archiveFile, IProgressMonitor monitor);

  String getCompilerOutputMessage();
}
