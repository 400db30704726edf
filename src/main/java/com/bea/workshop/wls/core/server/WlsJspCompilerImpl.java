/*
 * Precompiles a project's archive by running weblogic.appc in a separate Java process. compile
 * joins the project's build classpath with the runtime class loader's URLs. constructAppcCommand
 * turns these, plus the classpaths of library modules referenced by EAR or web projects, into a
 * command line. The process runs in the archive's directory. Listeners on its output and error
 * streams advance the progress monitor, echo each chunk to standard output and collect it into
 * message, which getCompilerOutputMessage returns afterwards.
 */
package com.bea.workshop.wls.core.server;

import com.bea.workshop.common.util.jdt.ClasspathUtil;
import com.bea.workshop.wls.core.WlsRuntimeClassLoader;
import com.bea.workshop.wls.core.facets.WlsEarFacet;
import com.bea.workshop.wls.core.j2eelib.ClasspathEntry;
import com.bea.workshop.wls.core.j2eelib.LibraryModule;
import com.bea.workshop.wls.core.j2eelib.LibraryModuleRef;
import com.bea.workshop.wls.core.j2eelib.LibraryModulesSvc;
import com.bea.workshop.wls.core.server.internal.WeblogicServerRuntime;
import com.bea.workshop.wls.core.server.internal.util.FacetUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.IStreamListener;
import org.eclipse.debug.core.model.IStreamMonitor;
import org.eclipse.debug.internal.core.StreamsProxy;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntime;
import org.eclipse.wst.server.core.ServerCore;

