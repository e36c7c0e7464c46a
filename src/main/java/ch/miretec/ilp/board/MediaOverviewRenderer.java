/*
 * Produces HTML pages for browsing a list of resources: a cover or list overview of media, a cover
 * or slideshow overview of images, a bare structure page, and single video or audio player pages.
 * An overview starts from a structure template, gets a sub-header with view buttons, then
 * ${content} filled with one item per resource, then styles and scripts chosen by the first
 * resource's group, and finishPage completes it. The item builders join their items and place them
 * into the overall template, or return them alone when it is empty. The page must be a
 * ResourceDetailViewController.
 */
package ch.miretec.ilp.board;

import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.portal.PortalPresenter.PresentationType;
import ch.miretec.ilp.portal.PortalV2PageBuilder;
import ch.miretec.ilp.board.render.MessageBox;
import ch.miretec.ilp.board.render.PageRenderer;
import ch.miretec.ilp.board.render.WebPage;
import ch.miretec.ilp.book.download.ResourceDownloader;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.settings.ApplicationSettings;

import java.util.List;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

public class MediaOverviewRenderer extends PageRenderer {
	private static final Logger log = Logger.getLogger(MediaOverviewRenderer.class);

	@Override
	public WebPage getPage() {
		return this.getPortalContext();
	}

	MediaOverviewRenderer(WebPage page) {
		super(page);
	}

	/**
	 * Titles, topic titles and message boxes used below all come from this controller.
	 */
	public ResourceDetailViewController getPortalContext() {
		return (ResourceDetailViewController) super.getPage();
	}

	/**
	 * Steps run in this order: sub-header, then content, then styles, then scripts. Styles and
	 * scripts read resources.get(0), so the list must be non-null and non-empty.
	 */
	String renderMediaOverview(List<ILPResource> resources, PresentationType presentationType) {
		String resultHtml = this.applySubHeaderViewFilter(this.getLayoutTemplate(), presentationType);
		resultHtml = this.fillContentOverview(resultHtml, resources, presentationType);
		resultHtml = this.addAdditionalStyles(resultHtml , resources, presentationType);
		resultHtml = this.addAdditionalScripts(resultHtml, resources, presentationType);

		return this.finishPage(resultHtml);
	}

	/**
	 * Differs from renderMediaOverview in two ways: the structure template depends on platform and
	 * view (see selectStructureTemplate), and the sub-header offers cover and slideshow buttons.
	 */
	String renderSlideshowOverview(List<ILPResource> resources, PresentationType presentationType) {
		String resultHtml = this.applySlideshowSubHeader(this.selectStructureTemplate(presentationType), presentationType);
		resultHtml = this.fillImageOverview(resultHtml, resources, presentationType);
		resultHtml = this.addAdditionalStyles(resultHtml , resources, presentationType);
		resultHtml = this.addAdditionalScripts(resultHtml, resources, presentationType);

		return this.finishPage(resultHtml);
	}

	public String renderStructure() {
		return this.finishPage(this.getLayoutTemplate());
	}

	/**
	 * When the stream URL cannot be resolved, a warning message box is added to the controller and
	 * the player is still rendered with an empty URL instead of failing; the media type is filled
	 * in either way.
	 */
	String renderVideoPlayer(ILPResource resource) {
		String structureTemplate = this.loadTemplate("templates/media/mediaVideoPlayerTemplate.html");

		String resultHtml;

		String resourceUrl = "";
		try {
			resourceUrl = ResourceDownloader.getInstance().getStreamUrl(resource).toURI().toString();
		} catch (Exception e) {
			this.getPortalContext().addMessageBoxWithCommands("resourceDetail.message.noPlayPossible.title", "resourceDetail.message.noPlayPossible.text", MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN, MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true, true, null);
			log.error("Could not get resourceUrl from resource with pk: " + resource.getPk() + ". Use empty string as resourceUrl.", e);
		}

		resultHtml = this.replaceText("${resourceUrl}", resourceUrl, structureTemplate);
		resultHtml = this.replaceText("${resourceMediaType}", resource.getMediaType(), resultHtml);

		return this.finishPage(resultHtml);
	}

