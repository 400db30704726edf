package com.bea.workshop.wls.core.j2eelib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A shared library: an archive or folder whose manifest names it (Extension-Name) and gives its
 * versions (Specification-Version, Implementation-Version).
 */
public class LibraryModule
{
  private final String name;

  private final File location;

  private final Version specificationVersion;

  private final Version implementationVersion;

  /** The folder an archive was unpacked into by explode; null until then. */
  private File exploded;

  public LibraryModule(String name, File location, Version specificationVersion, Version implementationVersion)
  {
    this.name = name;
    this.location = location;
    this.specificationVersion = specificationVersion;
    this.implementationVersion = implementationVersion;
  }

  public String getName()
  {
    return name;
  }

  public File getLocation()
  {
    return location;
  }

  public Version getSpecificationVersion()
  {
    return specificationVersion;
  }

  public Version getImplementationVersion()
  {
    return implementationVersion;
  }

  /**
   * A folder holding the library's contents: the library itself when it is a folder, otherwise its
   * archive unpacked under the temp folder, once per instance.
   */
  public File explode() throws IOException
  {
    if (location.isDirectory())
    {
      return location;
    }
    if (exploded != null)
    {
      return exploded;
    }
    File dir = new File(System.getProperty("java.io.tmpdir"), "exploded-libraries" + File.separator
        + location.getName());
    ZipFile zip = new ZipFile(location);
    try
    {
      for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
      {
        ZipEntry entry = e.nextElement();
        File target = new File(dir, entry.getName());
        if (entry.isDirectory())
        {
          target.mkdirs();
          continue;
        }
        target.getParentFile().mkdirs();
        InputStream in = zip.getInputStream(entry);
        OutputStream out = new FileOutputStream(target);
        try
        {
          in.transferTo(out);
        }
        finally
        {
          out.close();
          in.close();
        }
      }
    }
    finally
    {
      zip.close();
    }
    exploded = dir;
    return dir;
  }

  /**
   * The class folders and jars of the exploded library: WEB-INF/classes and APP-INF/classes, then
   * the jars in WEB-INF/lib and APP-INF/lib; a plain jar library is its own entry.
   */
  public List<ClasspathEntry> getClasspathEntries() throws IOException
  {
    List<ClasspathEntry> entries = new ArrayList<ClasspathEntry>();
    File dir = explode();
    for (String folder : new String[] { "WEB-INF", "APP-INF" })
    {
      File classes = new File(dir, folder + "/classes");
      if (classes.isDirectory())
      {
        entries.add(new ClasspathEntry(classes));
      }
      File[] jars = new File(dir, folder + "/lib").listFiles();
      for (int i = 0; jars != null && i < jars.length; i++)
      {
        if (jars[i].getName().endsWith(".jar"))
        {
          entries.add(new ClasspathEntry(jars[i]));
        }
      }
    }
    if (entries.isEmpty() && location.isFile())
    {
      entries.add(new ClasspathEntry(location));
    }
    return entries;
  }
}
