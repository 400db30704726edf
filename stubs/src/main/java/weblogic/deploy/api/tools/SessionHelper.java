/*
 * Stand-in, not WebLogic: reads an application (a folder or a zip file) into a deployable object
 * and creates its configuration through a disconnected deployment manager; also registers libraries.
 */
package weblogic.deploy.api.tools;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import javax.enterprise.deploy.spi.DeploymentConfiguration;
import javax.enterprise.deploy.spi.exceptions.DeploymentManagerCreationException;
import javax.enterprise.deploy.spi.exceptions.InvalidModuleException;

import weblogic.application.internal.library.LibraryRegistry;
import weblogic.application.internal.library.util.DeweyDecimal;
import weblogic.application.library.LibraryDefinition;
import weblogic.deploy.api.model.WebLogicDeployableObject;
import weblogic.deploy.api.model.WebLogicJ2eeApplicationObject;
import weblogic.deploy.api.spi.WebLogicDeploymentManager;
import weblogic.deploy.api.spi.factories.internal.DeploymentFactoryImpl;
import weblogic.utils.Descriptors;

public class SessionHelper {

    private final WebLogicDeploymentManager manager;
    private File application;
    private DeploymentConfiguration configuration;

    private SessionHelper(WebLogicDeploymentManager manager) {
        this.manager = Objects.requireNonNull(manager, "manager");
    }

    public static WebLogicDeploymentManager getDisconnectedDeploymentManager() throws DeploymentManagerCreationException {
        return (WebLogicDeploymentManager) new DeploymentFactoryImpl().getDisconnectedDeploymentManager("deployer:WebLogic");
    }

    public static SessionHelper getInstance(WebLogicDeploymentManager manager) {
        return new SessionHelper(manager);
    }

    /** Throws IOException when path does not exist, NumberFormatException for a bad specVersion. */
    public void registerLibrary(File path, String name, String specVersion, String implVersion) throws IOException {
        if (!path.exists()) {
            throw new IOException("Library not found: " + path);
        }
        LibraryDefinition library = new LibraryDefinition(name, specVersion == null ? null : new DeweyDecimal(specVersion), implVersion);
        LibraryRegistry.getRegistry().add(library);
    }

    public void setApplication(File application) {
        this.application = application;
        this.configuration = null;
    }

    /**
     * Throws IOException for an application that cannot be read or has a malformed descriptor, and
     * InvalidModuleException for one without a known descriptor.
     */
    public void initializeConfiguration() throws IOException, InvalidModuleException {
        if (application == null) {
            throw new IllegalStateException("No application set");
        }
        Map<String, byte[]> entries = Descriptors.read(application);
        WebLogicDeployableObject object = "ear".equals(Descriptors.moduleType(entries))
                ? new WebLogicJ2eeApplicationObject(application.getPath(), entries)
                : new WebLogicDeployableObject(application.getPath(), entries);
        configuration = manager.createConfiguration(object);
    }

    /** Null until initializeConfiguration has succeeded. */
    public DeploymentConfiguration getConfiguration() {
        return configuration;
    }
}
