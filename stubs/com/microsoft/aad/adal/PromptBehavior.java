package com.microsoft.aad.adal;

/** Stand-in for ADAL's prompt choice (see AuthenticationContext). */
public enum PromptBehavior {
    Auto
}
