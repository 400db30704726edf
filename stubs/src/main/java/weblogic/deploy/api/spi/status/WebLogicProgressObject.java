/*
 * Stand-in, not WebLogic: the progress of a stand-in deployment operation, which has always ended
 * by the time this object is returned.
 */
package weblogic.deploy.api.spi.status;

import javax.enterprise.deploy.spi.TargetModuleID;
import javax.enterprise.deploy.spi.exceptions.OperationUnsupportedException;
import javax.enterprise.deploy.spi.status.ClientConfiguration;
import javax.enterprise.deploy.spi.status.DeploymentStatus;
import javax.enterprise.deploy.spi.status.ProgressEvent;
import javax.enterprise.deploy.spi.status.ProgressListener;
import javax.enterprise.deploy.spi.status.ProgressObject;

public class WebLogicProgressObject implements ProgressObject {

    private final TargetModuleID[] results;
    private final DeploymentStatus status;

    public WebLogicProgressObject(TargetModuleID[] results, DeploymentStatus status) {
        this.results = results;
        this.status = status;
    }

    public DeploymentStatus getDeploymentStatus() {
        return status;
    }

    public TargetModuleID[] getResultTargetModuleIDs() {
        return results.clone();
    }

    /**
     * The operation has already ended, so its final event is delivered at once and the listener is
     * not kept: no other event will follow.
     */
    public void addProgressListener(ProgressListener listener) {
        listener.handleProgressEvent(new ProgressEvent(this, results.length == 0 ? null : results[0], status));
    }

    public void removeProgressListener(ProgressListener listener) {
        // Listeners are never kept, see addProgressListener.
    }

    public ClientConfiguration getClientConfiguration(TargetModuleID id) {
        throw new UnsupportedOperationException();
    }

    public boolean isCancelSupported() {
        return false;
    }

    public void cancel() throws OperationUnsupportedException {
        throw new OperationUnsupportedException("An ended operation cannot be cancelled");
    }

    public boolean isStopSupported() {
        return false;
    }

    public void stop() throws OperationUnsupportedException {
        throw new OperationUnsupportedException("An ended operation cannot be stopped");
    }
}
