/*
 * Holds an approval state and an approvedUntil value, mapped by Gson from the JSON keys
 * approvalState and approvedUntil. The String setter turns any unknown or null state name into
 * REVOKED.
 */
package com.caltelix.mia.model;

import com.google.gson.annotations.SerializedName;

public class ApprovalModel {
    public enum ApprovalState {
        @SerializedName("APPROVED")
        APPROVED,
        @SerializedName("REVOKED")
        REVOKED
    }

    @SerializedName("approvalState")
    private ApprovalState approvalState;

    @SerializedName("approvedUntil")
    private long approvedUntil;

    public ApprovalModel() {
    }

    public ApprovalModel(ApprovalState approvalState, long approvedUntil) {
        super();
        this.approvalState = approvalState;
        this.approvedUntil = approvedUntil;
    }

    public ApprovalState getApprovalState() {
        return approvalState;
    }

    /**
     * valueOf throws for null and for any name that does not match a constant exactly, such as
     * "approved" in lower case; both cases fall back to REVOKED.
     */
    public void setApprovalState(String approvalState) {
        try {
            this.approvalState = ApprovalState.valueOf(approvalState);
        }catch (Exception e) {
            this.approvalState = ApprovalState.REVOKED;
        }
    }

    public long getApprovedUntil() {
        return approvedUntil;
    }

    public void setApprovedUntil(long approvedUntil) {
        this.approvedUntil = approvedUntil;
    }
}
