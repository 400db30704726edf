package com.bea.workshop.wls.core.j2eelib;

import java.io.File;

/**
 * A folder or jar of an exploded library that belongs on a compiler's classpath.
 */
public class ClasspathEntry
{
  private final File location;

  public ClasspathEntry(File location)
  {
    this.location = location;
  }

  public File getLocation()
  {
    return location;
  }
}
