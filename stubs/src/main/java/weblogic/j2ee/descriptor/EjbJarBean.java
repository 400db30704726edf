/* Stand-in, not WebLogic: the <ejb-jar> root of a META-INF/ejb-jar.xml. */
package weblogic.j2ee.descriptor;

import org.w3c.dom.Element;

import weblogic.descriptor.DescriptorBean;
import weblogic.utils.Descriptors;

public class EjbJarBean implements DescriptorBean {

    private final Element element;

    public EjbJarBean(Element element) {
        this.element = element;
    }

    /** Never null: without <enterprise-beans> the beans are empty. */
    public EnterpriseBeansBean getEnterpriseBeans() {
        return new EnterpriseBeansBean(Descriptors.child(element, "enterprise-beans"));
    }

    public String getEjbClientJar() {
        return Descriptors.text(element, "ejb-client-jar");
    }
}