	/**
	 * Takes the same steps as renderVideoPlayer, using the audio player template.
	 */
	String renderAudioPlayer(ILPResource resource) {
		String structureTemplate = this.loadTemplate("templates/media/mediaAudioPlayerTemplate.html");

		String resultHtml;

		String resourceUrl = "";
		try {
			resourceUrl = ResourceDownloader.getInstance().getStreamUrl(resource).toURI().toString();
		} catch (Exception e) {
			this.getPortalContext().addMessageBoxWithCommands("resourceDetail.message.noPlayPossible.title", "resourceDetail.message.noPlayPossible.text", MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN, MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true, true, null);
			log.error("Could not get resourceUrl from resource with pk: " + resource.getPk() + ". Use empty string as resourceUrl.", e);
		}

		resultHtml = this.replaceText("${resourceUrl}", resourceUrl, structureTemplate);
		resultHtml = this.replaceText("${resourceMediaType}", resource.getMediaType(), resultHtml);

		return this.finishPage(resultHtml);
	}

	/**
	 * Fills the view-filter labels, marks the button of the current view as selected and clears
	 * the other; any other view type leaves both button placeholders as they are. The filled
	 * sub-header then replaces ${subHeaderViewFilter} in the overall template, and that combined
	 * HTML is returned.
	 */
	private String applySubHeaderViewFilter(String overallTemplate , PresentationType presentationType) {
		String resultHtml = this.loadTemplate("templates/media/mediaSubHeaderViewFilterTemplate.html");
		resultHtml = this.fillPlaceholder("portalV2.aria.viewFilter", resultHtml);
		resultHtml = this.fillPlaceholder("portalV2.label.cover", resultHtml);
		resultHtml = this.fillPlaceholder("portalV2.label.list", resultHtml);

		if(presentationType.equals(PresentationType.PORTAL_PRESENTATION_COVER_VIEW)) {
			resultHtml = this.replaceText("${cssButtonCover}", "selected", resultHtml);
			resultHtml = this.replaceText("${cssButtonList}", "", resultHtml);
		}
		else if(presentationType.equals(PresentationType.PORTAL_PRESENTATION_LIST_VIEW)) {
			resultHtml = this.replaceText("${cssButtonCover}", "", resultHtml);
			resultHtml = this.replaceText("${cssButtonList}", "selected", resultHtml);
		}

		resultHtml = this.replaceText("${subHeaderViewFilter}", resultHtml, overallTemplate);

		return resultHtml;
	}

	/**
	 * Works like applySubHeaderViewFilter, with a slideshow button in place of the list button.
	 */
	private String applySlideshowSubHeader(String overallTemplate , PresentationType presentationType) {
		String resultHtml = this.loadTemplate("templates/media/mediaSubHeaderViewFilterWithCoverSlideshowTemplate.html");
		resultHtml = this.fillPlaceholder("portalV2.aria.viewFilter", resultHtml);
		resultHtml = this.fillPlaceholder("portalV2.label.cover", resultHtml);
		resultHtml = this.fillPlaceholder("portalV2.label.slideshow", resultHtml);

		if(presentationType.equals(PresentationType.PORTAL_PRESENTATION_COVER_VIEW)) {
			resultHtml = this.replaceText("${cssButtonCover}", "selected", resultHtml);
			resultHtml = this.replaceText("${cssButtonSlideshow}", "", resultHtml);
		}
		else if(presentationType.equals(PresentationType.PORTAL_PRESENTATION_SLIDESHOW_VIEW)) {
			resultHtml = this.replaceText("${cssButtonCover}", "", resultHtml);
			resultHtml = this.replaceText("${cssButtonSlideshow}", "selected", resultHtml);
		}

		resultHtml = this.replaceText("${subHeaderViewFilter}", resultHtml, overallTemplate);

		return resultHtml;
	}

