/*
 * Builds a settings screen backed by the default shared preferences. When the view is created it
 * loads a preference XML and fills each category's titles, entries and current values from
 * ApplicationSettings, AuthSettings and the localizer. It also removes options that the license,
 * screen size, configuration properties or SIM state rule out. After setup, one shared-preference
 * listener routes each changed key into applyPreference, which writes the value back to the
 * matching settings singleton and refreshes the visible summary. Changing the linked cloud service
 * also runs updateCloudSync, which can reset the service to none, may start synchronization, and
 * publishes a "cloudSyncStateChanged" event on the activity's event bus.
 */
package ch.miretec.ilp.android.portal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.miretec.ilp.android.app.R;
import ch.miretec.ilp.android.base.AppUtils;
import ch.miretec.ilp.android.base.event.EventBus;
import ch.miretec.ilp.android.base.event.EventBusProvider;
import ch.miretec.ilp.android.base.helper.AndroidResourceHelper;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.AppUtils.EnvironmentType;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.app.UiListener;
import ch.miretec.ilp.base.cloud.CloudServiceType;
import ch.miretec.ilp.base.cloud.CloudServiceType.CloudServiceKind;
import ch.miretec.ilp.base.cloud.SharingService;
import ch.miretec.ilp.base.text.AbstractNotifier;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.book.authorization.LicenseManager;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.sync.CourseSynchronizer;
import ch.miretec.ilp.settings.ApplicationSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Fragment to configure the application settings.
 */
public class SettingsFragment extends PreferenceFragment implements UiListener {

    /**
     * Receives the warning for blank keys and the errors caught in applyPreference and
     * updateCloudSync.
     */
    private static Logger logger = Logger.getLogger(SettingsFragment.class);

    // Elements of the user interface
    private ListPreference processedPref;
    /**
     * Assigned by findPreference before the property check in setupEbookPreferences, so the field
     * refers to the preference even when it has been removed from the category; applyPreference
     * uses it to refresh the summary.
     */
    private ListPreference drawingEditorPref;
    /**
     * Assigned in setupSyncPreferences and removed from the category when AuthSettings reports no
     * cloud services.
     */
    private ListPreference cloudServicePref;
    /**
     * Kept so the "syncStrategy" branch of applyPreference can read the chosen value and entry
     * directly from the list.
     */
    private ListPreference syncStrategyPref;
    /**
     * Only assigned when the "internal" category exists; the password callback in applyPreference
     * updates its summary.
     */
    private ListPreference environmentPref;

    /**
     * Stays null unless the hosting activity implements EventBusProvider. updateCloudSync
     * publishes through it on every path, so changing the cloud service requires such an activity.
     */
    private EventBus notifier;
    /**
     * Created anew in onResume; all four UiListener callbacks work on this instance, so they
     * depend on onResume having run first.
     */
    private ProgressDialog progressDialog;

