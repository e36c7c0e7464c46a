/*
 * Checked marker exception that postJson throws on HTTP 401.
 */
package ch.miretec.ilp.integration.server;

public class UnauthorizedException extends Exception {

}
