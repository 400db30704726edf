/*
 * Deploys Eclipse server modules to a WebLogic server through the JSR-88 DeploymentManager API,
 * and checks over JMX that the running domain matches the configured one. initialize resolves the
 * admin credentials and the manager URI and clears the JNDI system properties.
 * getDeploymentManager then lazily creates one manager and its single matching Target, shared by
 * the deploy, redeploy, undeploy, start and stop paths along with a cache from module name to
 * TargetModuleID. Each server operation hands its ProgressObject to a DeploymentProgressListener,
 * which blocks until the server reports an outcome. releaseDeploymentManager drops the manager,
 * targets and cache and restores the JNDI properties. Most public methods switch the thread
 * context class loader to this class's loader and put the caller's loader back afterwards.
 */
package com.bea.workshop.wls.core.server.internal;

import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.wls.core.facets.WlsEarFacet;
import com.bea.workshop.wls.core.j2eelib.LibraryModule;
import com.bea.workshop.wls.core.j2eelib.LibraryModuleRef;
import com.bea.workshop.wls.core.j2eelib.LibraryModulesSvc;
import com.bea.workshop.wls.core.j2eelib.Version;
import com.bea.workshop.wls.core.server.CorePlugin;
import com.bea.workshop.wls.core.server.CredentialInfo;
import com.bea.workshop.wls.core.server.IJ2EEDeploymentHelper;
import com.bea.workshop.wls.core.server.ServerInfo;
import com.bea.workshop.wls.core.server.internal.util.FacetUtil;
import com.bea.workshop.wls.core.server.internal.util.ModuleUtil;
import com.bea.workshop.wls.core.server.model.IWeblogicDeployableModule;
import com.bea.workshop.wls.core.server.model.IWeblogicModule;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.enterprise.deploy.shared.ModuleType;
import javax.enterprise.deploy.shared.StateType;
import javax.enterprise.deploy.spi.DeploymentManager;
import javax.enterprise.deploy.spi.Target;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.enterprise.deploy.spi.exceptions.DeploymentManagerCreationException;
import javax.enterprise.deploy.spi.factories.DeploymentFactory;
import javax.enterprise.deploy.spi.status.DeploymentStatus;
import javax.enterprise.deploy.spi.status.ProgressEvent;
import javax.enterprise.deploy.spi.status.ProgressListener;
import javax.enterprise.deploy.spi.status.ProgressObject;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.internal.Messages;
import org.eclipse.wst.server.core.internal.Module;
import org.eclipse.wst.server.core.internal.ProgressUtil;
import org.eclipse.wst.server.core.internal.Server;

/**
 * Publishes applications to a Weblogic server. The first time a deployable is published to the
 * server, a DeploymentManager is created. After each deployment, releaseDeploymentManager() must
 * be called to release it. prepareJNDI and unprepareJNDI save off and restore the JNDI system
 * properties around the use of the deployment manager.
 */
public class WlsJ2EEDeploymentHelper implements IJ2EEDeploymentHelper {

    /**
     * Loaded by name through this class's own loader in getDeploymentFactory, so the WebLogic
     * deployment classes are needed only at runtime.
     */
    private static final String FACTORY_QUALIFIED_NAME = "weblogic.deploy.api.spi.factories.internal.DeploymentFactoryImpl";
    private static final String DEPLOYMENT_MANAGER_QUALIFIED_NAME = "weblogic.deploy.api.spi.WebLogicDeploymentManager";
    /**
     * Class whose instances getDeploymentOptions creates reflectively; the proxy passes them to
     * the manager's WebLogic overloads of distribute, deploy, start, stop, undeploy and redeploy.
     */
    static final String DEPLOYMENT_OPTIONS_QUALIFIED_NAME = "weblogic.deploy.api.spi.DeploymentOptions";
    static final String DEPLOYMENT_STATUS_QUALIFIED_NAME = "weblogic.deploy.api.spi.status.WebLogicDeploymentStatus";
    /**
     * Read by initModuleType, which takes this class's UNKNOWN constant only as a receiver for
     * reaching the table of all module types.
     */
    static final String WEBLOGIC_MODULE_TYPE_QUALIFIED_NAME = "weblogic.deploy.api.shared.WebLogicModuleType";

    /** Start of the URI used to create the manager. */
    private static final String MANAGER_URI_PROTO = "deployer:WebLogic:";

    /**
     * Module types queried when the module-name cache is built; initialize sets it to the four
     * standard J2EE types, and initModuleNameCache skips null entries.
     */
    private ModuleType[] ALL_MODULE_TYPES = null;

    /**
     * Set as a side effect of every getDeploymentOptions call and used as a parameter type by the
     * proxy's reflective lookups and by the option setters, so options must be created before any
     * of those runs.
     */
    private Class classDeploymentOptions = null;

    /** Time out after 5 minutes of inactivity. */
    private static final int DEPLOYMENT_TIMEOUT = 1000 * 60 * 5;

    /**
     * Passed as the ID list to undeploy; the module to remove is named only through the options
     * built by getDeploymentOptions(String).
     */
    private static final TargetModuleID[] EMPTY_TARGET_MODULE_IDS = new TargetModuleID[0];

    private static CorePlugin.LevelLog LOG = CorePlugin.getLevelLog();

    /**
     * Parameter signature (domain path, server name) looked up on the domain helper for both the
     * user-name and the password method.
     */
    private static final Class[] PARAM = new Class[] { String.class, String.class };

    /**
     * Domain helper class loaded on first use by initDomainInfoHelper; it is non-null only when
     * both admin methods were found as well.
     */
    private Class CLASS_DOMAIN_HELPER = null;

    /**
     * Set together with CLASS_DOMAIN_HELPER and cleared together with it whenever any of the three
     * lookups fails.
     */
    private Method METHOD_GET_ADMIN_PASSWORD = null;

    /**
     * Invoked by getAdminUsername with the domain path and server name.
     */
    private Method METHOD_GET_ADMIN_USERNAME = null;

    /**
     * Shared immutable result returned for modules without an EAR or web facet, and when the facet
     * lookup fails.
     */
    private static final Set<LibraryModuleRef> EMPTY_LIB_MODULES = Collections.emptySet();

    /**
     * Per-helper saved state created in initialize and dropped by releaseDeploymentManager.
     */
    private static class ThreadContext {

        /**
         * Maps each JNDI system property cleared by prepareJNDI to its previous value; only
         * properties that had a value are stored, so restoring never writes a null, and the map is
         * null before preparation and after restore.
         */
        private Map<String, String> swapJNDI;

    }

    /**
     * Wraps the JSR-88 DeploymentManager and reaches WebLogic-only overloads by reflection,
     * because their DeploymentOptions parameter type is loaded at runtime. Reflection failures are
     * printed and yield null, except in the calls returning a ProgressObject, which throw them.
     */
    class WebLogicDeploymentManagerProxy {

        /**
         * The wrapped manager; the standard JSR-88 calls go to it directly without reflection.
         */
        DeploymentManager dm = null;

        /**
         * Runtime class of the manager, on which getMethod finds the WebLogic overloads; getMethod
         * sees public methods only.
         */
        Class c = null;

        public WebLogicDeploymentManagerProxy(DeploymentManager mgr) {
            dm = mgr;
            c = mgr.getClass();
        }

        DeploymentManager getDeploymentManager() {
            return dm;
        }

        /**
         * If getDomain cannot be found or invoked, the error is printed and the initial empty
         * result is returned instead of throwing.
         */
        public String getDomain() {

            Object result = "";

            Class[] parameterTypes = new Class[0];

            Object[] arguments = new Object[0];

            try {
                Method method = c.getMethod("getDomain", parameterTypes);
                result = method.invoke(dm, arguments);
            } catch (NoSuchMethodException e) {
                System.out.println(e);
            } catch (IllegalAccessException e) {
                System.out.println(e);
            } catch (InvocationTargetException e) {
                System.out.println(e);
            }

            return result.toString();
        }

        public Target[] getTargets() {
            return dm.getTargets();
        }

