/*
 * Builds HTML for the annotation (note) dialogs by loading HTML template fragments and filling
 * their ${...} placeholders. Each public render method starts from the layout template and passes
 * the string through private apply helpers. Each helper loads a fragment, fills it and returns the
 * parent string with the fragment inserted at one placeholder. The result then goes to finishPage.
 * Order matters, because a helper only has an effect while its placeholder is still present in the
 * string it receives. Several helpers read global state: BookSession licensing and catalog
 * features, ProgramInfo's platform flag and AppUtils' host URL.
 */
package ch.miretec.ilp.annotation;

import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.browser.CGSize;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.imageannotation.ExternalEditorStrategy;
import ch.miretec.ilp.imageannotation.ImageAnnotationStrategy;
import ch.miretec.ilp.imageannotation.SvgAnnotations;
import ch.miretec.ilp.board.render.PageRenderer;
import ch.miretec.ilp.board.render.WebPage;
import ch.miretec.ilp.book.authorization.LicenseManager;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.mo.AbstractSharingModel;
import ch.miretec.ilp.book.mo.ILPAnnotationPresentationStyle;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPSharing;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Page renderer for notes. Note that replaceText takes (placeholder, value, target) while
 * replaceOrDefault takes (target, placeholder, value), so argument order differs between the two
 * helpers.
 */
public class AnnotationRenderer extends PageRenderer {

	private static Logger log = Logger.getLogger(AnnotationRenderer.class);

	public AnnotationRenderer(WebPage page) {
		super(page);
	}

	@Override
	protected String getLayoutTemplate() {
		return loadTemplate("templates/annotation/annotationStructureTemplate.html");
	}

	/**
	 * The selection fragment is inserted into ${content} first, then the wrapper class placeholder
	 * is set to nContentTypeSelection.
	 */
	public String renderContentTypeSelection() {
		String template = getLayoutTemplate();
		template = applyContentTypeSelection(template);
		template = replaceText("${additionalGlobalContentWrapperClasses}", "nContentTypeSelection", template);
		return finishPage(template);
	}

	/**
	 * Fills ${content} with the editor structure (title, key, colour and state fields) whose
	 * ${editor} holds a CKEditor fragment seeded with the note text. It then adds the fixed
	 * CKEditor styles and scripts and the nFullExtendedEditor wrapper class.
	 */
	public String renderNoteView(ILPNote note, AnnotationNoteDialog host) {
		String template = getLayoutTemplate();

		template = applyNoteTitleContent(template, note);
		template = applyRichTextEditor(template);

		return finishPage(template);
	}

	/**
	 * Both steps use the strategy of the host's image editor. The first inserts the strategy's
	 * structure template into the editor placeholder, and the second adds that strategy's styles,
	 * scripts and meta templates to the page.
	 */
	public String renderNoteWithSharing(ILPNote note, AnnotationNoteDialog host) {
		String template = getLayoutTemplate();

		template = applyNoteEditor(template, note, host.getImageEditor().getStrategy());
		template = applyFullEditor(template, (AbstractSharingModel) note, host.getImageEditor().getStrategy());

		return finishPage(template);
	}

	/**
	 * Renders the note as file-pick content (image preview or file icon plus a pickFile command)
	 * into the layout's ${content}.
	 */
	public String renderNoteEditor(ILPNote note, AnnotationNoteDialog host) {
		String template = getLayoutTemplate();

		template = applyFilePickContent(template, note);

		return finishPage(template);
	}

	/**
	 * Logs at info level and returns an empty string instead of a page.
	 */
	public String renderNoteExternalLink(AbstractSharingModel note, AnnotationNoteDialog host) {
		log.info("getNoteExternalLink not implemented yet. Return empty string");
		return "";
	}

	/**
	 * Renders the note title, plain text and colour and state fields into the layout's ${content}.
	 */
	public String renderNoteSummary(ILPNote note, AnnotationNoteDialog host) {
		String template = getLayoutTemplate();

		template = applyPlainNoteContent(template, note);

		return finishPage(template);
	}