    /**
     * Held in a field so the same instance can be unregistered in onDestroy and detached briefly
     * while applyPreference writes the cloud service back.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    /**
     * Picks up the event bus as early as attachment, before onCreateView runs, so it is ready when
     * preference changes start arriving.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof EventBusProvider) {
            notifier = ((EventBusProvider) activity).getEventBus();
        }
    }

    /**
     * Order matters here. The listener is registered only after every setup method has run. The
     * setValue and setChecked calls made during setup persist into the same shared preferences,
     * and registering earlier would feed each of those writes back through applyPreference.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated layout is returned as the fragment's view, while the preference hierarchy
        // is added separately from the XML resource below.
        View view = inflater.inflate(R.layout.settings_body, null);

        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                applyPreference(prefs, key);
            }
        };

        // Must run before the setup methods, because their findPreference lookups only find keys
        // in the hierarchy loaded here.
        addPreferencesFromResource(R.xml.settings);

        setupEbookPreferences();
        setupSyncPreferences();
        setupProgramInfo();
        setupInternalPreferences();

        // Register the preference listener
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .registerOnSharedPreferenceChangeListener(preferenceListener);

        return view;
    }

    /**
     * Sets up the elements of the e-book settings
     */
    @SuppressWarnings("deprecation")
    protected void setupEbookPreferences() {
        // Nothing in the e-book section is configured when the XML has no "ebooks" category.
        PreferenceCategory category = (PreferenceCategory) findPreference("ebooks");
        if (category != null) {
            category.setTitle(Localizer.getCommon().get("ALL_EBOOKS_LABEL"));
            category.setSummary(Localizer.getCommon().get("ALL_EBOOKS_FOOTER"));

            // Add the option of switching to the simple UI
            String uiLabel = Localizer.getCommon().get("UI_SIMPLE");
            // The switch's checked state mirrors ApplicationSettings rather than the stored
            // preference, so the two agree as soon as the screen opens.
            SwitchPreference simpleUiPref = (SwitchPreference) findPreference("simpleUI");
            if (simpleUiPref != null) {
                simpleUiPref.setTitle(uiLabel);
                simpleUiPref.setChecked(ApplicationSettings.getInstance().isSimpleUi());
            }

            // If the simple user interface is not allowed or on small screens,
            // remove the option
            if ((category != null && !CourseAccess.isFeatureEnabled(LicenseManager.FeatureAccess.FEATURE_ACCESS_SIMPLE_UI))
                    || AppUtils.isSmallScreen(getActivity())) {
                // The switch is taken out when the license lacks the simple-UI feature or AppUtils
                // reports a small screen.
                category.removePreference(simpleUiPref);
            }

            // The "processed" option has three possible values:
            // "manually only", "navigate to next topic" or "open topic".
            processedPref = (ListPreference) findPreference("processed");
            // Unlike the switches, this list has no null check, so the XML must define a
            // "processed" list preference.
            processedPref.setTitle(Localizer.getCommon().get("EBOOK_PROCESSED_TITLE"));
            processedPref.setDialogTitle(Localizer.getCommon().get("EBOOK_PROCESSED_TITLE"));
            // The untranslated keys become the stored entry values and their translations become
            // the displayed entries. Both lists are built in the same order so that index i
            // matches: a stored "EBOOK_PROCESSED_OPEN_TOPIC" is shown as the localized text at
            // index 2.
            List<String> processedValueDb = new ArrayList<String>();
            processedValueDb.add("EBOOK_PROCESSED_MANUALLY_ONLY");
            processedValueDb.add("EBOOK_PROCESSED_NAVIGATE_NEXT_TOPIC");
            processedValueDb.add("EBOOK_PROCESSED_OPEN_TOPIC");
            CharSequence[] processedValuesDb = processedValueDb.toArray(new CharSequence[processedValueDb.size()]);
            List<String> processedValuesLocal = new ArrayList<String>();
            processedValuesLocal.add(Localizer.getCommon().get(processedValueDb.get(0)));
            processedValuesLocal.add(Localizer.getCommon().get(processedValueDb.get(1)));
            processedValuesLocal.add(Localizer.getCommon().get(processedValueDb.get(2)));
            CharSequence[] processedEntries = processedValuesLocal.toArray(new CharSequence[processedValuesLocal.size()]);
            processedPref.setEntries(processedEntries);
            processedPref.setEntryValues(processedValuesDb);
            // The summary passes the stored key through the localizer, so it shows the same text
            // as the selected entry.
            processedPref.setValue(ApplicationSettings.getInstance().getProcessedTopicAction());
            processedPref.setSummary(
                    Localizer.getCommon().get(ApplicationSettings.getInstance().getProcessedTopicAction()));

            // Option on whether to navigate with swipe gestures or not
            String navigateSwipeLabel = Localizer.getCommon().get("EBOOK_NAVIGATE_SWIPE");
            // This block and the two after it follow one pattern: the switch is skipped if the XML
            // lacks it; otherwise it gets a localized title and its checked state from
            // ApplicationSettings.
            SwitchPreference navigateSwipePref = (SwitchPreference) findPreference("navigateSwipe");
            if (navigateSwipePref != null) {
                navigateSwipePref.setTitle(navigateSwipeLabel);
                navigateSwipePref.setChecked(ApplicationSettings.getInstance().isSwipeNavigation());
            }

            // Option on whether page numbers shall be shown or not
            String pageNumbersLabel = Localizer.getCommon().get("EBOOK_PAGE_NUMBERS_LABEL");
            SwitchPreference pageNumbersPref = (SwitchPreference) findPreference("showPageNumber");
            if (pageNumbersPref != null) {
                pageNumbersPref.setTitle(pageNumbersLabel);
                pageNumbersPref.setChecked(ApplicationSettings.getInstance().isPageNumbersShown());
            }

            // Option on whether to highlight on swipe navigation or not
            String highlightSwipeLabel = Localizer.getCommon().get("EBOOK_HIGHLIGHT_LABEL");
            SwitchPreference highlightSwipePref = (SwitchPreference) findPreference("highlightSwipe");
            if (highlightSwipePref != null) {
                highlightSwipePref.setTitle(highlightSwipeLabel);
                highlightSwipePref.setChecked(ApplicationSettings.getInstance().isSwipeHighlight());
            }

            // Options for the exercise drawing editor and the direct annotation mode
            drawingEditorPref = (ListPreference) findPreference("drawingEditor");

            // The drawing editor list and the direct annotation switch go together. Both are
            // configured only when both exist and the property "ILPView.settings.draw.editor" is
            // true (default false); otherwise both are removed.
            SwitchPreference directAnnotationPref = (SwitchPreference) findPreference("directAnnotationMode");
            if (drawingEditorPref != null && directAnnotationPref != null
                    && AppProperties.getInstance().getBoolean("ILPView.settings.draw.editor", false)) {

                String editorLabel = Localizer.getCommon().get("EBOOK_EXERCISE_DRAW_EDITOR_LABEL");
                drawingEditorPref.setTitle(editorLabel);
                drawingEditorPref.setDialogTitle(editorLabel);

                // Creates a list of possible alternative editors and stores them in a fixed order
                // used as key (and later also as value).
                List<String> allValueDb = new ArrayList<String>();
                // Values are added in a fixed order: sketchpad and SVG only when their properties
                // are on, and the standard editor always last. With both flags on there are three
                // values; with both off, only the standard editor remains.
                if (AppProperties.getInstance().getBoolean("ILPView.settings.draw.editor.sketchpad")) {
                    allValueDb.add("EBOOK_EXERCISE_DRAW_EDITOR_SKETCHPAD");
                }
                if (AppProperties.getInstance().getBoolean("ILPView.settings.draw.editor.svgedit")) {
                    allValueDb.add("EBOOK_EXERCISE_DRAW_EDITOR_SVG");
                }
                allValueDb.add("EBOOK_EXERCISE_DRAW_EDITOR_STANDARD");
                CharSequence[] editorValuesDb = allValueDb.toArray(new CharSequence[allValueDb.size()]);

                // Now the localized display array
                List<String> allValuesLocal = new ArrayList<String>();
                // The localized list repeats the same property checks in the same order, so each
                // displayed entry stays at the index of its stored key.
                if (AppProperties.getInstance().getBoolean("ILPView.settings.draw.editor.sketchpad")) {
                    allValuesLocal.add(Localizer.getCommon().get("EBOOK_EXERCISE_DRAW_EDITOR_SKETCHPAD"));
                }
                if (AppProperties.getInstance().getBoolean("ILPView.settings.draw.editor.svgedit")) {
                    allValuesLocal.add(Localizer.getCommon().get("EBOOK_EXERCISE_DRAW_EDITOR_SVG"));
                }
                allValuesLocal.add(Localizer.getCommon().get("EBOOK_EXERCISE_DRAW_EDITOR_STANDARD"));
                CharSequence[] editorValuesLocal = allValuesLocal.toArray(new CharSequence[allValuesLocal.size()]);

                drawingEditorPref.setEntries(editorValuesLocal);
                drawingEditorPref.setEntryValues(editorValuesDb);
                // The current editor key from ApplicationSettings selects the row, and its
                // translation becomes the summary.
                drawingEditorPref.setValue(ApplicationSettings.getInstance().getExerciseDrawEditor());
                drawingEditorPref.setSummary(
                        Localizer.getCommon().get(ApplicationSettings.getInstance().getExerciseDrawEditor()));

                // Option to use the exercise direct annotation mode or not
                directAnnotationPref.setTitle(Localizer.getCommon().get("label.settings.direct.image.annotation"));
                directAnnotationPref.setChecked(ApplicationSettings.getInstance().isDirectImageAnnotation());

            } else {
                // The removal covers both preferences whenever either one is missing or the
                // property is off.
                category.removePreference(directAnnotationPref);
                category.removePreference(drawingEditorPref);
            }

            // Option on whether media element shall be downloaded or not
            String downloadMediaLabel = Localizer.getCommon().get("EBOOK_DOWNLOAD_MEDIA");
            // Download-media switch: localized title, checked state from ApplicationSettings,
            // skipped if absent.
            SwitchPreference downloadMediaPref = (SwitchPreference) findPreference("downloadMedia");
            if (downloadMediaPref != null) {
                downloadMediaPref.setTitle(downloadMediaLabel);
                downloadMediaPref.setChecked(ApplicationSettings.getInstance().isDownloadMedia());
            }

            // Option on whether licenses shall be registered automatically or not
            SwitchPreference autoRegisterPref = (SwitchPreference) findPreference("autoRegisterLicenses");
            // Only the checked state is set here, taken from AuthSettings; the title is whatever
            // the XML provides.
            if (autoRegisterPref != null) {
                autoRegisterPref.setChecked(AuthSettings.getInstance().isAutoRegister());
            }

        }
    }

