package com.microsoft.aad.adal;

import java.util.Date;

/**
 * Stand-in for ADAL's sign-in result (see AuthenticationContext). The stand-in never signs in, so
 * it never makes one; the fields are what a successful sign-in would carry.
 */
public class AuthenticationResult {

    public enum AuthenticationStatus {
        Succeeded, Failed
    }

    private AuthenticationStatus status = AuthenticationStatus.Failed;
    private String accessToken;
    private String refreshToken;
    private Date expiresOn;
    private UserInfo userInfo;
    private String errorDescription;

    public AuthenticationStatus getStatus() {
        return status;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Date getExpiresOn() {
        return expiresOn;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
