package ch.miretec.ilp.android.ui;

/** The resource ids of aapt's R under the names the code uses. */
public final class AppResources extends ch.miretec.ilp.android.app.AppResources {}