    /**
     * Sets up the elements of the program information
     */
    @SuppressWarnings("deprecation")
    protected void setupProgramInfo() {
        // Fills a read-only information section: each entry shows a localized title and a value
        // from ProgramInfo as its summary, and is skipped when its key is absent.
        PreferenceCategory infoCategory = (PreferenceCategory) findPreference("programInfo");
        if (infoCategory != null) {
            infoCategory.setTitle(Localizer.getCommon().get("ALL_PROGRAM_LABEL"));
            infoCategory.setSummary(Localizer.getCommon().get("ALL_PROGRAM_FOOTER"));

            // Some information like the version and the installation date
            Preference versionPref = findPreference("applicationVersion");
            if (versionPref != null) {
                versionPref.setTitle(Localizer.getCommon().get("PROGRAM_VERSION"));
                // The version string is shown as the summary, so it appears without opening a
                // dialog.
                versionPref.setSummary(ProgramInfo.getProgramVersion());
            }
            Preference datePref = findPreference("date");
            if (datePref != null) {
                datePref.setTitle(Localizer.getCommon().get("PROGRAM_INSTALLATION_DATE"));
                // The first installation date from ProgramInfo is shown the same way.
                datePref.setSummary(ProgramInfo.getFirstInstallationDate());
            }
        }
    }

