/*
 * Shows the sharing screen in a web view with a row of four icon buttons, built on
 * BaseWebFragment's browser lifecycle. onCreateView builds the browser through createBrowser and
 * newWebPresenter, gets a sharing controller from the app factory bound to that presenter and this
 * fragment, installs the WebViewClient, subscribes to icon events and loads an empty page.
 * onViewCreated then asks the controller for the sharing page. Button taps and
 * "SharingIconSelected" events both reset every icon before highlighting one, so at most one shows
 * its active image. URL handling is handed to the controller through loadUrl.
 */
package ch.miretec.ilp.android.browser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import ch.miretec.ilp.android.app.R;
import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventBus;
import ch.miretec.ilp.android.base.event.EventListener;
import ch.miretec.ilp.android.base.extensions.WebViewController;
import ch.miretec.ilp.android.base.helper.DialogHelper;
import ch.miretec.ilp.android.base.ui.BaseWebFragment;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.browser.AnnotationBrowser;
import ch.miretec.ilp.base.browser.DefaultAnnotationBridge;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.exceptions.ILPException;
import ch.miretec.ilp.board.render.WebPage;
import ch.miretec.ilp.sharing.SharingController;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.settings.AppState;

import org.apache.log4j.Logger;

public class SharingBrowserFragment extends BaseWebFragment
{
	private static Logger log = Logger.getLogger(SharingBrowserFragment.class);

	/**
	 * Created in onCreateView; onViewCreated, the button handlers and loadUrl all need it to be
	 * set.
	 */
	private SharingController sharingController;
	
	private ImageButton transactionsButton;
	private ImageButton groupAdminButton;
	private ImageButton groupMemberButton;
	private ImageButton cloudButton;
	
	@Override
	protected ResourceStore createBrowser(WebView webView, Activity activity, EventBus broker) 
	{
		return newWebPresenter(webView, activity, broker);
	}
	
	@Override
	public Object createModel() 
	{
		return getSharingController();
	}

	@Override
	public ResourceStore getBrowser() 
	{
		return getWebPresenter();
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
		contentView = inflater.inflate(getLayoutId(), container, false);

		WebView webView = (WebView) contentView.findViewById(R.id.webView);
		// Must come before the controller is created, because the factory receives
		// getWebPresenter().
		initBrowser(webView);

		sharingController = AppState.getInstance().getFactory().createSharingController(getWebPresenter(), this);

		setupWebViewClient(webView);
		
		// Subscribes to icon-selection events on the inherited eventBus; with no bus it only logs
		// a warning.
		onContentReady();
		
		registerContextMenu(contentView, webView);

		initContent();
		
		// Loads an empty HTML document against the asset base URL before the controller shows the
		// sharing page in onViewCreated.
		this.getWebPresenter().loadHtmlWithAssetBaseUrl("", true);
		
		initButtons();
		
		// The bottom section of this layout is handed to the app-wide menu.
		AppContext.getInstance().getMenu().setContentView(contentView.findViewById(R.id.bottomSection));
		
        return contentView;
    }
	
	/**
	 * A subclass may swap the layout, but onCreateView and initButtons still look up webView,
	 * bottomSection and the four button ids in it.
	 */
	protected int getLayoutId()
	{
		return R.layout.sharing_browser;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// Runs after onCreateView, so the controller already exists.
		sharingController.showSharingPage();
		addKeyboardListener();
	}
	
	@Override
	protected void onContentReady() 
	{
		EventListener listener = new EventListener() 
		{
			@Override
			public void onEvent(Event event) 
			{
				// Events without a name are ignored.
				if (event.getName() == null)
					return;
				
				if (event.getName().equals("SharingIconSelected"))
				{
					String item = (String) event.getValue("item");
					
					// An item other than the four known names leaves every icon inactive.
					resetIcons();
					
					if (item.equals("cloud"))
						setCloudSelected(true);
					else if (item.equals("groupAdmin"))
						setGroupAdminSelected(true);
					else if (item.equals("groupMember"))
						setGroupMemberSelected(true);
					else if (item.equals("transactions"))
						setTransactionsSelected(true);
				}
			}
		};

		if (eventBus != null)
			eventBus.subscribe("SharingIconSelected", listener);
		else
			 log.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
	}
	
