/*
 * Stand-in of the host platform's API: the base of an operation plug-in. The host calls its
 * events in this order: onPreparePropertys, onAddValidators, beforeExecuteOperationTransaction,
 * the operation's own write, endOperationTransaction.
 */
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }
}
