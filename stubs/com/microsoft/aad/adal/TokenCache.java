package com.microsoft.aad.adal;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for ADAL's token cache (see AuthenticationContext): tokens by key, cleared on logout. */
public class TokenCache {
    private final Map<String, AuthenticationResult> tokens = new HashMap<>();

    public void removeAll() {
        tokens.clear();
    }
}
