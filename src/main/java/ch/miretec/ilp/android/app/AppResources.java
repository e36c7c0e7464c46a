package ch.miretec.ilp.android.app;

/** The resource ids of aapt's R under the names the code uses; the AppResources of the other packages extend it. */
public class AppResources {
    public static class ViewIds extends R.id {}
    public static class LayoutIds extends R.layout {}
    public static class Layouts extends R.layout {}
    public static class ColorIds extends R.color {}
    public static class ColorDrawableIds extends R.drawable {}
    public static class StyleIds extends R.style {}
    public static class DimenIds extends R.dimen {}
}
