package com.microsoft.aad.adal;

/** Stand-in for ADAL's sign-in failure (see AuthenticationContext). */
public class AuthenticationException extends Exception {
    public AuthenticationException(String message) {
        super(message);
    }
}
