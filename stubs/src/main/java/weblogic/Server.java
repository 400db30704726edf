/*
 * Stand-in, not WebLogic: the server process tests start and the plug-in publishes to. Run with the
 * domain folder as current directory; it reads ./stand-in.properties, serves JMX on 127.0.0.1 only
 * and holds the deployed applications in memory through its Deployer MBean.
 */
package weblogic;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.security.auth.Subject;

import weblogic.utils.Descriptors;

public final class Server {

    /** Name of the JMX connector in the RMI registry. */
    public static final String JMX_NAME = "weblogic.management.mbeanservers.domainruntime";
    public static final String DOMAIN_RUNTIME_SERVICE = "com.bea:Name=DomainRuntimeService,Type="
            + "weblogic.management.mbeanservers.domainruntime.DomainRuntimeServiceMBean";
    public static final String DEPLOYER = "com.bea:Name=Deployer,Type=Deployer";

    public interface DomainMBean {
        String getName();
        String getDomainVersion();
    }

    public interface ServerRuntimeMBean {
        String getName();
        String getCurrentDirectory();
    }

    public interface DomainRuntimeServiceMBean {
        ObjectName getDomainConfiguration();
        ObjectName[] getServerRuntimes();
    }

    /** The stand-in's deployment service; each change prints one line saying what the server now holds. */
    public interface DeployerMBean {
        /** Rows {id, type, parent id or null, state}, each application followed by its children. */
        String[][] getApplications();
        void distribute(String name, String path, boolean library, String specVersion, String implVersion);
        void start(String name);
        void stop(String name);
        void undeploy(String name);
        /** The whole application when childId is null, else only that child of it. */
        void redeploy(String name, String childId);
    }

    // Held so that nothing exported is collected while main waits.
    private static Registry registry;
    private static JMXConnectorServer connector;

    private Server() {
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("stand-in.properties")) {
            settings.load(in);
        }
        String domainName = setting(settings, "domain.name");
        String domainVersion = setting(settings, "domain.version");
        String serverName = setting(settings, "server.name");
        int port = Integer.parseInt(setting(settings, "listen.port"));
        String user = setting(settings, "admin.user");
        String password = setting(settings, "admin.password");

        // Set before anything is exported, so the stubs handed to clients name the loopback address.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        // Every socket binds to the loopback address only, whereas WebLogic listens on the
        // configured listen address, which by default covers every interface.
        RMIServerSocketFactory loopback = p -> new ServerSocket(p, 0, InetAddress.getLoopbackAddress());
        registry = LocateRegistry.createRegistry(port, null, loopback);

        MBeanServer mbeans = MBeanServerFactory.newMBeanServer();
        ObjectName domain = new ObjectName("com.bea:Name=" + domainName + ",Type=Domain");
        ObjectName runtime = new ObjectName("com.bea:Name=" + serverName + ",Type=ServerRuntime");
        mbeans.registerMBean(new StandardMBean(new Domain(domainName, domainVersion), DomainMBean.class), domain);
        mbeans.registerMBean(new StandardMBean(new ServerRuntime(serverName, new File(".").getAbsolutePath()),
                ServerRuntimeMBean.class), runtime);
        // This service lists only this one server's runtime and offers just two attributes,
        // whereas WebLogic's lists every running server of the domain and offers many more.
        mbeans.registerMBean(new StandardMBean(new DomainRuntimeService(domain, new ObjectName[] { runtime }),
                DomainRuntimeServiceMBean.class), new ObjectName(DOMAIN_RUNTIME_SERVICE));
        mbeans.registerMBean(new StandardMBean(new Deployer(), DeployerMBean.class), new ObjectName(DEPLOYER));

