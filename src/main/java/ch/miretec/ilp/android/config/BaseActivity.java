/*
 * Provides an abstract full-screen activity that boots the application in the background and then
 * hands view building to subclasses. onCreate sets up the window and a process-wide crash handler,
 * then either asks for storage and camera permissions (API 23 and later) or starts initialization
 * at once; in the first case the permission callback starts it. startInit takes the main class and
 * config from the subclass and runs InitTask off the UI thread to initialize the app and fetch the
 * event bus; its onPostExecute leads through onAppInitialized to setupViews. onIssueSelected
 * switches the sidebar layout between presentation styles, and getEventBus restores a lost bus or
 * relaunches the process.
 */
package ch.miretec.ilp.android.config;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import ch.miretec.ilp.android.base.event.EventBus;
import ch.miretec.ilp.android.base.event.EventBusProvider;
import ch.miretec.ilp.android.base.event.EventListener;
import ch.miretec.ilp.android.browser.BrowserFragment;
import ch.miretec.ilp.android.browser.CourseTopicView;
import ch.miretec.ilp.android.browser.LmsFragment;
import ch.miretec.ilp.android.browser.SharingBrowserFragment;
import ch.miretec.ilp.android.browser.WebContentFragment;
import ch.miretec.ilp.android.phone.ItemActivity;
import ch.miretec.ilp.android.portal.PortalFragment;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.exceptions.BaseException;
import ch.miretec.ilp.base.exceptions.ILPException;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.navigation.AbstractNavigator;
import ch.miretec.ilp.settings.AppState;
import ch.miretec.ilp.settings.ApplicationSettings;
import ch.miretec.ilp.settings.ComponentFactory;
import ch.miretec.ilp.settings.UiConstants.PresentationStyle;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.log4j.Logger;

public abstract class BaseActivity extends Activity implements EventBusProvider
{
  /**
   * Static, so it is shared by every instance and reset by each onCreate.
   */
  static public long startTime;

  private static Logger logger = Logger.getLogger(BaseActivity.class);

  /**
   * Set on the InitTask worker thread, or lazily by getEventBus; cleared by releaseBroker.
   */
  protected EventBus broker;

  /**
   * Last style applied by onIssueSelected; it is null until then, so the first non-null style
   * always rebuilds the layout.
   */
  protected PresentationStyle presentationStyle;

  protected SidebarTabs navigator;

  protected Class<? extends ComponentFactory> mainClass;

  protected EncryptionConfig appConfig;

  /**
   * Passed in one call to the broker's unsubscribeAll when the broker is released.
   */
  protected List<EventListener> listeners = new ArrayList<EventListener>();

  /**
   * Decides whether onIssueSelected reads a style override or the issue's own presentationStyle
   * attribute.
   */
  protected boolean presented = false;

  /**
   * When false, dispatchTouchEvent swallows every touch before it reaches any view.
   */
  protected boolean touchEnabled = true;

  @Override protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Must run before setContentView, because Android rejects requestWindowFeature once content
    // has been added.
    setFullScreen();
    setContentView(ConfigResources.Layouts.main);

    startTime = System.currentTimeMillis();

