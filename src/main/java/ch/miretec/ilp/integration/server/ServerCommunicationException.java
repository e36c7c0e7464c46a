/*
 * Checked exception that carries a ServerCommunicationState naming why a server call failed: no
 * connection, invalid parameter or invalid service, with codes 1 to 3. toString combines the
 * state, a localized text for the state's code and the exception message.
 */
package ch.miretec.ilp.integration.server;

import ch.miretec.ilp.base.app.Localizer;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ServerCommunicationException extends Exception {


	private ServerCommunicationState state;

	public enum ServerCommunicationState {
		
		SERVER_COMMUNICATION_STATE_NO_CONNECTION(1), 
		SERVER_COMMUNICATION_STATE_INVALID_PARAMETER(2),
		SERVER_COMMUNICATION_STATE_INVALID_SERVICE(3);
		
		private int code;
		
		private ServerCommunicationState(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return code;
		}

		private static final Map<Integer, ServerCommunicationState> stateByCode = new HashMap<Integer, ServerCommunicationState>();

		static {
			for (ServerCommunicationState state : EnumSet.allOf(ServerCommunicationState.class)) {
				stateByCode.put(state.getCode(), state);
			}
		}

		public String toString() {
			return "ServerCommunicationState. " + name() + "(" + this.code + ")";
		}
	}
	
	public ServerCommunicationException(ServerCommunicationState state) {
			this.state = state;
	}
	
	public String getStateMessage(ServerCommunicationState state) {
		// The code is formatted as a plain decimal key, or "0" for a null state, and looked up in
		// the "ServerCommunication" localizer. For example, INVALID_SERVICE looks up "3".
		String key = String.format(Locale.ENGLISH, "%d", state != null? state.getCode() : 0);
		
		Localizer ls = Localizer.getInstance("ServerCommunication");
		return ls.get(key);
	}
	
	@Override
	public String toString() {
		return "ILPServerCommunicationException(" + this.state + "):" + getStateMessage(this.state) + ". " + getMessage();
	}
}
