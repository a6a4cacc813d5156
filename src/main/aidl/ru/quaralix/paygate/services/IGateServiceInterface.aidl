// The paygate app's service interface, in the forms that MainActivity calls it.
package ru.quaralix.paygate.services;

interface IGateServiceInterface {
    void processPaymentByMerchantId(String port, long amount, int merchantId);
    void processQRPayTransaction(String returnProcess, String port, String amount);
    void processRefundWithTransactionId(String rrn, String transactionId, int amount);
    void processSettlement();
    void processCloseDayTransaction();
    void processCheckConnection();
    void processCancelPayment(String paymentId);
    void processCancelLastTransaction();
}
