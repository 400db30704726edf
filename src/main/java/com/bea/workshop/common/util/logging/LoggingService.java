package com.bea.workshop.common.util.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the plug-ins' log entries through java.util.logging; the first argument names the plug-in
 * or says what failed.
 */
public class LoggingService
{
  private static final Logger LOGGER = Logger.getLogger("com.bea.workshop");

  public static void logException(String message, Throwable t)
  {
    LOGGER.log(Level.WARNING, message, t);
  }

  public static void logDebug(String pluginId, String message)
  {
    LOGGER.log(Level.FINE, pluginId + ": " + message);
  }

  public static void logInfo(String pluginId, String message)
  {
    LOGGER.log(Level.INFO, pluginId + ": " + message);
  }
}
