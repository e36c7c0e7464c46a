/*
 * Holds an eagerly created single instance and a logger, and carries the ExecutionStrategy
 * annotation.
 */
package ch.miretec.ilp.android.application.dihkdiginale;

import ch.miretec.ilp.book.course.ExecutionStrategy;

import org.apache.log4j.Logger;

@ExecutionStrategy
public class DIHKdiginaleInitializer {
    private static DIHKdiginaleInitializer INSTANCE = new DIHKdiginaleInitializer();
	private static Logger LOG = Logger.getLogger(DIHKdiginaleInitializer.class);
}
