/*
 * Runs a whole spreadsheet import inside one database transaction: parseRows handles every row,
 * then onParsed does its follow-up work, and the number of processed rows is logged. An
 * SQLException from the transaction is logged and rethrown as a CheckedException.
 */
package ch.miretec.ilp.book.importer;

import ch.miretec.ilp.base.exceptions.CheckedException;
import ch.miretec.ilp.base.h.SpreadSheetReader;
import ch.miretec.ilp.book.dao.PersistenceManager;

import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public abstract class AbstractCsvImporter extends SpreadSheetReader {

    private Logger log = Logger.getLogger(AbstractCsvImporter.class);

    @Override
    protected void processAll() throws CheckedException {
        try {
            // parseRows and onParsed share this transaction, so onParsed works on the rows that
            // parseRows has just written.
            TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    int result = parseRows();
                    onParsed();
                    log.info(String.format(Locale.ENGLISH, "Processed %d objects", result));
                    return null;
                }
            });
        } catch (SQLException sqle) {
            log.error("Could not parse CSV file: " + sqle);
            throw new CheckedException(sqle);
        }
    }

}
