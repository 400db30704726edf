package com.bea.workshop.wls.core.server.internal;

import com.bea.workshop.wls.core.server.ServerInfo;

import org.eclipse.wst.server.core.internal.Server;

/**
 * The server behaviour delegate: how the server publishes its web modules.
 */
public class WeblogicServerBehaviour {

    /** True to publish the server's web modules inside one generated split-source EAR. */
    public static final String ATTR_SPLIT_SRC_EAR = "deployWebModuleInSplitSrcEAR";

    private final Server server;

    public WeblogicServerBehaviour(Server server) {
        this.server = server;
    }

    public boolean isDeployWebModuleInSplitSrcEAR() {
        return Boolean.parseBoolean(server.getAttribute(ATTR_SPLIT_SRC_EAR, "false"));
    }

    public ServerInfo getServerInfo() {
        return ((WeblogicServer) server.loadAdapter(WeblogicServer.class, null)).getServerInfo();
    }
}
