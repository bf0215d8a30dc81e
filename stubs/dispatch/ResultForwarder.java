// Stand-in for Google Play services' wearable internals (no Play services on this host): completes a task with a call's status.
package dispatch;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation.ResultHolder;
import com.google.android.gms.tasks.TaskCompletionSource;

public class ResultForwarder implements ResultHolder<Status> {
    public static final int REGISTER = 2;
    public static final int UNREGISTER = 6;

    private final int kind;
    private final TaskCompletionSource source;

    public ResultForwarder(int kind, TaskCompletionSource source) {
        this.kind = kind;
        this.source = source;
    }

    // A registration completes with no value, an unregistration with true.
    @Override
    @SuppressWarnings("unchecked")
    public void setResult(Status status) {
        if (!status.isSuccess()) {
            setFailedResult(status);
        } else {
            source.setResult(kind == UNREGISTER ? Boolean.TRUE : null);
        }
    }

    @Override
    public void setFailedResult(Status status) {
        source.setException(new ApiException(status));
    }
}
