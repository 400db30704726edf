/* Stand-in, not WebLogic: the <enterprise-beans> of an ejb-jar.xml, its session and entity beans. */
package weblogic.j2ee.descriptor;

import java.util.List;

import org.w3c.dom.Element;

import weblogic.utils.Descriptors;

public class EnterpriseBeansBean {

    private final Element element;

    /** element may be null, for an ejb-jar.xml without <enterprise-beans>. */
    public EnterpriseBeansBean(Element element) {
        this.element = element;
    }

    public SessionBeanBean[] getSessions() {
        List<Element> list = children("session");
        SessionBeanBean[] beans = new SessionBeanBean[list.size()];
        for (int i = 0; i < beans.length; i++) {
            beans[i] = new SessionBeanBean(list.get(i));
        }
        return beans;
    }

    public EntityBeanBean[] getEntities() {
        List<Element> list = children("entity");
        EntityBeanBean[] beans = new EntityBeanBean[list.size()];
        for (int i = 0; i < beans.length; i++) {
            beans[i] = new EntityBeanBean(list.get(i));
        }
        return beans;
    }

    private List<Element> children(String name) {
        return element == null ? List.of() : Descriptors.children(element, name);
    }
}
