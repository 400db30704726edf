/*
 * Stand-in, not WebLogic: deploys to the stand-in server through its Deployer MBean over JMX. Every
 * operation ends inside the call; its ProgressObject tells whether it completed or failed, and why.
 */
package weblogic.deploy.api.spi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.enterprise.deploy.model.DeployableObject;
import javax.enterprise.deploy.shared.DConfigBeanVersionType;
import javax.enterprise.deploy.shared.ModuleType;
import javax.enterprise.deploy.shared.StateType;
import javax.enterprise.deploy.spi.DeploymentConfiguration;
import javax.enterprise.deploy.spi.DeploymentManager;
import javax.enterprise.deploy.spi.Target;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.enterprise.deploy.spi.exceptions.InvalidModuleException;
import javax.enterprise.deploy.spi.status.ProgressObject;
import javax.management.JMException;
import javax.management.JMRuntimeException;
import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import weblogic.Server;
import weblogic.deploy.api.model.WebLogicDeployableObject;
import weblogic.deploy.api.spi.status.WebLogicDeploymentStatus;
import weblogic.deploy.api.spi.status.WebLogicProgressObject;

public class WebLogicDeploymentManager implements DeploymentManager {

    /** Null when disconnected or released. */
    private JMXConnector connector;

    /** connector is null for a disconnected manager. */
    public WebLogicDeploymentManager(JMXConnector connector) {
        this.connector = connector;
    }

    /** The name of the server's domain. */
    public String getDomain() {
        try {
            MBeanServerConnection connection = connection();
            ObjectName domain = (ObjectName) connection.getAttribute(new ObjectName(Server.DOMAIN_RUNTIME_SERVICE),
                    "DomainConfiguration");
            return (String) connection.getAttribute(domain, "Name");
        } catch (JMException | IOException e) {
            throw new IllegalStateException("Cannot read the domain: " + e.getMessage(), e);
        }
    }

    /** One target per server of the domain. */
    public Target[] getTargets() {
        try {
            MBeanServerConnection connection = connection();
            ObjectName[] servers = (ObjectName[]) connection.getAttribute(
                    new ObjectName(Server.DOMAIN_RUNTIME_SERVICE), "ServerRuntimes");
            Target[] targets = new Target[servers.length];
            for (int i = 0; i < servers.length; i++) {
                targets[i] = new WebLogicTarget((String) connection.getAttribute(servers[i], "Name"));
            }
            return targets;
        } catch (JMException | IOException e) {
            throw new IllegalStateException("Cannot read the servers: " + e.getMessage(), e);
        }
    }

    /** The applications and modules inside applications of that type, on each of the targets. */
    public TargetModuleID[] getAvailableModules(ModuleType type, Target[] targets) {
        List<TargetModuleID> found = new ArrayList<TargetModuleID>();
        for (Target target : targets) {
            for (Map.Entry<TargetModuleID, String> e : modules(target).entrySet()) {
                if (e.getValue().equals(type.toString())) {
                    found.add(e.getKey());
                }
            }
        }
        return found.toArray(new TargetModuleID[found.size()]);
    }

    /** The ID of module childName inside the application of parent; asks nothing of the server. */
    public TargetModuleID createTargetModuleID(TargetModuleID parent, String childName, ModuleType type) {
        return new WebLogicTargetModuleID(parent.getTarget(), childName, parent);
    }

    /**
     * Named by the options, else by the root's file name without its extension. The plan is not
     * read: the stand-in has no deployment plans.
     */
    public ProgressObject distribute(Target[] targets, File root, File plan, DeploymentOptions options) {
        return distribute(targets, root, options, false);
    }

    /** distribute, then start. */
    public ProgressObject deploy(Target[] targets, File root, File plan, DeploymentOptions options) {
        return distribute(targets, root, options, true);
    }

    /** Starts the applications of the ids; the id of a module starts its application. */
    public ProgressObject start(TargetModuleID[] ids, DeploymentOptions options) {
        Server.DeployerMBean deployer = deployer();
        return run(results -> {
            for (TargetModuleID id : ids) {
                deployer.start(application(id).getModuleID());
                results.add(id);
            }
        });
    }

