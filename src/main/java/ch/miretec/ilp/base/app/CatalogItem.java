/*
 * One catalog entry whose scoped values come from ScopedPropertyHolder. It links back to its
 * MandantConfig and derives cover and logo file names from the COVER_IMAGE and LOGO_FILENAME
 * values.
 */
package ch.miretec.ilp.base.app;

import ch.miretec.ilp.base.browser.ImageResource;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class CatalogItem extends ScopedPropertyHolder implements Comparable {

    private static Logger log = Logger.getLogger(CatalogItem.class);
    private MandantConfig catalog;

    @Override
    public int compareTo(Object obj) {
        return compareByDescription((CatalogItem) obj);
    }

    public MandantConfig getCatalog() {
        return catalog;
    }

    public void setCatalog(MandantConfig catalog) {
        this.catalog = catalog;
    }

    public String getCoverImage() {
        return getValue("COVER_IMAGE");
    }

    /**
     * Inserts the variant before the extension, e.g. covers/book.png with variant large gives
     * covers/book_large.png; without a cover value the result is null.
     */
    public String getCoverImageVariant(String variant) {
        String coverImage = getCoverImage();
        if (coverImage == null) {
            return null;
        }
        String fileName = coverImage;

        String filenameExtension = FilenameUtils.getExtension(fileName);
        fileName = String.format("%s_%s.%s", FilenameUtils.removeExtension(fileName), variant, filenameExtension);

        return fileName;
    }

    public String getLogoFilename() {
        return getValue("LOGO_FILENAME");
    }

    public ImageResource getLogo() {
        String filename = getLogoFilename();
        ImageResource image = null;
        // Any loading failure is swallowed, leaving null as the result.
        try {
            image = ImageResource.loadImageWithFallback(filename, "logos");
        } catch (Exception e) {
        }
        return image;
    }

    /**
     * Orders by description; a null description on either side throws NullPointerException.
     */
    public int compareByDescription(CatalogItem obj) {
        return getDescription().compareTo(obj.getDescription());
    }


}
