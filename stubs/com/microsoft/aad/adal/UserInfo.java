package com.microsoft.aad.adal;

/** Stand-in for ADAL's signed-in user (see AuthenticationContext). */
public class UserInfo {
    private String displayableId;

    public String getDisplayableId() {
        return displayableId;
    }
}
