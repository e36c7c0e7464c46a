package com.microsoft.aad.adal;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Microsoft's ADAL sign-in library (Azure AD), a sign-in service that is not rebuilt:
 * every token request answers through the callback's onError that sign-in is not available.
 */
public class AuthenticationContext {

    private final String authority;
    private final TokenCache cache = new TokenCache();

    public AuthenticationContext(Context context, String authority, boolean validateAuthority) {
        this.authority = authority;
    }

    public void acquireToken(String resource, String clientId, String redirectUri, String loginHint, PromptBehavior prompt,
            String extraQueryParameters, AuthenticationCallback<AuthenticationResult> callback) {
        callback.onError(new AuthenticationException("Azure AD sign-in (" + authority + ") is not available in this build"));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // no sign-in activity is ever started, so no result belongs to this context
    }

    public TokenCache getCache() {
        return cache;
    }
}