    // Replaces the default handler for all threads: marks the crash in settings, logs, flushes
    // logs and exits with status 2.
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
    {
      @Override public void uncaughtException(Thread aThread, Throwable aThrowable)
      {
        ApplicationSettings.getInstance().setCrashOccurred(true);
        logger.error("Uncaught Exception, application will terminate: " + aThrowable.getMessage(), aThrowable);
        ProgramInfo.flushLogs();
        System.exit(2);
      }
    });

    // On API 23 and later initialization waits for onRequestPermissionsResult, which calls
    // startInit whatever was granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      // Must equal the case label in onRequestPermissionsResult.
      int permissionRequestCode = 8431813;
      String[] perms = { Manifest.permission.READ_EXTERNAL_STORAGE, //
          Manifest.permission.WRITE_EXTERNAL_STORAGE, //
          Manifest.permission.CAMERA };
      requestPermissions(perms, permissionRequestCode);
    }
    else
    {
      startInit();
    }
  }

  private void startInit()
  {
    // Both fields must be set before the task runs, because doInBackground reads them.
    mainClass = getMainClass();
    appConfig = createConfig();

    // doInBackground runs on a worker thread; onPostExecute runs back on the UI thread.
    // createContent below therefore runs while initialization may still be going.
    InitTask initTask = new InitTask();
    initTask.execute();

    Object layoutView = createContent();
    layoutView.toString();
  }

  /**
   * Runs on the UI thread after InitTask, even when initialization only logged an exception. The
   * clock skew check and startup finish come before setupViews.
   */
  protected void onAppInitialized()
  {
    ApplicationConfigurator.getInstance().checkClockSkew();
    ApplicationConfigurator.getInstance().finishStartup();

    setupViews();
  }

  public abstract void setupViews();

  protected void setFullScreen()
  {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
  }

  public void openActivity(Class< ? > anActivityClass, Bundle bundle)
  {
    openActivity(anActivityClass, bundle, null);
  }

  /**
   * Request code 1 routes the child's result to onActivityResult. Data and action are copied only
   * when a source intent is given.
   */
  public void openActivity(Class< ? > anActivityClass, Bundle bundle, Intent anIntent)
  {
    Intent intent = new Intent(this, anActivityClass);
    intent.setFlags(intent.getFlags());
    intent.putExtras(bundle);
    if (anIntent != null)
    {
      intent.setData(anIntent.getData());
      intent.setAction(anIntent.getAction());
    }
    logger.info("Starting activity " + getClass().getSimpleName());
    startActivityForResult(intent, 1);
  }

  @Override public boolean dispatchTouchEvent(MotionEvent aMotionEvent)
  {
    // Returning true marks the event consumed without dispatching it.
    return touchEnabled ? super.dispatchTouchEvent(aMotionEvent) : true;
  }

  public abstract EncryptionConfig createConfig();

  public abstract Object createContent();

  @Override protected void onStart()
  {
    super.onStart();
    // Each start turns synchronization off again.
    AppContext.getInstance().setSynchronizeEnabled(false);
  }

  /**
   * If a course is open, applies its issue's presentation style and navigates to it. Otherwise it
   * loads the app website. A malformed URL is only logged.
   */
  protected void reorderTabBar()
  {
    logger.info("Reorder tab bar");
    navigator.reorderTabs();
    ILPIssueDef issueDef = BookSession.getInstance().getIssue();

    if (BookSession.getInstance().getCourse() != null)
    {
      onIssueSelected(issueDef);
      AppState.getInstance().getEnvironment().navigateToIssueHolder(issueDef);
    }
    else
    {
      String webUrl = AuthSettings.getInstance().getAppWebsiteUrl();
      try
      {
        UrlRequest uiRequest = new UrlRequest(webUrl);
        AppState.getInstance().getEnvironment().executeRequest(uiRequest);
      }
      catch (MalformedURLException e)
      {
        logger.warn("Could not create app website url, reason: " + e);
      }
    }
  }

  /**
   * Does nothing in simple UI. Example: on the first call with an issue lacking the attribute, the
   * default TABBAR_MASTER_DETAIL differs from the null presentationStyle, so the sidebar is
   * rebuilt and shown. A later call with no override reuses presentationStyle, so nothing is
   * rebuilt. A null issue always means TABBAR_MASTER_DETAIL.
   */
  public void onIssueSelected(ILPIssueDef anIssue)
  {
    if (ApplicationSettings.getInstance().isSimpleUi())
    {
      return;
    }

    PresentationStyle pStyle;
    if (anIssue != null)
    {
      if (presented)
      {
        pStyle = AppState.getInstance().getPresentationStyleOverride(anIssue);
        if (pStyle == null)
        {
          pStyle = presentationStyle;
        }
      }
      else
      {
        String styleprop =
          anIssue.attributeOrPropertyStringForKey_defaultValue("presentationStyle", PresentationStyle.PRESENTATION_STYLE_TABBAR_MASTER_DETAIL.getValue());
        // If this yields null, no layout change happens below. presentationStyle is still set to
        // null, so the next non-null style rebuilds the layout.
        pStyle = PresentationStyle.fromValue(styleprop);
      }
    }
    else
    {
      pStyle = PresentationStyle.PRESENTATION_STYLE_TABBAR_MASTER_DETAIL;
    }

    if ((pStyle != null) && (pStyle != presentationStyle))
    {
      navigator.clearSidebar();
      // Clears the environment type before the layout is rebuilt. A style matching none of the
      // branches below leaves the sidebar cleared and not rebuilt.
      AppState.getInstance().setEnvironmentType((String) null);

      if (pStyle == PresentationStyle.PRESENTATION_STYLE_FULLSCREEN)
      {
        // Only reachable with a non-null issue, because a null issue maps to TABBAR_MASTER_DETAIL.
        showFullScreenIssue(anIssue);
      }
      else if ((pStyle == PresentationStyle.PRESENTATION_STYLE_TABBAR_MASTER_DETAIL) || (pStyle == PresentationStyle.PRESENTATION_STYLE_DETAIL))
      {
        // DETAIL shares this branch. MASTER_DETAIL builds the same sidebar but hides it.
        setMasterVisible(true);
      }
      else if (pStyle == PresentationStyle.PRESENTATION_STYLE_MASTER_DETAIL)
      {
        setMasterVisible(false);
      }
    }
    presented = true;
    presentationStyle = pStyle;
  }

  protected void setMasterVisible(boolean aBool)
  {
    // The sidebar is built in both cases; only its visibility differs.
    navigator.buildSidebar(PortalFragment.class, SplitViewFragment.class, BrowserFragment.class, WebContentFragment.class, SharingBrowserFragment.class, LmsFragment.class, this);
    ViewGroup sidebar = (ViewGroup) findViewById(ConfigResources.ViewIds.sidebar);
    if (aBool)
    {
      sidebar.setVisibility(View.VISIBLE);
    }
    else
    {
      sidebar.setVisibility(View.GONE);
    }
  }

  /**
   * If the portal fragment cannot be created, that is logged and the course tab is still added;
   * the sidebar ends up hidden either way.
   */
  protected void showFullScreenIssue(ILPIssueDef anIssue)
  {
    try
    {
      Fragment portal = PortalFragment.class.newInstance();
      navigator.addPortalTab(portal);
    }
    catch (Exception ex)
    {
      logger.error("Could not configure portal", ex);
    }
    navigator.addCourseTab(anIssue.getCourse(), new CourseTopicView(), this);

    ViewGroup sidebar = (ViewGroup) findViewById(ConfigResources.ViewIds.sidebar);
    sidebar.setVisibility(View.GONE);
  }

  /**
   * Callback with the same signature as the activity's own onIssueSelected.
   */
  public interface IssueListener
  {
    public void onIssueSelected(ILPIssueDef anIssue);
  }

  /**
   * Hook that does nothing by default.
   */
  protected void onPresentationReady()
  {
  }

  /**
   * Attaches this activity once per app state. The initialized flag is set only after
   * attachActivity returns, and failures are logged.
   */
  protected void checkForUpdates()
  {
    try
    {
      if (!AppState.getInstance().isInitialized())
      {
        ApplicationConfigurator.getInstance().attachActivity(this);
        AppState.getInstance().setInitialized(true);
      }
    }
    catch (Exception ex)
    {
      logger.error("Could not check for updates", ex);
    }
  }

  protected class InitTask extends AsyncTask<Void, Integer, Void>
  {
    @Override protected Void doInBackground(Void... params)
    {
      ApplicationConfigurator appConf = ApplicationConfigurator.getInstance();
      appConf.setActivity(BaseActivity.this);
      appConf.setDataDir(getApplicationContext());
      ApplicationSettings.getInstance().setUsingEmailClient(false);
      // Runs after the activity, data directory and email flag are set on the configurator.
      appConfig.configure(appConf);

      try
      {
        appConf.initialize(mainClass);
        // The environment is cast to ActivityNavigator. The broker is assigned here on the worker
        // thread.
        ActivityNavigator env = (ActivityNavigator) AppState.getInstance().getEnvironment();
        if (env != null)
        {
          broker = env.getMessenger();
          env.attachActivity(BaseActivity.this);
        }
        else
        {
          logger.error("Could not get event broker, view mediator is null");
        }
      }
      catch (ConfigurationException ex)
      {
        logger.error("ConfigurationException: " + ex);
      }
      catch (BaseException ex)
      {
        logger.error("ApplicationException: " + ex);
      }
      catch (ILPException ex)
      {
        logger.error("SystemException: " + ex);
      }
      return null;
    }

    @Override protected void onPostExecute(Void aResult)
    {
      logger.info("Start post execution");

      onAppInitialized();
    }
  }

  /**
   * Refetches a null broker from the environment. If there is no environment, it schedules a
   * relaunch 500 ms ahead with a task-clearing launch intent, then finishes and exits, so the
   * return is not reached.
   */
  @Override public EventBus getEventBus()
  {
    if (broker == null)
    {
      logger.warn("Event broker in activity is null, reinitializing event broker");
      AbstractNavigator env = AppState.getInstance().getEnvironment();
      if (env != null)
      {
        broker = ((ActivityNavigator) env).getMessenger();
      }
      else
      {
        System.out.println(
          "App is not initialized (Perhaps application was killed by Android OS). Try to restart and reinitializing application"
          );
        // schedule a relaunch of the app shortly after this process exits
        Context context = this;
        Intent alarmIntent =
          context.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
        alarmIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_ONE_SHOT lets the pending intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, alarmIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pendingIntent);
        finish();
        System.exit(2);
      }
    }
    return broker;
  }

  /**
   * After the broker is nulled, a second call does nothing, and getEventBus would fetch a new
   * broker.
   */
  protected void releaseBroker()
  {
    if (broker != null)
    {
      broker.unsubscribeAll(listeners);
      broker = null;
    }
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // Logs are flushed on every stop, not only on destroy.
    ProgramInfo.flushLogs();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // Any exception from the bootstrap start is logged as a warning and goes no further.
    releaseBroker();
    logger.info("<<< Application will be destroyed >>>");
    try
    {
      AppState.getInstance().getBootstrap().start();
    }
    catch (Exception ex)
    {
      logger.warn("could not release helpers, reason: ", ex);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only this request code is inspected, but every request code reaches startInit.
    switch (requestCode)
    {
    case 8431813:
    {
      // An empty result, as for a cancelled request, is logged and initialization still goes on.
      if (grantResults.length < 1)
      {
        logger.error("No permissions granted! App is almost useless");
      }
      else
      {
        // Android returns permissions and grantResults with equal length, so one index serves
        // both.
        for (int i = 0; i < permissions.length; i++)
        {
          if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
          {
            logger.error("Permission " + permissions[i] + " is not granted!!! This can cause heavy side effects");
          }
        }
      }
    }
    }
    startInit();
  }

  @Override
  public void onBackPressed()
  {
    // back navigation is disabled
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    logger.info("Activity finished: requestCode: " + requestCode + ", resultCode: " + resultCode);
    // A child that returns an "activity" extra opens ItemActivity with that value under "item".
    // Since that activity is also started for a result, items can chain.
    if ((data != null) && (data.getExtras() != null) && (data.getExtras().containsKey("activity")))
    {
      String item = data.getStringExtra("activity");
      Bundle bundle = new Bundle();
      bundle.putString("item", item);
      openActivity(ItemActivity.class, bundle);
    }
  }

  public abstract Class<? extends ComponentFactory> getMainClass();
}