	public String renderNoteInfo(ILPNote note) {
		String template = getLayoutTemplate();
		String content = "";
		content = applyGotoButton(content, note.getPk());

		content = applyDetailStructure(template, getLocalizedText("label.detail"), content);
		content = applyPlainNoteContent(content, note);
		// Date and sharing blocks are each built from an empty target and concatenated. The
		// sharing part adds nothing when the session is unlicensed.
		template = replaceText("${infoBlocks}", applyDateInfoBlock("", note) + applySharingInfo("", (AbstractSharingModel) note), content);

		return finishPage(template);
	}

	/**
	 * Same detail layout as renderNoteInfo, but ${content} receives the editor structure and its
	 * ${editor} receives the drawing fragment. A script fragment is then added that carries the
	 * note text.
	 */
	public String renderNoteDetail(ILPNote note) {
		String template = getLayoutTemplate();
		String content = "";
		content = applyGotoButton(content, note.getPk());

		content = applyDetailStructure(template, getLocalizedText("label.detail"), content);
		content = replaceText("${content}", applyContentEditorStructure("", note), content);
		content = replaceText("${editor}", applyDrawingContent("", note), content);
		content = replaceText("${infoBlocks}", applyDateInfoBlock("", note) + applySharingInfo("", (AbstractSharingModel) note), content);

		template = loadTemplate("templates/annotation/annotationDetailGetContentTemplate.html");
		// The note text has its single quotes escaped and its newlines removed, so it can sit on
		// one line inside the script fragment. Newline removal is skipped for blank text.
		String fullNoteText = note.getText();
		fullNoteText = TextUtils.escapeSingleQuote(fullNoteText);
		if (!TextUtils.isBlankString(fullNoteText)) {
			fullNoteText = TextUtils.removeNewlines(fullNoteText);
		}
		// Here template is reassigned to the script fragment with ${fullNoteText} filled, and that
		// fragment then goes into content's ${additionalScripts}. From here on, template holds the
		// full page, not the fragment.
		template = replaceText("${additionalScripts}", replaceText("${fullNoteText}", fullNoteText, template), content);

		return finishPage(template);
	}

	/**
	 * Identical flow to renderNoteDetail except that ${editor} gets the rich-text fragment instead
	 * of the drawing.
	 */
	public String renderNoteEditDetail(ILPNote note) {
		String template = getLayoutTemplate();
		String content = "";
		content = applyGotoButton(content, note.getPk());

		content = applyDetailStructure(template, getLocalizedText("label.detail"), content);
		content = replaceText("${content}", applyContentEditorStructure("", note), content);
		content = replaceText("${editor}", applyRichTextContent("", note), content);
		content = replaceText("${infoBlocks}", applyDateInfoBlock("", note) + applySharingInfo("", (AbstractSharingModel) note), content);

		template = loadTemplate("templates/annotation/annotationDetailGetContentTemplate.html");
		String fullNoteText = note.getText();
		fullNoteText = TextUtils.escapeSingleQuote(fullNoteText);
		if (!TextUtils.isBlankString(fullNoteText)) {
			fullNoteText = TextUtils.removeNewlines(fullNoteText);
		}
		template = replaceText("${additionalScripts}", replaceText("${fullNoteText}", fullNoteText, template), content);

		return finishPage(template);
	}

	/**
	 * Detail layout with goto button whose ${content} gets the file-pick rendering instead of
	 * plain text.
	 */
	public String renderNoteInfoOnly(ILPNote note) {
		String template = getLayoutTemplate();
		String content = "";
		content = applyGotoButton(content, note.getPk());

		content = applyDetailStructure(template, getLocalizedText("label.detail"), content);
		content = applyFilePickContent(content, note);
		template = replaceText("${infoBlocks}", applyDateInfoBlock("", note) + applySharingInfo("", (AbstractSharingModel) note), content);

		return finishPage(template);
	}

	/**
	 * No goto button here, so ${buttons} gets an empty string. Each note becomes one image
	 * annotation block in ${content}.
	 */
	public String renderNoteList(List<ILPNote> notes) {
		String template = getLayoutTemplate();
		String content = "";
		template = applyDetailStructure(template, getLocalizedText("label.detail"), content);
		template = applyImageAnnotations(template, notes);

		return finishPage(template);
	}