        /**
         * Any exception is printed and null is returned; addToModuleNameCache and the loops in
         * getModules treat null as no modules.
         */
        public TargetModuleID[] getAvailableModules(ModuleType type, Target[] targets) {
            try {
                return dm.getAvailableModules(type, targets);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Used by redeploy to address one child inside a deployed EAR by the parent's ID, the
         * child's name and its type; returns null after printing the error when the overload
         * cannot be called.
         */
        public TargetModuleID createTargetModuleID(TargetModuleID id, String childName, ModuleType type) {

            Object result = null;

            Class[] parameterTypes = new Class[] { TargetModuleID.class, String.class, ModuleType.class };

            Object[] arguments = new Object[] { id, childName, type };

            try {
                Method method = c.getMethod("createTargetModuleID", parameterTypes);
                result = method.invoke(dm, arguments);
            } catch (NoSuchMethodException e) {
                System.out.println(e);
            } catch (IllegalAccessException e) {
                System.out.println(e);
            } catch (InvocationTargetException e) {
                System.out.println(e);
            }
            return (TargetModuleID) result;

        }

        /**
         * Calls distribute(Target[], File, File, DeploymentOptions); callers here pass an
         * application directory as root and null as the second file, after a getDeploymentOptions
         * call has set classDeploymentOptions.
         */
        public ProgressObject distribute(Target[] targets, File root, File file, Object options)
                throws CoreException {

            Object result = null;

            Class[] parameterTypes = new Class[] { Target[].class, File.class, File.class,
                    classDeploymentOptions };

            Object[] arguments = new Object[] { targets, root, file, options };

            try {
                Method method = c.getMethod("distribute", parameterTypes);
                result = method.invoke(dm, arguments);
            } catch (NoSuchMethodException e) {
                throw failure(e);
            } catch (IllegalAccessException e) {
                throw failure(e);
            } catch (InvocationTargetException e) {
                throw failure(e);
            }
            return (ProgressObject) result;

        }

        /**
         * Same shape as distribute but reaches the manager's deploy overload; callers in this
         * class issue no separate start after it.
         */
        public ProgressObject deploy(Target[] targets, File root, File file, Object options)
                throws CoreException {

            Object result = null;

            Class[] parameterTypes = new Class[] { Target[].class, File.class, File.class,
                    classDeploymentOptions };

            Object[] arguments = new Object[] { targets, root, file, options };

            try {
                Method method = c.getMethod("deploy", parameterTypes);
                result = method.invoke(dm, arguments);
            } catch (NoSuchMethodException e) {
                throw failure(e);
            } catch (IllegalAccessException e) {
                throw failure(e);
            } catch (InvocationTargetException e) {
                throw failure(e);
            }
            return (ProgressObject) result;

        }

        /**
         * Creates fresh default options, which also sets classDeploymentOptions before the
         * overload lookup in the two-argument start.
         */
        public ProgressObject start(TargetModuleID[] resultTargetModuleIDs) throws CoreException {

            Object options = getDeploymentOptions();
            return start(resultTargetModuleIDs, options);
        }

        /**
         * The explicit options let distributeAndStartLibrary start a library with the same library
         * options it was distributed with.
         */
        public ProgressObject start(TargetModuleID[] ids, Object options) throws CoreException {

            Object result = null;

            try {

                Class[] parameterTypes = new Class[] { TargetModuleID[].class, classDeploymentOptions };

                Object[] arguments = new Object[] { ids, options };

                Method method = c.getMethod("start", parameterTypes);
                result = method.invoke(dm, arguments);
            } catch (NoSuchMethodException e) {
                throw failure(e);
            } catch (IllegalAccessException e) {
                throw failure(e);
            } catch (InvocationTargetException e) {
                throw failure(e);
            }
            return (ProgressObject) result;
        }

        /**
         * Always uses default options created here; the assert fires only when the JVM runs with
         * assertions enabled.
         */
        public ProgressObject stop(TargetModuleID[] moduleIDs) throws CoreException {
            Object result = null;

            try {
                Object options = getDeploymentOptions();
                assert (options != null);

                Class[] parameterTypes = new Class[] { TargetModuleID[].class, classDeploymentOptions };

                Object[] arguments = new Object[] { moduleIDs, options };

                Method method = c.getMethod("stop", parameterTypes);
                result = method.invoke(dm, arguments);
            } catch (NoSuchMethodException e) {
                throw failure(e);
            } catch (IllegalAccessException e) {
                throw failure(e);
            } catch (InvocationTargetException e) {
                throw failure(e);
            }
            return (ProgressObject) result;
        }

        /**
         * The options come from the caller, which names the module to remove through them.
         */
        public ProgressObject undeploy(TargetModuleID[] moduleIDs, Object options)
                throws CoreException {
            Object result = null;

            Class[] parameterTypes = new Class[] { TargetModuleID[].class, classDeploymentOptions };

            Object[] arguments = new Object[] { moduleIDs, options };

            try {
                Method method = c.getMethod("undeploy", parameterTypes);
                result = method.invoke(dm, arguments);
            } catch (NoSuchMethodException e) {
                throw failure(e);
            } catch (IllegalAccessException e) {
                throw failure(e);
            } catch (InvocationTargetException e) {
                throw failure(e);
            }
            return (ProgressObject) result;
        }

        /**
         * Default options are created here; callers in this class pass null for both files, so no
         * new archive or plan is supplied.
         */
        public ProgressObject redeploy(TargetModuleID[] moduleIDs, File root, File file)
                throws CoreException {
            Object result = null;

            Object options = getDeploymentOptions();

            Class[] parameterTypes = new Class[] { TargetModuleID[].class, File.class, File.class,
                    classDeploymentOptions };

            Object[] arguments = new Object[] { moduleIDs, root, file, options };

            try {
                Method method = c.getMethod("redeploy", parameterTypes);
                result = method.invoke(dm, arguments);
            } catch (NoSuchMethodException e) {
                throw failure(e);
            } catch (IllegalAccessException e) {
                throw failure(e);
            } catch (InvocationTargetException e) {
                throw failure(e);
            }

            return (ProgressObject) result;
        }

        /**
         * The failure of a reflective call as an error, carrying the exception the manager threw.
         */
        private CoreException failure(Exception e) {
            // Unwraps an InvocationTargetException so the status carries the manager's own
            // exception instead of the reflection wrapper; other reflection failures are carried
            // as they are.
            Throwable t = e instanceof InvocationTargetException ? ((InvocationTargetException) e)
                    .getTargetException() : e;
            return new CoreException(CorePlugin.createErrorStatus(
                    CorePlugin.getString("errorPublishDriverException"), t));
        }

    }

    /**
     * Loads the options class again on each call and returns a new instance; if the class cannot
     * be loaded or instantiated the error is logged or printed and null is returned.
     */
    Object getDeploymentOptions() {

        Object deploymentOptions = null;

        try {

            classDeploymentOptions = Class.forName(DEPLOYMENT_OPTIONS_QUALIFIED_NAME, true, getClass()
                    .getClassLoader());

            deploymentOptions = classDeploymentOptions.newInstance();

            // Every options object starts with the nonexclusive lock turned off, including those
            // later turned into named or library options.
            setBooleanOption(deploymentOptions, "setUseNonexclusiveLock", false);

            return deploymentOptions;
        } catch (ClassNotFoundException e) {
            String msg = CorePlugin.getString("errorDeploymentManager", new Object[0]);
            CoreException ce = new CoreException(CorePlugin.createErrorStatus(msg + "\n"
                    + e.toString()));
            LoggingService.logException("com.bea.workshop.wls.core", ce);

        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return deploymentOptions;
    }

    /**
     * Adds the module name to default options; undeploy passes these named options together with
     * an empty ID list.
     */
    Object getDeploymentOptions(String moduleName) {

        Object options = getDeploymentOptions();

        Class[] parameterTypes = new Class[] { String.class };

        Object[] arguments = new Object[] { moduleName };

        try {

            // A missing setName method or a failing call is printed and the unnamed options are
            // still returned.
            Method method = classDeploymentOptions.getMethod("setName", parameterTypes);

            method.invoke(options, arguments);

        } catch (NoSuchMethodException e) {
            System.out.println(e);
        } catch (IllegalAccessException e) {
            System.out.println(e);
        } catch (InvocationTargetException e) {
            System.out.println(e);
        }

        return options;

    }

    Object getLibDeploymentOptions(String libName, Version specVersion, Version implVersion) {
        Object options = getDeploymentOptions(libName);

        if (specVersion != null) {
            setStringOption(options, "setLibSpecVersion", specVersion.toString());
        }
        if (implVersion != null) {
            setStringOption(options, "setLibImplVersion", implVersion.toString());
        }
        setBooleanOption(options, "setLibrary", true);

        return options;
    }

    /**
     * Calls the named one-argument boolean setter on the options object; a missing setter or
     * failing call is printed and ignored, leaving that property at its default.
     */
    private void setBooleanOption(Object options, String methodName, boolean argument) {
        Class[] parameterTypes = new Class[] { boolean.class };
        Object[] arguments = new Object[] { argument };

        try {
            Method method = classDeploymentOptions.getMethod(methodName, parameterTypes);
            method.invoke(options, arguments);
        } catch (NoSuchMethodException e) {
            System.out.println(e);
        } catch (IllegalAccessException e) {
            System.out.println(e);
        } catch (InvocationTargetException e) {
            System.out.println(e);
        }
    }

    /**
     * String counterpart of setBooleanOption with the same handling of missing setters and failing
     * calls.
     */
    private void setStringOption(Object options, String methodName, String argument) {
        Class[] parameterTypes = new Class[] { String.class };
        Object[] arguments = new Object[] { argument };

        try {
            Method method = classDeploymentOptions.getMethod(methodName, parameterTypes);
            method.invoke(options, arguments);
        } catch (NoSuchMethodException e) {
            System.out.println(e);
        } catch (IllegalAccessException e) {
            System.out.println(e);
        } catch (InvocationTargetException e) {
            System.out.println(e);
        }
    }

    /**
     * Host, port, domain and server name set in initialize; createTarget checks the remote domain
     * and target names against it.
     */
    private ServerInfo info;

    /**
     * Admin user and password obtained from the domain helper in initialize; either may be null
     * when the helper is unavailable.
     */
    private CredentialInfo cred;

    /**
     * Manager URI built in initialize; it is also quoted in the connection error messages.
     */
    private String uri;

    /**
     * Created once by getDeploymentFactory and reused by every manager created afterwards.
     */
    private DeploymentFactory factory;

    /**
     * Created lazily by getDeploymentManager and kept until releaseDeploymentManager sets it back
     * to null.
     */
    private WebLogicDeploymentManagerProxy manager;

    /**
     * The single target whose name matches the configured server; cleared on release and rebuilt
     * by getTargets or getDeploymentManager.
     */
    private Target[] targets;

    /**
     * Holds the JNDI values saved in initialize; null after releaseDeploymentManager, so later
     * restores do nothing.
     */
    private ThreadContext context;

    /**
     * The cache is initialized and cleared as late as possible. It is only valid before the
     * publisher closes its deployment manager.
     */
    private Map<String, TargetModuleID> mapModuleNameToId;

    /**
     * Domain runtime service MBean whose DomainConfiguration and ServerRuntimes attributes
     * validateRemote reads.
     */
    public static ObjectName DOMAIN_SERVICE = null;

    static {
        try {
            // The name is a constant, so a MalformedObjectNameException can only come from the
            // literal itself and fails class initialization with an AssertionError.
            DOMAIN_SERVICE = new ObjectName(
                    "com.bea:Name=DomainRuntimeService,Type=weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean");
        } catch (MalformedObjectNameException e) {
            throw new AssertionError(e.getMessage());
        }
    }

    /**
     * Must run before any deployment call because it sets info, cred, uri and context, which
     * getDeploymentManager uses; a CoreException from the credential lookup is printed and leaves
     * those fields as they were.
     */
    public void initialize(WeblogicServer server) {

        // The caller's context class loader is saved here and put back on both branches below.
        ClassLoader savedThreadLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

        if (server != null && server.getServerInfo() != null) {
            String userName;
            String passWord;
            try {
                userName = getAdminUsername(server.getDomainPath().toOSString(), server.getServerInfo()
                        .getServerName());
                passWord = getAdminPassword(server.getDomainPath().toOSString(), server.getServerInfo()
                        .getServerName());

                this.info = server.getServerInfo();
                this.cred = new CredentialInfo(userName, passWord);

                // For example host localhost and port 7001 give the URI
                // deployer:WebLogic:localhost:7001.
                this.uri = MANAGER_URI_PROTO + info.getHostName() + ":" + info.getPortNumber();

                // The context is created before prepareJNDI so the cleared JNDI values have
                // somewhere to be kept until releaseDeploymentManager restores them.
                this.context = new ThreadContext();
                prepareJNDI(context);

                // Limits module lookups to EAR, EJB, WAR and RAR; initModuleType is the reflective
                // alternative that reads WebLogic's own type table.
                initJ2EEModuleType();

            } catch (CoreException e) {
                e.printStackTrace();
            } finally {
                Thread.currentThread().setContextClassLoader(savedThreadLoader);
            }

        } else {
            LoggingService.logDebug("com.bea.workshop.wls.core", "error initialize publisher");
            Thread.currentThread().setContextClassLoader(savedThreadLoader);
        }

    }

    /**
     * Uses the standard J2EE module types when looking up modules on the server.
     */
    private void initJ2EEModuleType() {

        ModuleType[] J2EEModuleTypes = new ModuleType[] { ModuleType.EAR, ModuleType.EJB, ModuleType.WAR,
                ModuleType.RAR };

        ALL_MODULE_TYPES = J2EEModuleTypes;
    }

    /**
     * Reads the module types of weblogic.deploy.api.shared.WebLogicModuleType through reflection
     * (getEnumValueTable), so that the plugin does not depend on a particular WebLogic version.
     * Entries that are not ModuleType instances are left null.
     */
    private void initModuleType() {

        try {
            Class cls = Class.forName(WEBLOGIC_MODULE_TYPE_QUALIFIED_NAME, true, getClass()
                    .getClassLoader());
            System.out.println();

            // UNKNOWN serves only as the receiver for getEnumValueTable, which returns the whole
            // type table.
            Field field = cls.getField("UNKNOWN");
            Object webLogicModuleType = field.get(null);

            Class[] parameterTypes = new Class[0];
            Object[] arguments = new Object[0];

            Method method = cls.getMethod("getEnumValueTable", parameterTypes);
            Object[] list = (Object[]) method.invoke(webLogicModuleType, arguments);

            // The array has the table's length so indexes line up; entries that are not ModuleType
            // stay null and initModuleNameCache skips them.
            this.ALL_MODULE_TYPES = new ModuleType[list.length];

            for (int i = 0; i < list.length; i++) {
                Object obj = list[i];
                if (obj instanceof ModuleType) {
                    this.ALL_MODULE_TYPES[i] = (ModuleType) list[i];
                } else {
                    this.ALL_MODULE_TYPES[i] = null;
                }
            }
        } catch (NoSuchMethodException e) {
            System.out.println(e);
        } catch (IllegalAccessException e) {
            System.out.println(e);
        } catch (InvocationTargetException e) {
            System.out.println(e);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs; the manager is created lazily by the first call that needs it.
     */
    public void deployStart(IProgressMonitor monitor) throws CoreException {
        LOG.logDebug(CorePlugin.createInfoStatus("Publishing beginning."));
    }

    /**
     * Ends a publish by releasing the manager, which also drops the targets and the module cache
     * and restores the JNDI properties.
     */
    public void deployFinish(IProgressMonitor monitor) {
        releaseDeploymentManager(monitor);
        LOG.logDebug(CorePlugin.createInfoStatus("Publishing finished."));
    }

    /*
     * Close the connection
     */
    public void releaseDeploymentManager(IProgressMonitor monitor) {
        ClassLoader savedThreadLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

        try {
            // The cached targets and module IDs belong to the manager being released, so they are
            // cleared first.
            targets = null;
            mapModuleNameToId = null;

            if (manager != null) {
                // disposeDeploymentManager also calls unprepareJNDI, so the call in finally then
                // finds swapJNDI already null and does nothing.
                disposeDeploymentManager(manager.getDeploymentManager(), context, monitor);
            }
        } finally {
            // Cleared in finally so a failed release still forces a new manager on the next call.
            // The JNDI properties are restored even when no manager was created.
            manager = null;
            unprepareJNDI(context);
            context = null;
            Thread.currentThread().setContextClassLoader(savedThreadLoader);
        }

    }

    /*
     * Distributes the module to the server and starts it.
     */
    public void distributeAndStart(IWeblogicModule module, IProgressMonitor monitor)
            throws CoreException {

        // Declares 300 units of work; this method reports 5, 30, 50 and 20 of them as each step
        // finishes.
        monitor.beginTask(NLS.bind(Messages.publishingModule, module.getDeployName()), 300);
        monitor.subTask(CorePlugin.getString("msgPublishDeployModule", new Object[] { module
                .getDeployName() }));

        ClassLoader savedThreadLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

        try {
            // Gets or creates the shared manager; creating it also resolves the single target and
            // checks the domain name.
            WebLogicDeploymentManagerProxy dm = getDeploymentManager(monitor);

            // check that this module isn't already deployed
            TargetModuleID id = getTargetModuleID(module.getDeployName(), monitor);
            // A module with the same deploy name already on the server is an error here; redeploy
            // is the path for modules that already exist.
            if (id != null) {
                String msg = CorePlugin.getString("errorPublishModuleAlreadyExist",
                        new Object[] { module.getDeployName() });
                throw new CoreException(CorePlugin.createErrorStatus(msg));
            }

            monitor.worked(5);

            try {
                // deploy any required library modules.
                boolean changed = deployAllLibraryModules(module, monitor);
                // Clearing makes the next lookup rebuild the map from the server, because
                // deployLibrary does not add the libraries it deploys to the cache.
                if (changed) {
                    // Need to clear the module cache in order to look up the
                    // new library modules that were just added
                    clearModuleNameCache();
                }

                monitor.worked(30);

                // The module's deployment directory is distributed as the application root with no
                // second file.
                File root = ((IWeblogicDeployableModule) module).getDeploymentPath().toFile();

                LOG.logDebug(CorePlugin.createInfoStatus("***dm.distribute (deploy) " + module.getDeployName()));
                Target[] targets = getTargets(monitor);
                Object options = getDeploymentOptions();
                // Distribute places the application on the target without starting it; startModule
                // starts it afterwards.
                ProgressObject po = dm.distribute(targets, root, null, options);

                // watch blocks until the server reports completion, failure or release, or the
                // monitor is cancelled, and throws CoreException for any outcome other than
                // completion.
                DeploymentProgressListener dpl = new DeploymentProgressListener(po);
                dpl.watch(monitor);

                TargetModuleID[] tmids = po.getResultTargetModuleIDs();
                // The returned IDs are added so later lookups in this publish find the module
                // without querying the server.
                addToModuleNameCache(tmids);

                monitor.worked(50);
                if (LOG.isDebugEnabled()) {
                    LOG.logDebug(CorePlugin.createInfoStatus(tmids[0].getModuleID()
                            + " deployed successfully."));
                }

                // Only the first returned ID is started.
                startModule(tmids[0], monitor);
                monitor.worked(20);

                if (LOG.isDebugEnabled()) {
                    LOG.logDebug(CorePlugin.createInfoStatus("Module " + module.getDeployName()
                            + " deployed successfully."));
                }
            } catch (CoreException ce) {
                // The duplicate-name error above is thrown outside this inner try and is therefore
                // not wrapped in this multi-status.
                String msg = CorePlugin.getString("errorPublishDeployModule",
                        new Object[] { module.getDeployName() });
                IStatus status = CorePlugin.createMultiStatus(msg, new IStatus[] { ce.getStatus() });
                throw new CoreException(status);
            }
        } finally {

            // Restored before monitor.done so the caller's loader is back even when publishing
            // fails.
            Thread.currentThread().setContextClassLoader(savedThreadLoader);
            monitor.done();

        }

    }
    
    /*
     * Deploys the module to the server.
     */
    public void deploy(IWeblogicModule module, IProgressMonitor monitor)
            throws CoreException {

        // Same flow as distributeAndStart, but through the manager's deploy overload with no
        // explicit start, and failures also clear the module cache.
        monitor.beginTask(NLS.bind(Messages.publishingModule, module.getDeployName()), 300);
        monitor.subTask(CorePlugin.getString("msgPublishDeployModule", new Object[] { module
                .getDeployName() }));

        ClassLoader savedThreadLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

        try {
            WebLogicDeploymentManagerProxy dm = getDeploymentManager(monitor);

            // check that this module isn't already deployed
            TargetModuleID id = getTargetModuleID(module.getDeployName(), monitor);
            if (id != null) {
                String msg = CorePlugin.getString("errorPublishModuleAlreadyExist",
                        new Object[] { module.getDeployName() });
                throw new CoreException(CorePlugin.createErrorStatus(msg));
            }

            monitor.worked(5);

            try {
                // deploy any required library modules.
                boolean changed = deployAllLibraryModules(module, monitor);
                if (changed) {
                    // Need to clear the module cache in order to look up the
                    // new library modules that were just added
                    clearModuleNameCache();
                }

                monitor.worked(30);

                File root = ((IWeblogicDeployableModule) module).getDeploymentPath().toFile();

                LOG.logDebug(CorePlugin.createInfoStatus("***dm.deploy (deploy) " + module.getDeployName()));
                Target[] targets = getTargets(monitor);
                Object options = getDeploymentOptions();
                // Uses the deploy overload instead of distribute; no startModule call follows it.
                ProgressObject po = dm.deploy(targets, root, null, options);

                DeploymentProgressListener dpl = new DeploymentProgressListener(po);
                dpl.watch(monitor);

                TargetModuleID[] tmids = po.getResultTargetModuleIDs();
                addToModuleNameCache(tmids);

                monitor.worked(50);
                if (LOG.isDebugEnabled()) {
                    LOG.logDebug(CorePlugin.createInfoStatus(tmids[0].getModuleID()
                            + " deployed successfully."));
                }

                monitor.worked(20);

                if (LOG.isDebugEnabled()) {
                    LOG.logDebug(CorePlugin.createInfoStatus("Module " + module.getDeployName()
                            + " deployed successfully."));
                }
            } catch (CoreException ce) {
            	// Clearing makes the next lookup ask the server what actually arrived instead of
            	// trusting the cache.
            	clearModuleNameCache();
                String msg = CorePlugin.getString("errorPublishDeployModule",
                        new Object[] { module.getDeployName() });
                IStatus status = CorePlugin.createMultiStatus(msg, new IStatus[] { ce.getStatus() });
                throw new CoreException(status);
            }
        } finally {

            Thread.currentThread().setContextClassLoader(savedThreadLoader);
            monitor.done();

        }

    }

    /**
     * True as soon as any server module that is a Module has a web facet; modules of other IModule
     * types are ignored.
     */
    private boolean hasStandaloneWebModule(Server server) {
        IModule[] modules = server.getModules();
        for (int i = 0; i < modules.length; i++) {
            if (modules[i] instanceof Module) {
                Module module = (Module) modules[i];
                if (FacetUtil.hasWebFacet(module)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * DeployAutoGenerateEarApplication
     */
    public void deployAutoGenerateEarApplication(Server server, List<IWeblogicModule> modules, IProgressMonitor monitor)
    throws CoreException {
    	 // Starts with deployStart and ends with deployFinish in finally, so the manager is
    	 // released even on the early returns inside the try.
    	 deployStart(monitor);
    	 // The behaviour adapter supplies the split-source EAR setting and the server info used to
    	 // locate the generated EAR directory.
    	 WeblogicServerBehaviour weblogicServer = (WeblogicServerBehaviour) server
         .loadAdapter(WeblogicServerBehaviour.class, monitor);
        ClassLoader savedThreadLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

        try {
            // deploy any required library modules.
            for (IWeblogicModule wm : modules) {

                // A cancelled monitor returns at once; the finally block still releases the
                // manager.
                if (monitor.isCanceled()) {
                    return;
                }
                // Libraries are deployed only for modules with a web facet, before the generated
                // EAR itself.
                if (FacetUtil.hasWebFacet(wm.getModule())) {
                    deployAllLibraryModules(wm, monitor);
                }
            }
            // Fixed deploy name under which the generated EAR is looked up, undeployed and
            // distributed.
            String deployName = "_workshop_auto_generated_ear_";

            monitor.beginTask(NLS.bind(Messages.publishingModule, deployName), 300);
            monitor.subTask(CorePlugin.getString("msgPublishDeployModule", new Object[] { deployName }));

            WebLogicDeploymentManagerProxy dm = getDeploymentManager(monitor);

            // undeploy the generated application if it is already deployed
            TargetModuleID id = getTargetModuleID(deployName, monitor);
            // An earlier copy of the generated EAR is removed first; a failed undeploy is only
            // logged and the method goes on.
            if (id != null) {
                try {
                	undeploy(deployName, monitor);
                } catch (CoreException e) {
                    LOG.logDebug(CorePlugin.createInfoStatus("undeploy exception  " + e.toString()));
                }
            }

            monitor.worked(5);

            // More deployment happens only when the server has a standalone web module and the
            // behaviour asks for web modules in the split-source EAR; otherwise nothing more is
            // deployed.
            if (hasStandaloneWebModule(server)) {
            		
            	if (!weblogicServer.isDeployWebModuleInSplitSrcEAR()) {
                   //skip the deploy EAR process
            		return ;
            	}
                try {
                	Iterator<IWeblogicModule> it = modules.iterator();
			        //Get all the standalone discovered module
			        while (it.hasNext()) {
			        	IWeblogicModule module = it.next();
			        	TargetModuleID mid = getTargetModuleID(module.getDeployName(), monitor);
			        	// Standalone WAR modules already on the server are undeployed one by one;
			        	// other module kinds are left in place and undeploy failures are only
			        	// logged.
			        	if (mid != null && (module instanceof WeblogicStandaloneWARModule)) {
			        		
			        		try {
			                    LOG.logDebug(CorePlugin.createInfoStatus("Undeploy module " + module.getDeployName()));
			                    undeploy(module.getDeployName(), ProgressUtil.getSubMonitorFor(monitor, 100));
			                } catch (CoreException e) {
			                    LOG.logDebug(CorePlugin.createInfoStatus("undeploy exception  " + e.toString()));
			                }
			        		
			        	}
			        }
			        
                    monitor.worked(30);
                    
                    //Using local cached directory
                    IPath path = server.getTempDirectory();
                    ServerInfo serverInfo = weblogicServer.getServerInfo();
                    IPath dirPath = path.append(serverInfo.getDomainName())
                				.append("_workshop_auto_generated_ear_");
                    File root = dirPath.toFile();

                    LOG.logDebug(CorePlugin.createInfoStatus("***dm.distribute (deploy) module " + deployName));
                    ProgressObject po = dm.distribute(getTargets(monitor), root, null, getDeploymentOptions());

                    DeploymentProgressListener dpl = new DeploymentProgressListener(po);
                    dpl.watch(monitor);

                    TargetModuleID[] tmids = po.getResultTargetModuleIDs();
                    addToModuleNameCache(tmids);

                    monitor.worked(50);
                    if (LOG.isDebugEnabled()) {
                        LOG.logDebug(CorePlugin.createInfoStatus(tmids[0].getModuleID()
                                + " deployed successfully."));
                    }

                    // Only the first returned ID is started, as in distributeAndStart.
                    startModule(tmids[0], monitor);
                    monitor.worked(20);

                    if (LOG.isDebugEnabled()) {
                        LOG.logDebug(CorePlugin.createInfoStatus("Module " + deployName
                                + " deployed successfully."));
                    }
                } catch (CoreException ce) {
                    String msg = CorePlugin.getString("errorPublishDeployModule", new Object[] { deployName });
                    IStatus status = CorePlugin.createMultiStatus(msg, new IStatus[] { ce.getStatus() });
                    throw new CoreException(status);
                }catch (Exception e) {
                	String msg = CorePlugin.getString("errorPublishDeployModule", new Object[] { deployName });
                    IStatus status = CorePlugin.createErrorStatus(msg, e);
                    throw new CoreException(status);
                }

            }
        } finally {
            deployFinish(monitor);

            Thread.currentThread().setContextClassLoader(savedThreadLoader);
            monitor.done();
        }
	}

    /*
     * Redeploys the module, deploying it if it is not found on the server.
     */
    public void redeploy(IWeblogicModule module, IProgressMonitor monitor) throws CoreException {

        // Chooses among deploy for modules unknown to the server, per-child redeploy, undeploy
        // followed by deploy, or an in-place redeploy followed by start.
        monitor.beginTask(NLS.bind(Messages.publishingModule, module.getDeployName()), 300);
        monitor.subTask(CorePlugin.getString("msgPublishRedeployModule", new Object[] { module
                .getDeployName() }));

        ClassLoader savedThreadLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

        try {

            WebLogicDeploymentManagerProxy dm = getDeploymentManager(monitor);

            // See if there was an original ID and use that for the redeploy
            TargetModuleID id = getTargetModuleID(module.getDeployName(), monitor);

            // A module not found on the server falls back to deploy with a 100-unit sub-monitor,
            // which issues no separate start.
            if (id == null) {
                LOG.logDebug(CorePlugin.createInfoStatus("Module " + module.getDeployName()
                        + " not found on server.  Deploying."));
                deploy(module, ProgressUtil.getSubMonitorFor(monitor, 100));
                return;
            }

            boolean changed = deployAllLibraryModules(module, monitor);
            if (changed) {
                // Need to clear the module cache in order to look up the
                // new library modules that were just added
                clearModuleNameCache();
            }

            monitor.worked(30);

            TargetModuleID[] tmids = null;

            // Modules other than EARs are redeployed by their own ID.
            if (!(module instanceof WeblogicEARModule)) {
                tmids = new TargetModuleID[] { id };

            } else {
                // Redeploying the entire application
                if (!module.redeploy()) {
                    // The root ear does not need to be redeployed, so
                    // redeploy the child modules that can be redeployed
                    Set<TargetModuleID> set = new HashSet();
                    for (IWeblogicModule child : module.getChildModules()) {
                        if (child.redeploy()) {
                            // Children default to WAR; EJB children get .jar appended, so a child
                            // named orders is addressed as orders.jar with type EJB.
                            ModuleType type = ModuleType.WAR;
                            String childName = child.getDeployName();

                            if (ModuleUtil.isEJBModule(child.getModule())) {
                                childName += ".jar";
                                type = ModuleType.EJB;
                            }
                            LOG.logDebug(CorePlugin
                                    .createInfoStatus("***dm.createTargetModuleID (redeploy) "
                                            + childName));
                            TargetModuleID childId = dm.createTargetModuleID(id, childName, type);
                            LOG.logDebug(CorePlugin.createInfoStatus("***dm.redeploy (redeploy) "
                                    + childName));
                            set.add(childId);
                            try {

                                // Children are redeployed one at a time, and the first failing
                                // child aborts the rest with a status naming both the EAR and that
                                // child.
                                ProgressObject po = dm
                                        .redeploy(new TargetModuleID[] { childId }, null, null);

                                DeploymentProgressListener dpl = new DeploymentProgressListener(po);
                                dpl.watch(monitor);

                                TargetModuleID[] childTmids = po.getResultTargetModuleIDs();
                                addToModuleNameCache(childTmids);

                                monitor.worked(80);

                            } catch (CoreException ce) {
                                String msg = CorePlugin.getString(
                                        "errorPublishRedeployChildModule", new Object[] {
                                                module.getDeployName(), childName });
                                IStatus status = CorePlugin.createMultiStatus(msg,
                                        new IStatus[] { ce.getStatus() });
                                throw new CoreException(status);
                            }
                        }
                    }

                    // A child-only redeploy returns here without redeploying or starting the EAR
                    // itself.
                    return;
                }

                // A full redeploy is an undeploy followed by deploy; if undeploy returns false,
                // for example for a submodule or when its ID is missing from the results, nothing
                // is deployed.
                if (module.fullRedeploy()) {
                    if (!undeploy(module, ProgressUtil.getSubMonitorFor(monitor, 100))) {
                        LOG.logDebug(CorePlugin.createInfoStatus("***undeploy() returned false "
                                + module.getDeployName()));
                        return;
                    }

                    deploy(module, ProgressUtil.getSubMonitorFor(monitor, 100));
                    return;
                }

                tmids = new TargetModuleID[] { id };
                LOG.logDebug(CorePlugin.createInfoStatus("***dm.redeploy (redeploy) "
                        + id.getModuleID()));
            }

            // Both file arguments are null, so no new archive or plan is supplied.
            ProgressObject po = dm.redeploy(tmids, null, null);

            DeploymentProgressListener dpl = new DeploymentProgressListener(po);
            dpl.watch(monitor);

            tmids = po.getResultTargetModuleIDs();
            addToModuleNameCache(tmids);

            monitor.worked(80);

            // Starts the ID found before the redeploy, even when the result IDs differ from it.
            startModule(id, monitor);
            monitor.worked(20);

            if (LOG.isDebugEnabled()) {
                for (TargetModuleID deployid : tmids) {
                    LOG.logDebug(CorePlugin.createInfoStatus(deployid.getModuleID()
                            + " redeployed successfully."));
                }
            }
        } catch (CoreException ce) {
        	// Clears the cache so the next lookup queries the server again; failures from the
        	// nested deploy and the child redeploys are wrapped once more here.
        	clearModuleNameCache();
            String msg = CorePlugin.getString("errorPublishRedeployModule", new Object[] { module
                    .getDeployName() });
            IStatus status = CorePlugin.createMultiStatus(msg, new IStatus[] { ce.getStatus() });
            throw new CoreException(status);
        } finally {

            Thread.currentThread().setContextClassLoader(savedThreadLoader);
            monitor.done();

        }
    }

    /*
     * Stop the module. Failures are only logged.
     */
    private void stopModule(TargetModuleID id, IProgressMonitor monitor) throws CoreException {

        // A stop failure never propagates: it is turned into an info-level log entry.
        try {

            monitor.subTask(CorePlugin.getString("msgPublishStopModule",
                    new Object[] { id.getModuleID() }));

            WebLogicDeploymentManagerProxy dm = getDeploymentManager(monitor);

            LOG.logDebug(CorePlugin.createInfoStatus("***dm.stop (stopModule) " + id.getModuleID()));

            // Stops with default options created inside the proxy.
            ProgressObject po = dm.stop(new TargetModuleID[] { id });

            DeploymentProgressListener dpl = new DeploymentProgressListener(po);
            dpl.watch(monitor);

            if (LOG.isDebugEnabled()) {
                LOG.logDebug(CorePlugin.createInfoStatus("Stopped " + id.getModuleID()));
            }
        } catch (CoreException ce) {
            String msg = CorePlugin.getString("errorPublishStopModule",
                    new Object[] { id.getModuleID() });
            IStatus status = CorePlugin.createMultiStatus(msg, new IStatus[] { ce.getStatus() });
            // Logged at info level only, so undeploy goes on to remove the module even if it could
            // not be stopped.
            LOG.logInfo(status);
        }
    }

    /*
     * Start the module.
     */
    private void startModule(TargetModuleID id, IProgressMonitor monitor) throws CoreException {

        // Unlike stopModule, a failed start is rethrown, so it fails the surrounding publish.
        try {
            monitor.subTask(CorePlugin.getString("msgPublishStartModule",
                    new Object[] { id.getModuleID() }));

            WebLogicDeploymentManagerProxy dm = getDeploymentManager(monitor);

            LOG.logDebug(CorePlugin.createInfoStatus("***dm.start (startModule) " + id.getModuleID()));
            // Starts with freshly created default options.
            ProgressObject po = dm.start(new TargetModuleID[] { id });

            DeploymentProgressListener dpl = new DeploymentProgressListener(po);
            dpl.watch(monitor);

            if (LOG.isDebugEnabled()) {
                LOG.logDebug(CorePlugin.createInfoStatus("Started " + id.getModuleID()));
            }

        } catch (CoreException ce) {
            // The failure is logged as a warning with its cause before being rethrown wrapped.
            LOG
                    .log(CorePlugin.createWarnStatus("***Failed to start module "
                            + id.getModuleID(), ce));
            String msg = CorePlugin.getString("errorPublishStartModule",
                    new Object[] { id.getModuleID() });
            IStatus status = CorePlugin.createMultiStatus(msg, new IStatus[] { ce.getStatus() });
            throw new CoreException(status);
        }
    }

    /*
     * If the addin module had required libraries, deploy them too.
     */
    private boolean deployAllLibraryModules(IWeblogicModule module, IProgressMonitor monitor)
            throws CoreException {

        // Walks the module tree depth first, the module's own libraries before each child's, with
        // the same monitor at every level; true if any library was newly deployed.
        boolean changed = false;

        if (deployLibraryModules(module, monitor)) {
            changed = true;
        }

        for (IWeblogicModule child : module.getChildModules()) {
            if (deployAllLibraryModules(child, monitor)) {
                changed = true;
            }
        }

        return changed;
    }

    /*
     * If the addin module had required libraries, deploy them too.
     */
    private boolean deployLibraryModules(IWeblogicModule module, IProgressMonitor monitor)
            throws CoreException {

        boolean changed = false;
        // Each reference is resolved to a library on disk whose location is deployed as the
        // application root.
        for (LibraryModuleRef ref : getLibraryModules(module.getModule())) {
            LibraryModule lib = LibraryModulesSvc.resolve(ref);
            File f = lib.getLocation();
            IPath path = new Path(f.getAbsolutePath());
            Version specVersion = lib.getSpecificationVersion();
            Version implVersion = lib.getImplementationVersion();

            StringBuffer nameBuff = new StringBuffer();
            nameBuff.append(lib.getName());
            if (specVersion != null) {
                nameBuff.append("#");
                nameBuff.append(specVersion.toString());
                if (implVersion != null) {
                    nameBuff.append("@");
                    nameBuff.append(implVersion.toString());
                }
            }

            // deployLibrary returns false for names already present in the cache, so changed is
            // true only for newly deployed libraries.
            if (deployLibrary(nameBuff.toString(), specVersion, implVersion, path, monitor))
                changed = true;

        }

        return changed;
    }

    /*
     * Get the library modules associated with this object. Library modules are deployed just like a
     * regular module, but are only used as supports by other modules.
     */
    private Set<LibraryModuleRef> getLibraryModules(IModule mod) {
        try {
            IFacetedProject facetProject = ProjectFacetsManager.create(mod.getProject());
            // Only projects with the WebLogic EAR facet or the web facet carry library references;
            // everything else gets the empty set.
            if (facetProject.hasProjectFacet(WlsEarFacet.FACET)
                    || facetProject.hasProjectFacet(FacetUtil.FACET_JST_WEB)) {
                // Copied into a new HashSet so the caller iterates its own set.
                return new HashSet(LibraryModulesSvc.getDescriptorReferences(mod.getProject()));
            }
        } catch (CoreException ce) {
            // A facet lookup failure is logged and treated as having no libraries.
            CorePlugin.getLevelLog().log(ce.getStatus());
        }
        return EMPTY_LIB_MODULES;
    }

    /**
     * Deploy a single Library Module.
     * 
     * @return true if library was actually deployed.
     */
    private boolean distributeAndStartLibrary(String moduleName, Version specVersion, Version implVersion,
            IPath rootPath, IProgressMonitor monitor) throws CoreException {

        try {

            // A library already in the cache is skipped and reported as unchanged.
            TargetModuleID id = getTargetModuleID(moduleName, monitor);
            if (id != null)
                return false;

            monitor.worked(5);

            monitor.subTask(CorePlugin.getString("msgPublishDeployLibModule", new Object[] { moduleName }));
            if (LOG.isDebugEnabled()) {
                LOG.logDebug(CorePlugin.createInfoStatus("Deploying library module " + moduleName));
            }

            WebLogicDeploymentManagerProxy dm = getDeploymentManager(monitor);
            // The same library options serve both the distribute and the start step.
            Object options = getLibDeploymentOptions(moduleName, specVersion, implVersion);
            File root = rootPath.toFile();

            LOG.logDebug(CorePlugin.createInfoStatus("***dm.distribute (deployLibrary) " + moduleName));
            ProgressObject po = dm.distribute(getTargets(monitor), root, null, options);
            DeploymentProgressListener dpl = new DeploymentProgressListener(po);
            dpl.watch(monitor);

            monitor.worked(50);

            monitor.subTask(CorePlugin.getString("msgPublishDeployLibModule", new Object[] { moduleName }));

            LOG.logDebug(CorePlugin.createInfoStatus("***dm.start (deployLibrary) " + moduleName));
            // Starts exactly the IDs the distribute step returned.
            po = dm.start(po.getResultTargetModuleIDs(), options);
            dpl = new DeploymentProgressListener(po);
            dpl.watch(monitor);

            monitor.worked(20);

            if (LOG.isDebugEnabled()) {
                LOG
                        .logDebug(CorePlugin.createInfoStatus("Library module " + moduleName
                                + " was deployed sucessfully."));
            }
            return true;
        } catch (CoreException ce) {
            String msg = CorePlugin.getString("errorPublishDeployLibModule",
                    new Object[] { moduleName });
            IStatus status = CorePlugin.createMultiStatus(msg, new IStatus[] { ce.getStatus() });
            throw new CoreException(status);
        }
    }

    /**
     * Deploy a single Library Module.
     * 
     * @return true if library was actually deployed.
     */
    private boolean deployLibrary(String moduleName, Version specVersion, Version implVersion,
            IPath rootPath, IProgressMonitor monitor) throws CoreException {

        try {

            // A library found in the cache under the same name is not deployed again; false tells
            // the caller the cache needs no refresh.
            TargetModuleID id = getTargetModuleID(moduleName, monitor);
            if (id != null)
                return false;

            monitor.worked(5);

            monitor.subTask(CorePlugin.getString("msgPublishDeployLibModule", new Object[] { moduleName }));
            if (LOG.isDebugEnabled()) {
                LOG.logDebug(CorePlugin.createInfoStatus("Deploying library module " + moduleName));
            }

            WebLogicDeploymentManagerProxy dm = getDeploymentManager(monitor);
            Object options = getLibDeploymentOptions(moduleName, specVersion, implVersion);
            File root = rootPath.toFile();

            LOG.logDebug(CorePlugin.createInfoStatus("***dm.deploy (deployLibrary) " + moduleName));
            // Uses the deploy overload with library options; the result IDs are not added to the
            // module cache.
            ProgressObject po = dm.deploy(getTargets(monitor), root, null, options);
            DeploymentProgressListener dpl = new DeploymentProgressListener(po);
            dpl.watch(monitor);

            monitor.worked(50);

            if (LOG.isDebugEnabled()) {
                LOG
                        .logDebug(CorePlugin.createInfoStatus("Library module " + moduleName
                                + " was deployed sucessfully."));
            }
            return true;
        } catch (CoreException ce) {
            String msg = CorePlugin.getString("errorPublishDeployLibModule",
                    new Object[] { moduleName });
            IStatus status = CorePlugin.createMultiStatus(msg, new IStatus[] { ce.getStatus() });
            throw new CoreException(status);
        }
    }

    /**
     * Undeploys by the module's deploy name.
     */
    public boolean undeploy(IWeblogicModule module, IProgressMonitor monitor) throws CoreException {
        String moduleName = module.getDeployName();
        return undeploy(moduleName, monitor);
    }

    /**
     * Returns true only when the server lists the module's own ID among the undeployed results;
     * returns false when the module is not found, is a submodule, or is missing from the results.
     */
    public boolean undeploy(String moduleName, IProgressMonitor monitor) throws CoreException {

        monitor.beginTask(NLS.bind(Messages.publishingModule, moduleName), 100);
        monitor.subTask(CorePlugin.getString("msgPublishUndeployModule", new Object[] { moduleName }));

        ClassLoader savedThreadLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

        try {
            // Get an identifier for the specified module:
            WebLogicDeploymentManagerProxy dm = getDeploymentManager(monitor);

            TargetModuleID id = getTargetModuleID(moduleName, monitor);

            if (id == null) {
                if (LOG.isDebugEnabled()) {
                    LOG.logInfo(CorePlugin.createWarnStatus("Module " + moduleName
                            + " was not found on the server.  Unable to perform undeploy."));
                }
                return false;
            }

            // An ID with a parent is a submodule; such names return false without stopping or
            // undeploying anything.
            if (id.getParentTargetModuleID() != null) {
                if (LOG.isDebugEnabled()) {
                    LOG.logDebug(CorePlugin.createInfoStatus("Undeploy called on submodule "
                            + moduleName + ".  Skipping"));
                }
                return false; // don't try undeploying submodules
            }

            // The module is stopped first; stopModule only logs a stop failure.
            stopModule(id, monitor);

            LOG.logDebug(CorePlugin.createInfoStatus("***dm.undeploy (undeploy) " + moduleName));
            try {
                Object deploymentOptions = getDeploymentOptions(moduleName);
                // The empty ID array leaves the module to be named by the setName value in the
                // options.
                ProgressObject po = dm.undeploy(EMPTY_TARGET_MODULE_IDS, deploymentOptions);
                DeploymentProgressListener dpl = new DeploymentProgressListener(po);
                dpl.watch(monitor);

                TargetModuleID[] resultIDs = po.getResultTargetModuleIDs();
                // Every returned ID is removed from the cache, not only the requested one.
                removeFromModuleNameCache(resultIDs);

                boolean requestInResult = false;
                for (TargetModuleID resultID : resultIDs) {
                    // Relies on TargetModuleID.equals matching the ID cached before the call.
                    if (resultID.equals(id)) {
                        requestInResult = true; // No errors reported for the
                        // request module
                        if (LOG.isDebugEnabled()) {
                            LOG.logDebug(CorePlugin.createInfoStatus("Module " + moduleName
                                    + " was undeployed sucessfully."));
                        }
                        return (requestInResult);
                    }
                }
                return (requestInResult);
            } catch (CoreException ce) {
            	// Clearing first makes the lookup below ask the server instead of the cache.
            	clearModuleNameCache();
                // If the module is gone from the server despite the error, report only a warning
                id = getTargetModuleID(moduleName, monitor);
                if (id == null) {
                    String msg = CorePlugin.getString("errorPublishUndeployWarn",
                            new Object[] { moduleName });
                    IStatus status = CorePlugin.createWarnStatus(msg, ce);
                    throw new CoreException(status);
                }
                // The module is still on the server, so the first error is rethrown and receives
                // the error title below.
                throw ce;
            }
        } catch (CoreException ce) {

            // A warning from the inner block keeps the warning title; anything else, including
            // lookup and manager failures, gets the error title.
            if (ce.getStatus().getSeverity() == IStatus.WARNING) {
                String msg = CorePlugin.getString("errorPublishUndeployModuleWarning",
                        new Object[] { moduleName });
                IStatus status = CorePlugin.createMultiStatus(msg, new IStatus[] { ce.getStatus() });
                throw new CoreException(status);
            } else {

                String msg = CorePlugin.getString("errorPublishUndeployModule",
                        new Object[] { moduleName });
                IStatus status = CorePlugin.createMultiStatus(msg, new IStatus[] { ce.getStatus() });
                throw new CoreException(status);
            }
        } finally {
            Thread.currentThread().setContextClassLoader(savedThreadLoader);
            monitor.done();
        }
    }

    /**
     * Waits for one ProgressObject: the manager's events update the flags while holding the
     * ProgressObject's monitor and call notifyAll, and watch waits on that same monitor.
     */
    private class DeploymentProgressListener implements ProgressListener {

        private final ProgressObject progress;

        /**
         * Collected failure text, one message per line, which becomes the message of the
         * CoreException thrown by watch.
         */
        private final StringBuffer message = new StringBuffer();

        private DeploymentStatus status;

        /**
         * Cleared by any terminal event: completed, failed or released.
         */
        private boolean running = true;

        private boolean completed;

        private boolean failed;

        /**
         * Registers at construction, so events fired between construction and watch are still
         * recorded; a null ProgressObject is kept and rejected in watch.
         */
        public DeploymentProgressListener(ProgressObject po) {
            this.progress = po;
            if (progress != null)
                progress.addProgressListener(this);
        }

        public void handleProgressEvent(ProgressEvent event) {
            // Holding the ProgressObject's monitor pairs with the wait in watch, and notifyAll in
            // finally wakes the waiter even if reading the status throws.
            synchronized (progress) {
                try {
                    status = event.getDeploymentStatus();

                    StateType state = status.getState();
                    if (StateType.COMPLETED.equals(state)) {
                        running = false;
                        completed = true;
                    } else if (StateType.FAILED.equals(state)) {
                        running = false;
                        failed = true;
                        String msg = event.getDeploymentStatus().getMessage();
                        if (msg != null)
                            appendMessage(msg);
                        else
                            appendMessage(CorePlugin.getString("errorPublishGeneral"));
                    } else if (StateType.RELEASED.equals(state)) {
                        // A released state ends the wait without marking failure; watch then
                        // reports the connection as released.
                        running = false;
                        String msg = event.getDeploymentStatus().getMessage();
                        if (msg != null)
                            appendMessage(msg);
                        else
                            appendMessage(CorePlugin.getString("errorPublishProgressObjectReleased"));
                    } else if (!StateType.RUNNING.equals(state)) {
                        // Any other state besides RUNNING is noted in the message but does not end
                        // the wait.
                        appendMessage(CorePlugin.getString("errorPublishResultSate",
                                new Object[] { state }));
                    }
                } finally {
                    progress.notifyAll();
                }
            }
        }

        private void appendMessage(String msg) {
            if (message.length() != 0) {
                message.append('\n');
            }
            message.append(msg);
        }

        /**
         * Puts a headline in front of the messages already collected, such as a general error
         * ahead of the server's own text.
         */
        private void insertMessage(String msg) {
            if (message.length() != 0) {
                message.insert(0, '\n');
            }
            message.insert(0, msg);
        }

        /**
         * Reads the first root cause from the WebLogic status object through its getRootException
         * iterator; a reflection failure is returned as the cause instead.
         */
        private Throwable getWeblogicDeploymentException() {
            Throwable t = null;
            if (status != null) {
                Class cls = status.getClass();
                Class[] parameterTypes = new Class[0];
                Object[] arguments = new Object[0];

                try {
                    Method method = cls.getMethod("getRootException", parameterTypes);
                    Iterator itor = (Iterator) method.invoke(status, arguments);

                    if (itor.hasNext()) {
                        t = (Throwable) itor.next();
                    }
                } catch (NoSuchMethodException e) {
                    t = e;
                } catch (IllegalAccessException e) {
                    t = e;
                } catch (InvocationTargetException e) {
                    t = e;
                }
            }
            return t;
        }

        /**
         * Blocks the caller until the operation ends or the monitor is cancelled; it returns
         * normally only on completion and throws a CoreException otherwise.
         */
        public void watch(IProgressMonitor monitor) throws CoreException {
            try {
                LOG.logDebug(CorePlugin.createInfoStatus("Waiting on ProgressObject:@"
                        + System.identityHashCode(progress)));
                // A null ProgressObject or status leaves nothing to wait for: the step failed.
                if (progress == null || progress.getDeploymentStatus() == null) {
                    insertMessage(CorePlugin.getString("errorPublishGeneral"));
                    throw new CoreException(CorePlugin.createErrorStatus(message.toString()));
                }

                synchronized (progress) {
                    // The loop wakes at least once a second to recheck the flags, the status and
                    // cancellation.
                    long timeout = System.currentTimeMillis() + DEPLOYMENT_TIMEOUT;
                    while (running && progress.getDeploymentStatus().isRunning()
                            && !monitor.isCanceled()) {
                        long now = System.currentTimeMillis();
                        // When the deadline passes while the status still reports running, the
                        // deadline is pushed five minutes further and the wait goes on; only a
                        // listener event, a non-running status or cancellation ends the loop.
                        if (timeout <= now) {
                            DeploymentStatus newStatus = progress.getDeploymentStatus();
                            if (newStatus == null || !newStatus.isRunning()
                                    || newStatus.isCompleted() || newStatus.isFailed())
                                break;
                            timeout = System.currentTimeMillis() + DEPLOYMENT_TIMEOUT;
                        }
                        // Waits for the smaller of the time left and one second; for example
                        // 300000 ms left gives a 1000 ms wait.
                        progress.wait(Math.min(timeout - now, 1000));
                    }

                    DeploymentStatus newStatus = progress.getDeploymentStatus();
                    StateType state = newStatus != null ? newStatus.getState() : null;

                    // Reached when the loop ended with the operation still running; the timeout
                    // text is replaced by the cancellation text when the monitor is cancelled.
                    if (running && newStatus.isRunning()) {
                        // time out
                        String msg = CorePlugin.getString("errorPublishTimeout");
                        if (monitor.isCanceled()) {
                            msg = CorePlugin.getString("errorPublishCancelled");
                        }
                        if (newStatus != null) {
                            throw new CoreException(CorePlugin.createErrorStatus(msg + " "
                                    + newStatus.toString()));
                        }

                        throw new CoreException(CorePlugin.createErrorStatus(msg + " " + progress));
                    }

                    // Completion counts if either the listener flag or the final state says so, so
                    // a completion event the listener missed is still a success.
                    if (!completed && !StateType.COMPLETED.equals(state)) {
                        // For a failure, the server's text is kept and a general headline is added
                        // only when none arrived; a release or any other state gets the
                        // released-connection headline first.
                        if (failed || StateType.FAILED.equals(state)) {
                            if (message.length() == 0) {
                                insertMessage(CorePlugin.getString("errorPublishGeneral"));
                            }
                        } else {
                            insertMessage(CorePlugin.getString("errorPublishConnectionReleased"));
                        }

                        // The server's root exception, when present, becomes the cause of the
                        // thrown status.
                        Throwable t = getWeblogicDeploymentException();
                        String exceptMsg = CorePlugin.getString("errorPublishDriverException");
                        throw new CoreException(CorePlugin.createErrorStatus(message.toString(),
                                new Exception(exceptMsg, t)));
                    }

                    return;
                }
            } catch (InterruptedException ie) {
                // An interruption while waiting surfaces as a CoreException carrying the
                // InterruptedException.
                String msg = CorePlugin.getString("errorPublishThreadInterrupted");
                throw new CoreException(CorePlugin.createErrorStatus(msg, ie));
            } finally {
                LOG.logDebug(CorePlugin.createInfoStatus("ProgressObject completed :@"
                        + System.identityHashCode(progress)));
            }
        }
    }

    /*
     * Get the deployment manager from the factory for the current URI. It is kept until
     * releaseDeploymentManager() is called.
     */
    WebLogicDeploymentManagerProxy getDeploymentManager(IProgressMonitor monitor)
            throws CoreException {

        if (manager != null)
            return manager;

        try {
            manager = createDeploymentManager(context, monitor);
            // Targets are resolved right after creation, so a wrong domain or server name surfaces
            // on the first manager request.
            targets = createTarget(manager, monitor);
            return manager;
        } catch (DeploymentManagerCreationException dmce) {
            // Creation failures are reported with the manager URI and the user name.
            String msg = CorePlugin.getString("errorDeploymentManager", new Object[] { uri,
                    cred.getUsername() });
            CoreException ce = new CoreException(CorePlugin.createErrorStatus(msg + "\n"
                    + dmce.toString()));
            throw ce;
        }
    }

    /**
     * Creates a manager from the cached factory with the URI and credentials set in initialize.
     */
    private WebLogicDeploymentManagerProxy createDeploymentManager(ThreadContext context,
            IProgressMonitor monitor) throws DeploymentManagerCreationException, CoreException {

        if (monitor != null) {
            monitor.subTask(CorePlugin.getString("msgPublishGetConnection"));
        }

        DeploymentFactory factory = getDeploymentFactory();

        DeploymentManager mgr = factory.getDeploymentManager(uri, cred.getUsername(), cred
                .getPassword());

        LOG.logDebug(CorePlugin.createInfoStatus("Deployment manager created @"
                + System.identityHashCode(mgr)));

        // Wrapped so the WebLogic-only overloads can be reached by reflection.
        return new WebLogicDeploymentManagerProxy(mgr);
    }

    /**
     * Releases the manager and restores the JNDI properties saved in the context.
     */
    private static void disposeDeploymentManager(DeploymentManager mgr, ThreadContext ctx,
            IProgressMonitor monitor) {
        LOG.logDebug(CorePlugin.createInfoStatus("Releasing deployment manager @"
                + System.identityHashCode(mgr)));
        close(mgr);
        unprepareJNDI(ctx);
    }

    /**
     * Connects over JMX and checks that the running server's domain name, domain version and
     * current directory match this server's configuration; returns OK, or an error status carrying
     * a numeric code.
     */
    public IStatus validateRemote(WeblogicServer server) {

        ClassLoader savedThreadLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

        try {
            // connectToJMXServer stores its connector in jmxConnector, which the finally block
            // closes.
            MBeanServerConnection connection = connectToJMXServer(server);
            if (connection != null) {
                ObjectName domain = (ObjectName) connection.getAttribute(DOMAIN_SERVICE,
                        "DomainConfiguration");
                ObjectName[] serverRuntimes = (ObjectName[]) connection.getAttribute(DOMAIN_SERVICE,
                        "ServerRuntimes");

                // Takes the first server runtime listed by the domain runtime service as the
                // running server.
                ObjectName serverRuntime = serverRuntimes[0];

                String domainName = (String) connection.getAttribute(domain, "Name");
                String domainVersion = (String) connection.getAttribute(domain, "DomainVersion");

                String thisName = server.getServerInfo().getDomainName();
                String thisVersion = server.getServerInfo().getConfigVersion();

                // Name and version must both match; either difference is logged and returned as an
                // error.
                if (!thisName.equals(domainName) || !thisVersion.equals(domainVersion)) {
                    int code = 5003;
                    String msgTitle = CorePlugin.getString("errorValidateDomain");
                    String msg = "Server watcher[" + server.getServer().getName() + "]:" + msgTitle;
                    msg += "\nThe running domain: " + domainName + " Version: " + domainVersion;
                    msg += "\nThis domain: " + thisName + " Version: " + thisVersion;

                    LoggingService.logInfo("com.bea.workshop.wls.core", msg);
                    return CorePlugin.createErrorStatus(msg, new Exception(""), code);
                } else {

                    String domainRootDirectory = (String) connection.getAttribute(serverRuntime,
                            "CurrentDirectory");

                    // Strips one trailing dot, so /domains/base/. becomes /domains/base/ while a
                    // lone dot is kept; File then drops the trailing separator before comparison.
                    if (domainRootDirectory.length() > 1 && domainRootDirectory.endsWith(".")) {
                        domainRootDirectory = domainRootDirectory.substring(0, domainRootDirectory
                                .length() - 1);
                    }
                    File runningDir = new File(domainRootDirectory);
                    File thisDir = new File(server.getDomainPath().toOSString());
                    // File.equals compares path names, so a symbolic link or a differently spelled
                    // path to the same directory still counts as a mismatch.
                    if (!runningDir.equals(thisDir)) {
                        int code = 5003;
                        String msgTitle = CorePlugin.getString("errorValidateDomain");
                        String msg = "Server watcher[" + server.getServer().getName() + "]:"
                                + msgTitle;

                        msg += "\nDomain RootDirectory retrieved from the MBean of running server is: "
                                + domainRootDirectory;
                        msg += "\nDomain RootDirectory of this server: " + thisDir.getAbsolutePath();
                        LoggingService.logInfo("com.bea.workshop.wls.core", msg);
                        return CorePlugin.createErrorStatus(msg, new Exception(msgTitle), code);
                    }
                }
            }

        } catch (AttributeNotFoundException e) {
            int code = 5000;
            String msg = CorePlugin.getString("errorValidateDomain");
            return CorePlugin.createErrorStatus(msg, e, code);
        } catch (InstanceNotFoundException e) {
            int code = 5000;
            String msg = CorePlugin.getString("errorValidateDomain");
            return CorePlugin.createErrorStatus(msg, e, code);
        } catch (MBeanException e) {
            int code = 5000;
            String msg = CorePlugin.getString("errorValidateDomain");
            return CorePlugin.createErrorStatus(msg, e, code);
        } catch (ReflectionException e) {
            int code = 5000;
            String msg = CorePlugin.getString("errorValidateDomain");
            return CorePlugin.createErrorStatus(msg, e, code);
        } catch (SecurityException e) {
            // Something is wrong with the security configuration.
            int code = 5002;
            String msg = CorePlugin.getString("errorValidateDomain");
            return CorePlugin.createErrorStatus(msg, e, code);
        } catch (CoreException e) {
            int code = 5000;
            String msg = CorePlugin.getString("errorValidateDomain");
            return CorePlugin.createErrorStatus(msg, e, code);
        } catch (IOException e) {
            int code = 5000;
            String msg = CorePlugin.getString("errorValidateDomain");
            return CorePlugin.createErrorStatus(msg, e, code);
        } catch (Exception e) {
            // Any other exception is only logged, and control then reaches the OK status at the
            // end.
            int code = 5000;
            String msg = CorePlugin.getString("errorValidateDomain");
            CorePlugin.getLevelLog().log(CorePlugin.createErrorStatus(msg, e, code));
        } finally {
            // The connector is closed and forgotten so each validation opens its own connection.
            if (jmxConnector != null) {
                try {
                    jmxConnector.close();
                } catch (IOException e) {
                    // The connection is gone either way.
                }
                jmxConnector = null;
            }
            Thread.currentThread().setContextClassLoader(savedThreadLoader);
        }

        // Returned when every check passes.
        return CorePlugin.STATUS_OK;

    }

    /**
     * The connector of the last connectToJMXServer, closed when validateRemote ends.
     */
    private JMXConnector jmxConnector;

    private MBeanServerConnection connectToJMXServer(WeblogicServer server) throws CoreException,
            SecurityException {

        String url = null;

        ServerInfo info = server.getServerInfo();
        url = "service:jmx:t3://" + info.getHostName() + ":" + info.getPortNumber()
                + "/jndi/weblogic.management.mbeanservers.domainruntime";

        // Uses the server's own credential info, not the cred field filled in initialize.
        String username = server.getCredentialInfo().getUsername();
        String password = server.getCredentialInfo().getPassword();

        try {

            JMXServiceURL serviceURL = new JMXServiceURL(url);
            Map<String, Object> h = new HashMap<String, Object>();
            h.put(Context.SECURITY_PRINCIPAL, username);
            h.put(Context.SECURITY_CREDENTIALS, password);
            // Points the JMX connector factory at the WebLogic protocol provider package and hands
            // it this plugin's class loader to load the provider.
            h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");
            ClassLoader classLoader = getClass().getClassLoader();
            h.put("jmx.remote.protocol.provider.class.loader", classLoader);
            JMXConnector fConnector = JMXConnectorFactory.connect(serviceURL, h);
            jmxConnector = fConnector;
            MBeanServerConnection fConnection = fConnector.getMBeanServerConnection();
            LOG.logDebug(CorePlugin.createInfoStatus("Server watcher[" + server.getServer().getName()
                    + "]:" + "Connect to JMX Server successfully"));
            return fConnection;
        } catch (MalformedURLException e) {

            LoggingService.logException("com.bea.workshop.wls.core", e);
            String msg = CorePlugin.getString("errorValidateJMXConnection") + url;
            throw new CoreException(CorePlugin.createErrorStatus(msg, e, 5001));

        }catch (SecurityException e) {
            
            // Rethrown unchanged so validateRemote reports it through its SecurityException
            // branch.
            throw e;
        }catch (IOException ioe) {
            String msg = CorePlugin.getString("errorValidateJMXConnection") + url;
            throw new CoreException(CorePlugin.createErrorStatus(msg, ioe, 5001));
        } catch (Throwable e) {

            // Any other throwable, errors included, is logged and wrapped with the URL in the
            // message.
            LoggingService.logException("com.bea.workshop.wls.core", e);
            String msg = CorePlugin.getString("errorValidateJMXConnection") + url;
            throw new CoreException(CorePlugin.createErrorStatus(msg, e, 5001));
        }

    }

    /**
     * Accepts null; a runtime exception from release is logged as a warning and swallowed, so the
     * rest of the release cleanup still runs.
     */
    private static void close(DeploymentManager mgr) {

        if (mgr == null)
            return;

        try {
            mgr.release();
        }

        catch (RuntimeException re) {
            CorePlugin.getLevelLog().log(CorePlugin.createWarnStatus("", re));
        }

    }

    /**
     * Instantiates the WebLogic factory by name once and caches it; each failure kind maps to its
     * own message.
     */
    private DeploymentFactory getDeploymentFactory() throws CoreException {

        if (factory != null) {
            return factory;
        }

        try {

            Class clazz = Class.forName(FACTORY_QUALIFIED_NAME, true, getClass().getClassLoader());
            factory = (DeploymentFactory) clazz.newInstance();

            return factory;

        } catch (ClassNotFoundException cnfe) {

            String msg = CorePlugin.getString("errorDeploymentFactoryClasspath");
            throw new CoreException(CorePlugin.createErrorStatus(msg, cnfe, 5001));

        } catch (ClassCastException cce) {

            // A loaded class that is not a DeploymentFactory fails the cast and is reported with
            // the exception's own message.
            String msg = cce.getMessage();
            throw new CoreException(CorePlugin.createErrorStatus(msg, cce, 5001));

        } catch (InstantiationException ie) {

            String msg = CorePlugin.getString("errorDeploymentFactoryInstantiate");
            throw new CoreException(CorePlugin.createErrorStatus(msg, ie, 5001));

        } catch (IllegalAccessException iae) {

            String msg = CorePlugin.getString("errorDeploymentFactoryIllegalAccess");
            throw new CoreException(CorePlugin.createErrorStatus(msg, iae, 5001));

        }

    }

    /**
     * First checks that the connected domain has the configured name, then returns the one target
     * named like the configured server; for example server AdminServer against targets AdminServer
     * and managed1 yields only AdminServer.
     */
    private Target[] createTarget(WebLogicDeploymentManagerProxy manager, IProgressMonitor monitor)
            throws CoreException {

        String domain = manager.getDomain();

        if (!info.getDomainName().equals(domain)) {
                int code = 5003;
                String msg = CorePlugin.getString("errorPublishConnectionDomainMismatched",
                        new Object[] { info.getDomainName(), uri });
                throw new CoreException(CorePlugin.createErrorStatus(msg, null, code));
        }

        Target[] all = manager.getTargets();

        // No targets at all, or none with the configured name, end in the server-mismatch error
        // below.
        if (all != null && all.length != 0) {

            for (Target tar : all) {
                if (tar.getName().equals(info.getServerName())) {
                    return new Target[] { tar };
                }
            }
        }

        int code = 5004;
        String msg = CorePlugin.getString("errorPublishConnectionServerMismatched",
                new Object[] { info.getServerName(), uri });
        throw new CoreException(CorePlugin.createErrorStatus(msg, null, code));
    }

    /**
     * When the targets are missing, the manager is fetched (creating it sets targets too) and
     * createTarget runs again, repeating the domain check.
     */
    private Target[] getTargets(IProgressMonitor monitor) throws CoreException {
        if (targets == null) {
            WebLogicDeploymentManagerProxy dm = getDeploymentManager(monitor);
            targets = createTarget(dm, monitor);
        }

        return targets;
    }

    /*
     * Get the fully qualified module name that the server would need for this object.
     */
    private TargetModuleID getTargetModuleID(String moduleName, IProgressMonitor monitor)
            throws CoreException {

        // The map is built from the server on the first lookup and after every clear; keys are
        // module ID strings, the same key addToModuleNameCache uses.
        if (mapModuleNameToId == null) {
            initModuleNameCache(monitor);
        }

        return mapModuleNameToId.get(moduleName);
    }

    /**
     * Queries the available modules of each configured type on the cached target and indexes them
     * by module ID.
     */
    private void initModuleNameCache(IProgressMonitor monitor) throws CoreException {
        monitor.subTask(CorePlugin.getString("msgPublishCheckModules"));
        // The map is assigned before the queries, so a failure during them leaves a partly filled
        // map in place.
        mapModuleNameToId = new HashMap<String, TargetModuleID>();

        LOG.logDebug(CorePlugin.createInfoStatus("***dm.getAvailableModules (initModuleNameCache)"));
        
        ModuleType[] types = ALL_MODULE_TYPES;
          
        try {
            WebLogicDeploymentManagerProxy dm = getDeploymentManager(monitor);
            for (ModuleType type : types) {
                // Skips null type slots; the targets check relies on getDeploymentManager having
                // set them just above.
                if (type != null && targets != null) {
                    TargetModuleID[] ids = dm.getAvailableModules(type, getTargets(monitor));
                    addToModuleNameCache(ids);
                }
            }
        } catch (Exception te) {
            // Failures of any kind, runtime ones included, become a CoreException with the
            // exception's message.
            throw new CoreException(CorePlugin.createErrorStatus(te.getMessage(), te));
        }
    }

    /**
     * The next getTargetModuleID call rebuilds the map from the server.
     */
    private void clearModuleNameCache() {
        this.mapModuleNameToId = null;
    }

    /**
     * Does nothing while the cache is not built, since the next lookup rebuilds it anyway.
     */
    private void removeFromModuleNameCache(TargetModuleID[] ids) {
        if (this.mapModuleNameToId == null)
            return;

        for (TargetModuleID id : ids) {
            mapModuleNameToId.remove(id.getModuleID());
        }
    }

    /**
     * A null map or a null array is ignored; a duplicate module ID replaces the earlier entry.
     */
    private void addToModuleNameCache(TargetModuleID[] ids) {
        if (this.mapModuleNameToId == null)
            return;
        if (ids == null)
            return;

        for (TargetModuleID id : ids) {
            mapModuleNameToId.put(id.getModuleID(), id);
        }
    }

    /**
     * Clears the JNDI system properties and saves their previous values in the given context, so
     * that unprepareJNDI can restore them.
     * 
     * @param context
     *            the context receiving the saved values
     */
    private static void prepareJNDI(ThreadContext context) {

        // A null context skips the save, and unprepareJNDI then has nothing to restore.
        if (context == null)
            return;

        // save current properties
        context.swapJNDI = new HashMap<String, String>();

        // Covers the six JNDI environment keys for initial context factory, object factories,
        // state factories, URL package prefixes, provider URL and DNS URL.
        addProp(Context.INITIAL_CONTEXT_FACTORY, context.swapJNDI);
        addProp(Context.OBJECT_FACTORIES, context.swapJNDI);
        addProp(Context.STATE_FACTORIES, context.swapJNDI);
        addProp(Context.URL_PKG_PREFIXES, context.swapJNDI);
        addProp(Context.PROVIDER_URL, context.swapJNDI);
        addProp(Context.DNS_URL, context.swapJNDI);

    }

    /**
     * clearProperty removes the key and returns its previous value; keys that had no value are not
     * recorded, so restoring leaves them alone.
     */
    private static void addProp(String key, Map swap) {
        String prop = System.clearProperty(key);

        if (prop != null) {
            swap.put(key, prop);
        }
    }

    /**
     * Writes back each saved value and nulls the map, so a second call does nothing; properties
     * that were unset before preparation are not touched, so values set in between remain.
     */
    private static void unprepareJNDI(ThreadContext context) {

        if (context == null)
            return;

        if (context.swapJNDI == null)
            return;

        Properties props = System.getProperties();

        for (Map.Entry<String, String> entry : context.swapJNDI.entrySet()) {
            props.setProperty(entry.getKey(), entry.getValue());
        }

        context.swapJNDI = null;
    }

    /**
     * Lists the EAR, EJB and WAR modules on the manager's targets as prefixed path strings, and
     * always releases the manager afterwards.
     */
    public String[] getModules(IProgressMonitor monitor) throws CoreException {

        ClassLoader savedThreadLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

        LOG.logDebug(CorePlugin.createInfoStatus("Getting available modules on Weblogic server."));
        try {
            WebLogicDeploymentManagerProxy manager = getDeploymentManager(monitor);
            if (manager == null) {
                return new String[0];
            }

            List<String> result = new ArrayList();

            // Uses all of the manager's targets, not only the configured server's target.
            Target[] targets = manager.getTargets();
            TargetModuleID[] mods = null;

            mods = manager.getAvailableModules(ModuleType.EAR, targets);
            for (int i = 0; mods != null && i < mods.length; i++) {
                StringBuffer entry = new StringBuffer();
                // Builds the path from the outermost parent inward, each ID followed by a slash; a
                // child web under app gives app/web/, which the prefix turns into ear:app/web/.
                for (TargetModuleID parent = mods[i]; parent != null; parent = parent.getParentTargetModuleID()) {
                    entry.insert(0, "/");
                    entry.insert(0, parent.getModuleID());
                }
                entry.insert(0, "ear:");
                result.add(entry.toString());
            }

            mods = manager.getAvailableModules(ModuleType.EJB, targets);
            for (int i = 0; mods != null && i < mods.length; i++) {
                StringBuffer entry = new StringBuffer();
                for (TargetModuleID parent = mods[i]; parent != null; parent = parent.getParentTargetModuleID()) {
                    entry.insert(0, "/");
                    entry.insert(0, parent.getModuleID());
                }
                entry.insert(0, "ejb:");
                result.add(entry.toString());
            }

            mods = manager.getAvailableModules(ModuleType.WAR, targets);
            for (int i = 0; mods != null && i < mods.length; i++) {
                StringBuffer entry = new StringBuffer();
                for (TargetModuleID parent = mods[i]; parent != null; parent = parent.getParentTargetModuleID()) {
                    entry.insert(0, "/");
                    entry.insert(0, parent.getModuleID());
                }
                entry.insert(0, "war:");
                result.add(entry.toString());
            }

            return result.toArray(new String[result.size()]);
        } catch (Exception te) {
            String msg = CorePlugin.getString("errorModuleGeneral");
            throw new CoreException(CorePlugin.createErrorStatus(msg, te));
        } finally {
            // Releasing in finally also drops the shared manager, targets and cache and restores
            // the JNDI properties, ending any publish session that was open.
            releaseDeploymentManager(monitor);
            Thread.currentThread().setContextClassLoader(savedThreadLoader);
        }
    }

    /**
     * Same walk as getModules; each entry is followed by ";", as in "ear:app/;ejb:svc/". The
     * manager is released afterwards.
     */
    public String getAvailableModuleNames(IProgressMonitor monitor) throws CoreException {
        ClassLoader savedThreadLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

        LOG.logDebug(CorePlugin.createInfoStatus("Getting available modules on Weblogic server."));
        StringBuffer ret = new StringBuffer();
        try {
            WebLogicDeploymentManagerProxy manager = getDeploymentManager(monitor);
            if (manager == null) {
                return ret.toString();
            }

            Target[] targets = manager.getTargets();
            TargetModuleID[] mods = null;

            mods = manager.getAvailableModules(ModuleType.EAR, targets);
            for (int i = 0; mods != null && i < mods.length; i++) {
                StringBuffer entry = new StringBuffer();
                for (TargetModuleID parent = mods[i]; parent != null; parent = parent.getParentTargetModuleID()) {
                    entry.insert(0, "/");
                    entry.insert(0, parent.getModuleID());
                }
                entry.insert(0, "ear:");
                // Each entry gets a trailing semicolon, so a server with no modules yields an
                // empty string.
                ret.append(entry.toString() + ";");
            }

            mods = manager.getAvailableModules(ModuleType.EJB, targets);
            for (int i = 0; mods != null && i < mods.length; i++) {
                StringBuffer entry = new StringBuffer();
                for (TargetModuleID parent = mods[i]; parent != null; parent = parent.getParentTargetModuleID()) {
                    entry.insert(0, "/");
                    entry.insert(0, parent.getModuleID());
                }
                entry.insert(0, "ejb:");
                ret.append(entry.toString() + ";");
            }

            mods = manager.getAvailableModules(ModuleType.WAR, targets);
            for (int i = 0; mods != null && i < mods.length; i++) {
                StringBuffer entry = new StringBuffer();
                for (TargetModuleID parent = mods[i]; parent != null; parent = parent.getParentTargetModuleID()) {
                    entry.insert(0, "/");
                    entry.insert(0, parent.getModuleID());
                }
                entry.insert(0, "war:");
                ret.append(entry.toString() + ";");
            }
        } catch (Exception te) {
            String msg = CorePlugin.getString("errorModuleGeneral");
            throw new CoreException(CorePlugin.createErrorStatus(msg, te));
        } finally {
            releaseDeploymentManager(monitor);
            Thread.currentThread().setContextClassLoader(savedThreadLoader);
        }
        return ret.toString();
    }

    /**
     * Loads the domain helper and its two admin methods once; when any part is missing it returns
     * false with all three fields null, and the next call tries again.
     */
    private boolean initDomainInfoHelper() {

        if (CLASS_DOMAIN_HELPER != null)
            return true;

        Class c = null;
        Method user = null;
        Method pass = null;

        try {
            // The single-argument Class.forName uses this class's own loader, not the context
            // loader the callers set.
            c = Class.forName("com.bea.plateng.domain.DomainInfoHelper");
            user = c.getMethod("getAdminUser", PARAM);
            pass = c.getMethod("getAdminPassword", PARAM);
        } catch (ClassNotFoundException cnfe) {
            CorePlugin.getLevelLog().logDebug(
                    CorePlugin.createInfoStatus("Cannot load com.bea.plateng.domain.DomainInfoHelper: "
                            + cnfe.toString()));
            cnfe.hashCode(); // do nothing
        } catch (NoSuchMethodException nsme) {
            CorePlugin.getLevelLog().logDebug(
                    CorePlugin.createInfoStatus("Cannot load com.bea.plateng.domain.DomainInfoHelper: "
                            + nsme.toString()));
            nsme.hashCode(); // do nothing
        } catch (Exception e) {
            CorePlugin.getLevelLog().logDebug(
                    CorePlugin.createInfoStatus("Cannot load com.bea.plateng.domain.DomainInfoHelper: "
                            + e.toString()));
            e.printStackTrace();
        }

        if (c == null || user == null || pass == null) {
            CLASS_DOMAIN_HELPER = null;
            METHOD_GET_ADMIN_USERNAME = null;
            METHOD_GET_ADMIN_PASSWORD = null;
            return false;
        }

        CLASS_DOMAIN_HELPER = c;
        METHOD_GET_ADMIN_USERNAME = user;
        METHOD_GET_ADMIN_PASSWORD = pass;

        return true;
    }

    /**
     * Returns the password the domain helper reports for the domain path and server name, or null
     * when the helper is unavailable or the call fails in any way other than the helper throwing.
     */
    public String getAdminPassword(String path, String serverName) throws CoreException {

        ClassLoader savedThreadLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

        try {
            if (!initDomainInfoHelper())
                return null;

            Object result = METHOD_GET_ADMIN_PASSWORD.invoke(CLASS_DOMAIN_HELPER, new Object[] {
                    path, serverName });
            return (String) result;
        } catch (InvocationTargetException ite) {
            // An exception thrown by the helper becomes a CoreException with its message;
            // initialize prints it and leaves the credentials unset.
            throw new CoreException(CorePlugin.createErrorStatus(ite.getTargetException().getMessage(), ite.getCause()));
        } catch (Exception iae) {
            // ignored, null is returned
        } finally {
            Thread.currentThread().setContextClassLoader(savedThreadLoader);
        }
        return null;
    }

    /**
     * Returns the admin user name reported by the domain helper, with the same null and exception
     * handling as getAdminPassword.
     */
    public String getAdminUsername(String path, String serverName) throws CoreException {
        ClassLoader savedThreadLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

        try {
            if (!initDomainInfoHelper())
                return null;

            Object result = METHOD_GET_ADMIN_USERNAME.invoke(CLASS_DOMAIN_HELPER, new Object[] {
                    path, serverName });
            return (String) result;
        } catch (InvocationTargetException ite) {
            throw new CoreException(CorePlugin.createErrorStatus(ite.getTargetException()
                    .getMessage(), ite.getCause()));
        } catch (Throwable t) {

            // Other throwables are printed and null is returned.
            t.printStackTrace();
        } finally {
            Thread.currentThread().setContextClassLoader(savedThreadLoader);
        }
        return null;
    }

}
