/*
 * Immutable pair of a user name and a password, set once by the constructor and only read back
 * through the getters.
 */
package com.bea.workshop.wls.core.server;

/**
 * An administrator's user name and password.
 */
public class CredentialInfo
{
  private final String username;

  private final String password;

  public CredentialInfo(String username, String password)
  {
    this.username = username;
    this.password = password;
  }

  public String getUsername()
  {
    return username;
  }

  public String getPassword()
  {
    return password;
  }
}
