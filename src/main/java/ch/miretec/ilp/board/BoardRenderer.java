/*
 * Builds the HTML for the resource board of one issue. render loads the issue's media options and
 * puts the content grid and title into the board layout. It then fills the grid with up to three
 * blocks, each made from one shared block template. The image and media blocks appear only when
 * the loaded options include a matching media type, and their rows are hidden or disabled per
 * type; the filter block is always added. The page given to the constructor must be a
 * ResourceDetailViewController, since getPage casts it on every call.
 */
package ch.miretec.ilp.board;

import ch.miretec.ilp.board.render.PageRenderer;
import ch.miretec.ilp.board.render.WebPage;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.navigation.MediaResources;

import org.apache.log4j.Logger;

public class BoardRenderer extends PageRenderer {
	private static final Logger log = Logger.getLogger(BoardRenderer.class);

	/**
	 * Holds the media options of the issue; it is filled in render and then read by the block
	 * builders through hasOption and isOptionAvailable.
	 */
	private MediaResources mediaResources = new MediaResources();
	private ILPIssueDef issueDef;
	/**
	 * Decides whether the all-issues checkbox in the filter block starts checked.
	 */
	private boolean checkedAllIssues;

	@Override
	public WebPage getPage() {
		return this.getPortalContext();
	}

	public BoardRenderer(WebPage portalContext, 
			ILPIssueDef issueDef, boolean checkedAllIssues) {
		super(portalContext);
		this.issueDef = issueDef;
		this.checkedAllIssues = checkedAllIssues;
	}

	public ResourceDetailViewController getPortalContext() {
		return (ResourceDetailViewController) super.getPage();
	}

	@Override
	protected String getLayoutTemplate() {
		return this.loadTemplate("templates/board/boardStructureTemplate.html");
	}

	public String render() {
		// These three calls run before any template work, so the option queries in
		// insertGridItems, buildImageRows and buildMediaRows only run after the options of this
		// issue were set up.
		this.mediaResources.setIssue(this.issueDef);
		this.mediaResources.load(this.issueDef);
		this.mediaResources.initOptions();
		String boardHtml = insertContentGrid(getLayoutTemplate());
		// Grid items are inserted after the content grid, so ${gridItems} is replaced in the
		// combined HTML whether it comes from the layout or from the grid template.
		boardHtml = insertGridItems(boardHtml);

		return this.finishPage(boardHtml);
	}
	
	private String insertContentGrid(String html) {
		String content = this.loadTemplate("templates/board/boardContentGridTemplate.html");
		html = replaceText("${content}", content, html);
		html = replaceText("${title}", getLocalizedText("label.toolitem.resources"), html);
		return html;
	}

	private String insertGridItems(String html) {
		// Collects the blocks in a fixed order: images, then media, then filter.
		StringBuffer gridItems = new StringBuffer();

		String blockTemplate = this.loadTemplate("templates/board/boardBlockTemplate.html");
		String blockPartHtml;

		// Either image type is enough to add the block; with only topic images, for example, the
		// block appears and buildImageRows hides the exercise row.
		if(this.mediaResources.hasOption(ILPResource.MediaType.IMAGE_EXERCISE) || this.mediaResources.hasOption(ILPResource.MediaType.IMAGE_TOPIC)) {
			blockPartHtml = blockTemplate;
			blockPartHtml = this.replaceText("${blockTitle}", this.getLocalizedText("label.board.showImages"), blockPartHtml);
			blockPartHtml = this.replaceText("${blockContent}", this.buildImageRows(), blockPartHtml);
	
			gridItems.append(blockPartHtml);
		}

		// Any one of video, audio or document adds the media block; buildMediaRows then hides the
		// rows of the missing types.
		if(this.mediaResources.hasOption(ILPResource.MediaType.VIDEO) || this.mediaResources.hasOption(ILPResource.MediaType.AUDIO) || this.mediaResources.hasOption(ILPResource.MediaType.DOCUMENT)) {
			blockPartHtml = blockTemplate;
			blockPartHtml = this.replaceText("${blockTitle}", this.getLocalizedText("label.board.showMedia"), blockPartHtml);
			blockPartHtml = this.replaceText("${blockContent}", this.buildMediaRows(), blockPartHtml);
	
			gridItems.append(blockPartHtml);
		}

		// The filter block has no condition, so the grid always holds at least this block.
		blockPartHtml = this.replaceText("${blockTitle}", this.getLocalizedText("label.board.filter"), blockTemplate);
		blockPartHtml = this.replaceText("${blockContent}", this.buildFilterBlock(), blockPartHtml);

		gridItems.append(blockPartHtml);

		html = this.replaceText("${gridItems}", gridItems.toString(), html);

		return html;
	}

