package com.bea.workshop.wls.core.j2eelib;

/**
 * A library-ref of a WebLogic deployment descriptor: a name and the versions it asks for, each
 * null when left out.
 */
public class LibraryModuleRef
{
  private final String name;

  private final Version specificationVersion;

  private final Version implementationVersion;

  public LibraryModuleRef(String name, Version specificationVersion, Version implementationVersion)
  {
    this.name = name;
    this.specificationVersion = specificationVersion;
    this.implementationVersion = implementationVersion;
  }

  public String getName()
  {
    return name;
  }

  public Version getSpecificationVersion()
  {
    return specificationVersion;
  }

  public Version getImplementationVersion()
  {
    return implementationVersion;
  }

  public String toString()
  {
    return name + (specificationVersion != null ? "#" + specificationVersion : "")
        + (implementationVersion != null ? "@" + implementationVersion : "");
  }
}
