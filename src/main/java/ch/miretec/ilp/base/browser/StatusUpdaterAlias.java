/*
 * A second name for StatusUpdater that declares nothing of its own.
 */
package ch.miretec.ilp.base.browser;

public interface StatusUpdaterAlias extends StatusUpdater
{
}