	/**
	 * Puts the content of the view into ${content}; an unhandled view only logs a warning and
	 * inserts an empty string.
	 */
	private String fillContentOverview(String overallTemplate , List<ILPResource> resources, PresentationType presentationType) {
		String contentTemplate = "";

		if(presentationType.equals(PresentationType.PORTAL_PRESENTATION_COVER_VIEW)) {
			contentTemplate = this.loadTemplate("templates/media/mediaContentOverviewCoverTemplate.html");
			
			// If filling fails, the error is logged and the unfilled cover template is inserted
			// instead.
			try {
				contentTemplate = this.fillMediaCoverItems(contentTemplate, resources);				
			} catch (Exception e) {
				log.error("Could not fill contents of resources (CoverItems).", e);
			}
		}
		else if(presentationType.equals(PresentationType.PORTAL_PRESENTATION_LIST_VIEW)) {
			String listTemplate;
			// Reads the first resource, so list view needs a non-empty list. The video list
			// template is used only for the video group shown inside the application and outside
			// the other platform, the same test fillListItems uses to pick its item template.
			if(resources.get(0).getResourceGroup() == ILPResource.ResourceGroup.RESOURCE_GROUP_VIDEO && !ApplicationSettings.getInstance().isOpenResourcesExternally() && !ProgramInfo.isOtherPlatform()) {
				listTemplate = this.loadTemplate("templates/media/mediaContentOverviewListVideoTemplate.html");
			} else {
				listTemplate = this.loadTemplate("templates/media/mediaContentOverviewListTemplate.html");				
			}

			// show the action buttons only if at least one resource can be downloaded
			boolean downloadAllowed = false;
			// Java precedence groups the test as (download allowed and asset resource) or
			// externally downloadable; the loop stops at the first match. The install and delete
			// buttons share one hide class, so they show or hide together.
			for (ILPResource resource : resources) {
				if(ResourceDownloader.getInstance().isDownloadAllowed(resource)&&resource.isAssetResource()||resource.isExternalDownloadable()) {
					downloadAllowed = true;
					break;
				}
			}
			String hideActionButtonCss = "";
			if(!downloadAllowed) {
				hideActionButtonCss = "pHidden";
			}
		
			listTemplate = this.fillPlaceholder("portal.download.button.open", listTemplate);
			listTemplate = this.fillPlaceholder("portalV2.label.list.title", listTemplate);
			listTemplate = this.fillPlaceholder("portalV2.label.list.size", listTemplate);
			listTemplate = this.fillPlaceholder("portalV2.label.list.status", listTemplate);
			listTemplate = this.fillPlaceholder("portalV2.aria.label.selectAllResources", listTemplate);
			listTemplate = this.fillPlaceholder("portalV2.label.selectAllResources", listTemplate);
			listTemplate = this.fillPlaceholder("resourceDetail.label.download", listTemplate);
			listTemplate = this.fillPlaceholder("portalV2.label.update", listTemplate);
			listTemplate = this.fillPlaceholder("portalV2.label.delete", listTemplate);
			listTemplate = this.fillPlaceholder("portalV2.aria.course.installAllSelectedResources", listTemplate);
			listTemplate = this.fillPlaceholder("portalV2.aria.course.deleteAllSelectedResources", listTemplate);
			listTemplate = this.fillPlaceholder("portalV2.label.progressBar.initialActivity", listTemplate);
			listTemplate = this.fillPlaceholder("portalV2.aria.label.keepAnnotationForAll", listTemplate);
			listTemplate = this.fillPlaceholder("portalV2.label.keepAnnotation", listTemplate);
			listTemplate = this.fillPlaceholder("portalV2.aria.action.cancelProcessing", listTemplate);
			listTemplate = this.fillPlaceholder("portalV2.label.action.cancelProcessing", listTemplate);
			listTemplate = this.replaceText("${hideInstallButtonCss}", hideActionButtonCss, listTemplate);
			listTemplate = this.replaceText("${hideDeleteButtonCss}", hideActionButtonCss, listTemplate);
			
			// Assigned before the try, so if fillListItems fails the labeled list is still
			// inserted, only without items.
			contentTemplate = listTemplate;
			try {
				contentTemplate = this.fillListItems(listTemplate, resources);				
			} catch (Exception e) {
				log.error("Could not fill contents of resources (ListItems).", e);
			}
		} else {
			log.warn("Given presentation type is not handled to fillContentOverview: " + presentationType.getKey());
		}

		// Without a match above, contentTemplate is still the empty string, so ${content} is
		// cleared.
		String resultHtml = this.replaceText("${content}", contentTemplate, overallTemplate);

		return resultHtml;
	}

