/*
 * Builds the portal side menu, with entries for my e-books, all e-books, help, about, feedback,
 * settings, and either an account or a login entry. createMenuItems finds the portal tab's
 * PortalController and builds each item with a listener that switches the portal page and
 * publishes closeRightMenu. refreshMenuItems then lists those prebuilt items in display order.
 * Every entry except settings first publishes changeSelectedView through selectSettingsView. The
 * back button closes the whole right menu.
 */
package ch.miretec.ilp.android.config.menu;

import android.graphics.Bitmap;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import ch.miretec.ilp.android.base.TabBarHolder;
import ch.miretec.ilp.android.portal.PortalFragment;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.portal.PortalController;
import ch.miretec.ilp.portal.PortalPresenter;
import ch.miretec.ilp.settings.AppState;
import ch.miretec.ilp.settings.ApplicationSettings;

public class PortalMenuFragment extends BaseMenuFragment {

    private TopicMenu myEBooksItem;
    private TopicMenu allEBooksItem;
    private TopicMenu accountItem;
    private TopicMenu aboutItem;
    private TopicMenu helpItem;
    private TopicMenu feedbackItem;
    private TopicMenu settingsItem;

    @Override
    protected void createMenuItems() {

        // Requires a holder registered as "Portal" whose fragment is a PortalFragment with a
        // PortalController presenter; otherwise these casts throw.
        TabBarHolder tabBarHolder = (TabBarHolder) AppState.getInstance().getEnvironment().findHolderById("Portal");
        PortalFragment portalFragment = (PortalFragment) tabBarHolder.getFragment();
        // Final so the item listeners below can capture the controller and call it later.
        final PortalController portalController = (PortalController) portalFragment.getPresenter();

        myEBooksItem = new TopicMenu("portalV2.label.myEBooks", "icons/phone/mybooks_phone.png", false, new TopicMenu.CloseListener() {
            @Override
            public void onClose() {
                selectSettingsView();
                // The navigation type is saved before the page is shown, so the saved choice
                // matches what is displayed.
                ApplicationSettings.getInstance().setPortalNavigationType(PortalPresenter.NavigationType.PORTAL_NAVIGATION_MY_EBOOKS);
                portalController.showMainPage();
                eventBroker.publishEmpty("closeRightMenu");
            }
        });

        // Built only when this property is true, and it defaults to true. refreshMenuItems checks
        // the same property with the same default before adding the item.
        if (AppProperties.getInstance().getBoolean("ILPView.config.show.all.ebooks", true)) {
            allEBooksItem = new TopicMenu("portalV2.label.allEBooks", "icons/phone/Providers_phone.png", false, new TopicMenu.CloseListener() {
                @Override
                public void onClose() {
                    selectSettingsView();
                    ApplicationSettings.getInstance().setPortalNavigationType(PortalPresenter.NavigationType.PORTAL_NAVIGATION_ALL_EBOOKS);
                    portalController.showAllEBooks();
                    eventBroker.publishEmpty("closeRightMenu");
                }
            });
        }

        // Login state is read once, here: a logged-in user gets the account entry, and anyone else
        // gets a login entry in the same field. refreshMenuItems only re-adds whichever of the two
        // was built.
        if (AuthSettings.getInstance().isLoggedIn()) {
            // This title is passed already localized, whereas the other items pass a key.
            String titleAccount = Localizer.getCommon().get("portalV2.label.myAccount");
            accountItem = new TopicMenu(titleAccount, "icons/phone/account_phone.png", false, new TopicMenu.CloseListener() {
                @Override
                public void onClose() {
                    selectSettingsView();
                    portalController.showAccountView();
                    eventBroker.publishEmpty("closeRightMenu");
                }
            });
        } else {
            accountItem = new TopicMenu("label.tooltip.portal.login", "icons/phone/account_phone.png", false, new TopicMenu.CloseListener() {
                @Override
                public void onClose() {
                    selectSettingsView();
                    portalController.showLoginView();
                    eventBroker.publishEmpty("closeRightMenu");
                }
            });
        }

        helpItem = new TopicMenu("label.tooltip.portal.help", "icons/phone/help_phone.png", false, new TopicMenu.CloseListener() {
            @Override
            public void onClose() {
                selectSettingsView();
                portalController.showHelp();
                eventBroker.publishEmpty("closeRightMenu");
            }
        });

        aboutItem = new TopicMenu("label.tooltip.portal.about", "icons/phone/impressum_phone.png", false, new TopicMenu.CloseListener() {
            @Override
            public void onClose() {
                selectSettingsView();
                portalController.showAbout();
                eventBroker.publishEmpty("closeRightMenu");
            }
        });

        feedbackItem = new TopicMenu("label.tooltip.portal.feedback", "icons/phone/support_phone.png", false, new TopicMenu.CloseListener() {
            @Override
            public void onClose() {
                selectSettingsView();
                portalController.showFeedback();
                eventBroker.publishEmpty("closeRightMenu");
            }
        });

        settingsItem = new TopicMenu("label.settings", "icons/phone/settings_phone.png", false, new TopicMenu.CloseListener() {
            @Override
            public void onClose() {
                // Settings skips selectSettingsView and asks the controller for the portal view
                // directly.
                portalController.showPortal();
                eventBroker.publishEmpty("closeRightMenu");
            }
        });
    }

    @Override
    protected void refreshMenuItems() {
        // Display order differs from creation order. For example, with all e-books shown the rows
        // are my e-books, all e-books, help, about, feedback, settings, account.
        menuItems.clear();
        menuItems.add(myEBooksItem);

        if (AppProperties.getInstance().getBoolean("ILPView.config.show.all.ebooks", true))
            menuItems.add(allEBooksItem);

        menuItems.add(helpItem);
        menuItems.add(aboutItem);
        menuItems.add(feedbackItem);
        menuItems.add(settingsItem);
        menuItems.add(accountItem);

        adapter.notifyDataSetChanged();
    }

    @Override
    protected void setupPrimaryButton() {
        AppProperties appProperties = AppProperties.getInstance();
        Bitmap mainContentIcon = (Bitmap) appProperties.getImage("icons/phone/mainContent_phone.png").getImage();

        primaryButton.setImageBitmap(mainContentIcon);
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the whole right menu, whereas the submenu pages call hideSubMenu to pop
                // only themselves.
                closeRightMenu();
            }
        });
    }

    @Override
    protected void setupSecondaryButton() {
        secondaryButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected String getTitle() {
        return Localizer.getCommon().get("label.portal");
    }

    /**
     * Publishes a request to switch the selected view to "settingsFragment" with hide set to true.
     * What that does is decided by the listeners of "changeSelectedView".
     */
    private void selectSettingsView() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("view", "settingsFragment");
        params.put("hide", true);
        eventBroker.publish("changeSelectedView", params);
    }
}
