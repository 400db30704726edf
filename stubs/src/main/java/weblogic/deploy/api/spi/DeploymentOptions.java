/* Stand-in, not WebLogic: the options the plug-in sets on a deployment, read by WebLogicDeploymentManager. */
package weblogic.deploy.api.spi;

public class DeploymentOptions {

    private String name;
    private boolean library;
    private String libSpecVersion;
    private String libImplVersion;

    /** The application name; null lets the manager take it from the archive's file name. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isLibrary() {
        return library;
    }

    public void setLibrary(boolean library) {
        this.library = library;
    }

    public String getLibSpecVersion() {
        return libSpecVersion;
    }

    public void setLibSpecVersion(String libSpecVersion) {
        this.libSpecVersion = libSpecVersion;
    }

    public String getLibImplVersion() {
        return libImplVersion;
    }

    public void setLibImplVersion(String libImplVersion) {
        this.libImplVersion = libImplVersion;
    }

    /** Accepted and ignored: the stand-in server takes no locks. */
    public void setUseNonexclusiveLock(boolean useNonexclusiveLock) {
    }
}
