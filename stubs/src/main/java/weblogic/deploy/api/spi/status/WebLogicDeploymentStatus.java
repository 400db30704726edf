/* Stand-in, not WebLogic: how a stand-in deployment operation ended, with the server's exception when it failed. */
package weblogic.deploy.api.spi.status;

import java.util.Collections;
import java.util.Iterator;

import javax.enterprise.deploy.shared.ActionType;
import javax.enterprise.deploy.shared.CommandType;
import javax.enterprise.deploy.shared.StateType;
import javax.enterprise.deploy.spi.status.DeploymentStatus;

public class WebLogicDeploymentStatus implements DeploymentStatus {

    private final StateType state;
    private final String message;
    private final Throwable rootException;

    /** rootException is null unless the operation failed. */
    public WebLogicDeploymentStatus(StateType state, String message, Throwable rootException) {
        this.state = state;
        this.message = message;
        this.rootException = rootException;
    }

    public StateType getState() {
        return state;
    }

    public String getMessage() {
        return message;
    }

    public boolean isCompleted() {
        return StateType.COMPLETED.equals(state);
    }

    public boolean isFailed() {
        return StateType.FAILED.equals(state);
    }

    public boolean isRunning() {
        return StateType.RUNNING.equals(state);
    }

    /** The exceptions the operation failed with; empty when it did not fail. */
    public Iterator<Throwable> getRootException() {
        return rootException == null ? Collections.<Throwable>emptyIterator()
                : Collections.singletonList(rootException).iterator();
    }

    public CommandType getCommand() {
        throw new UnsupportedOperationException();
    }

    public ActionType getAction() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        return state + ": " + message;
    }
}