	/**
	 * The goto button points at the first note only, and an empty list leaves the buttons empty.
	 * The notes are listed through applyEditableFields, which skips checkbox notes.
	 */
	public String renderHighlightedNotes(List<ILPNote> notes) {
		String template = getLayoutTemplate();
		String content = "";
		if (!notes.isEmpty()) {
			content = applyGotoButton(content, notes.get(0).getPk());
		}

		template = applyDetailStructure(template, getLocalizedText("label.detail"), content);
		template = applyEditableFields(template, notes);

		return finishPage(template);
	}

	/**
	 * Like renderHighlightedNotes, but each note is rendered as a coloured highlight entry.
	 */
	public String renderEditableNotes(List<ILPNote> notes) {
		String template = getLayoutTemplate();
		String content = "";
		if (!notes.isEmpty()) {
			content = applyGotoButton(content, notes.get(0).getPk());
		}

		template = applyDetailStructure(template, getLocalizedText("label.detail"), content);
		template = applyHighlights(template, notes);

		return finishPage(template);
	}

	// -----------------------------------------------------------
	// String parts
	// -----------------------------------------------------------

	private String applyFullEditor(String template, AbstractSharingModel note, ImageAnnotationStrategy strategy) {
		// The nested calls run innermost first: the strategy's styles, then scripts, then meta,
		// then the wrapper class nFullExtendedEditor.
		String styles = loadTemplate(strategy.getStylesTemplate());
		String scripts = loadTemplate(strategy.getScriptsTemplate());

		return replaceText("${additionalGlobalContentWrapperClasses}", "nFullExtendedEditor", replaceText("${additionalMeta}", loadTemplate(strategy.getMetaTemplate()), replaceText("${additionalScripts}", scripts, replaceText("${additionalStyles}", styles, template))));
	}

	/**
	 * Fixed CKEditor styles and scripts. ${additionalMeta} is filled with an empty string so the
	 * placeholder does not remain in the page.
	 */
	private String applyRichTextEditor(String template) {

		String styles = loadTemplate("templates/richText/richTextCKEditorStyles.html");

		String scripts = loadTemplate("templates/richText/richTextCKEditorScripts.html");
		String additionalMeta = "";

		template = replaceText("${additionalGlobalContentWrapperClasses}", "nFullExtendedEditor", replaceText("${additionalMeta}", additionalMeta, replaceText("${additionalScripts}", scripts, replaceText("${additionalStyles}", styles, template))));

		return template;
	}

	/**
	 * Tooltip and heading placeholders get localized labels. Plain String.replace inserts the
	 * fragment at every ${content} in the template.
	 */
	private String applyContentTypeSelection(String template) {
		String content = loadTemplate("templates/annotation/annotationContentTypeSelectionTemplate.html");

		String htmlClass = "";
		// The take-photo option receives the gHidden class unless ProgramInfo reports the other
		// platform.
		if (!ProgramInfo.isOtherPlatform()) {
			htmlClass = "gHidden";
		}

		content = replaceText("${tooltipPlain}", getLocalizedText("annotation.label.type.plainText"), content);
		content = replaceText("${tooltipRichText}", getLocalizedText("annotation.label.type.richText"), content);
		content = replaceText("${tooltipDrawing}", getLocalizedText("annotation.label.type.drawing"), content);
		content = replaceText("${tooltipFilePick}", getLocalizedText("annotation.label.type.filePick"), content);
		content = replaceText("${tooltipTakePhoto}", getLocalizedText("annotation.label.type.takePhoto"), content);
		content = replaceText("${annotation.label.selectType}", getLocalizedText("annotation.label.selectType"), content);
		content = replaceText("${hideTakePhoto}", htmlClass, content);

		template = template.replace("${content}", content);

		return template;
	}

	/**
	 * The note text goes through a nested plain-text fragment into ${noteContentText}. Colour and
	 * state fields are filled last so they also cover the placeholders inside that nested
	 * fragment.
	 */
	private String applyPlainNoteContent(String template, ILPNote note) {

		String content = loadTemplate("templates/annotation/annotationContentNotePlainTemplate.html");
		content = replaceText("${noteTitle}", note.getTitle(), content);
		content = replaceText("${notePk}", note.getPk() + "", content);
		content = applyPlainText(content, note.getText());
		content = applyNoteTemplateFields(content, note);

		return replaceOrDefault(template, "${content}", content);

	}

