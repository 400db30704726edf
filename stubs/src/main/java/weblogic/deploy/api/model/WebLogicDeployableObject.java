/*
 * Stand-in, not WebLogic: a module read into memory (an EAR, WAR, EJB jar or RAR) with its parsed
 * deployment descriptor. It is also its own DDBeanRoot.
 */
package weblogic.deploy.api.model;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Map;

import javax.enterprise.deploy.model.DDBean;
import javax.enterprise.deploy.model.DDBeanRoot;
import javax.enterprise.deploy.model.DeployableObject;
import javax.enterprise.deploy.model.XpathListener;
import javax.enterprise.deploy.shared.ModuleType;
import javax.enterprise.deploy.spi.exceptions.InvalidModuleException;

import org.w3c.dom.Document;

import weblogic.descriptor.DescriptorBean;
import weblogic.j2ee.descriptor.EjbJarBean;
import weblogic.utils.Descriptors;

public class WebLogicDeployableObject implements DeployableObject, DDBeanRoot {

    private final String uri;
    private final Map<String, byte[]> entries;
    private final String kind;
    private final String filename;
    final Document descriptor;

    /**
     * uri names the module within its application, or the archive for a stand-alone one; entries
     * are its files by path. Throws InvalidModuleException without a known descriptor and
     * IOException for a malformed one.
     */
    public WebLogicDeployableObject(String uri, Map<String, byte[]> entries) throws IOException, InvalidModuleException {
        this.uri = uri;
        this.entries = entries;
        this.kind = Descriptors.moduleType(entries);
        if (kind == null) {
            throw new InvalidModuleException("No known deployment descriptor in " + uri);
        }
        this.filename = kind.equals("ear") ? Descriptors.APPLICATION_XML : kind.equals("war") ? Descriptors.WEB_XML
                : kind.equals("ejb") ? Descriptors.EJB_JAR_XML : Descriptors.RA_XML;
        try {
            this.descriptor = Descriptors.parse(entries.get(filename));
        } catch (IOException e) {
            throw new IOException(uri + ", " + filename + ": " + e.getMessage(), e);
        }
    }

    public String getUri() {
        return uri;
    }

    public ModuleType getType() {
        return kind.equals("ear") ? ModuleType.EAR : kind.equals("war") ? ModuleType.WAR
                : kind.equals("ejb") ? ModuleType.EJB : ModuleType.RAR;
    }

    /** The ejb-jar.xml of an EJB module; null for other modules. */
    public DescriptorBean getDescriptorBean() {
        return kind.equals("ejb") ? new EjbJarBean(descriptor.getDocumentElement()) : null;
    }

    /** The file at that path in the module, or null. */
    public InputStream getEntry(String name) {
        byte[] data = entries.get(name);
        return data == null ? null : new ByteArrayInputStream(data);
    }

    public DDBeanRoot getDDBeanRoot() {
        return this;
    }

    public DeployableObject getDeployableObject() {
        return this;
    }

    /** The path of the standard deployment descriptor within the module. */
    public String getFilename() {
        return filename;
    }

    @Override
    public String toString() {
        return uri;
    }

    public DDBean[] getChildBean(String xpath) { throw new UnsupportedOperationException(); }
    public String[] getText(String xpath) { throw new UnsupportedOperationException(); }
    public Class<?> getClassFromScope(String className) { throw new UnsupportedOperationException(); }
    public String getModuleDTDVersion() { throw new UnsupportedOperationException(); }
    public DDBeanRoot getDDBeanRoot(String filename) { throw new UnsupportedOperationException(); }
    public Enumeration<?> entries() { throw new UnsupportedOperationException(); }
    public String getDDBeanRootVersion() { throw new UnsupportedOperationException(); }
    public String getXpath() { throw new UnsupportedOperationException(); }
    public String getText() { throw new UnsupportedOperationException(); }
    public String getId() { throw new UnsupportedOperationException(); }
    public DDBeanRoot getRoot() { throw new UnsupportedOperationException(); }
    public void addXpathListener(String xpath, XpathListener l) { throw new UnsupportedOperationException(); }
    public void removeXpathListener(String xpath, XpathListener l) { throw new UnsupportedOperationException(); }
    public String[] getAttributeNames() { throw new UnsupportedOperationException(); }
    public String getAttributeValue(String name) { throw new UnsupportedOperationException(); }
}