	private String fillImageOverview(String overallTemplate , List<ILPResource> resources, PresentationType presentationType) {
		String contentTemplate = "";

		if(presentationType.equals(PresentationType.PORTAL_PRESENTATION_COVER_VIEW)) {
			String listItemTemplate = this.loadTemplate("templates/media/mediaContentImageOverviewCoverTemplate.html");
			contentTemplate = this.fillCoverItems(listItemTemplate , resources);
		} else if(presentationType.equals(PresentationType.PORTAL_PRESENTATION_SLIDESHOW_VIEW)) {
			String carouselTemplate = this.loadTemplate("templates/media/mediaContentImageOverviewSlideshowTemplate.html");
			carouselTemplate = this.fillPlaceholder("portalV2.label.slideshow.previous", carouselTemplate);
			carouselTemplate = this.fillPlaceholder("portalV2.label.slideshow.next", carouselTemplate);

			// Indicators go into the carousel template first, then the slide items go into that
			// result.
			String buttonsTemplate = this.fillSlideshowIndicators(carouselTemplate , resources);
			contentTemplate = this.fillSlideshowItems(buttonsTemplate , resources);
		} else {
			// Unlike fillContentOverview this logs at error level; ${content} still gets an empty
			// string.
			log.error("Unhandled presentation type for image overview: " + presentationType.getKey());
		}

		String resultHtml = this.replaceText("${content}", contentTemplate, overallTemplate);

		return resultHtml;
	}

	/**
	 * On Windows or the other platform, each image URL gets max-width 240, max-height 160 and
	 * mimeType parameters, and each anchor gets an href to the resource detail page. Elsewhere the
	 * plain download or href URL is used and the anchors stay as in the template.
	 */
	private String fillCoverItems(String overallListTemplate , List<ILPResource> resources) {
		StringBuffer allItems = new StringBuffer(500);
		String itemTemplate = this.loadTemplate("templates/media/mediaContentImageOverviewCoverItemTemplate.html");

		for (ILPResource resource : resources) {
			String resourceUrl = resource.downloadOrHrefUrl();

			if (SystemUtils.IS_OS_WINDOWS || ProgramInfo.isOtherPlatform()) {
				// set max-Size for images
				int maxHeight = 160;
				int maxWidth = 240;
				resourceUrl = TextUtils.appendUrlParam(resourceUrl, "max-width", "" + maxWidth);
				resourceUrl = TextUtils.appendUrlParam(resourceUrl, "max-height", "" + maxHeight);
				resourceUrl = TextUtils.appendUrlParam(resourceUrl, "mimeType", "" + resource.getMediaType());
			}
			
			String itemHtml = itemTemplate.replace("${resourcePk}", "" + resource.getPk());
			itemHtml = this.replaceText("${resourceUrl}", resourceUrl, itemHtml);
			itemHtml = this.replaceText("${altImage}", resource.getTitle(), itemHtml);

			if (SystemUtils.IS_OS_WINDOWS || ProgramInfo.isOtherPlatform()) {
				// let the item link to the resource detail page
				String resourceDetailUrl = AppUtils.getHostUrl() + "resourceDetail/detail?resource=" + resource.getPk();
				// String.replace changes every "<a " in the item, so every anchor in the item
				// template gets the detail link; a resource with pk 42 yields a link ending in
				// resourceDetail/detail?resource=42.
				itemHtml = itemHtml.replace("<a ", "<a href=\"" + resourceDetailUrl + "\" ");
			}

			allItems.append(itemHtml);
		}

		String listHtml = "";
		// An empty overall template returns just the joined items, so the items can be used as a
		// fragment.
		if(TextUtils.isEmpty(overallListTemplate)) {
			listHtml = allItems.toString();
		} else {
			listHtml = this.replaceText("${contentCoverItems}", allItems.toString(), overallListTemplate);
		}

		return listHtml;
	}

