// Stand-in for the host platform: base of an operation plug-in; the operation calls its hooks.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    /** Called inside the operation's transaction, before the data is written. */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
