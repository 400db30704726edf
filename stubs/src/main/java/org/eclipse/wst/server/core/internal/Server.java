/*
 * Stand-in for the IDE's server framework (runs only inside a running IDE): a server with the
 * name, temp folder, attributes, modules and delegates the host gives it.
 */
package org.eclipse.wst.server.core.internal;

import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;

public class Server extends Base implements IServer {

    private final String name;

    private final IPath tempDirectory;

    private IModule[] modules = new IModule[0];

    public Server(String name, IPath tempDirectory) {
        this.name = name;
        this.tempDirectory = tempDirectory;
    }

    public String getName() {
        return name;
    }

    public IPath getTempDirectory() {
        return tempDirectory;
    }

    public IModule[] getModules() {
        return modules;
    }

    public void setModules(IModule[] modules) {
        this.modules = modules;
    }
}