	/**
	 * Builds the editor structure from an empty target, then puts the strategy's structure
	 * template in its ${editor} before inserting the whole thing at ${content}.
	 */
	private String applyNoteEditor(String template, ILPNote note, ImageAnnotationStrategy strategy) {
		String content = applyContentEditorStructure("", note);
		content = applyEditorContent(content, note, strategy);

		return template.replace("${content}", content);
	}

	/**
	 * The note text is inserted unchanged as the SVG markup. The fragment goes into
	 * ${detailContent` of the given target, which the detail renderers pass as an empty string.
	 */
	private String applyDrawingContent(String template, ILPNote note) {
		String content = loadTemplate("templates/annotation/annotationDetailContentNoteDrawingTemplate.html");
		content = replaceText("${svg}", note.getText(), content);
		content = replaceText("${notePk}", note.getPk() + "", content);
		content = replacePlaceholder("label.edit", content);

		template = replaceOrDefault(template, "${detailContent}", content);

		return template;
	}

	/**
	 * The editor structure already fills ${noteTitle} and ${notePk}. Filling them again here only
	 * affects occurrences still left after that step.
	 */
	private String applyNoteTitleContent(String template, ILPNote note) {
		String content = applyContentEditorStructure("", note);
		content = replaceText("${noteTitle}", note.getTitle(), content);
		content = replaceText("${notePk}", note.getPk() + "", content);
		content = applyCKEditorContent(content, note);

		template = replaceOrDefault(template, "${content}", content);

		return template;
	}

	/**
	 * Rich-text counterpart of applyDrawingContent: the note text goes into ${richText} and the
	 * fragment into ${detailContent}.
	 */
	private String applyRichTextContent(String template, ILPNote note) {
		String content = loadTemplate("templates/annotation/annotationDetailContentNoteRichTextTemplate.html");
		content = replaceText("${richText}", note.getText(), content);
		content = replaceText("${notePk}", note.getPk() + "", content);
		content = replacePlaceholder("label.edit", content);

		template = replaceOrDefault(template, "${detailContent}", content);

		return template;
	}

	/**
	 * Fragment with title, key and the colour and state fields. It is used as an empty-target
	 * builder and placed at ${contentEditorStructure}.
	 */
	private String applyContentEditorStructure(String template, ILPNote note) {
		String content = loadTemplate("templates/annotation/annotationContentEditorStructureTemplate.html");
		content = replaceText("${noteTitle}", note.getTitle(), content);
		content = replaceText("${notePk}", note.getPk() + "", content);
		content = applyNoteTemplateFields(content, note);

		template = replaceOrDefault(template, "${contentEditorStructure}", content);

		return template;
	}

	/**
	 * Only an ExternalEditorStrategy gets the localized retrieve-external-drawing label. Other
	 * strategies keep their structure template as loaded.
	 */
	private String applyEditorContent(String content, AbstractSharingModel note, ImageAnnotationStrategy strategy) {
		String editorContent = loadTemplate(strategy.getStructureTemplate());

		if (strategy instanceof ExternalEditorStrategy) {
			editorContent = replaceText("${annotation.label.retrieveExternalDrawing}", getLocalizedText("annotation.label.retrieveExternalDrawing"), editorContent);
		}

		content = replaceOrDefault(content, "${editor}", editorContent);

		return content;
	}

	/**
	 * The CKEditor instance is given the fixed id "annotation" and starts with the note text as
	 * its content.
	 */
	private String applyCKEditorContent(String template, ILPNote note) {
		String content = loadTemplate("templates/richText/richTextCKEditorStructureTemplate.html");
		content = replaceText("${editorId}", "annotation", content);
		content = replaceText("${editorContent}", note.getText(), content);

		template = replaceOrDefault(template, "${editor}", content);

		return template;
	}