    public ProgressObject stop(TargetModuleID[] ids, DeploymentOptions options) {
        Server.DeployerMBean deployer = deployer();
        return run(results -> {
            for (TargetModuleID id : ids) {
                deployer.stop(application(id).getModuleID());
                results.add(id);
            }
        });
    }

    /** Removes the application named by the options, and those of the ids; results are their ids. */
    public ProgressObject undeploy(TargetModuleID[] ids, DeploymentOptions options) {
        Server.DeployerMBean deployer = deployer();
        return run(results -> {
            Set<String> names = new LinkedHashSet<String>();
            if (options != null && options.getName() != null) {
                names.add(options.getName());
            }
            for (TargetModuleID id : ids) {
                names.add(application(id).getModuleID());
            }
            Target[] targets = getTargets();
            for (String name : names) {
                List<TargetModuleID> removed = applications(name, targets);
                deployer.undeploy(name);
                results.addAll(removed);
            }
        });
    }

    /**
     * Redeploys the module of each id inside its application, or the whole application for an
     * application's id, from where it was deployed: another root is not supported.
     */
    public ProgressObject redeploy(TargetModuleID[] ids, File root, File plan, DeploymentOptions options) {
        Server.DeployerMBean deployer = deployer();
        return run(results -> {
            if (root != null) {
                throw new UnsupportedOperationException("The stand-in redeploys only from the deployed path");
            }
            for (TargetModuleID id : ids) {
                TargetModuleID parent = id.getParentTargetModuleID();
                deployer.redeploy(application(id).getModuleID(), parent == null ? null : id.getModuleID());
                results.add(id);
            }
        });
    }

    public ProgressObject distribute(Target[] targets, File root, File plan) {
        return distribute(targets, root, plan, new DeploymentOptions());
    }

    public ProgressObject start(TargetModuleID[] ids) {
        return start(ids, new DeploymentOptions());
    }

    public ProgressObject stop(TargetModuleID[] ids) {
        return stop(ids, new DeploymentOptions());
    }

    public ProgressObject undeploy(TargetModuleID[] ids) {
        return undeploy(ids, new DeploymentOptions());
    }

    public ProgressObject redeploy(TargetModuleID[] ids, File root, File plan) {
        return redeploy(ids, root, plan, new DeploymentOptions());
    }

    public DeploymentConfiguration createConfiguration(DeployableObject obj) throws InvalidModuleException {
        if (!(obj instanceof WebLogicDeployableObject)) {
            throw new InvalidModuleException("Not a WebLogic deployable object: " + obj);
        }
        return new WebLogicDeploymentConfiguration((WebLogicDeployableObject) obj);
    }

    /** Closes the connection to the server; the manager is disconnected afterwards. */
    public void release() {
        if (connector == null) {
            return;
        }
        try {
            connector.close();
        } catch (IOException e) {
            // The connection is gone either way.
        } finally {
            connector = null;
        }
    }

    private ProgressObject distribute(Target[] targets, File root, DeploymentOptions options, boolean start) {
        Server.DeployerMBean deployer = deployer();
        return run(results -> {
            String name = options.getName();
            if (name == null) {
                name = root.getName().replaceFirst("\\.[^.]*$", "");
            }
            deployer.distribute(name, root.getAbsolutePath(), options.isLibrary(), options.getLibSpecVersion(),
                    options.getLibImplVersion());
            if (start) {
                deployer.start(name);
            }
            results.addAll(applications(name, targets == null || targets.length == 0 ? getTargets() : targets));
        });
    }

    private interface Operation {
        void run(List<TargetModuleID> results) throws Exception;
    }

    /** Runs the operation now; its failure ends as a FAILED status rooted in the server's own exception. */
    private static ProgressObject run(Operation operation) {
        List<TargetModuleID> results = new ArrayList<TargetModuleID>();
        WebLogicDeploymentStatus status;
        try {
            operation.run(results);
            status = new WebLogicDeploymentStatus(StateType.COMPLETED, "Completed", null);
        } catch (Exception e) {
            Throwable root = e;
            while ((root instanceof JMException || root instanceof JMRuntimeException
                    || root instanceof UndeclaredThrowableException) && root.getCause() != null) {
                root = root.getCause();
            }
            String message = root.getMessage() != null ? root.getMessage() : root.toString();
            status = new WebLogicDeploymentStatus(StateType.FAILED, message, root);
        }
        return new WebLogicProgressObject(results.toArray(new TargetModuleID[results.size()]), status);
    }

