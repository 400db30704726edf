/*
 * Reads a WebLogic server's connection, domain and login settings from string attributes on the
 * framework server. Each getter builds a new ServerInfo, path or CredentialInfo on every call, so
 * a changed attribute shows up at the next call.
 */
package com.bea.workshop.wls.core.server.internal;

import com.bea.workshop.wls.core.server.CredentialInfo;
import com.bea.workshop.wls.core.server.ServerInfo;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.internal.Server;

/**
 * The server delegate: reads the WebLogic settings the server was given as attributes.
 */
public class WeblogicServer {

    /**
     * Attribute keys. The port is stored as a decimal string and only parsed when read.
     */
    public static final String ATTR_HOST = "hostname";
    public static final String ATTR_PORT = "port";
    public static final String ATTR_SERVER_NAME = "serverName";
    public static final String ATTR_DOMAIN_NAME = "domainName";
    public static final String ATTR_DOMAIN_VERSION = "domainVersion";
    public static final String ATTR_DOMAIN_PATH = "domainPath";
    public static final String ATTR_USERNAME = "username";
    public static final String ATTR_PASSWORD = "password";

    private final Server server;

    public WeblogicServer(Server server) {
        this.server = server;
    }

    public IServer getServer() {
        return server;
    }

    /** Null until the server is given a host and port. */
    public ServerInfo getServerInfo() {
        String host = server.getAttribute(ATTR_HOST, null);
        String port = server.getAttribute(ATTR_PORT, null);
        // Only host and port are required. The server name, domain name and version may each come
        // back null.
        if (host == null || port == null) {
            return null;
        }
        // A port that is not a decimal integer, such as "7001x", makes parseInt throw
        // NumberFormatException out of this getter.
        return new ServerInfo(host, Integer.parseInt(port), server.getAttribute(ATTR_SERVER_NAME, null),
                server.getAttribute(ATTR_DOMAIN_NAME, null), server.getAttribute(ATTR_DOMAIN_VERSION, null));
    }

    public IPath getDomainPath() {
        return new Path(server.getAttribute(ATTR_DOMAIN_PATH, ""));
    }

    /** The administrator the server was configured with. */
    public CredentialInfo getCredentialInfo() {
        // Either value is null when its attribute was never set.
        return new CredentialInfo(server.getAttribute(ATTR_USERNAME, null), server.getAttribute(ATTR_PASSWORD, null));
    }
}