public class WlsJspCompilerImpl
implements IJspCompiler
{
  /**
   * Returns -1 if the process wrote anything to stderr or could not be run, otherwise 0. Resets
   * message on each call, and monitor must not be null.
   */
  public int compile(final IProject project, final File archiveFile, IProgressMonitor monitor)
  {
    int ret = 0;
    message = new StringBuffer();
    try
    {
      // Build classpath entries that cannot be turned into URLs are skipped without notice.
      final List<URL>classPathUrls =new ArrayList<URL>();
      IJavaProject javaProject = JavaCore.create(project);
      List<IPath> cp = ClasspathUtil.createClasspath(javaProject);
      for(IPath path : cp)
      {
        try
        {
          File f = path.toFile();
          URL u = f.toURL();
          classPathUrls.add(u);
        }
        catch(MalformedURLException mfe)
        {
         
        }
      }
      
      // If the project does not adapt to WlsRuntimeClassLoader, loader is null and the resulting
      // exception is caught below, so compile returns -1.
      WlsRuntimeClassLoader loader =
        (WlsRuntimeClassLoader) project.getAdapter(WlsRuntimeClassLoader.class);


      URL[]rtUrls =loader.getURLs();

      // Project entries come first, then runtime entries, and that order becomes the appc
      // classpath order. Example: 3 project and 5 runtime URLs give 8 slots, with runtime URLs at
      // indices 3 to 7, because n has already counted the first loop.
      URL[]urls =new URL[classPathUrls.size() +rtUrls.length];
      int n =0;
      for(int i =0; i < classPathUrls.size(); i++)
      {
        urls[i] =classPathUrls.get(i);
        System.out.println(urls[i].toString());
        n++;
      }
      for (int j =0; j < rtUrls.length; j++, n++)
      {
        urls[n] =rtUrls[j];
      }
      final String[]cmd = constructAppcCommand(project, urls,  archiveFile);
      // A null environment makes the child inherit this process's environment. The working
      // directory is the archive's parent folder.
      Process proc =Runtime.getRuntime().exec(cmd,
                                       null,
                                       archiveFile.getParentFile());
      monitor.worked(10);
      final IProgressMonitor progressMonitor =monitor;
      // The proxy reads both process streams on its own threads and hands each chunk to the
      // listeners added below.
      final StreamsProxy streamsProxy = new StreamsProxy(proc);
      streamsProxy.getOutputStreamMonitor().addListener(new IStreamListener()
      {
        public void streamAppended(String text, IStreamMonitor streamMonitor)
        {
          progressMonitor.worked(1);

          trace(text);
          message.append(text);

          // Each line becomes a subtask with a 50 ms pause, so a chunk of 4 lines holds up its
          // reader for about 200 ms. Cancellation is checked only after a chunk and is honoured by
          // killing the process.
          StringTokenizer tokenizer =new StringTokenizer(text,"\n");
          while(tokenizer.hasMoreTokens())
          {
            try
            {
              Thread.sleep(50L);
            }
            catch(InterruptedException e)
            {
              e.printStackTrace();
            }
            progressMonitor.subTask(tokenizer.nextToken());
          }
          if(progressMonitor.isCanceled())
          {
            proc.destroy();
          }
        }
      });
      // The flag is a one-element array so that the anonymous listener can set it while the
      // captured local stays final.
      final boolean[] stderrWritten =new boolean[1];
      streamsProxy.getErrorStreamMonitor().addListener(new IStreamListener()
      {
        public void streamAppended(String text, IStreamMonitor streamMonitor)
        {
          stderrWritten[0] =true;
          progressMonitor.worked(1);

          trace(text);
          message.append(text);

          StringTokenizer tokenizer =new StringTokenizer(text,"\n");
          while(tokenizer.hasMoreTokens())
          {
            try
            {
              Thread.sleep(50L);
            }
            catch(InterruptedException e)
            {
              e.printStackTrace();
            }
            progressMonitor.subTask(tokenizer.nextToken());
          }
          if(progressMonitor.isCanceled())
          {
            proc.destroy();
          }
        }
      });

      // Blocks until appc exits. A cancel takes effect only when a listener destroys the process.
      proc.waitFor();
      // Waits until both readers have handed on all the output before the result is read.
      streamsProxy.close();
      // The exit code is never read, so any stderr text, even a warning, makes the result -1.
      if(stderrWritten[0])
      {
        ret =-1;
      }

      // Only reached on success; on an exception the monitor is not marked done.
      monitor.done();
      
    }
    catch(Exception e)
    {
      e.printStackTrace();
      ret =-1;
    }
    return ret;
  }

  /**
   * Returns the text gathered by the latest compile, or an empty string before the first one.
   */
  public String getCompilerOutputMessage()
  {
    return message.toString();
  }
  
  /**
   * Produces "<vm>/bin/java [-classpath cp] weblogic.appc -verbose [-library list] archive".
   * Without a WeblogicServerRuntime adapter the path starts with "/bin/java". On CoreException the
   * array is empty, which makes exec throw, so compile returns -1.
   */
  private String[] constructAppcCommand(IProject proj, URL[] urls, File archiveFile)
  {
    ArrayList<String> commandList = new ArrayList<String>();
    try
    {
      IFacetedProject facetedProject =ProjectFacetsManager.create(proj);
      IRuntime runtime =facetedProject.getPrimaryRuntime();
      org.eclipse.wst.server.core.IRuntime serverRuntime = ServerCore.findRuntime(runtime.getName());
      WeblogicServerRuntime rt = (WeblogicServerRuntime) serverRuntime.loadAdapter(WeblogicServerRuntime.class, new NullProgressMonitor());
      String vmPath = rt != null ? rt.getVMLocation().toPortableString() : "";
      commandList.add(vmPath + "/bin/java");
      String strLibClasspath = "";
      String strLibList = "";        
      // Library modules are gathered only for EAR or web projects. A library that fails to explode
      // is left out of both the classpath and the library list.
      if(facetedProject.hasProjectFacet(WlsEarFacet.FACET) || facetedProject.hasProjectFacet(FacetUtil.FACET_JST_WEB))
      {
        List<LibraryModuleRef> refLibs = LibraryModulesSvc.getDescriptorReferences(proj);
        for(int i=0; i< refLibs.size(); i++)
        {
          LibraryModuleRef refLib = refLibs.get(i);
          LibraryModule libModule = LibraryModulesSvc.resolve(refLib);
          try
          {
            String explodedLibPath = libModule.explode().getAbsolutePath();
            trace(explodedLibPath);
            strLibClasspath += getClasspathFromLib(libModule);  
            // Each entry is followed by a separator. Example: two libraries give "a.jar:b.jar:" on
            // Unix and a library list of "A,B,", each ending with a trailing separator.
            strLibClasspath +=  PATH_SEPARATOR;      
            strLibList += explodedLibPath;
            strLibList +=  ",";
          }
          catch( IOException e )
          {
            e.printStackTrace();
          }
        }
      }
      //classpath
      if(urls.length > 0)
      {
        // The library classpath is appended only inside this option, so it is included only when
        // urls is non-empty.
        commandList.add("-classpath");
        String classPath = "";
        for(int i=0; i< urls.length; i++)
        {
          try {
            String classPathEntry = new File(urls[i].toURI()).getAbsolutePath();
            // Any entry whose path contains j2ee-1.4.jar is left off the classpath.
            if (classPathEntry.indexOf("j2ee-1.4.jar") < 0 )
            {
              classPath += classPathEntry ;
              classPath += PATH_SEPARATOR;
            }
          } 
          catch (URISyntaxException e)
          {
            e.printStackTrace();
          }
        }
        commandList.add(classPath  + strLibClasspath);
      }
      commandList.add("weblogic.appc");
      commandList.add("-verbose");
      // -library is passed only when at least one library exploded successfully.
      if(strLibList.trim().length()>0)
      {
        commandList.add("-library");
        commandList.add(strLibList);
      }
      commandList.add(archiveFile.getAbsolutePath());
      String[] appcCommand = new String[commandList.size()];
      appcCommand = commandList.toArray(appcCommand);
      
      // Rewrites the same values into the array and joins them with spaces, only to trace the
      // command.
      StringBuffer cmd = new StringBuffer();
      for ( int i = 0; i < appcCommand.length; i++)
      {
        appcCommand[i] = commandList.get(i);
        cmd.append(appcCommand[i] + " ");
      }
      trace(cmd.toString());
      return appcCommand;
    }
    catch( CoreException e )
    {
      e.printStackTrace();
      return new String[0];
    }
  }
  
  /**
   * Joins each classpath entry location with a trailing separator. On IOException it returns what
   * was built before the failure.
   */
  private String getClasspathFromLib(LibraryModule libModule)
  {
    String ret = "";
    try
    {
      List<ClasspathEntry> entries = libModule.getClasspathEntries();
      for( int i=0; i<entries.size(); i++)
      {
        ClasspathEntry e = entries.get(i);
        ret+=e.getLocation().getAbsolutePath();
        ret += PATH_SEPARATOR;    
      }
    }
    catch( IOException e )
    {
      e.printStackTrace();
    }
    return ret;
  }
  private void trace(String msg)
  {
    System.out.println(msg);
  }
  
  /**
   * Written by both stream-reader threads during compile and reset at the start of each compile.
   */
  StringBuffer message = new StringBuffer();
  /**
   * The platform's path separator, ':' on Unix-like systems and ';' on Windows.
   */
  private static String PATH_SEPARATOR = System.getProperty("path.separator"); //$NON-NLS-1$
}