	protected void initButtons()
	{
		transactionsButton = (ImageButton) contentView.findViewById(R.id.transactionsButton);
		groupAdminButton = (ImageButton) contentView.findViewById(R.id.groupAdminButton);
		groupMemberButton = (ImageButton) contentView.findViewById(R.id.groupMemberButton);
		cloudButton = (ImageButton) contentView.findViewById(R.id.cloudButton);
		
		// The cloud button is wired in every case, but the else branch below hides it when sharing
		// is off.
		setCloudSelected(false);
		
		cloudButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				resetIcons();
				setCloudSelected(true);
				
				sharingController.showCloud();
			}
        });
		
		// Reads the boolean property "ILPBase.config.sharing", which defaults to false.
		if (AppProperties.getInstance().getBoolean("ILPBase.config.sharing", false) == true)
		{
			// With sharing on, transactions starts active and the other three start inactive.
			setTransactionsSelected(true);
			
			transactionsButton.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v)
				{
					resetIcons();
					setTransactionsSelected(true);
					
					sharingController.importTransactions();
				}
	        });
		
			setGroupAdminSelected(false);
			
			groupAdminButton.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v)
				{
					resetIcons();
					setGroupAdminSelected(true);
					
					sharingController.showGroupAdmin();
				}
	        });
		
			setGroupMemberSelected(false);
			
			groupMemberButton.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v)
				{
					resetIcons();
					setGroupMemberSelected(true);
					
					sharingController.showGroupMember();
				}
	        });
		}
		else // sharing not enabled
		{
			// With sharing off, all four buttons are hidden, cloud included.
			transactionsButton.setVisibility(View.GONE);
			groupAdminButton.setVisibility(View.GONE);
			groupMemberButton.setVisibility(View.GONE);
			cloudButton.setVisibility(View.GONE);
		}
	}
	
	private void setTransactionsSelected(boolean selected)
	{
		// Each setter looks up both images on every call and shows one; the null check covers
		// calls made before initButtons has found the button.
		if (transactionsButton != null)
		{
			Bitmap onImage = (Bitmap) AppProperties.getInstance().getImage("icons/sharing/transactions_active.png").getImage();
			Bitmap offImage = (Bitmap) AppProperties.getInstance().getImage("icons/sharing/transactions_inactive.png").getImage();
			
			Bitmap image = selected ? onImage : offImage;
			
			transactionsButton.setImageBitmap(image);
		}
	}
	
	private void setGroupAdminSelected(boolean selected)
	{
		if (groupAdminButton != null)
		{
			Bitmap onImage = (Bitmap) AppProperties.getInstance().getImage("icons/sharing/group_admin_active.png").getImage();
			Bitmap offImage = (Bitmap) AppProperties.getInstance().getImage("icons/sharing/group_admin_inactive.png").getImage();
			
			Bitmap image = selected ? onImage : offImage;
			
			groupAdminButton.setImageBitmap(image);
		}
	}
	
	private void setGroupMemberSelected(boolean selected)
	{
		if (groupMemberButton != null)
		{
			Bitmap onImage = (Bitmap) AppProperties.getInstance().getImage("icons/sharing/group_member_active.png").getImage();
			Bitmap offImage = (Bitmap) AppProperties.getInstance().getImage("icons/sharing/group_member_inactive.png").getImage();
			
			Bitmap image = selected ? onImage : offImage;
			
			groupMemberButton.setImageBitmap(image);
		}
	}
	
	private void setCloudSelected(boolean selected)
	{
		if (cloudButton != null)
		{
			Bitmap onImage = (Bitmap) AppProperties.getInstance().getImage("icons/sharing/cloud_active.png").getImage();
			Bitmap offImage = (Bitmap) AppProperties.getInstance().getImage("icons/sharing/cloud_inactive.png").getImage();
			
			Bitmap image = selected ? onImage : offImage;
			
			cloudButton.setImageBitmap(image);
		}
	}

	private void resetIcons()
	{
		setTransactionsSelected(false);
		setGroupAdminSelected(false);
		setGroupMemberSelected(false);
		setCloudSelected(false);
	}
	
	public AnnotationBrowser getWebPresenter()
	{
		return (AnnotationBrowser) super.getBrowser();
	}

	@Override
	protected void onPageLoaded() throws ILPException 
	{
		super.onPageLoaded();
	}
	
	protected AnnotationBrowser newWebPresenter(WebView webView, Activity activity, EventBus broker)
	{
		// getActivity() is used here, not the activity parameter.
		return new DefaultAnnotationBridge(new WebViewController(webView, getActivity(), broker));
	}

	@Override
	protected void setupWebViewClient(WebView webView) 
	{
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				// Both URL hooks delegate to methods of the base class.
				return SharingBrowserFragment.this.shouldOverrideUrl(view, url);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) 
			{
				return SharingBrowserFragment.this.interceptRequest(view, url);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) 
			{
				DialogHelper menu = (DialogHelper) AppContext.getInstance().getMenu();
				menu.handleSslError(view, handler, error);
			}
		});
	}
	
	@Override
	protected boolean loadUrl(UrlRequest pUrl)
	{
		// The controller decides how the URL is handled, and its result is returned to the base
		// class as the handled flag.
		boolean handled = sharingController.handleUrl(getWebPresenter(), pUrl, null);
		
		return handled;
	}

	@Override
	protected void initContent() 
	{
		// nothing
	}

	@Override
	protected boolean shouldLoadInternally() 
	{
		// Returning false keeps the base class from loading URLs by itself, so loading goes
		// through loadUrl and the controller.
		return false;
	}
	
	public WebPage getSharingController() 
	{
		// The controller is returned as a WebPage, and createModel hands it out as this fragment's
		// model.
		return sharingController;
	}
	
	@Override
	public void showNote(ILPNote annotation) 
	{
		// nothing
	}
	
	@Override
	public void reset() 
	{
		// nothing
	}
	
	@Override
	public boolean closeDialog() 
	{
		return false;
	}
}
