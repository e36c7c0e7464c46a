package com.microsoft.aad.adal;

/** Stand-in for ADAL's sign-in callback (see AuthenticationContext). */
public interface AuthenticationCallback<T> {
    void onSuccess(T result);

    void onError(Exception exc);
}
