/*
 * Gives NavigatorBase's shared actions a holder for an empty Host callback interface.
 */
package ch.miretec.ilp.board;

import org.apache.log4j.Logger;

public class HostNavigator extends NavigatorBase {

	private static Logger logger = Logger.getLogger(HostNavigator.class);

	private Host host;

	public HostNavigator(Host host) {
		this.host = host;
	}

	public interface Host {
	}
}
