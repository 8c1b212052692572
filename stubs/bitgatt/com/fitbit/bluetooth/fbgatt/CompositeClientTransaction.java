// Stand-in for the Fitbit bitgatt library, running on android.bluetooth.*.
package com.fitbit.bluetooth.fbgatt;

import java.util.List;

/**
 * Runs several transactions on one connection as a single queued transaction, in list order.
 * The first result that is not SUCCESS ends it; otherwise the last transaction's result is its
 * result.
 */
public class CompositeClientTransaction extends GattTransaction {
    private final List<GattTransaction> transactions;
    private GattTransaction active;

    public CompositeClientTransaction(GattConnection connection, List<GattTransaction> transactions) {
        super(connection, transactions.get(transactions.size() - 1).successEndState, totalTimeout(transactions));
        this.transactions = transactions;
    }

    private static long totalTimeout(List<GattTransaction> transactions) {
        long total = 0;
        for (GattTransaction tx : transactions) {
            total += tx.timeoutMillis;
        }
        return total;
    }

    @Override
    GattTransaction eventTarget() {
        return active == null ? this : active.eventTarget();
    }

    @Override
    protected void transaction() {
        runFrom(0);
    }

    private void runFrom(final int index) {
        active = transactions.get(index);
        active.run(new GattTransactionCallback() {
            @Override
            public void onTransactionComplete(TransactionResult result) {
                if (!isRunning()) {
                    return;
                }
                if (result.getResultStatus() == TransactionResult.TransactionResultStatus.SUCCESS
                        && index + 1 < transactions.size()) {
                    runFrom(index + 1);
                } else {
                    active = null;
                    handBack(result);
                }
            }
        });
    }

    private void handBack(TransactionResult result) {
        finish(new TransactionResult.Builder()
                .resultStatus(result.getResultStatus())
                .characteristicUuid(result.getCharacteristicUuid())
                .data(result.getData())
                .rssi(result.getRssi())
                .mtu(result.getMtu()));
    }
}