    /** The id of every application and module on the target, with its type. */
    private Map<TargetModuleID, String> modules(Target target) {
        Map<TargetModuleID, String> modules = new LinkedHashMap<TargetModuleID, String>();
        Map<String, WebLogicTargetModuleID> applications = new HashMap<String, WebLogicTargetModuleID>();
        // Rows {id, type, parent id or null, state}; an application's row comes before its modules'.
        for (String[] row : deployer().getApplications()) {
            WebLogicTargetModuleID parent = row[2] == null ? null : applications.get(row[2]);
            WebLogicTargetModuleID id = new WebLogicTargetModuleID(target, row[0], parent);
            if (parent == null) {
                applications.put(row[0], id);
            } else {
                parent.addChild(id);
            }
            modules.put(id, row[1]);
        }
        return modules;
    }

    /** The ids of the application of that name on each target. */
    private List<TargetModuleID> applications(String name, Target[] targets) {
        List<TargetModuleID> ids = new ArrayList<TargetModuleID>();
        for (Target target : targets) {
            for (TargetModuleID id : modules(target).keySet()) {
                if (id.getParentTargetModuleID() == null && id.getModuleID().equals(name)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /** The application id itself, or the one holding the module of id. */
    private static TargetModuleID application(TargetModuleID id) {
        return id.getParentTargetModuleID() == null ? id : application(id.getParentTargetModuleID());
    }

    private MBeanServerConnection connection() throws IOException {
        if (connector == null) {
            throw new IllegalStateException("The deployment manager is not connected to a server");
        }
        return connector.getMBeanServerConnection();
    }

    private Server.DeployerMBean deployer() {
        try {
            return JMX.newMBeanProxy(connection(), new ObjectName(Server.DEPLOYER), Server.DeployerMBean.class);
        } catch (JMException | IOException e) {
            throw new IllegalStateException("Cannot reach the deployer: " + e.getMessage(), e);
        }
    }

    /**
     * This method and getNonRunningModules throw in this stub, although the JSR-88
     * DeploymentManager interface defines them to list the modules of that type that are running,
     * or not running, on the targets.
     */
    public TargetModuleID[] getRunningModules(ModuleType type, Target[] targets) {
        throw new UnsupportedOperationException();
    }

    public TargetModuleID[] getNonRunningModules(ModuleType type, Target[] targets) {
        throw new UnsupportedOperationException();
    }

    /**
     * Distributing or redeploying an archive and plan given as streams is defined by the JSR-88
     * interface but throws in this stub, so only the File overloads work.
     */
    public ProgressObject distribute(Target[] targets, InputStream archive, InputStream plan) {
        throw new UnsupportedOperationException();
    }

    public ProgressObject distribute(Target[] targets, ModuleType type, InputStream archive, InputStream plan) {
        throw new UnsupportedOperationException();
    }

    public ProgressObject redeploy(TargetModuleID[] ids, InputStream archive, InputStream plan) {
        throw new UnsupportedOperationException();
    }

    public boolean isRedeploySupported() {
        return true;
    }

    /**
     * The locale methods throw in this stub, although the JSR-88 interface defines them to report
     * the default, current and supported locales and to set one.
     */
    public Locale getDefaultLocale() {
        throw new UnsupportedOperationException();
    }

    public Locale getCurrentLocale() {
        throw new UnsupportedOperationException();
    }

    public void setLocale(Locale locale) {
        throw new UnsupportedOperationException();
    }

    public Locale[] getSupportedLocales() {
        throw new UnsupportedOperationException();
    }

    public boolean isLocaleSupported(Locale locale) {
        throw new UnsupportedOperationException();
    }

    /**
     * The DConfigBean version methods throw in this stub, although the JSR-88 interface defines
     * them to report, check and set the platform version of the configuration beans.
     */
    public DConfigBeanVersionType getDConfigBeanVersion() {
        throw new UnsupportedOperationException();
    }

    public boolean isDConfigBeanVersionSupported(DConfigBeanVersionType version) {
        throw new UnsupportedOperationException();
    }

    public void setDConfigBeanVersion(DConfigBeanVersionType version) {
        throw new UnsupportedOperationException();
    }
}
