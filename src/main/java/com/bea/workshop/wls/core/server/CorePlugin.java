/*
 * Acts as the plug-in's activator and gathers its shared helpers. start registers
 * WlsRuntimeClassLoader.Factory with the platform adapter manager for IProject, and stop removes
 * that same instance, so start must run before any project is adapted to a runtime class loader.
 * Static methods build statuses carrying PLUGIN_ID, format messages from a resource bundle, and
 * write statuses through a logger named by the plug-in ID.
 */
package com.bea.workshop.wls.core.server;

import com.bea.workshop.wls.core.WlsRuntimeClassLoader;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.internal.runtime.AdapterManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator: registers its adapter factory when the host starts it, and gives the
 * plug-in its messages, statuses and log.
 */
public class CorePlugin implements BundleActivator
{
  public static final String PLUGIN_ID = "com.bea.workshop.wls.core";

  public static final IStatus STATUS_OK = new Status(IStatus.OK, PLUGIN_ID, IStatus.OK, "OK", null);

  /**
   * The bundle loads when the class initializes. If it is missing, getBundle throws
   * MissingResourceException and CorePlugin cannot be initialized at all.
   */
  private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("com.bea.workshop.wls.core.server.messages");

  private static final LevelLog LOG = new LevelLog(Logger.getLogger(PLUGIN_ID));

  /**
   * Keeping the factory in a field lets stop unregister exactly the instance start registered.
   */
  private final WlsRuntimeClassLoader.Factory runtimeLoaderFactory = new WlsRuntimeClassLoader.Factory();

  public void start(BundleContext context)
  {
    // The context is not used, so a null context is accepted.
    AdapterManager.getDefault().registerAdapters(runtimeLoaderFactory, IProject.class);
  }

  public void stop(BundleContext context)
  {
    AdapterManager.getDefault().unregisterAdapters(runtimeLoaderFactory);
  }

  /**
   * Writes statuses to the plug-in's logger: debug entries only when its level allows them.
   */
  public static class LevelLog
  {
    private final Logger logger;

    LevelLog(Logger logger)
    {
      this.logger = logger;
    }

    public boolean isDebugEnabled()
    {
      return logger.isLoggable(Level.FINE);
    }

    public void logDebug(IStatus status)
    {
      write(Level.FINE, status);
    }

    public void logInfo(IStatus status)
    {
      write(Level.INFO, status);
    }

    public void log(IStatus status)
    {
      // ERROR maps to SEVERE and WARNING to WARNING. Every other severity, OK and CANCEL included,
      // is logged at INFO.
      write(status.getSeverity() == IStatus.ERROR ? Level.SEVERE
          : status.getSeverity() == IStatus.WARNING ? Level.WARNING : Level.INFO, status);
    }

    private void write(Level level, IStatus status)
    {
      // Only the message and exception are written; the plug-in ID, code and child statuses are
      // not.
      logger.log(level, status.getMessage(), status.getException());
    }
  }

  public static LevelLog getLevelLog()
  {
    return LOG;
  }

  public static String getString(String key)
  {
    return MESSAGES.getString(key);
  }

  public static String getString(String key, Object[] args)
  {
    // The message is a MessageFormat pattern. For example, "Cannot reach {0}" with {"host"} gives
    // "Cannot reach host", and a literal apostrophe must be written twice.
    return MessageFormat.format(MESSAGES.getString(key), args);
  }

  public static IStatus createErrorStatus(String msg)
  {
    return createErrorStatus(msg, null);
  }

  public static IStatus createErrorStatus(String msg, Throwable cause)
  {
    // The shorter forms all use code 0.
    return createErrorStatus(msg, cause, 0);
  }

  public static IStatus createErrorStatus(String msg, Throwable cause, int code)
  {
    return new Status(IStatus.ERROR, PLUGIN_ID, code, msg, cause);
  }

  public static IStatus createInfoStatus(String msg)
  {
    return new Status(IStatus.INFO, PLUGIN_ID, 0, msg, null);
  }

  public static IStatus createWarnStatus(String msg)
  {
    return createWarnStatus(msg, null);
  }

  public static IStatus createWarnStatus(String msg, Throwable cause)
  {
    return new Status(IStatus.WARNING, PLUGIN_ID, 0, msg, cause);
  }

  /** Its severity is the worst of its children's. */
  public static IStatus createMultiStatus(String msg, IStatus[] children)
  {
    // The status has code 0 and no exception.
    return new MultiStatus(PLUGIN_ID, 0, children, msg, null);
  }
}
