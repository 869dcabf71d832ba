// Stand-in for the completion listener of the code-entry view library (com.mukesh, served only by
// JitPack). Written from this project's callers.
package com.mukesh;

/**
 * Told the entered code once every box of an {@link OtpView} is filled.
 */
public interface OnOtpCompletionListener {
    void onOtpCompleted(String otp);
}
