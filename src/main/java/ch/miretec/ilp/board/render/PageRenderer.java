/*
 * Turns HTML templates into finished page strings for a WebPage by plain placeholder replacement
 * of `${...}` markers. Templates come from loadTemplate, which tries an app-code-prefixed bundle
 * file, then the plain bundle file, then the config path. finishPage is the shared last step: it
 * applies global values, inlines the message source's queued boxes and clears that queue, erases
 * every leftover placeholder, then resolves URLs. Subclasses supply the layout through
 * getLayoutTemplate, which wrapInLayout combines with a content overlay. When the "dumpHtml" user
 * default is true, results are also written out through ILPInitializer.
 */
package ch.miretec.ilp.board.render;

import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.app.UserDefaults;
import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.board.render.MessageBox.MessageBoxHandler;
import ch.miretec.ilp.book.course.ILPInitializer;
import ch.miretec.ilp.navigation.EnvironmentCssClasses;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public abstract class PageRenderer {

    private static final Logger LOG = Logger.getLogger(PageRenderer.class);
    private WebPage page;
    /**
     * Source of queued boxes that injectMessageBoxes reads and then clears; when null, pages are
     * finished without any message boxes.
     */
    private MessageBoxHandler messageSource;

    public PageRenderer(WebPage page, MessageBoxHandler messageSource) {
        this.page = page;
        this.messageSource = messageSource;
    }

    public PageRenderer(WebPage page) {
        // The page doubles as message source, since WebPage implements MessageBoxHandler.
        this(page, page);
    }

    /**
     * Fill page with messagebox content
     * @param message message box to render
     * @return pageContent
     */
    String renderMessage(MessageBox message) {
        // Renders the box without a surrounding template and runs it through finishPage, so this
        // call also empties the message source's queued boxes.
        return finishPage(renderMessageBox("", message));
    }

    /**
     * Reads the bundle text at the path stored under the given property key, then applies globals
     * and resolves URLs. Unlike finishPage, it neither injects message boxes nor strips leftover
     * placeholders, so callers can still fill them. The dump file name gets an "internal-" prefix
     * to keep it apart from finishPage dumps.
     */
    public String translateText(String templateName) {
        String filename = FileHelper.readBundleText(AppProperties.getInstance().getString(templateName));
        String result = AppUtils.resolveUrl(applyGlobals(filename));
        if (UserDefaults.getDefault().getBoolean("dumpHtml", false)) {
            ILPInitializer.getInstance().dumpHtml(result, "internal-" + this.getClass().getSimpleName().toLowerCase() + ".html");
        }
        return result;
    }

    String wrapInLayout(String contentPage) {
        String layoutTemplate = getLayoutTemplate();
        // The content goes into the overlay template, and the overlay replaces every `${content}`
        // in the layout.
        String content = buildContentOverlay(layoutTemplate, contentPage);
        return finishPage(content);
    }

    protected String finishPage(String content) {
        // Order matters: stripPlaceholders must come after applyGlobals and injectMessageBoxes, or
        // their placeholders, including `${messageBox}`, would be erased before being filled.
        String htmlText = AppUtils.resolveUrl(stripPlaceholders(injectMessageBoxes(applyGlobals(content))));
        if (UserDefaults.getDefault().getBoolean("dumpHtml", false)) {
            // The extra body class goes only into the dumped copy; the returned htmlText is left
            // unchanged.
            String html = addBodyClass(htmlText);
            ILPInitializer.getInstance().dumpHtml(html, this.getClass().getSimpleName().toLowerCase() + ".html");
        }
        return htmlText;
    }

    private String addBodyClass(String html) {
        if (!StringUtils.contains(html, "<body")) {
            return html;
        }
        // Jsoup re-serializes the whole document, so the dump may differ in formatting from
        // htmlText.
        Document document = Jsoup.parse(html);
        Elements body = document.select("body");
        if ((body != null) && (!body.isEmpty())) {
            // Prepends "pDev" to any existing class, e.g. class="main" becomes "pDev main";
            // without a class attribute Jsoup returns "", giving "pDev ".
            body.attr("class", "pDev " + body.attr("class"));
        }
        return document.toString();
    }

    protected abstract String getLayoutTemplate();

    /**
     * Returns defaultValue itself when the template is empty; otherwise every occurrence of key is
     * replaced by defaultValue.
     */
    protected String replaceOrDefault(String template, String key, String defaultValue) {
        if (TextUtils.isEmpty(template)) {
            return defaultValue;
        }
        return template.replace(key, defaultValue);
    }

    private String injectMessageBoxes(String template) {
        if (messageSource == null) {
            return template;
        }
        List<MessageBox> boxes = messageSource.getMessageBoxes();
        String textCode = "";
        // Each queued box is rendered on its own and concatenated, in queue order, into one string
        // for the `${messageBox}` marker.
        for (MessageBox messageBox : boxes) {
            textCode = textCode + renderMessageBox("", messageBox);
        }
        // Cleared even when the list was empty, so each queued box appears on only one finished
        // page.
        messageSource.clearAll();
        return replaceText("${messageBox}", textCode, template);
    }

    public String cleanMessageBoxes(String webPage) {
        // Removing `${messageBox}` first is what keeps the inline markers: renaming first would
        // make the next line's replacement erase them too.
        webPage = webPage.replace("${messageBox}", "");
        webPage = webPage.replace("${inlineMessageBox}", "${messageBox}");
        return webPage;
    }

    public WebPage getPage() {
        return page;
    }

    public String loadTemplate(String templateName) {
        String parentPath = TextUtils.substringUpToLast(templateName, "/");
        String fileName = TextUtils.substringAfterLast(templateName, "/");
        // E.g. "templates/portalV2/x.html" with app code "abc" is first looked up as
        // "templates/portalV2/abc_x.html".
        String filename = parentPath + "/" + AppProperties.getInstance().getString("ILPView.app.code") + "_"
                + fileName;
        String template = FileHelper.resolveBundlePath(filename);
        if (template == null) {
            template = FileHelper.resolveBundlePath(templateName);
        }

        if (template == null) {
            template = FileHelper.resolveConfigPath(templateName);
        }

        // A missing template is only logged; null is returned to the caller.
        if (template == null) {
            LOG.error("Could not load template named: " + templateName);
        }
        return template;
    }

    public String getFormattedText(String text, Object... values) {
        return Localizer.getCommon().getFormatted(text, values);
    }

    public String getLocalizedText(String text) {
        return Localizer.getCommon().get(text);
    }

    public String replaceText(String search, String text, String template) {
        return TextUtils.replaceFirstOccurrence(search, text, template);
    }

    public String replaceLiteral(String literal, String text, String template) {
        return template.replace(literal, text);
    }

    public String fillPlaceholder(String placeholder, String template) {
        String text = getLocalizedText(placeholder);
        // Fills the placeholder through replaceText, whereas replacePlaceholder below replaces
        // every occurrence with String.replace.
        template = replaceText("${" + placeholder + "}", text, template);
        return template;
    }

    public String replacePlaceholder(String placeholder, String html) {
        String text = getLocalizedText(placeholder);
        html = html.replace("${" + placeholder + "}", text);
        return html;
    }

    public String prependSpacer(String html, String size) {
        // The spacer template is loaded again on each call; `${size}` receives the given size
        // string.
        String spacer = loadTemplate("templates/portalV2/portalV2SpacerTemplate.html");
        String sizedSpacer = replaceText("${size}", size, spacer);
        return sizedSpacer + "\n" + html;
    }

    public String appendSpacer(String html, String size) {
        String spacer = loadTemplate("templates/portalV2/portalV2SpacerTemplate.html");
        String sizedSpacer = replaceText("${size}", size, spacer);
        return html + "\n" + sizedSpacer;
    }

    private String applyGlobals(String template) {
        String appCode = AppProperties.getInstance().getRequiredString("ILPView.app.code");
        String envClasses = EnvironmentCssClasses.getInstance().buildCssClasses(false, false);
        // The theme suffix is always "default"; the app code must be configured, since it is read
        // with getRequiredString.
        return template.replace("${language.code}", AuthSettings.getInstance().getLanguage()).replace("${app.code}", appCode)
                .replace("${environmentInfoClasses}", envClasses).replace("${cssThemeSuffix}", "default");
    }

    private String stripPlaceholders(String template) {
        // Removes markers made of word characters, dots and hyphens, e.g. `${portalV2.text-x}`; a
        // marker containing a space or another character stays in the page.
        return template.replaceAll("\\$\\{[\\w\\d\\.-]*\\}", "");
    }

    private String renderMessageBox(String template, MessageBox messageBox) {
        return buildMessageBox(template, messageBox.getTitle(), messageBox.getText(), messageBox.getState().getValue(), messageBox.isClosable(),
                messageBox.getCommands());
    }

    /**
     * renderMessageBox passes the box's closable flag as visible; false puts "pHidden" into
     * `${cssHidden}`.
     */
    protected String buildMessageBox(String template, String title, String text, String cssStatus, boolean visible, List<ActionLink> messages) {
        String messageBoxString = loadTemplate("templates/portalV2/portalV2MessageBoxTemplate.html");
        String close = getLocalizedText("portalV2.aria.messageBox.close");
        messageBoxString = replaceText("${portalV2.aria.messageBox.close}", close, messageBoxString);

        if (title == null) {
            title = "";
        }
        // Only the title is escaped, single quotes becoming &apos;; text and status are inserted
        // as given.
        title = title.replace("'", "&apos;");
        messageBoxString = replaceText("${portalV2.text.messageBox.mainTitle}", title, messageBoxString);
        messageBoxString = replaceText("${message}", text, messageBoxString);
        messageBoxString = replaceText("${status}", cssStatus, messageBoxString);
        String cssHidden = visible ? "" : "pHidden";
        messageBoxString = replaceText("${cssHidden}", cssHidden, messageBoxString);

        messageBoxString = buildCommands(messageBoxString, messages);
        // With an empty template the box HTML is returned alone; otherwise it is placed at
        // `${messageBox}` in the template.
        if (TextUtils.isEmpty(template)) {
            return messageBoxString;
        }
        return replaceText("${messageBox}", messageBoxString, template);
    }

    private String buildCommands(String messageBoxString, List<ActionLink> messages) {
        String commandTemplate = loadTemplate("templates/portalV2/portalV2MessageBoxCommandTemplate.html");
        StringBuffer sb = new StringBuffer(500);
        // A null list returns the box unchanged, leaving `${commands}` for stripPlaceholders in
        // finishPage; an empty list fills it with "".
        if (messages == null) {
            return messageBoxString;
        }
        // Exactly one link gets the "reduced" class; with two or more, every link gets "".
        boolean singleLink = messages.size() == 1;
        for (ActionLink message : messages) {
            String messageTemplate = replaceText("${command}", message.getCommand(), commandTemplate);
            messageTemplate = replaceText("${label}", message.getLabel(), messageTemplate);
            String cssReduced = singleLink ? "reduced" : "";
            messageTemplate = replaceText("${reduced}", cssReduced, messageTemplate);
            sb.append(messageTemplate);
        }
        // An empty box string yields only the concatenated commands.
        if (TextUtils.isEmpty(messageBoxString)) {
            return sb.toString();
        }
        return replaceText("${commands}", sb.toString(), messageBoxString);
    }

    private String buildContentOverlay(String templateString, String contentText) {
        String contentOverlayTemplate = loadTemplate("templates/webV2/webV2ContentOverlayAutoStartTemplate.html");
        String contentOverlay = replaceText("${message}", contentText, contentOverlayTemplate);
        templateString = templateString.replace("${content}", contentOverlay);
        return templateString;
    }

    protected String buildButton(String buttonText, String command, boolean active) {
        String actionButtonTemplate = loadTemplate("templates/webV2/webV2ButtonTemplate.html");
        String btn = replaceText("${label}", buttonText, actionButtonTemplate);
        btn = replaceText("${command}", command, btn);
        // The `${active}` marker receives "active" or "disabled", matching the values of
        // ButtonState.
        btn = replaceText("${active}", active ? "active" : "disabled", btn);
        return btn;
    }
}
