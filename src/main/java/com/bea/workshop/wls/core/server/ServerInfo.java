package com.bea.workshop.wls.core.server;

/**
 * Where a WebLogic server listens and which server and domain it is.
 */
public class ServerInfo
{
  private final String hostName;

  private final int portNumber;

  private final String serverName;

  private final String domainName;

  private final String configVersion;

  public ServerInfo(String hostName, int portNumber, String serverName, String domainName, String configVersion)
  {
    this.hostName = hostName;
    this.portNumber = portNumber;
    this.serverName = serverName;
    this.domainName = domainName;
    this.configVersion = configVersion;
  }

  public String getHostName()
  {
    return hostName;
  }

  public int getPortNumber()
  {
    return portNumber;
  }

  public String getServerName()
  {
    return serverName;
  }

  public String getDomainName()
  {
    return domainName;
  }

  /** The domain's version, as its configuration gives it. */
  public String getConfigVersion()
  {
    return configVersion;
  }
}