	/**
	 * Only the note's first link is used. An image URL gets a preview, any other URL gets a
	 * file-type icon. With no link only a warning is logged, and ${noteContentText} is left to the
	 * later steps.
	 */
	private String applyFilePickContent(String template, ILPNote note) {
		String content = loadTemplate("templates/annotation/annotationContentNotePlainTemplate.html");
		content = replaceText("${noteTitle}", note.getTitle(), content);
		content = replaceText("${notePk}", note.getPk() + "", content);

		ILPLink link = note.getFirstLink();
		if (link != null) {
			if (link.urlPointsToImage()) {
				content = applyImageLink(content, link);

			} else {
				content = applyFileIcon(content, link);
			}
		} else {
			log.warn("Could not complete html for note content local link, link is null.");
		}

		content = applyNoteTemplateFields(content, note);
		// Locale.ENGLISH keeps the number in ASCII digits; for pk 42 the command is
		// "pickFile?note=42".
		String directCommand = String.format(Locale.ENGLISH, "pickFile?note=%d", note.getPk());
		content = applyAdditionalCommand(content, directCommand, "filePick");

		template = replaceOrDefault(template, "${content}", content);

		return template;
	}

	/**
	 * Wraps the text in its own fragment before inserting it at ${noteContentText}.
	 */
	private String applyPlainText(String template, String text) {
		String content = loadTemplate("templates/annotation/annotationContentNotePlainTextTemplate.html");
		content = replaceText("${noteText}", text, content);
		template = replaceOrDefault(template, "${noteContentText}", content);

		return template;
	}

	private String applyImageLink(String template, ILPLink link) {
		String content = loadTemplate("templates/annotation/annotationNoteTextImageTemplate.html");
		// The image source is the host URL followed by "imageresource/" and the link URL. For a
		// link URL "a/b.png" this is the host URL plus "imageresource/a/b.png".
		content = replaceText("${imgSrc}", AppUtils.getHostUrl() + "imageresource/" + link.getUrl(), content);

		template = replaceOrDefault(template, "${noteContentText}", content);

		return template;
	}

	private String applyFileIcon(String template, ILPLink link) {
		String content = loadTemplate("templates/annotation/annotationNoteTextFileIconTemplate.html");
		// The icon CSS class is derived from the suffix of the link URL.
		content = replaceText("${iconCss}", ILPResource.getResourceCssClassFromSuffix(link.getUrlSuffix()), content);

		template = replaceOrDefault(template, "${noteContentText}", content);

		return template;
	}

	/**
	 * Fills title and ${buttons}, marks the page wrapper as nAnnotationDetail, and places the
	 * detail structure at ${content}.
	 */
	private String applyDetailStructure(String template, String title, String content) {
		String detailStructure = loadTemplate("templates/annotation/annotationDetailStructureTemplate.html");
		detailStructure = replaceText("${title}", title, detailStructure);
		detailStructure = replaceText("${buttons}", content, detailStructure);
		template = replaceText("${additionalGlobalContentWrapperClasses}", "nAnnotationDetail", template);

		return replaceOrDefault(template, "${content}", detailStructure);
	}

	/**
	 * Renders one block per note and concatenates them in list order. An empty list yields an
	 * empty ${content}.
	 */
	private String applyImageAnnotations(String template, List<ILPNote> notes) {

		String svgContent = loadTemplate("templates/annotation/annotationContentImageAnnotationTemplate.html");

		StringBuilder sb = new StringBuilder(200);

		for (ILPNote annotation : notes) {
			String infoBlock = applyDateInfoBlock("", annotation);

			String imgUrl = SvgAnnotations.getImageUrl(annotation.getAccessPath());
			// The SVG is taken from the note text with the annotation stripped. It is measured and
			// then passed to resizeSvg with its measured width and height as both the source and
			// the target size.
			String resizedSvg = SvgAnnotations.stripAnnotation(annotation.getText());
			CGSize svgDimensions = SvgAnnotations.getSvgSize(resizedSvg);
			resizedSvg =
					SvgAnnotations.resizeSvg(resizedSvg, svgDimensions.width, svgDimensions.height, svgDimensions.width, svgDimensions.height);

			// Strings are immutable, so each iteration starts again from the unfilled fragment
			// loaded once before the loop.
			String content = svgContent;

			content = replaceLiteral("${notePk}", annotation.getPk() + "", content);
			content = replaceText("${img}", imgUrl, content);
			content = replaceText("${svg}", resizedSvg, content);

			// Each block gets its own goto button keyed to that note's pk.
			content = applyGotoButton(content, annotation.getPk());

			content = replaceText("${infoBlock}", infoBlock, content);

			sb.append(content);

		}

		return replaceOrDefault(template, "${content}", sb.toString());
	}

