/*
 * Maps a link row that names a URL, tags it with an integer type, and attaches it through foreign
 * keys to a topic, an answer or a note. The type is stored as a raw integer and converted to and
 * from the nested LinkType enum by code. Foreign objects are loaded lazily by their getters. URL
 * helpers convert slashes on read and classify the URL as an image from its suffix.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.dao.PersistenceManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Represents a URL that is linked to a topic, an answer or a note.
 */
@DatabaseTable(tableName = ILPLink.TABLE_NAME)
public class ILPLink extends AbstractCoreDataModel
{

    public static final String TABLE_NAME = "ZILPLINK";
    public static final String TOPIC_FK_FIELD_NAME = "ZTOPIC";
    public static final String ANSWER_FK_FIELD_NAME = "ZANSWER";
    public static final String NOTE_FK_FIELD_NAME = "ZNOTE";
    public static final String CREATION_DATE_FIELD_NAME = "ZCREATIONDATE";
    public static final String URL_FIELD_NAME = "ZURL";
    public static final String TYPE_FIELD_NAME = "ZTYPE";
    public static final String NAME_FIELD_NAME = "ZNAME";

    private static Logger logger = Logger.getLogger(ILPLink.class);

    @DatabaseField(columnName = NAME_FIELD_NAME, canBeNull = false, index = true)
    private String name;

    /**
     * Stores LinkType codes 1 to 3; the column may not be null, so a link must be given a type
     * before it is saved.
     */
    @DatabaseField(columnName = TYPE_FIELD_NAME, canBeNull = false, index = true)
    private Integer type;

    @DatabaseField(columnName = URL_FIELD_NAME, canBeNull = true)
    private String url;

    @DatabaseField(columnName = CREATION_DATE_FIELD_NAME, canBeNull = true)
    private DateTime creationDate;

    /**
     * These are plain foreign fields, so a link read from the database carries only the key of
     * each owner until the owner's getter refreshes it.
     */
    @DatabaseField(columnName = TOPIC_FK_FIELD_NAME, foreign = true, index = true)
    private ILPTopic topic;

    @DatabaseField(columnName = ANSWER_FK_FIELD_NAME, foreign = true, index = true)
    private ILPAnswer answer;

    @DatabaseField(columnName = NOTE_FK_FIELD_NAME, foreign = true, index = true)
    private ILPNote note;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Integer getType()
    {
        return type;
    }

    public void setType(Integer type)
    {
        this.type = type;
    }

    public LinkType getLinkType()
    {
        // The stored type is unboxed to int, so it must be non-null; a code with no constant gives
        // null.
        return LinkType.get(this.type);
    }

    public void setLinkType(LinkType type)
    {
        // Requires a non-null LinkType, since its code is read.
        this.type = type.getCode();
    }

    public String getUrl()
    {
        // Only the returned value is converted to forward slashes; the stored url, and so toString
        // and getUrlSuffix, keep the original form.
        String result = this.url;

        if (this.url != null)
        {
            result = TextUtils.toForwardSlashes(this.url);
        }

        return result;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public DateTime getCreationDate()
    {
        return creationDate;
    }

    public void setCreationDate(DateTime creationDate)
    {
        this.creationDate = creationDate;
    }

    public void setCreationDate(Date creationDate)
    {
        // Converts a java.util.Date into a Joda DateTime and keeps null as null.
        this.creationDate = (creationDate != null) ? new DateTime(creationDate)
                : null;
    }

    /**
     * Get the ILPTopic and lazy loads the database values if necessary.
     */
    public ILPTopic getTopic()
    {
        // A null title marks a topic that holds only its key, and refresh loads it in place. A
        // SQLException is logged and the topic is returned as it was.
        if (this.topic != null && this.topic.getTitle() == null)
        {
            try
            {
                PersistenceManager.getInstance().getTopicDao().refresh(this.topic);
            }
            catch (SQLException e)
            {
                String msg = String.format(Locale.ENGLISH, "Cannot refresh ILPTopic: %s", e);
                logger.error(msg);
            }
        }
        return this.topic;
    }

    public void setTopic(ILPTopic topic)
    {
        this.topic = topic;
    }

    /**
     * Get the ILPAnswer and lazy loads the database values if necessary.
     */
    public ILPAnswer getAnswer()
    {
        // Same lazy load, keyed on null answer text.
        if (this.answer != null && this.answer.getText() == null)
        {
            try
            {
                PersistenceManager.getInstance().getAnswerDao().refresh(this.answer);
            }
            catch (SQLException e)
            {
                String msg = String.format(Locale.ENGLISH, "Cannot refresh ILPAnswer: %s", e);
                logger.error(msg);
            }
        }
        return this.answer;
    }

    public void setAnswer(ILPAnswer answer)
    {
        this.answer = answer;
    }

    /**
     * Get the ILPNote and lazy loads the database values if necessary.
     */
    public AbstractSharingModel getNote()
    {
        // Returns the note typed as AbstractSharingModel; the null-text check and the refresh work
        // on the ILPNote field.
        if (this.note != null && this.note.getText() == null)
        {
            try
            {
                PersistenceManager.getInstance().getNoteDao().refresh(this.note);
            }
            catch (SQLException e)
            {
                String msg = String.format(Locale.ENGLISH, "Cannot refresh ILPNote: %s", e);
                logger.error(msg);
            }
        }
        return this.note;
    }

    public void setNote(ILPNote note)
    {
        this.note = note;
    }

    /**
     * Returns the url's suffix after the last dot, or '' if there is no url.
     *
     */
    public String getUrlSuffix()
    {
        String suffix = "";

        // Works on the raw url, so backslashes are not converted before the last dot is found.
        if (url != null)
        {
            suffix = TextUtils.afterLastMatch(url, ".");
        }

        return suffix;
    }

    /**
     * Determines if the URL points to a (supported) image.
     */
    public boolean urlPointsToImage()
    {
        // Example: a suffix of "PNG" is lowercased with the English locale to "png" and matches. A
        // blank suffix gives false without the list being consulted.
        final List<String> supportedImageTypes = Arrays.asList(new String[] { "jpg", "jpeg", "png", "svg" });
        boolean isImage = (TextUtils.isNotBlankString(getUrlSuffix()) && supportedImageTypes.contains(getUrlSuffix().toLowerCase(Locale.ENGLISH)));

        return isImage;
    }

    @Override
    public String toString()
    {
        return "ILPLink [name=" + name + ", type=" + type + ", url=" + url + ", pk=" + pk + "]";
    }

    public static enum LinkType
    {
        /**
         * Codes 1 to 3 are what the type column stores; there is no code 0.
         */
        LINK_TYPE_WEBSITE(1),
        LINK_TYPE_IMAGE_WEB(2),
        LINK_TYPE_IMAGE_LOCAL(3);

        private int code;

        private LinkType(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }

        public static LinkType get(int code)
        {
            // Returns null for a code with no constant, such as 0.
            return lookup.get(code);
        }

        public static LinkType get(String code)
        {
            // Throws NumberFormatException for non-numeric text; get("2") gives
            // LINK_TYPE_IMAGE_WEB.
            int intval = Integer.parseInt(code);
            return lookup.get(intval);
        }

        /**
         * Declared before the static block so that it exists when the block fills it; all
         * constants are already built by then.
         */
        private static final Map<Integer, LinkType> lookup = new HashMap<Integer, ILPLink.LinkType>();

        static
        {
            for (LinkType s : EnumSet.allOf(LinkType.class))
                lookup.put(s.getCode(), s);
        }
    }
}
