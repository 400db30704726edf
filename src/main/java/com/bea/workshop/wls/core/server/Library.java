package com.bea.workshop.wls.core.server;

/**
 * A shared library to register before an archive is read: its name, its file and its
 * specification and implementation versions, in that order.
 */
public class Library
{
  public String libraryName;

  public String libraryPath;

  public String[] versions;

  public Library(String libraryName, String libraryPath, String[] versions)
  {
    this.libraryName = libraryName;
    this.libraryPath = libraryPath;
    this.versions = versions;
  }
}
