package com.bea.workshop.wls.core.j2eelib;

/**
 * A library's specification or implementation version, as its manifest or a reference writes it.
 */
public class Version
{
  private final String version;

  public Version(String version)
  {
    this.version = version.trim();
  }

  /** Null for a missing or blank version. */
  public static Version parse(String version)
  {
    return version == null || version.trim().length() == 0 ? null : new Version(version);
  }

  public String toString()
  {
    return version;
  }
}
