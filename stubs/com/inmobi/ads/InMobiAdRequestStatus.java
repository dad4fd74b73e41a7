// Plain stand-in for InMobi's request status, which the registry does not serve.
package com.inmobi.ads;

public class InMobiAdRequestStatus {
    private final String message;

    /**
     * Holds text, not a StatusCode.
     */
    public InMobiAdRequestStatus(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