	/**
	 * A small spacer comes first, then one entry per note carrying its pk, its UI colour as an
	 * RGBA string and its text.
	 */
	private String applyHighlights(String template, List<ILPNote> notes) {
		String content = loadTemplate("templates/annotation/annotationContentHighlightTemplate.html");

		StringBuilder sb = new StringBuilder(200);
		sb.append(prependSpacer("", "small"));

		for (ILPNote annotation : notes) {
			String item = replaceText("${notePk}", annotation.getPk() + "", content);
			item = replaceText("${color}", annotation.uiColor().toRgbaString(), item);
			item = replaceText("${highlightedText}", annotation.getText(), item);

			sb.append(item);
		}

		return replaceOrDefault(template, "${content}", sb.toString());
	}

	/**
	 * Also starts with a small spacer. Each remaining note contributes only its text to a copy of
	 * the editable-field fragment.
	 */
	private String applyEditableFields(String template, List<ILPNote> notes) {
		String content = loadTemplate("templates/annotation/annotationContentEditableFieldTemplate.html");

		StringBuilder sb = new StringBuilder(200);
		sb.append(prependSpacer("", "small"));

		for (ILPNote annotation : notes) {

			// checkboxes are not listed as editable text fields
			if ((annotation.getContentType() != null && annotation.getContentType().equals(ILPNote.ContentType.CONTENT_TYPE_EDITABLE_CHECKBOX))
					|| annotation.getKey().contains("editableCheckbox")) {
				continue;
			}

			String item = replaceText("${text}", annotation.getText(), content);
			sb.append(item);
		}

		return replaceOrDefault(template, "${content}", sb.toString());
	}

	/**
	 * Labels are filled from localized text. Each date shows "-" when it is null, otherwise the
	 * date formatted by NumberParser.
	 */
	private String applyDateInfoBlock(String template, ILPNote note) {
		String dateInfoBlock = loadTemplate("templates/annotation/annotationNoteIndicationInfoBlockTemplate.html");
		dateInfoBlock = fillPlaceholder("annotation.label.lastUpdate", dateInfoBlock);
		dateInfoBlock = fillPlaceholder("annotation.label.createdOn", dateInfoBlock);

		String lastUpdate = "-";
		if (note.getLastUpdate() != null) {
			lastUpdate = NumberParser.formatDate(note.getLastUpdate().toDate());
		}

		String createdOn = "-";
		if (note.getDate() != null) {
			createdOn = NumberParser.formatDate(note.getDate().toDate());
		}

		dateInfoBlock = replaceText("${lastUpdate}", lastUpdate, dateInfoBlock);
		dateInfoBlock = replaceText("${createdOn}", createdOn, dateInfoBlock);
		template = replaceOrDefault(template, "${indicationInfoBlock}", dateInfoBlock);

		return template;
	}

	private String applySharingInfo(String template, AbstractSharingModel note) {
		// Without a licence the target comes back unchanged. When the target is empty, no sharing
		// block appears at all.
		if (!BookSession.getInstance().isLicensed()) {
			return template;
		}

		String sharingInfo = loadTemplate("templates/annotation/annotationNoteSharingInfoBlockTemplate.html");
		sharingInfo = fillPlaceholder("annotation.label.sharedWith", sharingInfo);

		// Sharings are reduced to their transactions through a HashSet, so several sharings in one
		// transaction give one entry. HashSet order is not defined, so the entry order may vary.
		Set<ILPSharingTransaction> transactions = new HashSet<>();
		for (ILPSharing share : note.getSharings()) {
			transactions.add(share.getSharingTransaction());
		}

		StringBuffer sb = new StringBuffer();
		for (ILPSharingTransaction transaction : transactions) {
			// Each transaction becomes one <dd> element holding its display name.
			sb.append("<dd>").append(transaction.displayName()).append("</dd>");
		}

		sharingInfo = replaceText("${sharedWith}", sb.toString(), sharingInfo);

		template = replaceOrDefault(template, "${sharingInfoBlock}", sharingInfo);

		return template;
	}

