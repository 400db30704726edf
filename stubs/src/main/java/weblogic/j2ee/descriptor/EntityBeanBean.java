/* Stand-in, not WebLogic: an <entity> bean of an ejb-jar.xml. */
package weblogic.j2ee.descriptor;

import org.w3c.dom.Element;

public class EntityBeanBean extends EnterpriseBeanBean {

    public EntityBeanBean(Element element) {
        super(element);
    }
}
