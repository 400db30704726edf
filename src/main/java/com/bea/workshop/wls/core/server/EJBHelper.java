/*
 * Lists the session and entity beans of an archive that have a WebLogic JNDI name, using a
 * disconnected WebLogic deployment session. getEJBList first registers each given library that the
 * library registry does not already hold. It then loads the archive's deployment configuration and
 * passes each module to processDeployableObject, either the archive itself or each module inside
 * an application. That method pairs the standard ejb-jar descriptor with the WebLogic one by EJB
 * name and appends to the shared result list. Checked deployment and I/O failures are logged, and
 * the list is returned holding whatever was collected before the failure.
 */
package com.bea.workshop.wls.core.server;

import com.bea.workshop.common.util.logging.LoggingService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.enterprise.deploy.model.DeployableObject;
import javax.enterprise.deploy.model.J2eeApplicationObject;
import javax.enterprise.deploy.shared.ModuleType;
import javax.enterprise.deploy.spi.DeploymentConfiguration;
import javax.enterprise.deploy.spi.exceptions.ConfigurationException;
import javax.enterprise.deploy.spi.exceptions.DeploymentManagerCreationException;
import javax.enterprise.deploy.spi.exceptions.InvalidModuleException;

import weblogic.application.internal.library.LibraryRegistry;
import weblogic.application.internal.library.util.DeweyDecimal;
import weblogic.application.library.LibraryDefinition;
import weblogic.deploy.api.model.WebLogicDeployableObject;
import weblogic.deploy.api.spi.WebLogicDConfigBeanRoot;
import weblogic.deploy.api.spi.WebLogicDeploymentManager;
import weblogic.deploy.api.tools.SessionHelper;
import weblogic.j2ee.descriptor.EjbJarBean;
import weblogic.j2ee.descriptor.EnterpriseBeansBean;
import weblogic.j2ee.descriptor.EntityBeanBean;
import weblogic.j2ee.descriptor.SessionBeanBean;
import weblogic.j2ee.descriptor.wl.WeblogicEjbJarBean;
import weblogic.j2ee.descriptor.wl.WeblogicEnterpriseBeanBean;

public class EJBHelper implements IEJBHelper
{
  public EJBHelper()
  {
  }
  
  /**
   * libraries must be non-null, and each versions array must hold the specification version at
   * index 0 and the implementation version at index 1. Beans come back in module order, sessions
   * before entities within a module.
   */
  public List<EJBProperty> getEJBList(File f, Library[] libraries)
  {    
      List<EJBProperty> list = new ArrayList<EJBProperty>();
      
      try
      {
    	  WebLogicDeploymentManager dm = SessionHelper.getDisconnectedDeploymentManager();
    	  SessionHelper s = SessionHelper.getInstance(dm);
    	  
    	  // keys of the libraries already known to the registry, as name:spec:impl
    	  Set<String> registered = new HashSet<String>();
    	  // Builds keys for libraries already in the registry so that a library with the same name
    	  // and versions is not registered twice; registry entries that are not LibraryDefinition
    	  // are ignored.
    	  for (Object obj : LibraryRegistry.getRegistry().getAll())
    	  {
    		  if (obj instanceof LibraryDefinition)
    		  {
    			  LibraryDefinition def = (LibraryDefinition) obj;
    			  registered.add(def.getName() + ':' + def.getSpecificationVersion() + ':' + def.getImplementationVersion());
    		  }
    	  }
    	  
    	  for (Library library : libraries)
    	  {  
    		  // The specification version goes through DeweyDecimal so that this key is built the
    		  // same way as the registry keys above. The raw version strings are still what get
    		  // registered.
    		  String specVersion = new DeweyDecimal(library.versions[0]).toString();
    		  String implVersion = library.versions[1];
    		  if (!registered.contains(library.libraryName + ':' + specVersion + ':' + implVersion))
    		  {
    			  s.registerLibrary(
    					  new File(library.libraryPath), 
    	        		library.libraryName, 
    	        		library.versions[0], 
    	        		library.versions[1]);
    		  }
    	  }
      	  
    	  // The archive must be set before the configuration is initialized and read. A null
    	  // configuration leaves root null, so nothing is added.
    	  s.setApplication(f);
    	  s.initializeConfiguration();
    	  DeploymentConfiguration config = s.getConfiguration();
    	  DeployableObject root = config == null ? null : config.getDeployableObject();
    	  
    	  // An application root is walked module by module, a stand-alone WebLogic module is
    	  // processed directly, and any other root adds nothing. Each child module is cast to
    	  // WebLogicDeployableObject.
    	  if (root instanceof J2eeApplicationObject)
    	  {
    		  DeployableObject[] deployables = ((J2eeApplicationObject) root).getDeployableObjects(); 
    		  if (deployables != null)
    		  {
    			  for (int i = 0; i < deployables.length; i++)
    			  {
    				  processDeployableObject((WebLogicDeployableObject) deployables[i], config, list);
    			  }
    		  }
    	  }
    	  else if (root instanceof WebLogicDeployableObject)
    	  {
    		  processDeployableObject((WebLogicDeployableObject) root, config, list);
    	  }
      }
      catch (DeploymentManagerCreationException e)
      {
    	  LoggingService.logException("Failed to create server resource", e);
      }
      catch (ConfigurationException e)
      {
    	  LoggingService.logException("Failed to create server resource", e);
      }
      catch (InvalidModuleException e)
      {
    	  LoggingService.logException("Failed to create server resource", e);
      }
      catch (IOException e)
      {
    	  LoggingService.logException("Failed to create server resource", e);
      }

    return list;
  }
  