	/**
	 * Builds a command fragment from the command string and icon class and inserts it at
	 * ${additionalCommands}.
	 */
	private String applyAdditionalCommand(String template, String directCommand, String cssClass) {
		String additionalCommand = loadTemplate("templates/annotation/annotationAdditionalCommandTemplate.html");
		additionalCommand = replaceText("${directCommand}", directCommand, additionalCommand);
		additionalCommand = replaceText("${iconCss}", cssClass, additionalCommand);

		return replaceOrDefault(template, "${additionalCommands}", additionalCommand);
	}

	/**
	 * The button's label is localized and its ${pk} is the annotation key that the button refers
	 * to.
	 */
	private String applyGotoButton(String template, int annotationPk) {
		String gotoButton = loadTemplate("templates/annotation/annotationGotoAnnotationButtonTemplate.html");
		gotoButton = replacePlaceholder("annotation.label.showInContent", gotoButton);
		gotoButton = replaceText("${pk}", annotationPk + "", gotoButton);

		return replaceOrDefault(template, "${gotoButton}", gotoButton);
	}

	/**
	 * Each toggle (pinned, checked, transparent) sets a CSS state of "pressed" or "active" and a
	 * matching "true" or "false" value. Pinned and transparent are read from the parsed
	 * presentation style JSON, checked from the note itself.
	 */
	private String applyNoteStates(String template, ILPNote note) {
		ILPAnnotationPresentationStyle style = new ILPAnnotationPresentationStyle(note.getPresentationStyleJsonObject());
		template = template.replace("${noteContentTypeCss}", note.getContentTypeEnum().getCssClass());
		template = template.replace("${pinnedStateCss}", style.isPinned() ? "pressed" : "active");
		template = template.replace("${pinnedStateValue}", style.isPinned() ? "true" : "false");
		template = template.replace("${checkedStateCss}", note.isChecked() ? "pressed" : "active");
		template = template.replace("${checkedStateValue}", note.isChecked() ? "true" : "false");
		template = template.replace("${transparentStateCss}", style.isTransparent() ? "pressed" : "active");
		template = template.replace("${transparentStateValue}", style.isTransparent() ? "true" : "false");

		// state indications for hidden features
		boolean readAccessAnnotationType = BookSession.getInstance().getCatalog().isFeatureEnabled(LicenseManager.FeatureAccess.FEATURE_ACCESS_ANNOTATION_EXTENDED_NOTES);
		String readAccessAnnotationTypeClass = (readAccessAnnotationType) ? "" : "gHidden";
		template = template.replace("${hideFeatureExtendedNotes}", readAccessAnnotationTypeClass);

		boolean shareAccessAnnotation = BookSession.getInstance().isLicensed();
		String shareAccessAnnotationClass = (shareAccessAnnotation) ? "" : "gHidden";
		template = template.replace("${hideFeatureSharing}", shareAccessAnnotationClass);

		String htmlClass = "";
		// As in the type selection, the close icon is hidden except on the other platform.
		if (!ProgramInfo.isOtherPlatform()) {
			htmlClass = "gHidden";
		}
		template = template.replace("${hideCloseIcon}", htmlClass);

		return template;
	}

	/**
	 * Sets both the colour's CSS class and its numeric code, the latter as a decimal string.
	 */
	private String applyNoteColor(String template, ILPNote note) {
		ILPNote.AnnotationColor noteColor = note.getAnnotationColor();

		template = template.replace("${noteColorCss}", noteColor.getCssClass());
		template = template.replace("${noteColorCode}", noteColor.getCode() + "");

		return template;
	}

	/**
	 * Colour first, then states. Both use String.replace, so every occurrence of each placeholder
	 * in the target is filled.
	 */
	private String applyNoteTemplateFields(String template, ILPNote note) {
		template = applyNoteColor(template, note);
		template = applyNoteStates(template, note);

		return template;
	}
}
