/* Stand-in, not WebLogic: names an application, or a module inside one, held by a stand-in server. */
package weblogic.deploy.api.spi;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.enterprise.deploy.spi.Target;
import javax.enterprise.deploy.spi.TargetModuleID;

/**
 * Holds a target, a module name and an optional parent; children are added only through addChild.
 */
public class WebLogicTargetModuleID implements TargetModuleID {

    private final Target target;
    private final String moduleId;
    private final TargetModuleID parent;
    private final List<TargetModuleID> children = new ArrayList<TargetModuleID>();

    /** parent is null for an application. */
    public WebLogicTargetModuleID(Target target, String moduleId, TargetModuleID parent) {
        this.target = target;
        this.moduleId = moduleId;
        this.parent = parent;
    }

    void addChild(TargetModuleID child) {
        children.add(child);
    }

    public Target getTarget() {
        return target;
    }

    public String getModuleID() {
        return moduleId;
    }

    /**
     * Always throws in this stub, whereas JSR-88 has getWebURL return a web module's URL and null
     * for any other module.
     */
    public String getWebURL() {
        throw new UnsupportedOperationException();
    }

    public TargetModuleID getParentTargetModuleID() {
        return parent;
    }

    /** Null when the module has no children, as the interface asks. */
    public TargetModuleID[] getChildTargetModuleID() {
        return children.isEmpty() ? null : children.toArray(new TargetModuleID[children.size()]);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TargetModuleID)) {
            return false;
        }
        TargetModuleID other = (TargetModuleID) o;
        return moduleId.equals(other.getModuleID()) && target.getName().equals(other.getTarget().getName())
                && Objects.equals(parent, other.getParentTargetModuleID());
    }

    @Override
    public int hashCode() {
        return Objects.hash(moduleId, target.getName(), parent);
    }

    /** "app/web on AdminServer". */
    @Override
    public String toString() {
        return (parent == null ? "" : parent.getModuleID() + "/") + moduleId + " on " + target.getName();
    }
}
