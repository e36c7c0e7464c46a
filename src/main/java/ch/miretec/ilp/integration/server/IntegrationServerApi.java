package ch.miretec.ilp.integration.server;

import ch.miretec.ilp.book.params.TestDescription;

import java.util.List;

/**
 * IntegrationServerClient sends username, password and secure code on every call except
 * checkConnection. retrieveETests and transmitETest also send the credentials' origin, so it
 * should be set from login's result first. IntegrationServerClient's checkConnection returns false
 * only when no server URL is configured; an unreachable server throws instead.
 */
public interface IntegrationServerApi {

	/**
	 * Uses credentials to login to the integration server. If login is
	 * successful then it returns the origin of the request as reported by
	 * the integration server.
	 * 
	 * @param credentials
	 *            for the user.
	 * @return origin of the request
	 * @throws UnauthorizedException
	 *             If the client is not authorized
	 * @throws ServerCommunicationException
	 *             If the communication with the integration server fails
	 */
	public String login(LoginCredentials credentials) throws UnauthorizedException, ServerCommunicationException;

	/**
	 * Tries to transmit the given eTest
	 * 
	 * @param credentials
	 *            for the user
	 * @param testDescription
	 * @param eTestXmlData
	 *            of the eTest
	 * @param achievedPoints
	 *            achieved in the test
	 * @param achievedMark
	 *            achieved in the test
	 * @throws UnauthorizedException
	 *             If the client is not authorized
	 * @throws ServerCommunicationException
	 *             If the communication with the integration server fails
	 */
	public void transmitETest(LoginCredentials credentials, TestDescription testDescription, String eTestXmlData,
			String achievedPoints, String achievedMark) throws UnauthorizedException, ServerCommunicationException;

	/**
	 * Checks if the connection to the integration server is alive.
	 * 
	 * @return the liveliness
	 * @throws ServerCommunicationException
	 *             if the integration server could not be reached
	 */
	public boolean checkConnection() throws ServerCommunicationException;

	/**
	 * Fetches all eTests for the user with the secure code and password.
	 * 
	 * @param credentials
	 *            for the user for which to fetch the eTest information
	 * @return eTest list
	 * @throws UnauthorizedException
	 *             If the client is not authorized
	 * @throws ServerCommunicationException
	 *             If the communication with the integration server fails
	 */
	public List<TestDescription> retrieveETests(LoginCredentials credentials)
			throws UnauthorizedException, ServerCommunicationException;
}