    /**
     * Sets up the internal elements like the environment type
     */
    @SuppressWarnings("deprecation")
    protected void setupInternalPreferences() {
        // The environment list is configured only when the XML contains the "internal" category.
        PreferenceCategory internalCategory = (PreferenceCategory) findPreference("internal");
        if (internalCategory != null) {
            environmentPref = (ListPreference) findPreference("environment");
            internalCategory.setTitle(Localizer.getCommon().get("label.settings.intern"));
            environmentPref.setTitle(Localizer.getCommon().get("label.settings.env.type"));

            EnvironmentType type = AuthSettings.getInstance().getEnvironmentType();
            // The summary shows the human-readable label of the environment type currently stored
            // in AuthSettings.
            environmentPref.setSummary(type.getLabel());

            // Stored values are the enum names and displayed entries are their labels, both in the
            // order release, debug, test. For example, a stored debug type selects the value
            // "ENVIRONMENT_TYPE_DEBUG", whose label sits at index 1.
            List<String> environmentValues = new ArrayList<String>();
            environmentValues.add(EnvironmentType.ENVIRONMENT_TYPE_RELEASE.name());
            environmentValues.add(EnvironmentType.ENVIRONMENT_TYPE_DEBUG.name());
            environmentValues.add(EnvironmentType.ENVIRONMENT_TYPE_TEST.name());

            List<String> environmentEntries = new ArrayList<String>();
            environmentEntries.add(EnvironmentType.ENVIRONMENT_TYPE_RELEASE.getLabel());
            environmentEntries.add(EnvironmentType.ENVIRONMENT_TYPE_DEBUG.getLabel());
            environmentEntries.add(EnvironmentType.ENVIRONMENT_TYPE_TEST.getLabel());

            environmentPref.setEntryValues(environmentValues.toArray(new CharSequence[environmentValues.size()]));
            environmentPref.setEntries(environmentEntries.toArray(new CharSequence[environmentEntries.size()]));
            environmentPref.setValue(AuthSettings.getInstance().getEnvironmentType().name());
        }
    }

