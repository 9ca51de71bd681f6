// Stand-in for the Play in-app billing v3 helper's result (TrivialDrive IabResult).
package com.android.vending.billing;

public class IabResult {
    private final int response;
    private final String message;

    /**
     * Keeps message as given; TrivialDrive appends the response's description.
     */
    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
