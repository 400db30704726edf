/*
 * Contract for listing an archive's beans, with libraries to register first.
 */
package com.bea.workshop.wls.core.server;

import java.io.File;
import java.util.List;

public interface IEJBHelper
{
  List<EJBProperty> getEJBList(File f, Library[] libraries);
}
