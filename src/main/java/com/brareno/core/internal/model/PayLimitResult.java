/*
 * Payment-limit answer whose Y/N flags start as N and amounts as 0, so a field never set keeps
 * those values; no setters change them here.
 */
package com.brareno.core.internal.model;

import com.brareno.core.model.YN;

public class PayLimitResult {
    private YN requireCert = YN.N;
    private String certUrl;
    private YN possiblePay = YN.N;
    private YN firstPay = YN.N;
    private String productType;
    private long payLimitAmount;
    private long remainingAmount;

    /**
     * Returns the YN value, not a boolean, despite the is prefix, so compare it with YN.Y; the
     * other is-getters do the same.
     */
    public YN isRequireCert() {
        return requireCert;
    }

    public String getCertUrl() {
        return certUrl;
    }

    public YN isPossiblePay() {
        return possiblePay;
    }

    public YN isFirstPay() {
        return firstPay;
    }

    public String getProductType() {
        return productType;
    }

    public long getPayLimitAmount() {
        return payLimitAmount;
    }

    public long getRemainingAmount() {
        return remainingAmount;
    }

    @Override
    public String toString() {
        // certUrl is left out of the text.
        return "PayLimitResult [requireCert=" + requireCert + ", possiblePay=" + possiblePay + ", firstPay=" + firstPay
                + ", productType=" + productType + ", payLimitAmount=" + payLimitAmount + ", remainingAmount="
                + remainingAmount + "]";
    }
}
