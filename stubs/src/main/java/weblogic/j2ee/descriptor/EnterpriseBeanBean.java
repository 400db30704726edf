/* Stand-in, not WebLogic: what session and entity beans of an ejb-jar.xml have in common. */
package weblogic.j2ee.descriptor;

import org.w3c.dom.Element;

import weblogic.utils.Descriptors;

public abstract class EnterpriseBeanBean {

    private final Element element;

    protected EnterpriseBeanBean(Element element) {
        this.element = element;
    }

    public String getEjbName() {
        return Descriptors.text(element, "ejb-name");
    }

    public String getHome() {
        return Descriptors.text(element, "home");
    }

    public String getRemote() {
        return Descriptors.text(element, "remote");
    }

    public String getLocal() {
        return Descriptors.text(element, "local");
    }
}
