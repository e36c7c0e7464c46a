/*
 * Builds the sharing menu, where each entry calls one method of the SharingController found
 * through the tab holder with id "sharing". The dossier, transaction, group administration and
 * memberships entries exist only when the ILPBase.config.sharing property is true (default true).
 * The cloud and recovery entries are always present. createMenuItems and refreshMenuItems each
 * read that property, and both readings must agree, because the refresh adds four fields that
 * createMenuItems sets only on a true reading. This page does not set up the header buttons.
 */
package ch.miretec.ilp.android.config.menu;

import ch.miretec.ilp.android.base.TabBarHolder;
import ch.miretec.ilp.android.browser.SharingBrowserFragment;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.sharing.SharingController;
import ch.miretec.ilp.settings.AppState;

public class SharingMenuFragment extends BaseMenuFragment {

	private TopicMenu dossierItem;
	private TopicMenu transactionItem;
	private TopicMenu groupAdminItem;
	private TopicMenu membershipsItem;

	private TopicMenu cloudItem;
	private TopicMenu recoveryItem;

	@Override
	protected void createMenuItems() {
		// The controller is resolved once, when the items are built, and every listener captures
		// it. The chain requires the "sharing" holder to be a TabBarHolder holding a
		// SharingBrowserFragment; otherwise a cast or a null dereference throws before any item
		// exists.
		final SharingController sharingController = (SharingController)((SharingBrowserFragment)((TabBarHolder)AppState.getInstance().getEnvironment().findHolderById("sharing")).getFragment()).getSharingController();

		if ( AppProperties.getInstance().getBoolean("ILPBase.config.sharing", true) ) {
			this.dossierItem = new TopicMenu( "label.sharing.dossier", "icons/phone/sharingDossier_phone.png", false, new TopicMenu.CloseListener() {
				@Override
				public void onClose() {
					sharingController.showPreparedTransactions();
				}
			});
			this.transactionItem = new TopicMenu( "label.sharing.transaction", "icons/phone/sharingTransaction_phone.png", false, new TopicMenu.CloseListener() {
				@Override
				public void onClose() {
					sharingController.importTransactions();
				}
			});
			this.groupAdminItem = new TopicMenu( "sharing.label.groupsAdminister", "icons/phone/sharingAdmin_phone.png", false, new TopicMenu.CloseListener() {
				@Override
				public void onClose() {
					sharingController.showGroupAdmin();
				}
			});
			this.membershipsItem = new TopicMenu( "sharing.label.memberships", "icons/phone/sharingGroup_phone.png", false, new TopicMenu.CloseListener() {
				@Override
				public void onClose() {
					sharingController.showGroupMember();
				}
			});
		}
		this.cloudItem = new TopicMenu( "sharing.label.cloud", "icons/phone/cloud_phone.png", false, new TopicMenu.CloseListener() {
			@Override
			public void onClose() {
				sharingController.showCloud();
			}
		});

		this.recoveryItem = new TopicMenu( "sharing.label.recoveryManager", "icons/phone/recovery_phone.png", false, new TopicMenu.CloseListener() {
			@Override
			public void onClose() {
				sharingController.showBackups();
			}
		});
	}

	@Override
	protected void refreshMenuItems() {
		// Clearing first keeps repeated refreshes from listing entries twice.
		this.menuItems.clear();
		
		if ( AppProperties.getInstance().getBoolean("ILPBase.config.sharing", true) ) {
			this.menuItems.add( this.dossierItem );
			this.menuItems.add( this.transactionItem );
			this.menuItems.add( this.groupAdminItem );
			this.menuItems.add( this.membershipsItem );
		}
		this.menuItems.add( this.cloudItem );
		this.menuItems.add( this.recoveryItem );
		
		// The inherited adapter must be notified before the list shows the new entries.
		this.adapter.notifyDataSetChanged();
	}

	@Override
	protected void setupPrimaryButton() {
	}

	@Override
	protected void setupSecondaryButton() {
	}

	@Override
	protected String getTitle() {
		return Localizer.getCommon().get("sharing.label");
	}
}
