// Stand-in for the Google UMP SDK's UserMessagingPlatform: no consent server, so consent is not required.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {

    private static volatile int testStatus = ConsentInformation.ConsentStatus.NOT_REQUIRED;
    private static volatile boolean testFormAvailable = false;

    private static final Information INFORMATION = new Information();

    private UserMessagingPlatform() {
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    /**
     * Test control: what later consent updates report (default NOT_REQUIRED, no form available).
     */
    public static void setTestConsent(int consentStatus, boolean formAvailable) {
        testStatus = consentStatus;
        testFormAvailable = formAvailable;
    }

    /** The one shared ConsentInformation. */
    public static ConsentInformation getConsentInformation(Context context) {
        return INFORMATION;
    }

    /** With no consent server the form never loads: reports a FormError later on the main thread. */
    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
            OnConsentFormLoadFailureListener onFailure) {
        // 2: the consent server could not be reached
        new Handler(Looper.getMainLooper()).post(
                () -> onFailure.onConsentFormLoadFailure(new FormError("no consent server")));
    }

    private static class Information implements ConsentInformation {

        private volatile int status = ConsentStatus.UNKNOWN;
        private volatile boolean formAvailable = false;

        /** Takes on the test's status and form availability, then reports success on the main thread. */
        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
            // The activity and params are ignored and onFailure is never called; the real SDK asks
            // the consent server and can report a failure.
            int newStatus = testStatus;
            boolean newFormAvailable = testFormAvailable;
            new Handler(Looper.getMainLooper()).post(() -> {
                status = newStatus;
                formAvailable = newFormAvailable;
                onSuccess.onConsentInfoUpdateSuccess();
            });
        }

        @Override
        public int getConsentStatus() {
            return status;
        }

        @Override
        public boolean isConsentFormAvailable() {
            return formAvailable;
        }
    }
}
