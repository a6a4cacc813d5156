// Stand-in for the paygate app's service (the maker's, not here): it keeps each call it receives,
// with its arguments, and pays and answers nothing.
package ru.quaralix.paygate.services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PayGateServiceStandIn extends IGateServiceInterface.Stub {
    public final List<List<Object>> calls = new ArrayList<>();

    private void keep(Object... call) {
        calls.add(Arrays.asList(call));
    }

    @Override public void processPaymentByMerchantId(String port, long amount, int merchantId) {
        keep("processPaymentByMerchantId", port, amount, merchantId);
    }
    @Override public void processQRPayTransaction(String returnProcess, String port, String amount) {
        keep("processQRPayTransaction", returnProcess, port, amount);
    }
    @Override public void processRefundWithTransactionId(String rrn, String transactionId, int amount) {
        keep("processRefundWithTransactionId", rrn, transactionId, amount);
    }
    @Override public void processSettlement() { keep("processSettlement"); }
    @Override public void processCloseDayTransaction() { keep("processCloseDayTransaction"); }
    @Override public void processCheckConnection() { keep("processCheckConnection"); }
    @Override public void processCancelPayment(String paymentId) { keep("processCancelPayment", paymentId); }
    @Override public void processCancelLastTransaction() { keep("processCancelLastTransaction"); }
}
