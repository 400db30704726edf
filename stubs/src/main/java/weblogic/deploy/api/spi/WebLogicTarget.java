/* Stand-in, not WebLogic: a server of the stand-in domain that applications are deployed to. */
package weblogic.deploy.api.spi;

import javax.enterprise.deploy.spi.Target;

public class WebLogicTarget implements Target {

    private final String name;

    public WebLogicTarget(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return "Server " + name;
    }

    @Override
    public String toString() {
        return name;
    }
}
