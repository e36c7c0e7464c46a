/*
 * Hosts an in-app web browser made of a URL field, navigation buttons and a WebView driven through
 * a WebViewController. onAttach takes the event bus from the host activity. onCreate then inflates
 * the view tree and builds the controller, and onCreateView and onResume read that same rootView
 * afterwards. Typed input, the reload button, bus events and the starting page all pass through
 * loadRequest, which records the request, mirrors its URL into the field and picks a loading
 * strategy by URL prefix or suffix. The logo follows screen orientation, and onDestroy
 * unsubscribes the collected listeners.
 */
package ch.miretec.ilp.android.browser;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.miretec.ilp.android.app.R;
import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventBus;
import ch.miretec.ilp.android.base.event.EventBusProvider;
import ch.miretec.ilp.android.base.event.EventListener;
import ch.miretec.ilp.android.base.extensions.WebViewController;
import ch.miretec.ilp.android.base.helper.DialogHelper;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.browser.ImageResource;
import ch.miretec.ilp.base.browser.SystemInfo;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.base.text.SearchUrls;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.settings.AppState;
import ch.miretec.ilp.settings.ApplicationSettings;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class BrowserFragment extends Fragment
{
	private static Logger log = Logger.getLogger(BrowserFragment.class);
	
	/**
	 * Set only when the host activity implements EventBusProvider; otherwise it stays null, and
	 * subscribeToEvents just logs a warning.
	 */
	protected EventBus broker;
	/**
	 * Every listener made by subscribeToEvents is kept here so onDestroy can hand them to
	 * unsubscribeAll; a non-empty list also stops onCreateView from subscribing twice.
	 */
	protected List<EventListener> listeners = new ArrayList<EventListener>();
	
	private WebViewController webHelper;
	private EditText urlField;
	private UrlRequest currentRequest;
	private View rootView;
	
	/**
	 * Assigned only together with broker, so it is null for hosts without an event bus, and
	 * openExternal then does nothing.
	 */
	private Activity activity;
	
	@Override
    public void onAttach(Activity activity) 
	{
        super.onAttach(activity);
        if (activity instanceof EventBusProvider)
        {
        	broker = ((EventBusProvider) activity).getEventBus();
        	this.activity = activity;
        }

     }
	
    @Override
    public void onResume() 
    {
        super.onResume();

        ImageView logoImage = (ImageView) rootView.findViewById(R.id.logoImage);

        int orientation = getActivity().getResources().getConfiguration().orientation;

		// The check is skipped when the logo has no background drawable, so such a logo keeps
		// whatever visibility the layout gives it.
		if (logoImage != null && logoImage.getBackground() != null)
        {
            // Only orientations other than portrait and square, such as landscape, show the logo.
            if (orientation != Configuration.ORIENTATION_PORTRAIT && orientation != Configuration.ORIENTATION_SQUARE)
            	logoImage.setVisibility(View.VISIBLE);
            else
            	logoImage.setVisibility(View.GONE);
        }
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        if (inflater != null)
        {
        	// Inflated here with no parent instead of in onCreateView, so the WebView and
        	// controller already exist before any view callback; onCreateView returns this same
        	// view.
        	rootView = inflater.inflate(R.layout.main_browser, null, false);
        	
			WebView webView = (WebView) rootView.findViewById(R.id.webView);
	        // broker comes from onAttach and is passed on even when it is null.
	        webHelper = new WebViewController(webView, getActivity(), broker);
	        loadLogo();
		}
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        DisplayMetrics dm = getResources().getDisplayMetrics();
		float density = dm.density;

		RelativeLayout topBar = (RelativeLayout) rootView.findViewById(R.id.topBar);
		// Converts 5 dp to pixels, so at density 2.0 the bar gets 10 px of padding above and
		// below.
		int padding = (int) (density * 5);
		topBar.setPadding(0, padding, 0, padding);

		urlField = (EditText) rootView.findViewById(R.id.url);
        urlField.setOnEditorActionListener(new TextView.OnEditorActionListener() 
        {
 
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
            {
                // Done, Go and Next all submit the typed text; returning false still lets the
                // editor run its own action handling.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT)
                {
                	navigateToInput();
                }

                return false;
            }
        });

        webHelper.getWebView().getSettings().setJavaScriptEnabled(true);
        
        String initalURLString = "http://www.google.com";

        setupWebView(webHelper.getWebView());
        
        ImageView stopButton = (ImageView) rootView.findViewById(R.id.stopButton);
        stopButton.setImageBitmap((Bitmap) AppProperties.getInstance().getImage("icons/webpage/stop_off.png").getImage());
        stopButton.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View v)
			{
        		webHelper.stopLoading();
			}
        });
        
        ImageView backButton = (ImageView) rootView.findViewById(R.id.backTrackButton);
        backButton.setImageBitmap((Bitmap) AppProperties.getInstance().getImage("icons/webpage/arrow_backwards_off.png").getImage());
        backButton.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View v)
			{
        		if (webHelper.canGoBack())
        			webHelper.goBack();
			}
        });
        
        ImageView forwardButton = (ImageView) rootView.findViewById(R.id.forwardTrackButton);
        forwardButton.setImageBitmap((Bitmap) AppProperties.getInstance().getImage("icons/webpage/arrow_forwards_off.png").getImage());
        forwardButton.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View v)
			{
        		if (webHelper.canGoForward())
        			webHelper.goForward();
			}
        });
        
        ImageView goButton = (ImageView) rootView.findViewById(R.id.goButton);
        goButton.setImageBitmap((Bitmap) AppProperties.getInstance().getImage("icons/webpage/action_off.png").getImage());
        goButton.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View v)
			{
        		String url = urlField.getText().toString();
				// This button opens the typed text in an external app through openExternal, while
				// reload sends it to the in-app view through navigateToInput.
				openExternal(url);
			}
        });
        
        ImageView reloadButton = (ImageView) rootView.findViewById(R.id.reloadButton);
        reloadButton.setImageBitmap((Bitmap) AppProperties.getInstance().getImage("icons/common/reload_off.png").getImage());
        reloadButton.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View v)
			{
        		navigateToInput();
			}
        });

        // Guards against a second bus subscription if onCreateView runs again on the same
        // instance.
        if (listeners.isEmpty())
        	subscribeToEvents();
        
        try 
        {
        	URL url = null;
        	
			// A start string without an http or https scheme is treated as a local path resolved
			// by FileHelper, and the string is replaced so the warning below shows the resolved
			// form.
			if (!initalURLString.startsWith("http://") && !initalURLString.startsWith("https://"))
			{
				url = FileHelper.resolveUrl(initalURLString);
				initalURLString = url.toExternalForm();
			}
			else
			{
				url = new URL(initalURLString);
			}
            
            loadRequest(new UrlRequest(url));
		} 
        catch (Exception e) 
        {
        	// The query part is stripped before logging.
        	log.warn("Could not navigate to initalURLString: " + TextUtils.stripQuery(initalURLString));
		}

        return rootView;
    }

	protected void navigateToInput()
	{
		String orig = urlField.getText().toString();
		
	    try 
	    {
			if (orig.toLowerCase().startsWith("http://") || orig.toLowerCase().startsWith("https://"))
			{
				currentRequest = new UrlRequest(new URL(orig));
			}
			else if (orig.contains(".") && !orig.contains(" "))
			{
				orig = "http://" + orig;
				currentRequest = new UrlRequest(new URL(orig));
			}
			else
			{
				String language = AuthSettings.getInstance().getLanguage();
				currentRequest = SearchUrls.buildGoogleSearchUrl(orig, language);
			}

			loadRequest(currentRequest);
		}
	    catch (Exception e) 
	    {
	    	log.warn("Invalid url entered: " + orig);
		}
	    
	    hideKeyboard(getActivity(), rootView);
	}
	
	public static void hideKeyboard(Activity activity, View view) 
    {
        // The view must be attached to a window so that its window token is available.
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        
        if (inputMethodManager != null) 
        	inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }
	
	protected void setupWebView(WebView webView)
	{
		webView.setWebViewClient(new WebViewClient() 
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) 
			{
				// Pages whose URL starts with data:text leave the field showing the last address
				// it held.
				if (!url.startsWith("data:text"))
				{
					urlField.setText(url);
				}
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) 
			{
				// The app menu is cast to DialogHelper and receives the handler, so it decides
				// whether the load proceeds.
				DialogHelper menu = (DialogHelper) AppContext.getInstance().getMenu();
				menu.handleSslError(view, handler, error);
			}
		});
	}
	
	private void subscribeToEvents()
	{
		EventListener listener = new EventListener()
        {
			public void onEvent(Event event) 
			{
				if (event.getName().equals("loadWebPageRequest"))
				{
					// The request travels in the event under the key "urlRequest".
					UrlRequest urlRequest = (UrlRequest) event.getValue("urlRequest");
					
					loadRequest(urlRequest);
				}
			}
		};
		
		if (broker != null)
		{
			broker.subscribe("loadWebPageRequest", listener);
		}
		else
		{
			log.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
		}
		
		// Added even when broker is null, so the list becomes non-empty and later onCreateView
		// calls do not retry the subscription.
		listeners.add(listener);
	}
	
	protected void loadRequest(UrlRequest urlRequest) 
	{
		this.currentRequest = urlRequest;
		
		// The field is updated before the access check, so a blocked request still shows its
		// address.
		urlField.setText(urlRequest.getUrl().toString());
		
		// When external access is not allowed, every request, local ones included, shows the
		// no-connection page instead.
		if (SystemInfo.getInstance().isExternalAccessAllowed() == false)
		{
			loadHomePage();
			return;
		}
		
		try 
		{
			// Bundle and file URLs are read as text from the request's file, have their URL
			// references rewritten by AppUtils.resolveUrl, and are loaded as HTML against the
			// asset base URL.
			if (urlRequest.getUrl().toString().startsWith("http://bundle/") || urlRequest.getUrl().toString().startsWith("file:/"))
			{
				String pageStr = FileHelper.readFileText(urlRequest.getFile());
				pageStr = AppUtils.resolveUrl(pageStr);
				
				webHelper.loadHtmlWithAssetBaseUrl(pageStr, true);
			}
			else if (urlRequest.getUrl().toString().startsWith("platform:/"))
			{
				// platform:/ URLs are read through the URL itself rather than through a file.
				String pageStr = FileHelper.readUrlText(urlRequest.getUrl());
				pageStr = AppUtils.resolveUrl(pageStr);
				
				webHelper.loadHtmlWithAssetBaseUrl(pageStr, true);
			}
			else if (urlRequest.getUrl().toString().endsWith(".pdf"))
			{
				String pdfUrl = "https://drive.google.com/viewerng/viewer?embedded=true&url=" + urlRequest.getUrl().toString();
				webHelper.loadUrl(pdfUrl);
			}
			else
			{
				webHelper.loadUrl(urlRequest.getUrl().toString());
			}
		} 
		catch (Exception ex) 
		{
			// Failures are only logged, and the URL field keeps the new address.
			log.error("Could not load urlRequest: " + urlRequest);
		}
	}

	protected void loadHomePage() 
	{
		// The page to show comes from ApplicationSettings and is read from the bundle.
		String pageStr = FileHelper.readBundleText(ApplicationSettings.getInstance().getNoConnectionPage());
		String html = AppUtils.resolveUrl(pageStr);
		
		if (webHelper != null)
			webHelper.loadHtmlWithAssetBaseUrl(html, true);
	}
	
	protected void loadLogo()
	{
		ImageView imageView = (ImageView) rootView.findViewById(R.id.logoImage);
		
		// The logo image comes from the environment configuration; if either it or its bitmap is
		// missing, the layout's image stays.
		ImageResource image = AuthSettings.getInstance().getEnvironmentConfig();
		if (image != null)
		{
			Bitmap bimage = (Bitmap) image.getImage();
			if (imageView != null && bimage != null)
				imageView.setImageBitmap(bimage);
		}
	}
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// Checks the orientation of the screen
        ImageView logoImage = (ImageView) rootView.findViewById(R.id.logoImage);
        
        if (logoImage != null)
        {
            // The same orientation rule as onResume, but applied whether or not the logo has a
            // background.
            if (newConfig.orientation != Configuration.ORIENTATION_PORTRAIT && newConfig.orientation != Configuration.ORIENTATION_SQUARE)
            	logoImage.setVisibility(View.VISIBLE);
            else
            	logoImage.setVisibility(View.GONE);
        }
	}
	
	protected void openExternal(String url) 
	{
		if (url.isEmpty())
			return;
		
		if (!url.startsWith("http://") && !url.startsWith("https://"))
			url = "http://" + url;
		
		Intent intent;
		intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		
		if (activity != null)
		{
			// The activity is started from the Application context, which needs
			// FLAG_ACTIVITY_NEW_TASK.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.getApplication().startActivity(intent);
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if (broker != null)
		{
			// Listeners are removed from the bus and broker is dropped, so no later event reaches
			// this fragment; the list itself is kept.
			broker.unsubscribeAll(listeners);
			broker = null;
		}
	}
}