	/**
	 * Writes one indicator per resource with its zero-based index; for three resources the indices
	 * are 0, 1 and 2, and only index 0 gets active, in step with the first slide in
	 * fillSlideshowItems.
	 */
	private String fillSlideshowIndicators(String overallTemplate , List<ILPResource> resources) {
		StringBuffer allIndicators = new StringBuffer(500);
		
		String templateIndicator = this.loadTemplate("templates/media/mediaContentImageOverviewSlideshowIndicatorTemplate.html");

		for(int i=0;i<resources.size();i++) {
			String indicatorHtml = this.replaceText("${slideIndex}", "" + i, templateIndicator);

			if(i == 0) {
				indicatorHtml = this.replaceText("${indicatorActive}", "active", indicatorHtml);
			}

			allIndicators.append(indicatorHtml);
		}
		
		String buttonsHtml = "";
		if(TextUtils.isEmpty(overallTemplate)) {
			buttonsHtml = allIndicators.toString();
		} else {
			buttonsHtml = this.replaceText("${slideshowIndicators}", allIndicators.toString(), overallTemplate);
		}
		
		return buttonsHtml;
	}

	private String fillSlideshowItems(String overallTemplate , List<ILPResource> resources) {
		StringBuffer allItems = new StringBuffer(500);
		
		String overallItemTemplate = this.loadTemplate("templates/media/mediaContentImageOverviewSlideshowItemTemplate.html");
		
		// The counter serves only to mark the first slide active, matching indicator 0.
		int i = 0;
		for (ILPResource resource : resources) {
			String itemTemplate = overallItemTemplate;

			itemTemplate = itemTemplate.replace("${resourcePk}", "" + resource.getPk());
			itemTemplate = this.replaceText("${resourceUrl}", resource.downloadOrHrefUrl(), itemTemplate);
			itemTemplate = this.replaceText("${altImage}", resource.getTitle(), itemTemplate);

			if(i == 0) {
				itemTemplate = this.replaceText("${slideActive}", "active", itemTemplate);
			}

			allItems.append(itemTemplate);
			
			i++;
		}

		String itemHtml = "";
		if(TextUtils.isEmpty(overallTemplate)) {
			itemHtml = allItems.toString();
		} else {
			itemHtml = this.replaceText("${slideshowItems}", allItems.toString(), overallTemplate);
		}

		return itemHtml;
	}

