/*
 * Plain record of one bean as an EJB listing reports it. Every field is public and can be changed
 * after construction, and toString joins them all into one line, adding the words session and
 * entity only for flags that are set.
 */
package com.bea.workshop.wls.core.server;

/**
 * A session or entity bean of an archive with its interfaces and JNDI name.
 */
public class EJBProperty
{
  public String ejbName;

  public String home;

  public String remote;

  public String local;

  public String jndiName;

  public String ejbClientJar;

  public boolean isSession;

  public boolean isEntity;

  public EJBProperty(String ejbName, String home, String remote, String local, String jndiName,
      String ejbClientJar, boolean isSession, boolean isEntity)
  {
    this.ejbName = ejbName;
    this.home = home;
    this.remote = remote;
    this.local = local;
    this.jndiName = jndiName;
    this.ejbClientJar = ejbClientJar;
    this.isSession = isSession;
    this.isEntity = isEntity;
  }

  /**
   * Each reference is concatenated as is, so a bean with no local interface prints local=null.
   */
  public String toString()
  {
    return ejbName + " home=" + home + " remote=" + remote + " local=" + local + " jndi=" + jndiName
        + " client-jar=" + ejbClientJar + (isSession ? " session" : "") + (isEntity ? " entity" : "");
  }
}
