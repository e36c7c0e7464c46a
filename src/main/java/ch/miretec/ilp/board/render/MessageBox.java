/*
 * Holds one user-facing message: a title and text passed through TextUtils.htmlEscapeQuote, a
 * state, a target, a closable flag, and an ordered list of ActionLink commands appended with
 * addCommand. The two shorter constructors delegate to the full one with the current target, and
 * the three-argument one also makes the box closable. Each nested enum carries a short string
 * value and fills a value-to-constant map once when the enum is loaded. MessageBoxHandler is the
 * contract for showing messages, optionally persistent or at a target, for refreshing, clearing,
 * and listing the boxes it holds.
 */
package ch.miretec.ilp.board.render;

import ch.miretec.ilp.base.text.TextUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * Lombok generates a getter for every field, so getCommands hands out the live list rather than a
 * copy.
 */
@Getter
public class MessageBox {

    	/**
    	 * Initialised here and never reassigned in this class, so the null branches for commands
    	 * in hashCode and equals are not reached for boxes built by these constructors.
    	 */
    	private List<ActionLink> commands = new ArrayList<ActionLink>();
    	
		private String	title;
		private String	text;
		private MessageState 	state;
		private MessageTarget target;
		private boolean closable;

		public MessageBox(String title, String text, MessageState state, boolean closable)
		{
			// Keeps the current target and lets the caller decide whether the box can be closed.
			this(title,text,state, MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, closable);
		}
		
		public MessageBox(String title, String text, MessageState state)
		{
			// Shortest form: current target and closable set to true.
			this(title,text,state, MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true);
		}

		public MessageBox(String title, String text, MessageState state, MessageTarget target, boolean closable)
		{
			// Title and text are HTML (a message may hold markup); their single quotes are stored
			// escaped.
			this.title = TextUtils.htmlEscapeQuote(title);
			this.text = TextUtils.htmlEscapeQuote(text);
			this.state = state;
			this.target = target;
			this.closable = closable;
		}

		public void addCommand(ActionLink link)
		{
			// The ArrayList keeps call order and accepts duplicates, so adding the same link twice
			// shows it twice.
			commands.add(link);
		}

		/**
		 * closable is left out of hashCode and equals. commands is a mutable list inside the hash,
		 * so addCommand changes the hash of a box already held in a hash set or map.
		 */
		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + ((commands == null) ? 0 : commands.hashCode());
			result = prime * result + ((state == null) ? 0 : state.hashCode());
			result = prime * result + ((target == null) ? 0 : target.hashCode());
			result = prime * result + ((text == null) ? 0 : text.hashCode());
			result = prime * result + ((title == null) ? 0 : title.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Comparing exact classes means an instance of a subclass never equals a plain
			// MessageBox, which keeps equals symmetric.
			if (getClass() != obj.getClass())
				return false;
			MessageBox other = (MessageBox) obj;
			if (commands == null) {
				if (other.commands != null)
					return false;
			} else if (!commands.equals(other.commands))
				return false;
			// state and target are enum constants, so comparing references gives the same answer
			// as equals, and null matches only null.
			if (state != other.state)
				return false;
			if (target != other.target)
				return false;
			if (text == null) {
				if (other.text != null)
					return false;
			} else if (!text.equals(other.text))
				return false;
			if (title == null) {
				if (other.title != null)
					return false;
			} else if (!title.equals(other.title))
				return false;
			return true;
		}

		public enum MessageState
		{
			WEBV2_BOX_MESSAGE_STATE_SUCCESS("success"),
			WEBV2_BOX_MESSAGE_STATE_WARN("warn"),
			WEBV2_BOX_MESSAGE_STATE_ERROR("error"),
			WEBV2_BOX_MESSAGE_STATE_INFO("info");

			@Getter
			private String value;
			private MessageState(String value)
			{
				this.value = value;
			}
			/**
			 * Declared after the constants, so this static block runs once every constant and its
			 * value exist. Each value string maps to its constant, and a repeated value would keep
			 * the later constant.
			 */
			private static final Map<String,MessageState>  statesByName = new HashMap<String,MessageState>();
			static
			{
				for (MessageState s : EnumSet.allOf(MessageState.class))
				{
					statesByName.put(s.getValue(), s);
				}
			}
		}

		public enum MessageTarget
		{
			WEBV2_BOX_MESSAGE_TARGET_CURRENT("current"),
			WEBV2_BOX_MESSAGE_TARGET_MAIN("main"),
			WEBV2_BOX_MESSAGE_TARGET_DETAIL("detail");


			@Getter
			private String value;
			private MessageTarget(String value)
			{
				this.value = value;
			}
			/**
			 * Filled the same way as the state map, keyed by the target's value string.
			 */
			private static final Map<String,MessageTarget>  targetsByName = new HashMap<String,MessageTarget>();
			static
			{
				for (MessageTarget t : EnumSet.allOf(MessageTarget.class))
				{
					targetsByName.put(t.getValue(), t);
				}

			}
		}

		public interface MessageBoxHandler {

			public abstract void show(String title, String text, MessageState state);

			public abstract void showPersistent(String title, String text, MessageState state);

			public abstract void showAt(String title, String text,
					MessageState state, MessageTarget target);

			public abstract void showPersistentAt(String title, String text,
					MessageState state, MessageTarget target);

			public abstract void refreshFor(String identity);

			public abstract void clearAll();

			public abstract List<MessageBox> getMessageBoxes();
		}
}