    /**
     * Sets up the elements of the synchronization settings
     */
    @SuppressWarnings("deprecation")
    protected void setupSyncPreferences() {
        // Configures the synchronization section only if the XML has a "synchronize" category.
        PreferenceCategory category = (PreferenceCategory) findPreference("synchronize");
        if (category != null) {
            category.setTitle(Localizer.getCommon().get("ALL_CLOUD_LABEL"));
            category.setSummary(Localizer.getCommon().get("ALL_CLOUD_FOOTER"));

            // This single flag chooses the second sync strategy option and decides whether the
            // cloud service list and mobile switch stay.
            final boolean hasCloudServices = AuthSettings.getInstance().hasCloudServices();

            cloudServicePref = (ListPreference) findPreference("syncCloudService");
            final SwitchPreference mobileSyncPref = (SwitchPreference) findPreference("syncMobile");
            SwitchPreference syncMediaPref = (SwitchPreference) findPreference("syncMedia");
            // The media sync switch takes only its checked state from AuthSettings.
            if (syncMediaPref != null) {
                syncMediaPref.setChecked(AuthSettings.getInstance().isCloudSyncMedia());
            }


            syncStrategyPref = (ListPreference) findPreference("syncStrategy");

            // There are always exactly two strategies: "on leave" first, then "manually" when
            // cloud services exist or "never" otherwise. Without cloud services the values are
            // ON_LEAVE and NEVER.
            List<String> values = new ArrayList<String>();
            values.add("EBOOK_SYNCHRONIZE_ON_LEAVE");
            if (hasCloudServices) {
                values.add("EBOOK_SYNCHRONIZE_MANUALLY");
            } else {
                values.add("EBOOK_SYNCHRONIZE_NEVER");
            }

            List<String> valuesLocale = new ArrayList<String>();
            valuesLocale.add(Localizer.getCommon().get("EBOOK_SYNCHRONIZE_ON_LEAVE"));
            if (hasCloudServices) {
                valuesLocale.add(Localizer.getCommon().get("EBOOK_SYNCHRONIZE_MANUALLY"));
            } else {
                valuesLocale.add(Localizer.getCommon().get("EBOOK_SYNCHRONIZE_NEVER"));
            }

            String processedLabel = Localizer.getCommon().get("EBOOK_DATASYNCH_SYNCHRONIZE_LABEL");
            syncStrategyPref.setTitle(processedLabel);
            // Both arrays have the same two elements, so sizing the entries array from values is
            // equivalent.
            syncStrategyPref.setEntries(valuesLocale.toArray(new CharSequence[values.size()]));
            syncStrategyPref.setEntryValues(values.toArray(new CharSequence[values.size()]));
            // The stored strategy key selects the row, and the summary is that key localized.
            syncStrategyPref.setValue(AuthSettings.getInstance().getEbookSynchronize());
            syncStrategyPref.setSummary(Localizer.getCommon().get(AuthSettings.getInstance().getEbookSynchronize()));


            // Configuration of the linked services
            if (hasCloudServices) {
                cloudServicePref.setTitle(Localizer.getCommon().get("CLOUD_SERVICES"));

                List<String> loginValues = new ArrayList<String>();
                List<String> loginValuesLocale = new ArrayList<String>();

                // Each service kind contributes its enum name as the stored value and its display
                // name as the entry, in the order AuthSettings returns them.
                List<CloudServiceKind> services = AuthSettings.getInstance().getCloudServices(true);
                for (CloudServiceKind kind : services) {
                    loginValues.add(kind.name());
                    loginValuesLocale.add(kind.getDisplayName());
                }

                CloudServiceKind defaultService = AuthSettings.getInstance().getLinkedCloudService();
                cloudServicePref.setEntries(loginValuesLocale.toArray(new CharSequence[loginValuesLocale.size()]));
                cloudServicePref.setEntryValues(loginValues.toArray(new CharSequence[loginValues.size()]));
                // Calls name() on the linked service, so AuthSettings must return a non-null kind
                // here; no exception handler surrounds this path.
                cloudServicePref.setValue(defaultService.name());
                cloudServicePref.setSummary(defaultService.getDisplayName());

                // Option on whether to synchronize on mobile networks; only kept with a ready SIM card
                mobileSyncPref.setTitle(Localizer.getCommon().get("CLOUD_SYNC_3G"));
                mobileSyncPref.setChecked(AuthSettings.getInstance().isCloudSync3g());
                // The mobile-network switch stays enabled and visible only when the SIM state is
                // READY; in any other state it is disabled and removed from the category.
                TelephonyManager tManager =
                        (TelephonyManager) getActivity().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                if (tManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    mobileSyncPref.setEnabled(true);
                } else {
                    mobileSyncPref.setEnabled(false);
                    category.removePreference(mobileSyncPref);
                }
            } else {
                // Without cloud services the service list is removed, and only the strategy list
                // and media switch remain configured by this method.
                category.removePreference(cloudServicePref);
            }
        }

    }
    /**
     * Applies a changed shared preference to the settings.
     */
    private void applyPreference(SharedPreferences prefs, String key) {
        // Each key is tested in a separate if. Since the keys are distinct strings, at most one
        // branch runs. Any exception from a branch is caught at the end and logged, so it never
        // reaches the shared-preference dispatch.
        try {
            // A blank key is logged and ignored before any branch is tested.
            if (StringUtils.isBlank(key)) {
                logger.warn("Empty key in setValues");
                return;
            }

            // Configuration of whether to show the simple UI or not
            if (key.equals("simpleUI")) {
                // The new value is saved at once. A restart prompt follows: confirming exits the
                // app, and cancelling writes the opposite value back to ApplicationSettings only,
                // leaving the shared preference as it is.
                final boolean enabled = prefs.getBoolean(key, false);
                ApplicationSettings.getInstance().setSimpleUi(enabled);

                // Ask for a restart; on the negative callback the change is reverted
                AppContext.getInstance().getMenu().showWithCallback("message.preferences.restart", new AbstractNotifier.Callback() {
                    @Override
                    public void onConfirm() {
                        AppUtils.exitApp();
                    }

                    @Override
                    public void onCancel() {
                        ApplicationSettings.getInstance().setSimpleUi(!enabled);
                    }
                });
            }

            // Configuration of "processed"
            if (key.equals("processed")) {
                // A missing value reads as "". The summary is re-read from ApplicationSettings
                // after the write, so it shows what the settings now hold.
                String markTopicRead = prefs.getString(key, "");
                ApplicationSettings.getInstance().setProcessedTopicAction(markTopicRead);
                processedPref.setSummary(
                        Localizer.getCommon().get(ApplicationSettings.getInstance().getProcessedTopicAction()));
            }

            // Option on which drawing editor to use for exercises
            if (key.equals("drawingEditor")) {
                // Same pattern as "processed": save the key, then show its translation as the
                // summary.
                String editor = prefs.getString(key, "");
                ApplicationSettings.getInstance().setExerciseDrawEditor(editor);
                drawingEditorPref.setSummary(
                        Localizer.getCommon().get(ApplicationSettings.getInstance().getExerciseDrawEditor()));
            }

            // Option to use the exercise direct annotation mode or not
            if (key.equals("directAnnotationMode")) {
                // This and the boolean branches below copy the switch state, with false as the
                // default, into the matching ApplicationSettings or AuthSettings setter.
                boolean directAnnotation = prefs.getBoolean(key, false);
                ApplicationSettings.getInstance().setDirectImageAnnotation(directAnnotation);
            }

            // Option on whether to navigate with swipe gestures or not
            if (key.equals("navigateSwipe")) {
                Boolean navigateSwipe = prefs.getBoolean(key, false);
                ApplicationSettings.getInstance().setSwipeNavigation(navigateSwipe);
            }

            // Option on whether to highlight on swipe navigation or not
            if (key.equals("highlightSwipe")) {
                Boolean highlightingOnSwipeNavigation = prefs.getBoolean(key, false);
                ApplicationSettings.getInstance().setSwipeHighlight(highlightingOnSwipeNavigation);
            }

            // Option on whether page numbers shall be shown or not
            if (key.equals("showPageNumber")) {
                Boolean showPageNumbers = prefs.getBoolean(key, false);
                ApplicationSettings.getInstance().setPageNumbersShown(showPageNumbers);
            }


            // Option on when to synchronize the e-books
            if (key.equals("syncStrategy")) {
                // The value comes from the ListPreference itself, not from prefs. The first
                // summary shows the raw entry; after saving, it is replaced by the localized
                // stored key. String.valueOf turns a null value into "null".
                syncStrategyPref.setSummary(syncStrategyPref.getEntry());
                AuthSettings.getInstance().setEbookSynchronize(String.valueOf(syncStrategyPref.getValue()));
                syncStrategyPref.setSummary(Localizer.getCommon().get(AuthSettings.getInstance().getEbookSynchronize()));
            }


            // Option on which is the default cloud service
            if (key.equals("syncCloudService")) {
                // The summary first shows the chosen entry; it is overwritten at the end of this
                // branch with the service that actually ends up linked.
                String entryValue = (String) cloudServicePref.getEntry();
                cloudServicePref.setSummary(entryValue);

                // Works because the stored values are enum names from setupSyncPreferences; any
                // other string would throw IllegalArgumentException, which the outer catch logs.
                CloudServiceKind cloudType = CloudServiceKind.valueOf(cloudServicePref.getValue());
                // Check if a cloud synchronization can be allowed at all
                List<String> errorKeys = new ArrayList<String>();
                // checkCloudAllowed fills errorKeys. On refusal the link is set to none, and only
                // the first error key is shown, with a localized OK label.
                boolean allowed = CourseAccess.checkCloudAllowed(cloudType, errorKeys);
                if (!allowed) {
                    // Reset to "no cloud"
                    AuthSettings.getInstance().setLinkedCloudService(CloudServiceKind.CLOUD_SERVICE_NONE);
                    if (errorKeys.size() > 0) {
                        String messageKey = errorKeys.get(0);
                        AppContext.getInstance().getMenu().showMessage(messageKey,
                                new Object[]{Localizer.getCommon().get("label.ok")});
                    }
                } else {
                    // The chosen kind is linked only after the access check passes; the steps that
                    // follow always run, whichever branch was taken.
                    AuthSettings.getInstance().setLinkedCloudService(cloudType);
                }
                // Update cloud connection
                updateCloudSync();

                // Reinitialize SharingService
                SharingService.getInstance().initialize();

                // The list shows the stored service, which the checks above may have reset to
                // none; this change is not applied again.
                CloudServiceKind linkedService = AuthSettings.getInstance().getLinkedCloudService();
                // setValue persists to these same preferences, so with the listener attached it
                // would fire "syncCloudService" again. That would rerun the access check,
                // updateCloudSync and the sharing service initialization for the reset value.
                prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
                cloudServicePref.setValue(linkedService.name());
                prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
                // The final summary comes from AuthSettings, so a refused or reset service reads
                // as none.
                cloudServicePref.setSummary(linkedService.getDisplayName());
            }

            // Option on whether media element shall be downloaded or not
            if (key.equals("downloadMedia")) {
                Boolean saveMediaElements = prefs.getBoolean(key, false);
                ApplicationSettings.getInstance().setDownloadMedia(saveMediaElements);
            }


            // Option on whether the media elements may be synchronized to the cloud or not
            if (key.equals("syncMedia")) {
                // This and the next switch write to AuthSettings instead of ApplicationSettings.
                Boolean cloudSyncMedia = prefs.getBoolean(key, false);
                AuthSettings.getInstance().setCloudSyncMedia(cloudSyncMedia);
            }

            // Option on whether to allow the use of cloud services on 3G or not
            if (key.equals("syncMobile")) {
                Boolean mobileSync = prefs.getBoolean(key, false);
                AuthSettings.getInstance().setCloudSync3g(mobileSync);
            }

            // Option on whether content shall be encrypted when it is sent to the cloud
            if (key.equals("syncEncrypted")) {
                boolean cloudEncryptMedia = prefs.getBoolean(key, false);
                AuthSettings.getInstance().setCloudEncryptMedia(cloudEncryptMedia);
            }

            // Option on whether licenses shall be registered automatically or not
            if (key.equals("autoRegisterLicenses")) {
                Boolean autoRegister = prefs.getBoolean(key, false);
                AuthSettings.getInstance().setAutoRegister(autoRegister);
            }

            // Option to switch to debugging environment or back
            if (key.equals("environment")) {
                // If the key is missing, the current environment name is used as the default. The
                // chosen name goes to guardWithPassword, and rejection does nothing here.
                final String defaultEnvironment = AuthSettings.getInstance().getEnvironmentType().name();
                final String environment = prefs.getString(key, defaultEnvironment);
                AndroidResourceHelper.guardWithPassword(getActivity(), environment,
                        new AndroidResourceHelper.PasswordCallback() {
                            @Override
                            public void onRejected() {
                            }

                            @Override
                            public void onAccepted() {
                                // Update the summary
                                EnvironmentType type = AuthSettings.getInstance().getEnvironmentType();
                                // The summary is read back from AuthSettings rather than taken
                                // from the chosen value, so it shows whatever environment is
                                // stored after acceptance.
                                environmentPref.setSummary(type.getLabel());
                            }
                        });
            }
        } catch (Exception ex) {
            // Covers every branch above, including the enum conversion and updateCloudSync.
            logger.error("Could not set values: ", ex);
        }
    }

