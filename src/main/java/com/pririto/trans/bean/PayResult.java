/*
 * Copies the three known keys of a payment result map into fields. Only the status has a getter,
 * while toString prints all three.
 */
package com.pririto.trans.bean;

import java.util.Map;

/**
 * The result map of an Alipay payV2 call. resultStatus: 9000 paid, 8000 in progress, 6001
 * cancelled, others failed.
 */
public class PayResult {
    private String resultStatus;
    private String result;
    private String memo;

    /**
     * A null map leaves all three fields null, as do missing keys.
     */
    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    @Override
    public String toString() {
        return "PayResult{resultStatus=" + resultStatus + ", memo=" + memo + ", result=" + result + "}";
    }
}
