package kd.bos.db.tx;

import host.Store;

/** Stand-in for the host platform: close() keeps what was saved since the transaction began, unless it was
 * marked for rollback. */
public class TXHandle {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public void close() {
        Store.end(rollback);
    }
}
