/*
 * Sends a support ticket in the background while a progress dialog is shown, then reports the
 * outcome through the app menu. sendReport first checks that external access is allowed. The async
 * task shows the dialog, calls the ticket's send on its worker thread and maps the returned status
 * to a message. On success it notifies the optional listener, and at the end it dismisses the
 * dialog.
 */
package ch.miretec.ilp.android.application.support;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import ch.miretec.ilp.android.base.helper.ProgressDialogFactory;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.browser.SystemInfo;
import ch.miretec.ilp.board.SupportTicket;

import org.apache.log4j.Logger;

public class ProblemReportSender {
    private static Logger LOG = Logger.getLogger(ProblemReportSender.class);

    private boolean sending = false;
    /**
     * Status of the last finished send; it stays 0 until a send completes.
     */
    private int lastStatus;
    private SendListener listener;
	public interface SendListener {
		void onReportSent();
	}
    /**
     * The listener may be null, in which case it is skipped after a successful send.
     */
    public ProblemReportSender(SendListener listener) {
        this.listener = listener;
    }

    /**
     * Returns as soon as the task has started, so the value is lastStatus from an earlier
     * completed send, or 0 if no send has finished yet.
     */
    public int sendReport(final SupportTicket ticket, final Activity activity) {
        if (SystemInfo.getInstance().isExternalAccessAllowed()) {
            final ProgressDialogFactory factory = new ProgressDialogFactory();
            final ProgressDialog progressDialog = factory.createProgressDialog(activity, null, Localizer.getCommon().get("label.ticket.send"));
            try {
                final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        return performSend(params);
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        onSendFinished(result);
                    }

                    @Override
                    protected void onPreExecute() {
                        // Runs on the UI thread before doInBackground, so the dialog is visible
                        // for the whole send.
                        progressDialog.show();
                        super.onPreExecute();
                    }

                    protected Void performSend(Void... voids) {
                        // Runs on the worker thread, so the menu messages and onReportSent are
                        // called off the UI thread. Status 1 means sent and fires the listener,
                        // and 4 means not sent. Any other value, say 2, shows the maybe-sent
                        // message.
                        lastStatus = ticket.send();
                        switch (lastStatus) {
                            case 1:
                                AppContext.getInstance().getMenu().showInfo("message.ticket.sent");
                                if (listener != null) {
                                    listener.onReportSent();
                                }
                                break;
                            case 4:
                                AppContext.getInstance().getMenu().showInfo("message.ticket.notSent");
                                break;
                            default:
                                AppContext.getInstance().getMenu().showInfo("message.ticket.maybeSent");
                        }
                        return null;
                    }

                    protected void onSendFinished(Void voids) {
                        // Called from onPostExecute, which follows every doInBackground that
                        // returns normally, so the dialog closes whatever the status.
                        progressDialog.dismiss();
                        super.onPostExecute(voids);
                    }
                };
                task.execute();
            } catch (Exception e) {
                LOG.error("Internal error while sending problem report", e);
                AppContext.getInstance().getMenu().showMessage("message.internalError");
            }
        } else {
            // Without external access nothing is sent, and the returned status keeps its earlier
            // value.
            AppContext.getInstance().getMenu().showWarning("message.license.noNetwork");
        }
        return lastStatus;
    }
}
