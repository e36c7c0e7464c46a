/*
 * Defines a user-messaging front end whose display and prompt primitives are left to subclasses.
 * The concrete helpers here resolve translation keys through the common Localizer and pass the
 * result to those primitives. The show helpers end in showMessageFlag with a title key and a
 * close-app flag. The ask helpers end in askConfirm, and the translate and notice helpers end in
 * askString, askText or showTitledMessage. Title keys are passed on untranslated.
 */
package ch.miretec.ilp.base.text;

import org.apache.log4j.Logger;

import ch.miretec.ilp.base.app.Localizer;

public abstract class AbstractNotifier {

    protected static Logger logger = Logger.getLogger(AbstractNotifier.class);

    public interface SelectionListener {

        public void onIndexSelected(int idx);

    }

    public abstract void setContentView(Object object);

    public abstract void show(String text);

    public abstract void showWithCallback(String text, Callback callback);

    public abstract void showMessageFlag(String message, String title, boolean closeApp);

    public void showWarning(String translationKey, Object... params) {
        // Only the two warning helpers pass closeApp as true, so what a subclass does with that
        // flag applies to every warning.
        showMessageFlag(formatMessage(translationKey, params), "title.warning", true);
    }

    public void showWarningDialog(String translationKey, Object... params) {
        showMessageFlag(formatMessage(translationKey, params), "title.warning", true);
    }

    /**
     * Resolves format as a key through getFormatted with params. When the lookup yields null, the
     * key itself is returned, so an untranslated key still shows as text.
     */
    public String formatMessage(String format, Object... params) {
        if (format == null) {
            // A null key yields a placeholder text instead of a null message.
            logger.error("Empty formatstring, returning <Unknown>");
            return "<Unknown>";
        }
        String text = Localizer.getCommon().getFormatted(format, params);
        return text != null ? text : format;
    }

    public void showNotice(String translationKey, Object... params) {
        showMessageFlag(formatMessage(translationKey, params), "title.notice", false);
    }

    public void showMessage(String translationKey, Object... params) {
        // The title is empty here, unlike showNotice, which names title.notice.
        showMessageFlag(formatMessage(translationKey, params), "", false);
    }

    public void showInfo(String translationKey, Object... params) {
        showMessageFlag(formatMessage(translationKey, params), "", false);
    }

    /**
     * Goes through askWithTitle with a null title and ends in askConfirm, with the key and params
     * still unformatted.
     */
    public boolean askQuestion(String translationKey, Object... params) {
        return askWithTitle(null, translationKey, params);
    }

    @Deprecated
    public boolean askLegacyQuestion(String question, Object... params) {
        return askConfirm(null, question, params);
    }

    public boolean askWithTitle(String title, String translationKey, Object... params) {
        return askConfirm(title, translationKey, params);
    }

    public abstract void showFormatted(String format, Object... params);

    public abstract void showAlert(String text);

    public abstract void showAlertFormatted(String format, Object... params);

    public abstract boolean askConfirm(String title, String question, Object... params);

    public abstract void showOptions(SelectionListener callback, String title, String message, String... options);

    public abstract int askSelection(String title, String message, String... options);

    public abstract int askOption(String title, String question, String... options);

    public abstract String askString(String title, String message);

    public abstract String askText(String title, String message);

    /**
     * Looks up both keys and passes the first as askString's title argument and the second as its
     * message argument.
     */
    public String translateMessage(String translationKey, String titleKey) {
        return askString(Localizer.getCommon().get(translationKey), Localizer.getCommon().get(titleKey));
    }

    public String translateTitle(String translationKey, String titleKey) {
        return askText(Localizer.getCommon().get(translationKey), Localizer.getCommon().get(titleKey));
    }

    /**
     * Translates message before showing it, unlike showNoticeWithTitle, which passes its content
     * as is.
     */
    public void showNoticeMessage(String message) {
        showTranslatedNotice(message, "title.notice");
    }

    public void showNoticeWithTitle(String content) {
        showTitledMessage(content, "title.notice");
    }

    public void showTranslatedNotice(String message, String title) {
        String translatedMessage = Localizer.getCommon().get(message);
        showTitledMessage(translatedMessage, title);
    }

    public abstract void showTitledMessage(String message, String title);

    public interface Callback {

        public void onConfirm();

        public void onCancel();
    }

}
