/*
 * Stand-in, not WebLogic: lets JMXConnectorFactory open "service:jmx:t3://host:port/jndi/NAME" URLs,
 * with the package prefix "weblogic.management.remote", by connecting over RMI to the stand-in server.
 */
package weblogic.management.remote.t3;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

/**
 * Maps a t3 URL to an RMI JNDI URL on the same host and port and turns the JNDI credentials into
 * JMX ones, where WebLogic's own provider speaks T3.
 */
public class ClientProvider implements JMXConnectorProvider {

    private static final String JNDI = "/jndi/";

    /** Credentials come from the env's Context.SECURITY_PRINCIPAL and Context.SECURITY_CREDENTIALS. */
    public JMXConnector newJMXConnector(JMXServiceURL url, Map<String, ?> env) throws IOException {
        if (!"t3".equals(url.getProtocol())) {
            throw new MalformedURLException("Not a t3 URL: " + url);
        }
        String path = url.getURLPath();
        if (!path.startsWith(JNDI)) {
            throw new MalformedURLException("No " + JNDI + " name in " + url);
        }
        JMXServiceURL rmi = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + url.getHost() + ":" + url.getPort()
                + "/" + path.substring(JNDI.length()));
        Map<String, Object> copy = new HashMap<String, Object>();
        if (env != null) {
            copy.putAll(env);
        }
        copy.remove(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES);
        copy.put(JMXConnector.CREDENTIALS, new String[] { (String) copy.get(Context.SECURITY_PRINCIPAL),
                (String) copy.get(Context.SECURITY_CREDENTIALS) });
        return JMXConnectorFactory.newJMXConnector(rmi, copy);
    }
}
