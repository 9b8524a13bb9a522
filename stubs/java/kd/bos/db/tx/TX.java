package kd.bos.db.tx;

import host.Store;

/** Stand-in for the host platform: a transaction on the record store of this thread. */
public class TX {

    public static TXHandle required() {
        Store.begin();
        return new TXHandle();
    }
}
