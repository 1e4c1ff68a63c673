// Stand-in for com.smaato.soma.ErrorCode (the Smaato ad SDK's result codes).
package com.smaato.soma;

public enum ErrorCode {
    NO_ERROR,
    NO_AD_AVAILABLE
}
