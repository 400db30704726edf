/* Stand-in, not WebLogic: marks a bean read from a deployment descriptor. */
package weblogic.descriptor;

public interface DescriptorBean {
}
