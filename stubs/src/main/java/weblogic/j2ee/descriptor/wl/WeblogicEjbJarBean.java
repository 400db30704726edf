/* Stand-in, not WebLogic: the <weblogic-ejb-jar> root of a META-INF/weblogic-ejb-jar.xml. */
package weblogic.j2ee.descriptor.wl;

import java.util.List;

import org.w3c.dom.Element;

import weblogic.descriptor.DescriptorBean;
import weblogic.utils.Descriptors;

/**
 * Builds a new, possibly empty bean array from the element's direct children on each call.
 */
public class WeblogicEjbJarBean implements DescriptorBean {

    private final Element element;

    public WeblogicEjbJarBean(Element element) {
        this.element = element;
    }

    public WeblogicEnterpriseBeanBean[] getWeblogicEnterpriseBeans() {
        List<Element> list = Descriptors.children(element, "weblogic-enterprise-bean");
        WeblogicEnterpriseBeanBean[] beans = new WeblogicEnterpriseBeanBean[list.size()];
        for (int i = 0; i < beans.length; i++) {
            beans[i] = new WeblogicEnterpriseBeanBean(list.get(i));
        }
        return beans;
    }
}
