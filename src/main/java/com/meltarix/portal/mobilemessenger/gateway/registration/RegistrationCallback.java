package com.meltarix.portal.mobilemessenger.gateway.registration;

/**
 * A callback that gets notified when the registration completes.
 *
 */
public interface RegistrationCallback<T> {

    /**
     * May be called off the caller's thread, for example on the thread started by checkHasAccount.
     */
    void onSuccess(RegistrationResponse<T> result);

    void onError(RegistrationError error);
}
