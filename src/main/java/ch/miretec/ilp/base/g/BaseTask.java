/*
 * Empty base type with no members; RunnableTask extends it.
 */
package ch.miretec.ilp.base.g;

public class BaseTask {
}
