/* Stand-in, not WebLogic: a <session> bean of an ejb-jar.xml. */
package weblogic.j2ee.descriptor;

import org.w3c.dom.Element;

public class SessionBeanBean extends EnterpriseBeanBean {

    public SessionBeanBean(Element element) {
        super(element);
    }
}
