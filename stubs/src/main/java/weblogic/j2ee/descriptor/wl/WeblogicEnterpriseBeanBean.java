/* Stand-in, not WebLogic: a <weblogic-enterprise-bean> of a weblogic-ejb-jar.xml. */
package weblogic.j2ee.descriptor.wl;

import org.w3c.dom.Element;

import weblogic.utils.Descriptors;

public class WeblogicEnterpriseBeanBean {

    private final Element element;

    public WeblogicEnterpriseBeanBean(Element element) {
        this.element = element;
    }

    public String getEjbName() {
        return Descriptors.text(element, "ejb-name");
    }

    /** The <jndi-name>, or null when the bean has none. */
    public String getJNDIName() {
        return Descriptors.text(element, "jndi-name");
    }
}