  /**
   * Only EJB modules contribute; any other module type returns without touching beans. A bean is
   * added only if the WebLogic descriptor gives it a JNDI name.
   */
  private void processDeployableObject(WebLogicDeployableObject deployable, DeploymentConfiguration config, List<EJBProperty> beans)
  	throws IOException, ConfigurationException
  {
    ModuleType type = deployable.getType();
    if (ModuleType.EJB.equals(type))
    { 
    	EjbJarBean ejbbean = (EjbJarBean) deployable.getDescriptorBean();
    	// The WebLogic-specific descriptor is reached through the configuration's DConfigBean root
    	// for this module's standard descriptor root.
    	WebLogicDConfigBeanRoot dcrb = (WebLogicDConfigBeanRoot) config.getDConfigBeanRoot(deployable.getDDBeanRoot());
    	WeblogicEjbJarBean wejbBean = (WeblogicEjbJarBean) dcrb.getDescriptorBean();
    	EnterpriseBeansBean enterpriseBeans = ejbbean.getEnterpriseBeans();
    	WeblogicEnterpriseBeanBean[] jndiNames = wejbBean.getWeblogicEnterpriseBeans();
    	
    	// Maps ejb-name to JNDI name. If the WebLogic descriptor lists the same ejb-name twice,
    	// the later entry wins.
    	Map<String, String> nameToJndiName = new HashMap<String, String>();
   	
    	for (WeblogicEnterpriseBeanBean jname : jndiNames)
    	{
    		String jndi = jname.getJNDIName();
    		String bname = jname.getEjbName();
    		nameToJndiName.put(bname, jndi);
    	}
    	
    	SessionBeanBean[] sbBeans = enterpriseBeans.getSessions();
    	
    	// Example: a session bean named Cart whose WebLogic entry gives ejb/Cart yields an
    	// EJBProperty with that JNDI name, the module's client jar, and the flags true, false.
    	for (SessionBeanBean sbbean : sbBeans)
    	{  		
    		String name = sbbean.getEjbName();
    		String home = sbbean.getHome();
    		String remote = sbbean.getRemote();
    		String local = sbbean.getLocal();
    		
    		String jndi = nameToJndiName.get(name);
    		if (jndi != null)
    			beans.add(new EJBProperty(name, home, remote, local, jndi, ejbbean.getEjbClientJar(), true, false));
    	}
    	
    	EntityBeanBean[] ebBeans = enterpriseBeans.getEntities();
    	
    	// Entity beans are recorded with the flags reversed (false, true) relative to session
    	// beans.
    	for (EntityBeanBean ebBean : ebBeans)
    	{
    		String name = ebBean.getEjbName();
    		String home = ebBean.getHome();
    		String jndi = nameToJndiName.get(name);
    		String remote = ebBean.getRemote();
    		String local = ebBean.getLocal();
    		
    		if (jndi != null)
    			beans.add(new EJBProperty(name, home, remote, local, jndi, ejbbean.getEjbClientJar(), false, true));
    	}
    }
    else
    {
    	return;
    }
  }
}