	/**
	 * The item template is chosen once from the first resource and reused for all of them; with an
	 * empty list it stays empty and the loop adds nothing.
	 */
	private String fillListItems(String overallListTemplate, List<ILPResource> resources) {
		StringBuffer allItems = new StringBuffer(500);
		String itemTemplate = "";
		
		// Use video list template if group is "video", "open externally" is false and it is not the other platform
		if(!resources.isEmpty()) {
			if(resources.get(0).getResourceGroup() == ILPResource.ResourceGroup.RESOURCE_GROUP_VIDEO && !ApplicationSettings.getInstance().isOpenResourcesExternally() && !ProgramInfo.isOtherPlatform()) {
				itemTemplate = this.loadTemplate("templates/media/mediaContentOverviewListItemVideoTemplate.html");
			} else {
				itemTemplate = this.loadTemplate("templates/media/mediaContentOverviewListItemTemplate.html");				
			}
		}

		for (ILPResource resource : resources) {
			ILPResource.ResourceDetailState resourceState = resource.getResourceState();

			String title = this.getPortalContext().getResourceTitle(resource);
			String subTitle = this.getPortalContext().getTopicTitle(resource);
			String cssIcon = resource.getResourceIconCss();
			String cssIconExternalVideo = resource.getExternalVideoIconCss();
			// A formatted size equal to 0 is shown as blank, while ${itemSizeInBytes} below still
			// gets the raw byte count.
			String size = (NumberParser.formatSize(resource.getSizeBytes().longValue())); if(size.equalsIgnoreCase("0")) { size = ""; };
			String cssStatus = resourceState.getCssClass();
			String label = this.getLocalizedText(resourceState.getLocalizable());

			String itemHtml = itemTemplate.replace("${resourcePk}", "" + resource.getPk());
			itemHtml = itemHtml.replace("${itemUniqueKey}", resource.getUniqueKey());
			itemHtml = fillPlaceholder("portalV2.aria.label.selectResource", itemHtml);
			itemHtml = itemHtml.replace("${itemTitle}", title);
			itemHtml = this.replaceText("${itemSubTitle}", subTitle, itemHtml);
			
			// videos that are opened externally get the external video icon
			if (resource.getResourceGroup() == ILPResource.ResourceGroup.RESOURCE_GROUP_VIDEO && ApplicationSettings.getInstance().isOpenResourcesExternally() && !ProgramInfo.isOtherPlatform()) {
				itemHtml = this.replaceText("${iconCss}", cssIconExternalVideo, itemHtml);
				
			} else {
				// All other cases, in-app videos included, use the regular icon of the resource;
				// ${iconCssExternal} is set below in every case.
				itemHtml = this.replaceText("${iconCss}", cssIcon, itemHtml);
			}
			itemHtml = this.replaceText("${iconCssExternal}", "resourceVideoExternal", itemHtml);
			itemHtml = this.replaceText("${itemSize}", size, itemHtml);
			itemHtml = this.replaceText("${itemSizeInBytes}", "" + resource.getSizeBytes(), itemHtml);
			itemHtml = itemHtml.replace("${itemStatusCss}", cssStatus);
			itemHtml = this.replaceText("${itemStatusLabel}", label, itemHtml);

			allItems.append(itemHtml);
		}

		String listHtml = "";
		if(TextUtils.isEmpty(overallListTemplate)) {
			listHtml = allItems.toString();
		} else {
			listHtml = this.replaceText("${contentListItems}", allItems.toString(), overallListTemplate);
		}

		return listHtml;
	}

