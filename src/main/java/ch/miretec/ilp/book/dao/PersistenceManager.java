/*
 * Opens an SQLite book database through a connection source and hands out one ORMLite DAO per
 * table, for the content entities and for the join tables that link them. A caller first calls
 * open or createDatabase, and configure when the full set of DAOs is needed; until then the DAO
 * getters return null. All entity DAOs share one weak reference cache, so a row loaded twice
 * yields the same Java object while it is still referenced. Lookups across join tables are
 * prepared queries built on first use, cached in fields, and filled with their single argument
 * just before each query runs. close drops the connection and empties the cache, so a different
 * database file can be configured next.
 */
package ch.miretec.ilp.book.dao;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.exceptions.ExceptionFormatter;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.course.BookConstants;
import ch.miretec.ilp.book.schema.converter.SecondsSince2001Type;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.CoreDataPrimaryKey;
import ch.miretec.ilp.book.mo.Dummy;
import ch.miretec.ilp.book.mo.ILPAbstract;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPAttribute;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPCourseDef_Classification;
import ch.miretec.ilp.book.mo.ILPCourseDef_Group;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise_Classification;
import ch.miretec.ilp.book.mo.ILPExercise_Resource;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPGroup_User;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPIssueDef_Classification;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPProperty;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPSharing;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPSharingTransaction_Group;
import ch.miretec.ilp.book.mo.ILPSharingTransaction_User;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPTopic_Classification;
import ch.miretec.ilp.book.mo.ILPTopic_Resource;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.mo.SqliteSequence;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.ReferenceObjectCache;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class PersistenceManager
{

    /**
     * Lazily created by getInstance and never reset, so close and configure act on this same
     * object for the life of the process.
     */
    private static PersistenceManager    instance;
    private static Logger                log                                     = Logger.getLogger(PersistenceManager.class);

    /**
     * Made in initialize and handed to every DAO in configure; it holds weak references only, so
     * cached rows disappear once no caller holds them.
     */
    private ReferenceObjectCache         referenceCache;

    /**
     * The DAOs up to primaryKeyDao (except sequenceDao and primaryKeyDao, which open sets) stay
     * null until configure runs.
     */
    private Dao<ILPSharingTransaction_Group,Integer> sharingTransactionGroupDao;
    private Dao<ILPSharingTransaction_User,Integer>  sharingTransactionUserDao;
    private Dao<ILPGroup_User,Integer>   groupUserDao;
    private Dao<ILPTopic_Resource,Integer> topicResourceDao;
    private Dao<ILPExercise_Resource,Integer> exerciseResourceDao;
    private Dao<SqliteSequence,Integer>  sequenceDao;
    private Dao<CoreDataPrimaryKey,Integer> primaryKeyDao;
        
    /**
     * Entity DAOs; the seventeen in this block are the only classes getDaoForClass and
     * loadFromUrlString can resolve.
     */
    private Dao<ILPCourseDef,Integer>       courseDefDao;
    private Dao<ILPIssueDef,Integer>        issueDefDao;
    private Dao<ILPTopic,Integer>           topicDao;
    private Dao<ILPResource,Integer>        resourceDao;
    private Dao<ILPAbstract,Integer>        abstractDao;
    private Dao<ILPExercise,Integer>        exerciseDao;
    private Dao<ILPQuestion,Integer>        questionDao;
    private Dao<ILPAnswer,Integer>          answerDao;
    private Dao<ILPAttribute,Integer>       attributeDao;
    private Dao<ILPNote,Integer>            noteDao;
    private Dao<ILPClassification,Integer>  classificationDao;
    private Dao<ILPLink,Integer>            linkDao;
    private Dao<ILPProperty,Integer>        propertyDao;
    private Dao<ILPSharing,Integer>         sharingDao;
    private Dao<ILPSharingTransaction,Integer> sharingTransactionDao;
    private Dao<ILPGroup,Integer>           groupDao;
    private Dao<ILPUser,Integer>            userDao;

    /**
     * Join-table DAOs; they appear only as the inner subqueries of the build… methods and as
     * getters.
     */
    private Dao<ILPTopic_Classification,Integer>   topicClassificationDao;
    private Dao<ILPExercise_Classification,Integer> exerciseClassificationDao;
    private Dao<ILPCourseDef_Classification,Integer>   courseDefClassificationDao;
    private Dao<ILPIssueDef_Classification,Integer>    issueDefClassificationDao;
    

    /**
     * Non-null exactly between a successful open and close; open reuses it when it is already set
     * instead of opening a second connection.
     */
    protected ConnectionSource           connectionSource                        = null;

    /**
     * Join-table DAO for course/group links, created in configure and needed by
     * buildCoursesByGroupQuery.
     */
    private Dao<ILPCourseDef_Group,Integer>   courseDefGroupDao = null;

    /**
     * Each cached query holds one SelectArg, so the value set by a find… method stays inside the
     * shared query object until the next call overwrites it; setting the value and running the
     * query are done back to back for that reason.
     */
    private PreparedQuery<ILPClassification>    classificationByTopicQuery = null;
    private PreparedQuery<ILPClassification>    classificationByExerciseQuery = null;
    private PreparedQuery<ILPClassification>    classificationByCourseQuery = null;
    
    private PreparedQuery<ILPCourseDef>         coursesByClassificationQuery = null;
    private PreparedQuery<ILPGroup>             coursesByGroupQuery = null;
    private PreparedQuery<ILPCourseDef>         coursesByGroupQueryAll = null;
    
    private PreparedQuery<ILPClassification>    classificationsByIssueQuery = null;
    private PreparedQuery<ILPIssueDef>          issuesByClassificationQuery = null;
    
    private PreparedQuery<ILPGroup>             groupsByUserQuery = null;
    private PreparedQuery<ILPUser>              usersByGroupQuery = null;
    
    private PreparedQuery<ILPTopic>             topicsByResourceQuery = null;
    private PreparedQuery<ILPResource>          resourcesByTopicQuery = null;
    private PreparedQuery<ILPExercise>          exercisesByResourceQuery = null;
    private PreparedQuery<ILPResource>          resourcesByExerciseQuery = null;
    
    private PreparedQuery<ILPSharingTransaction> sharingTransactionsQuery = null;
    private PreparedQuery<ILPGroup>              groupsQuery  =  null;
    private PreparedQuery<ILPSharingTransaction> sharingTransactionsByUserQuery = null;
    private PreparedQuery<ILPUser>               usersQuery = null;

    /**
     * Private so that getInstance is the only way to obtain the manager; the constructor registers
     * the persister and creates the cache but opens no connection.
     */
    private PersistenceManager()
    {
        initialize();
    }

    /**
     * Get singleton instance of PersistenceManager. Guaranteed to be non-null.
     * 
     * @return
     */
    public static PersistenceManager getInstance()
    {
        // Creates the instance on the first call; later calls return the same object.
        if (instance == null)
        {
            instance = new PersistenceManager();
        }

        return instance;
    }

    /**
     * Maps an entity class to its DAO by exact class equality, so a subclass of a mapped class is
     * not found; join-table classes and SqliteSequence are not mapped at all.
     */
    private Dao<? extends AbstractCoreDataModel, Integer> getDaoForClass(Class<?> clazz)
    {     
    
        if (clazz.equals(ILPCourseDef.class))
        {
            return courseDefDao;
        }
        else if (clazz.equals(ILPIssueDef.class))
        {
            return issueDefDao;
        }
        else if (clazz.equals(ILPTopic.class))
        {
            return topicDao;
        }
        else if (clazz.equals(ILPResource.class))
        {
            return resourceDao;
        }
        else if (clazz.equals(ILPAbstract.class))
        {
            return abstractDao;
        }
        else if (clazz.equals(ILPExercise.class))
        {
            return exerciseDao;
        }
        else if (clazz.equals(ILPQuestion.class))
        {
            return questionDao;
        }
        else if (clazz.equals(ILPAnswer.class))
        {
            return answerDao;
        }
        else if (clazz.equals(ILPAttribute.class))
        {
            return attributeDao;
        }
        else if (clazz.equals(ILPNote.class))
        {
            return noteDao;
        }
        else if (clazz.equals(ILPClassification.class))
        {
            return classificationDao;
        }
        else if (clazz.equals(ILPLink.class))
        {
            return linkDao;
        }
        else if (clazz.equals(ILPProperty.class))
        {
            return propertyDao;
        }
        else if (clazz.equals(ILPSharing.class))
        {
            return sharingDao;
        }
        else if (clazz.equals(ILPSharingTransaction.class))
        {
            return sharingTransactionDao;
        }
        else if (clazz.equals(ILPGroup.class))
        {
            return groupDao;
        }
        else if (clazz.equals(ILPUser.class))
        {
            return userDao;
        }
        else
        {
            // An unmapped class is only logged; the caller still receives null and must cope with
            // it.
            log.fatal("Missing mapping to " + clazz + " in ILPPersistenceManager.getDaoForClass");
        }        
        
        // Reached only through the final else branch, every mapped class having returned earlier.
        return null;
    }

    public void initialize()
    {
        // Registers SecondsSince2001Type with ORMLite's global persister registry, which has to
        // happen before any DAO reads or writes a field that uses it.
        DataPersisterManager.registerDataPersisters(SecondsSince2001Type.getInstance());

        log.info("Created weak reference cache");
        // Calling initialize again replaces the cache object, but DAOs already configured keep the
        // cache they were given.
        referenceCache = ReferenceObjectCache.makeWeakCache();
    }

    /**
     * Close connection and clear local caches.
     */
    public void close()
    {
        // connectionSource is set to null only after close returns normally, so a failed close
        // leaves isConnected free to report the old source.
        try
        {
            if (connectionSource != null)
            {
                connectionSource.close();
                connectionSource = null;
            }

            // Another database file may be configured next, so no cached object of this one is kept.
            if (referenceCache != null)
            {
                referenceCache.clearAll();
            }
        }
        catch (IOException e)
        {
            // Only IOException from close is caught. When it occurs, the cache is not cleared and
            // connectionSource keeps its old value.
            log.error(ExceptionUtils.getRootCause(e));
        }
    }

    /**
     * True while a connection source is open, that is after open or configure and before close.
     */
    public boolean isConnected()
    {
        // isOpen(null) asks the source whether it is still open; a null source counts as not
        // connected without calling it.
        return connectionSource != null && connectionSource.isOpen(null);
    }

    /**
     * Unlike close, keeps every object that is still referenced and only prunes cache entries
     * whose objects were already collected.
     */
    public void clearCaches()
    {
        if (referenceCache != null)
        {
            referenceCache.sizeAll();
            // Removes entries whose weak referents the garbage collector has cleared; live objects
            // stay cached and keep their identity.
            referenceCache.cleanNullReferencesAll();
            referenceCache.sizeAll();
        }
    }

    /**
     * Open connection to database
     * 
     * @param databaseFile
     * @throws SQLException
     */
    public void open(String databaseDir, String databaseFile, int maxCacheSize) throws SQLException
    {
     
        // The URL comes from the app properties as a template; an absent property would make dbUrl
        // null and the replace call below fail.
        AppProperties props = AppProperties.getInstance();
        String dbUrl = props.getString(BookConstants.DATABASE_URL_PROPERTY);
        // Substitutes both placeholders, e.g. a template "${databaseDir}/${databaseFile}" with
        // "/data" and "book.sqlite" becomes "/data/book.sqlite".
        dbUrl = dbUrl.replace("${databaseDir}", databaseDir);
        String path = dbUrl.replace("${databaseFile}", databaseFile);
        
        log.debug("Opening database at path: "+ (new File(path)).getAbsoluteFile());
        log.info("Opening database: " + path);
        
        // open the connection source to the database (if not already open)
        if (connectionSource == null)
        {            
            // Only this branch uses the path; when a source is already open, the new path is
            // merely logged and the old connection keeps serving.
            connectionSource = AppContext.getInstance().getDatabaseProvider().openConnection(path,databaseFile,maxCacheSize);
        }         
        
        // The sequence and primary-key DAOs are recreated on every open, so checkWriteAccess and
        // migrateSequenceTable work after open alone, without configure.
        sequenceDao = DaoManager.createDao(connectionSource, SqliteSequence.class);
        primaryKeyDao = DaoManager.createDao(connectionSource, CoreDataPrimaryKey.class);
    }

    /**
     * Open database connection and instantiate all DAOs.
     * 
     * @throws Exception
     */
    public void configure(String databaseDir, String databaseFile, int maxCacheSize) throws Exception
    {
        // Must run after initialize (done by the constructor), since the DAOs below are given
        // referenceCache.
        log.info("Configuring persistency manager");

        // open must come first because every createDao call below needs the connection source it
        // sets.
        open(databaseDir, databaseFile,maxCacheSize);
            
        // Each DAO is created and immediately given the shared cache; a DAO created without
        // setObjectCache would return fresh objects instead of the cached ones.
        courseDefDao      = DaoManager.createDao(connectionSource, ILPCourseDef.class);
        courseDefDao.setObjectCache(referenceCache);

        issueDefDao       = DaoManager.createDao(connectionSource, ILPIssueDef.class);
        issueDefDao.setObjectCache(referenceCache);

        topicDao          = DaoManager.createDao(connectionSource, ILPTopic.class);
        topicDao.setObjectCache(referenceCache);

        resourceDao       = DaoManager.createDao(connectionSource, ILPResource.class);
        resourceDao.setObjectCache(referenceCache);

        abstractDao       = DaoManager.createDao(connectionSource, ILPAbstract.class);
        abstractDao.setObjectCache(referenceCache);

        exerciseDao       = DaoManager.createDao(connectionSource, ILPExercise.class);
        exerciseDao.setObjectCache(referenceCache);

        questionDao       = DaoManager.createDao(connectionSource, ILPQuestion.class);
        questionDao.setObjectCache(referenceCache);

        answerDao         = DaoManager.createDao(connectionSource, ILPAnswer.class);
        answerDao.setObjectCache(referenceCache);

        noteDao           = DaoManager.createDao(connectionSource, ILPNote.class);
        noteDao.setObjectCache(referenceCache);
        
        classificationDao = DaoManager.createDao(connectionSource, ILPClassification.class);
        classificationDao.setObjectCache(referenceCache);

        attributeDao      = DaoManager.createDao(connectionSource, ILPAttribute.class);
        attributeDao.setObjectCache(referenceCache);

        linkDao           = DaoManager.createDao(connectionSource, ILPLink.class);
        linkDao.setObjectCache(referenceCache);
        
        propertyDao       = DaoManager.createDao(connectionSource, ILPProperty.class);
        propertyDao.setObjectCache(referenceCache);

        sharingDao        = DaoManager.createDao(connectionSource,ILPSharing.class);
        sharingDao.setObjectCache(referenceCache);

        sharingTransactionDao = DaoManager.createDao(connectionSource,ILPSharingTransaction.class);
        sharingTransactionDao.setObjectCache(referenceCache);

        groupDao          = DaoManager.createDao(connectionSource,ILPGroup.class);
        groupDao.setObjectCache(referenceCache);

        userDao           = DaoManager.createDao(connectionSource,ILPUser.class);
        userDao.setObjectCache(referenceCache);

        topicClassificationDao = DaoManager.createDao(connectionSource, ILPTopic_Classification.class);
        topicClassificationDao.setObjectCache(referenceCache);

        exerciseClassificationDao = DaoManager.createDao(connectionSource, ILPExercise_Classification.class);
        exerciseClassificationDao.setObjectCache(referenceCache);

        courseDefClassificationDao = DaoManager.createDao(connectionSource, ILPCourseDef_Classification.class);
        courseDefClassificationDao.setObjectCache(referenceCache);

        issueDefClassificationDao = DaoManager.createDao(connectionSource, ILPIssueDef_Classification.class);
        issueDefClassificationDao.setObjectCache(referenceCache);

        groupUserDao = DaoManager.createDao(connectionSource, ILPGroup_User.class);
        groupUserDao.setObjectCache(referenceCache);

        topicResourceDao = DaoManager.createDao(connectionSource, ILPTopic_Resource.class);
        topicResourceDao.setObjectCache(referenceCache);

        exerciseResourceDao = DaoManager.createDao(connectionSource, ILPExercise_Resource.class);
        exerciseResourceDao.setObjectCache(referenceCache);

        sharingTransactionGroupDao = DaoManager.createDao(connectionSource, ILPSharingTransaction_Group.class);
        sharingTransactionGroupDao.setObjectCache(referenceCache);

        sharingTransactionUserDao = DaoManager.createDao(connectionSource, ILPSharingTransaction_User.class);
        sharingTransactionUserDao.setObjectCache(referenceCache);

        // Last DAO created; buildCoursesByGroupQuery depends on it, so getCoursesByGroupQuery is
        // usable only once configure has finished.
        courseDefGroupDao = DaoManager.createDao(connectionSource, ILPCourseDef_Group.class);
        courseDefGroupDao.setObjectCache(referenceCache);
        
        
    }

    /**
     * Create database tables.
     * 
     * @param databaseFile Sqlite database file
     * @throws SQLException
     */
    public void createDatabase(String databaseDir, String databaseFile, int maxCacheSize) throws SQLException
    {
        log.info("Creating new database: "+databaseFile);

        // Opens (or reuses) the connection before creating tables; it does not create the entity
        // DAOs, so configure is still needed afterwards.
        open(databaseDir, databaseFile,maxCacheSize);

        // createTableIfNotExists leaves existing tables untouched, so running this on an existing
        // file adds only the missing tables and keeps the data.
        TableUtils.createTableIfNotExists(connectionSource, ILPCourseDef.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPIssueDef.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPTopic.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPResource.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPAbstract.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPExercise.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPQuestion.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPAnswer.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPAttribute.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPNote.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPClassification.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPLink.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPProperty.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPSharing.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPSharingTransaction.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPGroup.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPUser.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPTopic_Classification.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPExercise_Classification.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPCourseDef_Classification.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPIssueDef_Classification.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPGroup_User.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPTopic_Resource.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPExercise_Resource.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPSharingTransaction_Group.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPSharingTransaction_User.class);
        // The join tables are created after the entity tables in the same order as the DAOs in
        // configure.
        TableUtils.createTableIfNotExists(connectionSource, ILPCourseDef_Group.class);
    }

    /**
     * Migrate from CoreData sequence table to new sqlite_sequence table
     * 
     * @throws SchemaException
     */
    public void migrateSequenceTable() throws SchemaException
    {
        // Stays false when the count query fails, which makes the block below run the migration.
        boolean migrated = false;
        try
        {
            // getSequenceDao is non-null only after open; a missing sqlite_sequence table makes
            // this throw and lands in the catch below.
            List<String[]> qq = getSequenceDao().queryRaw("select count(*) from sqlite_sequence").getResults();
            // A successful count(*) returns one row, so the size check is true whenever the query
            // itself succeeds, whatever the count is.
            if (qq.size()>0) migrated = true;
        }
        catch (SQLException e)
        {
            // When the sequence table cannot be queried, creating the Dummy table is attempted;
            // its failure is swallowed and migration continues with migrated false.
            try
            {
                // createTable, unlike createTableIfNotExists, throws when the table already
                // exists, which the empty catch absorbs.
                TableUtils.createTable(connectionSource, Dummy.class);
            }
            catch (SQLException ignored)
            {
            }
        }
        
        try
        {            
            // Copies every CoreData primary-key row into sqlite_sequence unless a sequence row
            // with the same id already exists, so repeated runs do not add duplicates.
            if (!migrated)
            {
                // run migration
                Iterator<CoreDataPrimaryKey> iterator = getPrimaryKeyDao().iterator();
                while (iterator.hasNext())
                {
                    CoreDataPrimaryKey pk = iterator.next();
                    // Uses the entity number as the sequence id, e.g. a CoreData row with zEnt 7
                    // is looked up as sequence id 7 and created only if absent.
                    SqliteSequence dbSS = sequenceDao.queryForId(pk.getzEnt());
                    if (dbSS==null)
                    {                        
                        // Name and current maximum are carried over so later inserts continue
                        // after the highest key CoreData handed out.
                        SqliteSequence ss = new SqliteSequence(pk.getzEnt(),pk.getzName(),pk.getzMax());
                        try
                        {
                            getSequenceDao().create(ss);
                        }
                        catch (Exception e)
                        {
                            // A failure on one row is only logged, so the loop goes on with the
                            // remaining rows.
                            log.warn("Could not add coreData sequence to sqlite_sequence: "+e);
                        }
                    }
                }
                log.info("Migrated sqlite_sequence");
            }
            else
            {
                log.info("sqlite_sequence already migrated");
            }
        }
        catch (SQLException e1)
        {
            // Only SQLExceptions from iterating the CoreData table or from the id lookup reach
            // here; they are logged and rethrown as SchemaException with the cause lines.
            String msg = ExceptionFormatter.formatWithCauseLines("Could not migrate sqlite_sequence table",e1);
            log.error(msg, e1);
            throw new SchemaException(msg, e1);
        }
    }

    
    /**
     * Check if running database file exits and writable 
     * 
     * @return true if running database file exists and is writable
     */
    public boolean checkWriteAccess()  
    {
        // check sequence table, might throw exception if db is missing
        
        try
        {
            // Counting rows is the read check; it also fails with a NullPointerException when open
            // has not run yet, which the catch treats as missing access.
            long nbrSequenceEntries = PersistenceManager.getInstance().getSequenceDao().countOf();
            BookRepository.log.debug("Fetched "+nbrSequenceEntries+" entries in squence table");
        }
        catch (Exception e)
        {
            BookRepository.log.error("Could not query for primary key. Database missing or not readable: "+e.getMessage());
            return false;
        }
        
        // check access rights by inserting and deleting a dummy row in sequence table
        
        try
        {
            // The write check inserts and then deletes a throwaway sequence row with a placeholder
            // name and seq Integer.MAX_VALUE.
            SqliteSequence test = new SqliteSequence();            
            test.setName("ZZZZ");
            test.setSeq(Integer.MAX_VALUE);
            PersistenceManager.getInstance().getSequenceDao().create(test);
            // Deleting the same object removes the probe row again; if create succeeded but delete
            // fails, the method still returns false and the row may remain.
            PersistenceManager.getInstance().getSequenceDao().delete(test);
        }
        catch (Exception e)
        {
            BookRepository.log.error("Could not update sqliteSequence entry for testing database write access: "+e.getMessage());
            return false;
        }

        BookRepository.log.info("Database existing and writable");
        
        return true;
    }
    
    
    /**
     * Needs configure to have run, since it reads counts through the entity DAOs and
     * BookRepository; any exception on the way makes it return false.
     */
    public boolean healthCheck()
    {
        // run simple queries on the database, see if any fails

        try
        {
            // Plain countOf calls on five tables; the values are used only for the log line at the
            // end.
            long nbrCourses = PersistenceManager.getInstance().getCourseDefDao().countOf();
            long nbrProps = PersistenceManager.getInstance().getPropertyDao().countOf();
            long nbrClass = PersistenceManager.getInstance().getClassificationDao().countOf();
            long nbrIssues = PersistenceManager.getInstance().getIssueDefDao().countOf();                      
            long nbrNotes = PersistenceManager.getInstance().getNoteDao().countOf();
            long nbrTopics=0;
            
            // Topics are counted per course through BookRepository, adding countTopicsOfCourse for
            // each course found.
            List<ILPCourseDef> courses = BookRepository.getInstance().findAllCourses();
            for (ILPCourseDef c : courses)
            {
                nbrTopics += BookRepository.getInstance().countTopicsOfCourse(c);
            }
                        
            // check write access with new entity
            ILPCourseDef mo = BookRepository.getInstance().createCourse("ZZZZ","UUUUU");
            // The course made through BookRepository is deleted right away, so a passing check
            // leaves no new course behind.
            PersistenceManager.getInstance().getCourseDefDao().delete(mo);
            
            // A property with only its key set is created and deleted to test writes on the
            // property table.
            ILPProperty p = new ILPProperty();
            p.setKey("AAAAA");
            PersistenceManager.getInstance().getPropertyDao().create(p);
            PersistenceManager.getInstance().getPropertyDao().delete(p);
            
            
            // The classification gets a name and the NONE type before create, then is deleted in
            // the next step.
            ILPClassification c = new ILPClassification();
            c.setName("CCCC");
            c.setClassificationType(ILPClassification.ClassificationType.CLASSIFICATION_TYPE_NONE);            
            PersistenceManager.getInstance().getClassificationDao().create(c);
            PersistenceManager.getInstance().getClassificationDao().delete(c);

            // Logged only when every read and write above succeeded.
            log.info("Health check db: "+nbrCourses+" courses, "+nbrIssues+" issues, "+nbrTopics+" topics, "+nbrNotes+" notes, "+nbrProps+" properties, "+nbrClass+" classifications");
            
            
        }
        catch (Exception e)
        {
            // Logs the full exception with stack trace, unlike checkWriteAccess, which logs only
            // the message.
            log.error("Could not pass database health check",e);
            return false;
        }
        
        return true;
    }

    // Queries 
    
    public PreparedQuery<ILPClassification> getClassificationByTopicQuery() throws SQLException
    {
        // Built on the first call and reused after; rebuilding is not needed because the topic is
        // supplied later through the SelectArg.
        if (this.classificationByTopicQuery==null)
        {
            classificationByTopicQuery = buildClassificationByTopicQuery();
        }
        return classificationByTopicQuery;
        
    }
    
    public List<ILPClassification> findClassificationsByTopic(ILPTopic topic) throws SQLException
    {
        // Fills the query's SelectArg with the topic, then runs the same cached query object on
        // the classification DAO.
        getClassificationByTopicQuery().setArgumentHolderValue(0, topic);
        return classificationDao.query(getClassificationByTopicQuery());
    }
    
    public PreparedQuery<ILPTopic> getTopicsByIssueQuery(ILPIssueDef issue) throws SQLException
    {
        // Not cached, because the issue key is written into the query as a fixed value; each call
        // builds a new query.
        return buildTopicsByIssueQuery(issue);
    }
    
    public List<ILPTopic> findTopicsByClassificationAndIssue(ILPClassification classification, ILPIssueDef issue) throws SQLException
    {
        // The classification goes into the SelectArg while the issue was already fixed by the
        // build step, so both filters apply to the one query.
        PreparedQuery<ILPTopic> q = getTopicsByIssueQuery(issue);
        q.setArgumentHolderValue(0, classification);
        return topicDao.query(q);
    }
    
    public PreparedQuery<ILPClassification> getClassificationByExerciseQuery() throws SQLException
    {
        // Same lazy build-once pattern as getClassificationByTopicQuery.
        if (this.classificationByExerciseQuery==null)
        {
            classificationByExerciseQuery = buildClassificationByExerciseQuery();
        }
        return classificationByExerciseQuery;
    }

    public List<ILPClassification> findClassificationsByExercise(ILPExercise exercise) throws SQLException
    {
        getClassificationByExerciseQuery().setArgumentHolderValue(0, exercise);
        return classificationDao.query(getClassificationByExerciseQuery());
    }
    
    public PreparedQuery<ILPExercise> getExercisesQuery(String orderBy, ILPExercise.ExerciseGroup group, ILPIssueDef issue) throws SQLException
    {
        // Not cached, because orderBy, group and issue vary per call and are built into the query
        // text.
        return buildExercisesQuery(orderBy, group, issue);
    }
    
    public List<ILPExercise> findExercises(ILPClassification classification, String orderBy, ILPExercise.ExerciseGroup group, ILPIssueDef issue) throws SQLException
    {
        // A fresh query per call, so only the classification has to be set through the argument
        // holder.
        PreparedQuery<ILPExercise> q = getExercisesQuery(orderBy, group, issue);
        q.setArgumentHolderValue(0, classification);
        return exerciseDao.query(q);
    }

    public PreparedQuery<ILPClassification> getClassificationByCourseQuery() throws SQLException
    {
        // Same lazy build-once pattern; the course is supplied per call through the SelectArg.
        if (this.classificationByCourseQuery==null)
        {
            classificationByCourseQuery = buildClassificationByCourseQuery();
        }
        return classificationByCourseQuery;
    }

    public List<ILPClassification> findClassificationsByCourse(ILPCourseDef course) throws SQLException
    {
        getClassificationByCourseQuery().setArgumentHolderValue(0, course);
        return classificationDao.query(getClassificationByCourseQuery());
    }

    public PreparedQuery<ILPCourseDef> getCoursesByClassificationQuery() throws SQLException
    {
        if (this.coursesByClassificationQuery==null)
        {
            coursesByClassificationQuery = buildCoursesByClassificationQuery();
        }
        return coursesByClassificationQuery;
    }

    public List<ILPCourseDef> findCoursesByClassification(ILPClassification classification) throws SQLException
    {
        // The getter call must stay first: it builds the query, and the next line reads the field
        // directly, which is null until that build has happened.
        getCoursesByClassificationQuery().setArgumentHolderValue(0, classification);        
        return courseDefDao.query(this.coursesByClassificationQuery);
    }
    
    public PreparedQuery<ILPCourseDef> getCoursesByGroupQuery() throws SQLException
    {
        // Stores its query in coursesByGroupQueryAll, which buildCoursesByGroupQuery fills.
        if (this.coursesByGroupQueryAll==null)
        {
            coursesByGroupQueryAll = buildCoursesByGroupQuery();
        }
        return coursesByGroupQueryAll;
    }

    public List<ILPCourseDef> findCoursesByGroup(ILPGroup group) throws SQLException
    {
        // Again the getter initializes coursesByGroupQueryAll before the next line uses the field
        // directly.
        getCoursesByGroupQuery().setArgumentHolderValue(0, group);        
        return courseDefDao.query(this.coursesByGroupQueryAll);
    }

    public PreparedQuery<ILPIssueDef> getIssuesByClassificationQuery() throws SQLException
    {
        if (this.issuesByClassificationQuery==null)
        {
            issuesByClassificationQuery = buildIssuesByClassificationQuery();
        }
        return this.issuesByClassificationQuery;
    }

    public List<ILPIssueDef> findIssuesByClassification(ILPClassification classification) throws SQLException
    {
        // Builds the query if needed, then sets the classification before querying the issue DAO
        // through the field.
        getIssuesByClassificationQuery().setArgumentHolderValue(0, classification);        
        return issueDefDao.query(this.issuesByClassificationQuery);
    }

    public PreparedQuery<ILPUser> getUsersByGroupQuery() throws SQLException
    {
        if (this.usersByGroupQuery==null)
        {
            usersByGroupQuery = buildUsersByGroupQuery();
        }
        return this.usersByGroupQuery;
    }

    public List<ILPUser> findUsersByGroup(ILPGroup group) throws SQLException
    {
        // Fills the group into the cached query before listing the users linked to it through the
        // group/user join table.
        getUsersByGroupQuery().setArgumentHolderValue(0, group);
        return userDao.query(getUsersByGroupQuery());
    }

    public PreparedQuery<ILPGroup> getGroupsByUserQuery() throws SQLException
    {
        if (this.groupsByUserQuery==null)
        {
            groupsByUserQuery = buildGroupsByUserQuery();
        }
        return this.groupsByUserQuery;
    }

    public List<ILPGroup> findGroupsByUser(ILPUser user) throws SQLException
    {
        // The getter builds groupsByUserQuery before the field is passed to query on the next
        // line.
        getGroupsByUserQuery().setArgumentHolderValue(0, user);
        return groupDao.query(groupsByUserQuery);
    }

    public PreparedQuery<ILPResource> getResourcesByTopicQuery() throws SQLException
    {
        if (this.resourcesByTopicQuery==null)
        {
            resourcesByTopicQuery = buildResourcesByTopicQuery();
        }
        return this.resourcesByTopicQuery;
    }

    public List<ILPResource> findResourcesByTopic(ILPTopic topic) throws SQLException
    {
        // Sets the topic on the cached resources-by-topic query and runs it on the resource DAO.
        getResourcesByTopicQuery().setArgumentHolderValue(0, topic);
        return resourceDao.query(getResourcesByTopicQuery());
    }

    public PreparedQuery<ILPTopic> getTopicsByResourceQuery() throws SQLException
    {
        if (this.topicsByResourceQuery==null)
        {
            topicsByResourceQuery = buildTopicsByResourceQuery();
        }
        return this.topicsByResourceQuery;
    }

    public List<ILPTopic> findTopicsByResource(ILPResource resource) throws SQLException
    {
        // The getter builds topicsByResourceQuery before the field itself is used on the next
        // line.
        getTopicsByResourceQuery().setArgumentHolderValue(0, resource);
        return topicDao.query(topicsByResourceQuery);
    }

    public PreparedQuery<ILPResource> getResourcesByExerciseQuery() throws SQLException
    {
        if (this.resourcesByExerciseQuery==null)
        {
            resourcesByExerciseQuery = buildResourcesByExerciseQuery();
        }
        return this.resourcesByExerciseQuery;
    }

    public List<ILPResource> findResourcesByExercise(ILPExercise exercise) throws SQLException
    {
        // Sets the exercise on the cached resources-by-exercise query before running it.
        getResourcesByExerciseQuery().setArgumentHolderValue(0, exercise);
        return resourceDao.query(getResourcesByExerciseQuery());
    }

    public PreparedQuery<ILPExercise> getExercisesByResourceQuery() throws SQLException
    {
        if (this.exercisesByResourceQuery==null)
        {
            exercisesByResourceQuery = buildExercisesByResourceQuery();
        }
        return this.exercisesByResourceQuery;
    }

    public List<ILPExercise> findExercisesByResource(ILPResource resource) throws SQLException
    {
        // Sets the resource on the cached exercises-by-resource query before running it.
        getExercisesByResourceQuery().setArgumentHolderValue(0, resource);
        return exerciseDao.query(getExercisesByResourceQuery());
    }
    
    /**
     * Build query to find all classifications of a topic
     * @return
     * @throws SQLException
     */
    private PreparedQuery<ILPClassification> buildClassificationByTopicQuery() throws SQLException
    {
        // The inner query selects classification keys from the topic/classification join table;
        // the outer query keeps the classifications whose Z_PK is in that set.
        QueryBuilder<ILPTopic_Classification,Integer> qb = topicClassificationDao.queryBuilder();
        qb.selectColumns("Z_4CLASSIFICATIONS");
        
        // The SelectArg is left empty here; findClassificationsByTopic sets its value before each
        // run.
        SelectArg sa = new SelectArg();
        qb.where().eq("Z_13TOPICS",sa);
        
        QueryBuilder<ILPClassification,Integer> qb2 = classificationDao.queryBuilder();
        // Uses the inner builder as a subquery, so the whole lookup runs as one SQL statement
        // instead of loading the join rows first.
        qb2.where().in("Z_PK", qb);
        
        return qb2.prepare();
    }
    
    /**
     * Find all topics by its classification and issue
     * @param issue
     * @return
     * @throws SQLException
     */
    private PreparedQuery<ILPTopic> buildTopicsByIssueQuery(ILPIssueDef issue) throws SQLException
    {
        // Inverse of the previous subquery: selects topic keys linked to the classification that
        // will be set in the SelectArg.
        QueryBuilder<ILPTopic_Classification,Integer> qb = topicClassificationDao.queryBuilder();
        qb.selectColumns("Z_13TOPICS");
        SelectArg sa = new SelectArg();
        qb.where().eq("Z_4CLASSIFICATIONS",sa);
        
        QueryBuilder<ILPTopic,Integer> qb2 = topicDao.queryBuilder();
        // The issue's primary key is fixed into the query here, so issue must not be null and each
        // issue needs its own query.
        Where<ILPTopic,Integer> w2 = qb2.where().eq("ZISSUE",issue.getPk());
        w2.and().in("Z_PK", qb);
        
        return qb2.prepare();
    }

    /**
     * Build query to find all classifications of an exercise
     * @return
     * @throws SQLException
     */
    private PreparedQuery<ILPClassification> buildClassificationByExerciseQuery() throws SQLException
    {
        // Inner query lists the classification keys of one exercise from the
        // exercise/classification join table.
        QueryBuilder<ILPExercise_Classification,Integer> qb = getExerciseClassificationDao().queryBuilder();
        qb.selectColumns("Z_CLASSIFICATIONS");           
        SelectArg sa = new SelectArg();
        qb.where().eq("Z_EXERCISES",sa);
        
        QueryBuilder<ILPClassification,Integer> qb2 = classificationDao.queryBuilder();
        qb2.where().in("Z_PK", qb);
        
        return qb2.prepare();
    }

    /**
     * Find all exercises for given classification and filter by exercise group and issue
     * 
     * @param orderBy
     * @param exerciseGroup
     * @param issue
     * @return
     * @throws SQLException
     */
    private PreparedQuery<ILPExercise> buildExercisesQuery(String orderBy, ILPExercise.ExerciseGroup exerciseGroup,ILPIssueDef issue) throws SQLException
    {
        // Inner query lists the exercise keys linked to the classification supplied later through
        // the SelectArg.
        QueryBuilder<ILPExercise_Classification,Integer> qb = getExerciseClassificationDao().queryBuilder();
        qb.selectColumns("Z_EXERCISES");           
        SelectArg sa = new SelectArg();
        qb.where().eq("Z_CLASSIFICATIONS",sa);
        
        QueryBuilder<ILPExercise,Integer> qb2 = exerciseDao.queryBuilder();
        Where<ILPExercise,Integer> w2 = qb2.where().in("Z_PK", qb);
        // Each optional filter is added only when its argument is non-null, e.g. with group null
        // and an issue given the condition becomes "Z_PK in subquery and ZISSUE = issue key".
        if (exerciseGroup!=null)
        {
            w2.and().eq("ZGROUP", exerciseGroup.getCode());
        }
        if (issue!=null)
        {
            w2.and().eq("ZISSUE", issue.getPk());
        }
        if (orderBy!=null)
        {
            // Sorts ascending on the given column name; a null orderBy leaves the order to the
            // database.
            qb2.orderBy(orderBy, true); 
        }
        
        return qb2.prepare();
    }
    
    /**
     * Find all classifications of a course
     * @return
     * @throws SQLException
     */
    private PreparedQuery<ILPClassification> buildClassificationByCourseQuery() throws SQLException
    {
        // Joins through the course/classification table, with the course filled in later through
        // the SelectArg.
        QueryBuilder<ILPCourseDef_Classification,Integer> qb = courseDefClassificationDao.queryBuilder();
        qb.selectColumns("Z_4CLASSIFICATIONS2");           
        SelectArg sa = new SelectArg();
        qb.where().eq("Z_5COURSES",sa);
        
        QueryBuilder<ILPClassification,Integer> qb2 = classificationDao.queryBuilder();
        qb2.where().in("Z_PK", qb);
        return qb2.prepare();
    }

    /**
     * Find all courses with given classification.
     * @return
     * @throws SQLException
     */
    private PreparedQuery<ILPCourseDef> buildCoursesByClassificationQuery() throws SQLException
    {
        // Reverse direction of the previous query over the same join table: from a classification
        // to its courses.
        QueryBuilder<ILPCourseDef_Classification,Integer> qb = courseDefClassificationDao.queryBuilder();
        qb.selectColumns("Z_5COURSES");           
        SelectArg sa = new SelectArg();
        qb.where().eq("Z_4CLASSIFICATIONS2",sa);
        
        QueryBuilder<ILPCourseDef,Integer> qb2 = courseDefDao.queryBuilder();
        qb2.where().in("Z_PK", qb);
        return qb2.prepare();
    }
    
    /**
     * Find all Courses for group
     * @return
     * @throws SQLException
     */
    private PreparedQuery<ILPCourseDef> buildCoursesByGroupQuery() throws SQLException
    {
        // Reads course keys from the course/group join table for the group set later through the
        // SelectArg.
        QueryBuilder<ILPCourseDef_Group,Integer> qb = courseDefGroupDao.queryBuilder();
        qb.selectColumns("Z_FKCOURSES");           
        SelectArg sa = new SelectArg();
        qb.where().eq("Z_FKGROUPS",sa);
        
        QueryBuilder<ILPCourseDef,Integer> qb2 = courseDefDao.queryBuilder();
        qb2.where().in("Z_PK", qb);
        return qb2.prepare();
    }

    /**
     * Find all issues for classification
     * @return
     * @throws SQLException
     */
    private PreparedQuery<ILPIssueDef> buildIssuesByClassificationQuery() throws SQLException
    {
        // Reads issue keys from the issue/classification join table for the classification set
        // later.
        QueryBuilder<ILPIssueDef_Classification,Integer> qb = issueDefClassificationDao.queryBuilder();
        qb.selectColumns("Z_7ISSUES");           
        SelectArg sa = new SelectArg();
        qb.where().eq("Z_4CLASSIFICATIONS1",sa);
        
        QueryBuilder<ILPIssueDef,Integer> qb2 = issueDefDao.queryBuilder();
        qb2.where().in("Z_PK", qb);
        return qb2.prepare();    
    }
    
    /**
     * Find all users of group
     * 
     * @return
     * @throws SQLException
     */
    private PreparedQuery<ILPUser> buildUsersByGroupQuery() throws SQLException
    {
        // Reads user keys from the group/user join table for the group set later through the
        // SelectArg.
        QueryBuilder<ILPGroup_User,Integer> qb = groupUserDao.queryBuilder();
        qb.selectColumns("Z_USERS");           
        SelectArg sa = new SelectArg();
        qb.where().eq("Z_GROUPS",sa);
        
        QueryBuilder<ILPUser,Integer> qb2 = userDao.queryBuilder();
        qb2.where().in("Z_PK", qb);
        return qb2.prepare();      
    }

    /**
     * Find all groups for user
     * @return
     * @throws SQLException
     */
    private PreparedQuery<ILPGroup> buildGroupsByUserQuery() throws SQLException
    {
        // Same join table as buildUsersByGroupQuery, read in the other direction.
        QueryBuilder<ILPGroup_User,Integer> qb = groupUserDao.queryBuilder();
        qb.selectColumns("Z_GROUPS");           
        SelectArg sa = new SelectArg();
        qb.where().eq("Z_USERS",sa);
        
        QueryBuilder<ILPGroup,Integer> qb2 = groupDao.queryBuilder();
        Where<ILPGroup,Integer> w = qb2.where();
        // Besides membership, groups in the CLOSED admin state are excluded, so a user's closed
        // groups never appear in findGroupsByUser.
        w.in("Z_PK", qb).and().ne("ZGROUPADMINSTATE", ILPGroup.GroupAdminState.GROUP_ADMIN_STATE_CLOSED.getCode());
        return qb2.prepare();      
    }

    /**
     * Find resources for topic
     * @return
     * @throws SQLException
     */
    private PreparedQuery<ILPResource> buildResourcesByTopicQuery() throws SQLException
    {
        // The builder comes from the public method below, so the prepared query and any
        // caller-built variant start from the same conditions.
        QueryBuilder<ILPResource,Integer> qb2 = getResourcesByTopicQueryBuilder();
        return qb2.prepare();      
    }
    /**
     * Returns the builder unprepared so a caller can add further clauses or ordering before
     * preparing it; its SelectArg still has to be filled before running.
     */
    public QueryBuilder<ILPResource,Integer> getResourcesByTopicQueryBuilder() throws SQLException
    {
        // Inner query lists the resource keys of one topic from the topic/resource join table.
        QueryBuilder<ILPTopic_Resource,Integer> qb = topicResourceDao.queryBuilder();
        qb.selectColumns("Z_RESOURCES");         
        SelectArg sa = new SelectArg();
        qb.where().eq("Z_TOPICS",sa);            
        QueryBuilder<ILPResource,Integer> qb2 = resourceDao.queryBuilder();
        qb2.where().in("Z_PK", qb);
        return qb2;      
    }

    /**
     * Find topics by resource
     * @return
     * @throws SQLException
     */
    private PreparedQuery<ILPTopic> buildTopicsByResourceQuery() throws SQLException
    {
        // Same join table as getResourcesByTopicQueryBuilder, read from resource to topics.
        QueryBuilder<ILPTopic_Resource,Integer> qb = topicResourceDao.queryBuilder();
        qb.selectColumns("Z_TOPICS");         
        SelectArg sa = new SelectArg();
        qb.where().eq("Z_RESOURCES",sa);            
        QueryBuilder<ILPTopic,Integer> qb2 = topicDao.queryBuilder();
        qb2.where().in("Z_PK", qb);
        return qb2.prepare();       
    }

    /**
     * Find resources by exercise
     * @return
     * @throws SQLException
     */
    private PreparedQuery<ILPResource> buildResourcesByExerciseQuery() throws SQLException
    {
        // Inner query lists the resource keys of one exercise from the exercise/resource join
        // table.
        QueryBuilder<ILPExercise_Resource,Integer> qb = exerciseResourceDao.queryBuilder();
        qb.selectColumns("Z_RESOURCES");         
        SelectArg sa = new SelectArg();
        qb.where().eq("Z_EXERCISES",sa);            
        QueryBuilder<ILPResource,Integer> qb2 = resourceDao.queryBuilder();
        qb2.where().in("Z_PK", qb);
        return qb2.prepare();       
    }

    /**
     * Find exercises by resource
     * @return
     * @throws SQLException
     */
    private PreparedQuery<ILPExercise> buildExercisesByResourceQuery() throws SQLException
    {
        // Same join table as buildResourcesByExerciseQuery, read from resource to exercises.
        QueryBuilder<ILPExercise_Resource,Integer> qb = exerciseResourceDao.queryBuilder();
        qb.selectColumns("Z_EXERCISES");         
        SelectArg sa = new SelectArg();
        qb.where().eq("Z_RESOURCES",sa);            
        QueryBuilder<ILPExercise,Integer> qb2 = exerciseDao.queryBuilder();
        qb2.where().in("Z_PK", qb);
        return qb2.prepare();       
    }
    
    // Getters
    
    public Dao<ILPCourseDef, Integer> getCourseDefDao()
    {
        return courseDefDao;
    }

    public Dao<ILPIssueDef, Integer> getIssueDefDao()
    {
        return issueDefDao;
    }

    public Dao<ILPTopic, Integer> getTopicDao()
    {
        return topicDao;
    }

    public Dao<ILPResource, Integer> getResourceDao()
    {
        return resourceDao;
    }

    public Dao<ILPAbstract, Integer> getAbstractDao()
    {
        return abstractDao;
    }

    /**
     * Null before open and again after a successful close.
     */
    public ConnectionSource getConnectionSource()
    {
        return connectionSource;
    }

    public Dao<ILPExercise, Integer> getExerciseDao()
    {
        return exerciseDao;
    }

    public Dao<ILPQuestion, Integer> getQuestionDao()
    {
        return questionDao;
    }

    public Dao<ILPAnswer, Integer> getAnswerDao()
    {
        return answerDao;
    }

    public Dao<ILPAttribute, Integer> getAttributeDao()
    {
        return attributeDao;
    }

    public Dao<ILPNote, Integer> getNoteDao()
    {
        return noteDao;
    }

    public Dao<ILPClassification, Integer> getClassificationDao()
    {
        return classificationDao;
    }

    public Dao<ILPLink, Integer> getLinkDao()
    {
        return linkDao;
    }

    public Dao<ILPProperty, Integer> getPropertyDao()
    {
        return propertyDao;
    }

    public Dao<ILPSharing, Integer> getSharingDao()
    {
        return sharingDao;
    }

    public Dao<ILPSharingTransaction, Integer> getSharingTransactionDao()
    {
        return sharingTransactionDao;
    }

    public Dao<ILPGroup, Integer> getGroupDao()
    {
        return groupDao;
    }

    public Dao<ILPUser, Integer> getUserDao()
    {
        return userDao;
    }

    public Dao<ILPTopic_Classification, Integer> getTopicClassificationDao()
    {
        return topicClassificationDao;
    }

    public Dao<ILPExercise_Classification, Integer> getExerciseClassificationDao()
    {
        return exerciseClassificationDao;
    }

    public Dao<ILPCourseDef_Classification, Integer> getCourseDefClassificationDao()
    {
        return courseDefClassificationDao;
    }

    public Dao<ILPCourseDef_Group, Integer> getCourseDefGroupDao()
    {
        return courseDefGroupDao;
    }

    public Dao<ILPGroup_User, Integer> getGroupUserDao()
    {
        return groupUserDao;
    }

    public Dao<ILPTopic_Resource, Integer> getTopicResourceDao()
    {
        return topicResourceDao;
    }

    public Dao<ILPExercise_Resource, Integer> getExerciseResourceDao()
    {
        return exerciseResourceDao;
    }

    /**
     * Set by open, so it is available before configure has created the other DAOs.
     */
    public Dao<SqliteSequence, Integer> getSequenceDao()
    {
        return sequenceDao;
    }

    public Dao<CoreDataPrimaryKey, Integer> getPrimaryKeyDao()
    {
        return primaryKeyDao;
    }
    
    /**
     * Produces the class name, "$" and the primary key, for example
     * "ch.miretec.ilp.book.mo.ILPTopic$42". loadFromUrlString splits that back into the class
     * name and 42.
     */
    public String toUrlString(AbstractCoreDataModel model)
    {
        return model.getClass().getName()+"$"+model.getPk();
    }
    
    /**
     * Reverse of toUrlString: resolves the class, picks its DAO and loads the row by primary key,
     * returning null and logging on any failure.
     */
    public AbstractCoreDataModel loadFromUrlString(String urlString)
    {
        // Null and empty input are rejected before parsing, with an error logged and null
        // returned.
        if (urlString==null || urlString.length()==0)
        {
            log.error("Invalid urlString for managedObject");
            return null;
        }
        
        try
        {
            // Takes the text before the first "$" as the class name, e.g.
            // "ch.miretec.ilp.book.mo.ILPTopic$42" gives "ch.miretec.ilp.book.mo.ILPTopic".
            String className = TextUtils.substringBefore(urlString,"$");
            // Takes the text after the last "$" as the key, giving "42" for the same example.
            String pk = TextUtils.afterLastMatch(urlString,"$");

            // An unknown class name throws ClassNotFoundException, which the catch below turns
            // into a null result.
            Class<?> clazz = Class.forName(className);
            // Returns null for classes outside the seventeen mapped entities, so the call on the
            // next line then fails and is caught as well.
            Dao<? extends AbstractCoreDataModel, Integer> dao = getDaoForClass(clazz);                
            // A non-numeric key fails in parseInt and is caught; a valid key with no matching row
            // gives null from queryForId, which is returned as is.
            AbstractCoreDataModel managedObject = dao.queryForId(Integer.parseInt(pk));
            
            return managedObject;
        }
        catch (Exception e)
        {
            // Every failure path logs the original urlString together with the exception.
            log.error("Could not query managedObject from urlString: "+urlString, e);
        }
                
        return null;
    }

    /**
     * Set in configure like the other join-table DAOs, so it is null before that.
     */
    public Dao<ILPSharingTransaction_Group, Integer> getSharingTransactionGroupDao()
    {
        return sharingTransactionGroupDao;
    }

    public Dao<ILPSharingTransaction_User, Integer> getSharingTransactionUserDao()
    {
        return sharingTransactionUserDao;
    }

}
