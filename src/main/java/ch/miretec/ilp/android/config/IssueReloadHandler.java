/*
 * Reacts to a configuration entry by looking up the matching issue definition in the book
 * repository and handing it to the app environment to reload. Any failure in the lookup or the
 * reload is logged and swallowed, so handle never throws to its caller.
 */
package ch.miretec.ilp.android.config;

import android.app.Activity;

import ch.miretec.ilp.base.app.ConfigEntryHandler;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.settings.AppState;

import org.apache.log4j.Logger;

public class IssueReloadHandler extends ConfigEntryHandler {
    private static final Logger logger = Logger.getLogger(IssueReloadHandler.class);

    private Activity activity;

    public IssueReloadHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void handle(String type, String id, String name, String key) {
        // An entire issue needs to be reloaded ...
        try {
            // The arguments go to the lookup in the order name, key, id, type, which differs from
            // the parameter order of handle itself.
            ILPIssueDef issueDef = BookRepository.getInstance().findIssueByIdAndReference(name, key, id, type);
            // Send an issue reload event:
            AppState.getInstance().getEnvironment().reloadIssue(issueDef);
        } catch (Exception e) {
            logger.error("Could not send issue reload event, reason: " + e);
        }
    }
}