	/**
	 * Loads all templates once before the loop. Each resource picks its item template by group:
	 * video and audio items get either a player or a placeholder in ${playerOrPlaceholder`}, and
	 * documents or unknown groups use the document item. The shared fields (cover image, URL,
	 * media type, title, icon and status) are then filled into the chosen item.
	 */
	private String fillMediaCoverItems(String overallListTemplate, List<ILPResource> resources) {
		StringBuffer resourceItems = new StringBuffer(500);
		String resourceTemplate;

		String resourcePlayerTemplate;

		String audioListItemTemplate = this.loadTemplate("templates/media/mediaContentOverviewCoverItemAudioTemplate.html");
		String videoListItemTemplate = this.loadTemplate("templates/media/mediaContentOverviewCoverItemVideoTemplate.html");
		String documentListItemTemplate = this.loadTemplate("templates/media/mediaContentOverviewCoverItemDocumentTemplate.html");

		String videoPlaceholderTemplate = this.loadTemplate("templates/media/mediaVideoPlaceholderTemplate.html");
		String videoPlayerTemplate = this.loadTemplate("templates/media/mediaVideoPlayerTemplate.html");
		String audioPlaceholderTemplate = this.loadTemplate("templates/media/mediaAudioPlaceholderTemplate.html");
		String audioPlayerTemplate = this.loadTemplate("templates/media/mediaAudioPlayerTemplate.html");

		for (ILPResource resource : resources) {
			String resourceUrl = "";

			switch (resource.getResourceGroup()) {
			case RESOURCE_GROUP_VIDEO:
				resourcePlayerTemplate = videoListItemTemplate;
				try {
					// The test is true unless the resource is an asset that has been downloaded;
					// only in that case is there a file to stream.
					if((resource.isAssetResource() && !resource.isAssetDownloaded()) || !resource.isAssetResource()) {
						// no downloaded asset to play (e.g. deleted or not an asset resource)
						resourcePlayerTemplate = this.replaceText("${playerOrPlaceholder}", videoPlaceholderTemplate, videoListItemTemplate);
					}
					else {
						// resource asset is still available as file
						resourcePlayerTemplate = this.replaceText("${playerOrPlaceholder}", videoPlayerTemplate, videoListItemTemplate);
						// If the URL lookup throws here, the player markup is already chosen and
						// the item keeps an empty URL.
						resourceUrl = ResourceDownloader.getInstance().getStreamUrl(resource).toURI().toString();
					}

				} catch (Exception e) {
					log.error("Could not get resourceUrl from video resource with identifier: " + resource.getIdentifier(), e);
				}
				break;
			case RESOURCE_GROUP_AUDIO:
				resourcePlayerTemplate = audioListItemTemplate;
				try {
					if((resource.isAssetResource() && !resource.isAssetDownloaded()) || !resource.isAssetResource()) {
						// no downloaded asset to play (e.g. deleted or not an asset resource)
						resourcePlayerTemplate = this.replaceText("${playerOrPlaceholder}", audioPlaceholderTemplate, audioListItemTemplate);
					}
					else {
						// resource asset is still available as file
						resourcePlayerTemplate = this.replaceText("${playerOrPlaceholder}", audioPlayerTemplate, audioListItemTemplate);
						// Same as for video: a failing lookup leaves the audio player with an
						// empty URL.
						resourceUrl = ResourceDownloader.getInstance().getStreamUrl(resource).toURI().toString();
					}

				} catch (Exception e) {
					log.error("Could not get resourceUrl from audio resource with identifier: " + resource.getIdentifier(), e);
				}
				break;
			case RESOURCE_GROUP_DOCUMENT:
				resourcePlayerTemplate = documentListItemTemplate;
				break;
			default:
				// Unknown groups fall back to the document item instead of being skipped.
				log.warn("Unsupported resource group for cover item, taking tplDocument for: " + resource);
				resourcePlayerTemplate = documentListItemTemplate;
				break;
			}

			ILPResource.ResourceDetailState resourceState = resource.getResourceState();

			// The cover image depends only on the resource group, so all items of one group show
			// the same cover.
			String srcCoverImage = ApplicationSettings.getInstance().getResourceCoverPath(resource.getResourceGroup());

			String title = this.getPortalContext().getResourceTitle(resource);
			String cssIcon = resource.getResourceIconCss();
			String cssStatus = resourceState.getCssClass();
			
			resourceTemplate = resourcePlayerTemplate.replace("${resourcePk}", "" + resource.getPk());
			resourceTemplate = this.replaceText("${iconCss}", cssIcon, resourceTemplate);
			resourceTemplate = this.replaceText("${srcCoverImage}", srcCoverImage, resourceTemplate);
			resourceTemplate = this.replaceText("${resourceUrl}", resourceUrl, resourceTemplate);

			resourceTemplate = this.replaceText("${resourceMediaType}", resource.getMediaType(), resourceTemplate);
			resourceTemplate = this.replaceText("${resourceTitle}", title, resourceTemplate);
			
			resourceTemplate = resourceTemplate.replace("${itemStatusCss}", cssStatus);

			resourceTemplate = this.replaceText("${resourcePosterUrl}", "http://bundle/icons/common/video.png", resourceTemplate);

			resourceItems.append(resourceTemplate);
		}

		String listHtml = "";
		if(TextUtils.isEmpty(overallListTemplate)) {
			listHtml = resourceItems.toString();
		} else {
			listHtml = this.replaceText("${contentCoverItems}", resourceItems.toString(), overallListTemplate);
		}

		return listHtml;
	}

