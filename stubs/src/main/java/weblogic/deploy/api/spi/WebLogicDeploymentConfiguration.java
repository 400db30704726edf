/*
 * Stand-in, not WebLogic: the server-specific configuration of a deployable object, read from the
 * META-INF/weblogic-ejb-jar.xml of its EJB modules.
 */
package weblogic.deploy.api.spi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.enterprise.deploy.model.DDBeanRoot;
import javax.enterprise.deploy.model.DeployableObject;
import javax.enterprise.deploy.shared.ModuleType;
import javax.enterprise.deploy.spi.DConfigBeanRoot;
import javax.enterprise.deploy.spi.DeploymentConfiguration;
import javax.enterprise.deploy.spi.exceptions.ConfigurationException;

import weblogic.deploy.api.model.WebLogicDeployableObject;
import weblogic.j2ee.descriptor.wl.WeblogicEjbJarBean;
import weblogic.utils.Descriptors;

public class WebLogicDeploymentConfiguration implements DeploymentConfiguration {

    private static final String WEBLOGIC_EJB_JAR_XML = "META-INF/weblogic-ejb-jar.xml";

    private final WebLogicDeployableObject deployableObject;

    public WebLogicDeploymentConfiguration(WebLogicDeployableObject deployableObject) {
        this.deployableObject = deployableObject;
    }

    public DeployableObject getDeployableObject() {
        return deployableObject;
    }

    /** For an EJB module: its weblogic-ejb-jar.xml; missing or malformed gives ConfigurationException. */
    public DConfigBeanRoot getDConfigBeanRoot(DDBeanRoot root) throws ConfigurationException {
        // Only EJB modules get a configuration root in this stub, while WebLogic also configures
        // other module types, such as web modules through weblogic.xml.
        if (!(root instanceof WebLogicDeployableObject) || !ModuleType.EJB.equals(root.getType())) {
            throw new ConfigurationException("Not an EJB module read by this configuration: " + root);
        }
        try (InputStream in = ((WebLogicDeployableObject) root).getEntry(WEBLOGIC_EJB_JAR_XML)) {
            if (in == null) {
                throw new ConfigurationException("No " + WEBLOGIC_EJB_JAR_XML + " in " + root);
            }
            return new WebLogicDConfigBeanRoot(new WeblogicEjbJarBean(Descriptors.parse(in.readAllBytes()).getDocumentElement()));
        } catch (IOException e) {
            ConfigurationException ce = new ConfigurationException(root + ", " + WEBLOGIC_EJB_JAR_XML + ": " + e.getMessage());
            ce.initCause(e);
            throw ce;
        }
    }

    /**
     * These throw in this stub, although the JSR-88 DeploymentConfiguration interface defines them
     * to save the configuration to a stream, restore it from one, or remove a bean.
     */
    public void removeDConfigBean(DConfigBeanRoot bean) { throw new UnsupportedOperationException(); }
    public DConfigBeanRoot restoreDConfigBean(InputStream in, DDBeanRoot root) { throw new UnsupportedOperationException(); }
    public void saveDConfigBean(OutputStream out, DConfigBeanRoot root) { throw new UnsupportedOperationException(); }
    public void restore(InputStream in) { throw new UnsupportedOperationException(); }
    public void save(OutputStream out) { throw new UnsupportedOperationException(); }
}