	/**
	 * Fills the two row labels, then treats each row on its own: pHidden when its type is not an
	 * option, disabled when its option is not available. The two checks are independent, so a row
	 * can be shown and still be disabled.
	 */
	private String buildImageRows() {
		String contentHtml = this.loadTemplate("templates/board/boardBlockResourceImagesTemplate.html");

		contentHtml = this.fillPlaceholder("label.course.toc.title", contentHtml);
		contentHtml = this.fillPlaceholder("label.course.exercises", contentHtml);

		if(!this.mediaResources.hasOption(ILPResource.MediaType.IMAGE_TOPIC)) {
			contentHtml = this.replaceLiteral("${hideRowTopicImages}", "pHidden", contentHtml);
		}
		if(!this.mediaResources.hasOption(ILPResource.MediaType.IMAGE_EXERCISE)) {
			contentHtml = this.replaceLiteral("${hideRowExerciseImages}", "pHidden", contentHtml);
		}
		if(!this.mediaResources.isOptionAvailable(ILPResource.MediaType.IMAGE_TOPIC)) {
			contentHtml = this.replaceLiteral("${disableRowTopicImages}", "disabled", contentHtml);
		}
		if(!this.mediaResources.isOptionAvailable(ILPResource.MediaType.IMAGE_EXERCISE)) {
			contentHtml = this.replaceLiteral("${disableRowExerciseImages}", "disabled", contentHtml);
		}

		return contentHtml;
	}

	/**
	 * Follows the same hide and disable rules as buildImageRows for the video, audio and document
	 * rows.
	 */
	private String buildMediaRows() {
		String contentHtml = this.loadTemplate("templates/board/boardBlockResourceMediaTemplate.html");

		contentHtml = this.fillPlaceholder("tooltip.resources.videos", contentHtml);
		contentHtml = this.fillPlaceholder("tooltip.resources.audios", contentHtml);
		contentHtml = this.fillPlaceholder("label.resourceGroup.plural.4", contentHtml);

		if(!this.mediaResources.hasOption(ILPResource.MediaType.VIDEO)) {
			contentHtml = this.replaceLiteral("${hideRowVideos}", "pHidden", contentHtml);
		}
		if(!this.mediaResources.hasOption(ILPResource.MediaType.AUDIO)) {
			contentHtml = this.replaceLiteral("${hideRowAudios}", "pHidden", contentHtml);
		}
		if(!this.mediaResources.hasOption(ILPResource.MediaType.DOCUMENT)) {
			contentHtml = this.replaceLiteral("${hideRowDocuments}", "pHidden", contentHtml);
		}
		if(!this.mediaResources.isOptionAvailable(ILPResource.MediaType.VIDEO)) {
			contentHtml = this.replaceLiteral("${disableRowVideos}", "disabled", contentHtml);
		}
		if(!this.mediaResources.isOptionAvailable(ILPResource.MediaType.AUDIO)) {
			contentHtml = this.replaceLiteral("${disableRowAudios}", "disabled", contentHtml);
		}
		if(!this.mediaResources.isOptionAvailable(ILPResource.MediaType.DOCUMENT)) {
			contentHtml = this.replaceLiteral("${disableRowDocuments}", "disabled", contentHtml);
		}

		return contentHtml;
	}

	private String buildFilterBlock() {
		String contentHtml = this.loadTemplate("templates/board/boardBlockResourceScopeTemplate.html");

		// select whether only current issue can be chosen or all issues are available
		if(this.checkedAllIssues) {
			// Only the true case writes checked into the template; when false the placeholder is
			// not touched here.
			contentHtml = this.replaceLiteral("${checkedAllIssues}", "checked", contentHtml);
		}

		contentHtml = this.fillPlaceholder("label.all.issues", contentHtml);

		return contentHtml;
	}
}