    /**
     * Reset the cloud sync state.
     *
     */
    private void updateCloudSync() {
        // Each branch ends with one publish of "cloudSyncStateChanged". The event map carries a
        // "state" entry only when the network is unavailable; otherwise it is empty.
        Map<String, Object> eventData = new HashMap<String, Object>();

        // Check if the user is still logged in.
        // If not, inform the user about the logout and of having turned off the cloud synchronization.
        if (!AuthSettings.getInstance().isLoggedIn()) {
            AppContext.getInstance().getMenu().showWarning(
                    Localizer.getCommon().get("message.cloud.connection.refuse.not.logged.in"),
                    new Object[]{Localizer.getCommon().get("label.ok")});
            // Disable the cloud.
            AuthSettings.getInstance().setLinkedCloudService(CloudServiceKind.CLOUD_SERVICE_NONE);
            notifier.publish("cloudSyncStateChanged", eventData);
            return;
        }

        // In addition, also check here if the user may still use one of the cloud services.
        // If not, inform the user that he may no longer use cloud services.
        // In addition, inform the user with an additional message and change the cloud settings off.
        try {
            CloudServiceKind cloudService = AuthSettings.getInstance().getLinkedCloudService();
            // In a non-demo session, any linked service other than none leads to the "not allowed"
            // message, a reset to none and an early publish; only a demo session or no linked
            // service continues to the network step.
            if ((cloudService != CloudServiceKind.CLOUD_SERVICE_NONE)
                    && (!BookSession.getInstance().isDemo())) {
                // Inform user about the missing permission / that he may not use the cloud
                // and change the cloud settings to "none cloud".
                AppContext.getInstance().getMenu().showFormatted("message.cloud.user.notAllowed", new Object[0]);
                logger.warn("User may not use the cloud due to a restriction on a user property. Disabeling");
                AuthSettings.getInstance().setLinkedCloudService(CloudServiceKind.CLOUD_SERVICE_NONE);
                notifier.publish("cloudSyncStateChanged", eventData);
                return;
            }
        } catch (Exception e) {
            // A failure in this check is only logged, and the flow goes on to the network step.
            logger.error("Could not check for cloud.disallowed", e);
        }

        // With a network, the last-sync reset runs before startCloudSync; without one, a warning
        // is shown and the state NOCLOUD is put into the event.
        if (AppContext.getInstance().getFolders().isNetworkAvailable()) {
            // Now reset the last synchronization for all courses.
            CourseSynchronizer.getInstance().resetLastSyncForAllCourses();
            startCloudSync();
        } else {
            AppContext.getInstance().getMenu().showWarning(
                    Localizer.getCommon().get("message.network.notAvailable"),
                    new Object[]{Localizer.getCommon().get("label.ok")});
            // Set state to no cloud
            eventData.put("state", CloudServiceType.ConnectionState.CLOUD_STATE_NOCLOUD);
        }
        // Now inform about the new cloud state.
        notifier.publish("cloudSyncStateChanged", eventData);
    }

