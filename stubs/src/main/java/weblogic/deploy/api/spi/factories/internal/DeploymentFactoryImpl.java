/*
 * Stand-in, not WebLogic: makes deployment managers for "deployer:WebLogic:<host>:<port>" URIs,
 * connected over JMX to the stand-in server.
 */
package weblogic.deploy.api.spi.factories.internal;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.enterprise.deploy.spi.DeploymentManager;
import javax.enterprise.deploy.spi.exceptions.DeploymentManagerCreationException;
import javax.enterprise.deploy.spi.factories.DeploymentFactory;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import weblogic.Server;
import weblogic.deploy.api.spi.WebLogicDeploymentManager;

/**
 * Parses host and port out of the URI and opens a JMX connection over RMI, with the user and
 * password as credentials.
 */
public class DeploymentFactoryImpl implements DeploymentFactory {

    private static final String URI_PREFIX = "deployer:WebLogic";

    public boolean handlesURI(String uri) {
        return uri != null && uri.startsWith(URI_PREFIX);
    }

    public DeploymentManager getDeploymentManager(String uri, String user, String password)
            throws DeploymentManagerCreationException {
        // "deployer:WebLogic:<host>:<port>"
        int colon = uri == null ? -1 : uri.lastIndexOf(':');
        if (!handlesURI(uri) || colon <= URI_PREFIX.length()) {
            throw new DeploymentManagerCreationException("Not a deployer:WebLogic:<host>:<port> URI: " + uri);
        }
        String host = uri.substring(URI_PREFIX.length() + 1, colon);
        String port = uri.substring(colon + 1);
        Map<String, Object> env = new HashMap<String, Object>();
        env.put(JMXConnector.CREDENTIALS, new String[] { user, password });
        try {
            JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/"
                    + Server.JMX_NAME);
            return new WebLogicDeploymentManager(JMXConnectorFactory.connect(url, env));
        } catch (IOException | SecurityException e) {
            DeploymentManagerCreationException failure = new DeploymentManagerCreationException(e.getMessage());
            failure.initCause(e);
            throw failure;
        }
    }

    public DeploymentManager getDisconnectedDeploymentManager(String uri) {
        return new WebLogicDeploymentManager(null);
    }

    /**
     * This and getProductVersion throw in this stub, where JSR-88 expects a display name and a
     * version string.
     */
    public String getDisplayName() {
        throw new UnsupportedOperationException();
    }

    public String getProductVersion() {
        throw new UnsupportedOperationException();
    }
}
