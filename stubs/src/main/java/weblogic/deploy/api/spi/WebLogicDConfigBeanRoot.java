/* Stand-in, not WebLogic: the server-specific configuration of one module, as a descriptor bean. */
package weblogic.deploy.api.spi;

import java.beans.PropertyChangeListener;

import javax.enterprise.deploy.model.DDBean;
import javax.enterprise.deploy.model.DDBeanRoot;
import javax.enterprise.deploy.model.XpathEvent;
import javax.enterprise.deploy.spi.DConfigBean;
import javax.enterprise.deploy.spi.DConfigBeanRoot;

import weblogic.descriptor.DescriptorBean;

public class WebLogicDConfigBeanRoot implements DConfigBeanRoot {

    private final DescriptorBean descriptorBean;

    public WebLogicDConfigBeanRoot(DescriptorBean descriptorBean) {
        this.descriptorBean = descriptorBean;
    }

    public DescriptorBean getDescriptorBean() {
        return descriptorBean;
    }

    /**
     * These throw in this stub, although the JSR-88 DConfigBeanRoot interface defines them to find
     * child configuration beans, list XPaths and take change listeners.
     */
    public DConfigBean getDConfigBean(DDBeanRoot root) { throw new UnsupportedOperationException(); }
    public DDBean getDDBean() { throw new UnsupportedOperationException(); }
    public String[] getXpaths() { throw new UnsupportedOperationException(); }
    public DConfigBean getDConfigBean(DDBean bean) { throw new UnsupportedOperationException(); }
    public void removeDConfigBean(DConfigBean bean) { throw new UnsupportedOperationException(); }
    public void notifyDDChange(XpathEvent event) { throw new UnsupportedOperationException(); }
    public void addPropertyChangeListener(PropertyChangeListener l) { throw new UnsupportedOperationException(); }
    public void removePropertyChangeListener(PropertyChangeListener l) { throw new UnsupportedOperationException(); }
}