        Map<String, Object> env = new HashMap<String, Object>();
        // Only the one user and password from the settings are accepted, whereas WebLogic checks
        // credentials against its security realm.
        env.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) credentials -> {
            if (credentials instanceof String[]
                    && Arrays.equals((String[]) credentials, new String[] { user, password })) {
                return new Subject(true, Set.of(new JMXPrincipal(user)), Set.of(), Set.of());
            }
            throw new SecurityException("Invalid user name or password");
        });
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback);
        // JMX goes through a plain RMI registry on the listen port, whereas WebLogic serves its
        // domain runtime MBean server under this JNDI name over its own protocols, such as t3 or
        // iiop.
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi://127.0.0.1/jndi/rmi://127.0.0.1:" + port + "/"
                + JMX_NAME);
        connector = JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbeans);
        connector.start();

        System.out.println(serverName + " of domain " + domainName + " listening on 127.0.0.1:" + port);
        // Serves until the process is killed.
        Thread.currentThread().join();
    }

    private static String setting(Properties settings, String key) {
        String value = settings.getProperty(key);
        if (value == null) {
            throw new IllegalArgumentException("Missing " + key + " in stand-in.properties");
        }
        return value;
    }

    // Records whose components are named as the getters of the interface they implement.
    private record Domain(String getName, String getDomainVersion) implements DomainMBean {
    }

    private record ServerRuntime(String getName, String getCurrentDirectory) implements ServerRuntimeMBean {
    }

    private record DomainRuntimeService(ObjectName getDomainConfiguration, ObjectName[] getServerRuntimes)
            implements DomainRuntimeServiceMBean {
    }

    /** One deployed application, as read from its archive when distributed or redeployed. */
    private static final class Application {
        String path, specVersion, implVersion, type;
        boolean library;
        /** {id, type} of each module of an EAR; empty for other archives. */
        List<String[]> children;
        String state = "distributed";
    }

    private static final class Deployer implements DeployerMBean {

        private final Map<String, Application> applications = new LinkedHashMap<String, Application>();

        public synchronized String[][] getApplications() {
            List<String[]> rows = new ArrayList<String[]>();
            for (Map.Entry<String, Application> e : applications.entrySet()) {
                Application app = e.getValue();
                rows.add(new String[] { e.getKey(), app.type, null, app.state });
                for (String[] child : app.children) {
                    rows.add(new String[] { child[0], child[1], e.getKey(), app.state });
                }
            }
            return rows.toArray(new String[rows.size()][]);
        }

        public synchronized void distribute(String name, String path, boolean library, String specVersion,
                String implVersion) {
            if (applications.containsKey(name)) {
                throw new IllegalStateException("Application " + name + " already exists");
            }
            Application app = new Application();
            app.path = path;
            app.library = library;
            app.specVersion = specVersion;
            app.implVersion = implVersion;
            read(app);
            applications.put(name, app);
            String kind = library ? app.type + " library, spec " + specVersion + ", impl " + implVersion : app.type;
            System.out.println("deployed " + name + " (" + kind + ", " + app.state + ")");
        }

        /**
         * Only the state string changes here; no application code is loaded or run, as it would be
         * in WebLogic.
         */
        public synchronized void start(String name) {
            application(name).state = "running";
            System.out.println("started " + name);
        }

        public synchronized void stop(String name) {
            application(name).state = "distributed";
            System.out.println("stopped " + name);
        }

        public synchronized void undeploy(String name) {
            application(name);
            applications.remove(name);
            System.out.println("undeployed " + name);
        }

        public synchronized void redeploy(String name, String childId) {
            Application app = application(name);
            if (childId == null) {
                read(app);
                app.state = "running";
                System.out.println("redeployed " + name);
                return;
            }
            // A named module is only checked and reported here; nothing in it is reloaded.
            if (app.children.stream().noneMatch(child -> child[0].equals(childId))) {
                throw new IllegalArgumentException("Application " + name + " has no module " + childId);
            }
            System.out.println("redeployed " + name + "/" + childId);
        }

        private Application application(String name) {
            Application app = applications.get(name);
            if (app == null) {
                throw new IllegalArgumentException("No application named " + name);
            }
            return app;
        }

        /** Sets the type and children from the archive's descriptors. */
        private static void read(Application app) {
            File file = new File(app.path);
            if (!file.exists()) {
                throw new IllegalArgumentException("No file or folder " + app.path);
            }
            try {
                Map<String, byte[]> entries = Descriptors.read(file);
                String type = Descriptors.moduleType(entries);
                if (type == null) {
                    throw new IllegalArgumentException("No deployment descriptor in " + app.path);
                }
                List<String[]> children = new ArrayList<String[]>();
                if ("ear".equals(type)) {
                    byte[] applicationXml = entries.get(Descriptors.APPLICATION_XML);
                    for (String[] module : Descriptors.modules(Descriptors.parse(applicationXml))) {
                        String id = module[0];
                        if ("war".equals(module[1]) && id.endsWith(".war")) {
                            id = id.substring(0, id.length() - ".war".length());
                        }
                        children.add(new String[] { id, module[1] });
                    }
                }
                app.type = type;
                app.children = children;
            } catch (IOException e) {
                throw new IllegalArgumentException("Cannot read " + app.path + ": " + e.getMessage(), e);
            }
        }
    }
}
