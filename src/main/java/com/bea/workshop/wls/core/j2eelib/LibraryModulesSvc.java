/*
 * Reads the library-ref elements of a project's WebLogic descriptors and matches each reference
 * against libraries found in the folders of a system property. getDescriptorReferences parses the
 * descriptors into LibraryModuleRef objects. resolve scans the files and folders in the library
 * path, reads each manifest, and returns the first whose Extension-Name and versions fit. No state
 * is kept between calls: the library path is read afresh on every resolve, so it only needs to be
 * set before that call.
 */
package com.bea.workshop.wls.core.j2eelib;

import com.bea.workshop.wls.core.server.CorePlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Finds the shared libraries a project refers to and the libraries that answer those references.
 */
public class LibraryModulesSvc
{
  /**
   * The setting naming the folders that hold shared libraries, separated like a classpath.
   */
  public static final String LIBRARY_PATH = "com.bea.workshop.wls.core.libraryPath";

  /** The WebLogic descriptors that may hold library-ref elements, under a project's folder. */
  private static final String[] DESCRIPTORS = { "WEB-INF/weblogic.xml", "META-INF/weblogic-application.xml" };

  /**
   * The library-ref elements of the project's WebLogic descriptor; empty when it has none.
   */
  public static List<LibraryModuleRef> getDescriptorReferences(IProject project) throws CoreException
  {
    // Both descriptors are read in array order, so a project with both lists the weblogic.xml
    // references first.
    List<LibraryModuleRef> refs = new ArrayList<LibraryModuleRef>();
    for (String descriptor : DESCRIPTORS)
    {
      File file = project.getLocation().append(descriptor).toFile();
      if (!file.isFile())
      {
        continue;
      }
      try
      {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // External DTDs are not loaded, so a DOCTYPE pointing at a remote DTD is not fetched. A
        // parser that does not know this feature throws, and the catch below turns that into a
        // CoreException.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Element root = factory.newDocumentBuilder().parse(file).getDocumentElement();
        // Only direct children of the root are examined; a library-ref nested any deeper is not
        // found.
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
        {
          if (n instanceof Element && "library-ref".equals(((Element) n).getTagName()))
          {
            // A missing child element gives a null name, and Version.parse turns a missing or
            // blank version into null, meaning "any".
            refs.add(new LibraryModuleRef(text(n, "library-name"), Version.parse(text(n, "specification-version")),
                Version.parse(text(n, "implementation-version"))));
          }
        }
      }
      catch (Exception e)
      {
        // Any parse or I/O failure becomes a CoreException naming the file, and references already
        // gathered are discarded.
        throw new CoreException(CorePlugin.createErrorStatus("Cannot read " + file, e));
      }
    }
    return refs;
  }

  /**
   * The first library in the library folders whose manifest has the reference's name and each
   * version the reference gives.
   */
  public static LibraryModule resolve(LibraryModuleRef ref) throws CoreException
  {
    String path = System.getProperty(LIBRARY_PATH, "");
    // Folders are tried in path order, so a match in an earlier folder wins. An unset property
    // gives the single folder "", whose listing is null, so nothing is scanned.
    for (String folder : path.split(File.pathSeparator))
    {
      // File.listFiles gives no particular order, so when several candidates in one folder match,
      // which one wins depends on the file system.
      File[] candidates = new File(folder).listFiles();
      for (int i = 0; candidates != null && i < candidates.length; i++)
      {
        Attributes main = readManifest(candidates[i]);
        // A candidate without a readable manifest, or with another Extension-Name, is skipped
        // silently.
        if (main == null || !ref.getName().equals(main.getValue(Attributes.Name.EXTENSION_NAME)))
        {
          continue;
        }
        Version spec = Version.parse(main.getValue(Attributes.Name.SPECIFICATION_VERSION));
        Version impl = Version.parse(main.getValue(Attributes.Name.IMPLEMENTATION_VERSION));
        // For example, a reference asking for specification 2.0 and no implementation matches a
        // library with specification "2.0" and any implementation. It does not match a library
        // whose manifest gives no specification version.
        if (matches(ref.getSpecificationVersion(), spec) && matches(ref.getImplementationVersion(), impl))
        {
          return new LibraryModule(ref.getName(), candidates[i], spec, impl);
        }
      }
    }
    // When nothing matches, the message shows the reference as name#spec@impl, with absent
    // versions omitted, and the raw library path.
    throw new CoreException(CorePlugin.createErrorStatus("Library " + ref + " not found in " + path));
  }

  private static boolean matches(Version wanted, Version found)
  {
    // Versions are compared as trimmed strings, so "2.0" matches neither "2.00" nor "2".
    return wanted == null || (found != null && wanted.toString().equals(found.toString()));
  }

  /** The main attributes of a folder's or archive's manifest; null when it has none. */
  private static Attributes readManifest(File file)
  {
    try
    {
      Manifest manifest = null;
      if (file.isDirectory())
      {
        // A folder library must hold META-INF/MANIFEST.MF at its top.
        File mf = new File(file, JarFile.MANIFEST_NAME);
        if (mf.isFile())
        {
          InputStream in = new FileInputStream(mf);
          try
          {
            manifest = new Manifest(in);
          }
          finally
          {
            in.close();
          }
        }
      }
      else
      {
        // Any file that is not a folder is opened as a jar. A file that is not a zip archive
        // throws IOException and ends up as null below.
        JarFile jar = new JarFile(file);
        try
        {
          manifest = jar.getManifest();
        }
        finally
        {
          jar.close();
        }
      }
      return manifest == null ? null : manifest.getMainAttributes();
    }
    catch (IOException e)
    {
      return null;
    }
  }

  private static String text(Node parent, String name)
  {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof Element && name.equals(((Element) n).getTagName()))
      {
        // The first matching child wins, and its text is trimmed.
        return n.getTextContent().trim();
      }
    }
    return null;
  }
}
