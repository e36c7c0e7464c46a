package ch.miretec.ilp.android.config;

/** The resource ids of aapt's R under the names the code uses. */
public final class ConfigResources {
    public static class ViewIds extends R.id {}
    public static class Layouts extends R.layout {}
    public static class Colors extends R.color {}
    public static class Dimens extends R.dimen {}
}
