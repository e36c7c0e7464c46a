package ch.miretec.ilp.book.course;

import java.lang.annotation.Documented;

/**
 * Marks initializer classes and the static steps that ExecutionContext.execute runs by name.
 */
@Documented
public @interface ExecutionStrategy {
}