	/**
	 * Returns the template unchanged when resources is null. Otherwise the group ordinal of the
	 * first resource picks the script: ordinals 1 and 2 load the media element scripts, ordinal 3
	 * loads the slideshow scripts only in slideshow view, and every other case leaves
	 * ${additionalScripts} empty.
	 */
	private String addAdditionalScripts(String overallTemplate , List<ILPResource> resources, PresentationType presentationType) {
		String scriptTemplate = "";

		if(resources == null) {
			return overallTemplate;
		}

		// resource groups are matched by their ordinal
		switch (resources.get(0).getResourceGroup().ordinal()) {
		case 1:
		case 2:
			scriptTemplate = this.loadTemplate("templates/media/mediaAdditionalScriptsMediaelement.html");
			break;
		case 3:
			if(presentationType.equals(PresentationType.PORTAL_PRESENTATION_SLIDESHOW_VIEW)) {
				scriptTemplate = this.loadTemplate("templates/media/mediaAdditionalScriptsSlideshow.html");
			}
			break;
		default:
			break;
		}

		String resultHtml = this.replaceText("${additionalScripts}", scriptTemplate, overallTemplate);

		return resultHtml;
	}

	/**
	 * Makes the same choice as addAdditionalScripts, for styles, and reads the first element
	 * directly, so resources must be non-null and non-empty.
	 */
	private String addAdditionalStyles(String overallTemplate , List<ILPResource> resources, PresentationType presentationType) {
		String styleTemplate = "";

		// resource groups are matched by their ordinal
		switch (resources.get(0).getResourceGroup().ordinal()) {
		case 1:
		case 2:
			styleTemplate = this.loadTemplate("templates/media/mediaAdditionalStylesMediaelement.html");
			break;
		case 3:
			if(presentationType.equals(PresentationType.PORTAL_PRESENTATION_SLIDESHOW_VIEW)) {
				styleTemplate = this.loadTemplate("templates/media/mediaAdditionalStylesSlideshow.html");
			}
			break;
		default:
			break;
		}

		String resultHtml = this.replaceText("${additionalStyles}", styleTemplate, overallTemplate);

		return resultHtml;
	}

	@Override
	public String getLayoutTemplate() {
		return this.loadTemplate("templates/media/mediaStructureTemplate.html");
	}

	/**
	 * Only on Windows or the other platform do the cover and slideshow views get their own
	 * structure templates; every other case uses the default layout.
	 */
	private String selectStructureTemplate(PresentationType presentationType) {
		String baseTemplate = this.getLayoutTemplate();

		if (SystemUtils.IS_OS_WINDOWS || ProgramInfo.isOtherPlatform()) {
			if(presentationType.equals(PresentationType.PORTAL_PRESENTATION_COVER_VIEW)) {
				baseTemplate = this.loadTemplate("templates/media/mediaStructureImageCoverOverviewWindowsTemplate.html");
			} else if(presentationType.equals(PresentationType.PORTAL_PRESENTATION_SLIDESHOW_VIEW)) {
				baseTemplate = this.loadTemplate("templates/media/mediaStructureImageSlideshowOverviewWindowsTemplate.html");
			}
		}

		return baseTemplate;
	}
}
