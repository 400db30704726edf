/*
 * Stand-in, not WebLogic: an EAR read into memory, with its modules as listed in its
 * META-INF/application.xml.
 */
package weblogic.deploy.api.model;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.enterprise.deploy.model.DDBean;
import javax.enterprise.deploy.model.DeployableObject;
import javax.enterprise.deploy.model.J2eeApplicationObject;
import javax.enterprise.deploy.model.XpathListener;
import javax.enterprise.deploy.shared.ModuleType;
import javax.enterprise.deploy.spi.exceptions.InvalidModuleException;

import weblogic.utils.Descriptors;

public class WebLogicJ2eeApplicationObject extends WebLogicDeployableObject implements J2eeApplicationObject {

    private final Map<String, WebLogicDeployableObject> modules = new LinkedHashMap<String, WebLogicDeployableObject>();

    /**
     * Each module is either a nested archive entry of the EAR or a folder inside it. A module that
     * is missing, unreadable or of another type than declared makes the whole EAR fail.
     */
    public WebLogicJ2eeApplicationObject(String uri, Map<String, byte[]> entries) throws IOException, InvalidModuleException {
        super(uri, entries);
        for (String[] m : Descriptors.modules(descriptor)) {
            if (m[0] == null || m[0].isEmpty()) {
                throw new IOException(uri + ", " + Descriptors.APPLICATION_XML + ": a module without uri");
            }
            Map<String, byte[]> moduleEntries = moduleEntries(entries, m[0]);
            if (!m[1].equals(Descriptors.moduleType(moduleEntries))) {
                throw new InvalidModuleException("Module " + m[0] + " of " + uri + " has no descriptor of its declared type " + m[1]);
            }
            modules.put(m[0], new WebLogicDeployableObject(m[0], moduleEntries));
        }
    }

    private static Map<String, byte[]> moduleEntries(Map<String, byte[]> entries, String moduleUri) throws IOException {
        byte[] nested = entries.get(moduleUri);
        if (nested != null) {
            try {
                return Descriptors.read(new ByteArrayInputStream(nested));
            } catch (IOException e) {
                throw new IOException("Module " + moduleUri + ": " + e, e);
            }
        }
        String prefix = moduleUri.endsWith("/") ? moduleUri : moduleUri + "/";
        Map<String, byte[]> folder = new TreeMap<String, byte[]>();
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                folder.put(e.getKey().substring(prefix.length()), e.getValue());
            }
        }
        if (folder.isEmpty()) {
            throw new IOException("Module " + moduleUri + " not found in the application");
        }
        return folder;
    }

    /** The modules in application.xml order. */
    public DeployableObject[] getDeployableObjects() {
        return modules.values().toArray(new WebLogicDeployableObject[0]);
    }

    public DeployableObject getDeployableObject(String uri) {
        return modules.get(uri);
    }

    public String[] getModuleUris() {
        return modules.keySet().toArray(new String[0]);
    }

    /**
     * These throw in this stub, although the JSR-88 J2eeApplicationObject interface defines them
     * to pick out the modules, URIs, beans or text of one module type and to register listeners.
     */
    public DeployableObject[] getDeployableObjects(ModuleType type) { throw new UnsupportedOperationException(); }
    public String[] getModuleUris(ModuleType type) { throw new UnsupportedOperationException(); }
    public DDBean[] getChildBean(ModuleType type, String xpath) { throw new UnsupportedOperationException(); }
    public String[] getText(ModuleType type, String xpath) { throw new UnsupportedOperationException(); }
    public void addXpathListener(ModuleType type, String xpath, XpathListener l) { throw new UnsupportedOperationException(); }
    public void removeXpathListener(ModuleType type, String xpath, XpathListener l) { throw new UnsupportedOperationException(); }
}