    /**
     * Starts the cloud synchronization.
     */
    private void startCloudSync() {
        // The synchronization flag is enabled before the folders start and before synchronizeAll,
        // with both of its boolean arguments false.
        AppContext.getInstance().setSynchronizeEnabled(true);
        AppContext.getInstance().getFolders().start(getActivity());
        // Synchronize all courses
        CourseSynchronizer.getInstance().synchronizeAll(false, false);
    }

    /**
     * A new dialog is made on every resume; the earlier instance is replaced, not dismissed.
     */
    @Override
    public void onResume() {
        super.onResume();
        progressDialog = new ProgressDialog(getActivity());
    }

    /**
     * Unregisters the preference listener.
     */
    @Override
    public void onDestroy() {
        // Removes the same listener instance registered in onCreateView; getActivity must still
        // return the activity at this point.
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    /**
     * The float is truncated by the int cast, so 42.9 becomes 42. The update is posted so the
     * dialog is touched only on the UI thread.
     */
    @Override
    public void setProgress(final float progress) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setProgress((int)progress);
            }
        });
    }

    @Override
    public void showMessage(final String message) {
        // Posts the text to the dialog on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(message);
            }
        });

    }

    @Override
    public void reset() {
        // Shows the progress dialog created in onResume.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.show();
            }
        });
    }

    @Override
    public void onDone() {
        // Dismisses the dialog on the UI thread; a later reset shows the same instance again.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        });
    }
}
