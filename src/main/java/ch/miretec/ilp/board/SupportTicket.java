package ch.miretec.ilp.board;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.MandantConfig;
import ch.miretec.ilp.base.app.MandantManager;
import ch.miretec.ilp.base.text.OtrsClient;
import ch.miretec.ilp.base.text.ProblemReport;
import ch.miretec.ilp.base.text.ProblemReport.ProblemType;
import ch.miretec.ilp.base.text.ProgramInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A support ticket as the ticket form fills it: name, e-mail, description, the position of the
 * problem type in ProblemType.getOrderedTypes() and the position of the mandant in
 * getMandantNames(). send() hands it to the ticket server (OTRS) as a ProblemReport; the server
 * URL and its credentials are the mandant registry's SUPPORT_TICKET_URL and
 * SUPPORT_TICKET_CREDENTIALS.
 */
public class SupportTicket {

	private String name = "";
	private String email = "";
	private String description = "";
	private int categoryIndex;
	private int mandantIndex = -1;

	/**
	 * Names of the mandants of the registry, in registry order; empty without a registry.
	 */
	public String[] getMandantNames() {
		List<String> names = new ArrayList<String>();
		MandantManager registry = AppContext.getInstance().getMandantRegistry();
		if (registry != null) {
			for (MandantConfig mandant : registry.getMandants().values()) {
				names.add(mandant.getName());
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * The chosen mandant, or, before one is chosen, the position of the current mandant (0 when it
	 * is not among the names).
	 */
	public int getMandantIndex() {
		if (mandantIndex >= 0) {
			return mandantIndex;
		}
		String[] names = getMandantNames();
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(AuthSettings.getInstance().getMandantId())) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * True when the text is not the help text of a problem type, so it is the user's own.
	 */
	public boolean isUnknownProblemType(String text) {
		for (ProblemType type : ProblemType.getOrderedTypes()) {
			String helpText = AuthSettings.getText(String.format("ticket.problemType.%s.helptext", type.name()));
			if (helpText != null && helpText.equals(text)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sends the ticket and returns the ticket server's exit code: 1 sent, 4 refused, 0, 2 or 3
	 * unknown (see OtrsClient.sendTicket).
	 */
	public int send() {
		List<ProblemType> types = ProblemType.getOrderedTypes();
		ProblemType type = categoryIndex >= 0 && categoryIndex < types.size() ? types.get(categoryIndex) : ProblemType.none;
		String[] mandants = getMandantNames();
		int index = getMandantIndex();
		String mandant = index < mandants.length ? mandants[index] : AuthSettings.getInstance().getMandantId();

		// The report's getters feed other form fields than their names say (OtrsClient pairs them):
		// its licence key is sent as the ticket's description, so it carries the user's text.
		ProblemReport report = new ProblemReport(email, name, ProgramInfo.getApplicationName(), description, type, mandant);

		MandantManager registry = AppContext.getInstance().getMandantRegistry();
		if (registry == null) {
			return 0;
		}
		OtrsClient client = new OtrsClient(registry.getValue("SUPPORT_TICKET_URL"), registry.getValue("SUPPORT_TICKET_CREDENTIALS"));
		return client.sendTicket(report);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCategoryIndex(int categoryIndex) {
		this.categoryIndex = categoryIndex;
	}

	public void setMandantIndex(int mandantIndex) {
		this.mandantIndex = mandantIndex;
	}
}
