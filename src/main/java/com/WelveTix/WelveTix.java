/*
 * Builds an Android WebView inside an App Inventor arrangement and downloads files through the
 * system DownloadManager, reporting both through component events. CreateWebView or
 * CreateWebViewString must run first: they assign the shared addWebView and wvInterface fields
 * that every navigation, zoom, cache and property method uses, so any of those called earlier
 * fails on a null field. The WebViewClient set at creation turns each finished page load into an
 * OnPageFinished event carrying the content height. DownloadFile enqueues a request and starts a
 * polling thread that posts Downloading events to the UI thread and stores the latest figures in
 * shared fields. A single broadcast receiver later reports those stored figures with completed set
 * to true.
 */
package com.WelveTix;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.HVArrangement;

import java.io.File;

/**
 * Declared non-visible, so the component has no place of its own on screen; the WebView appears
 * only once it is added to the arrangement passed to a creation method.
 */
@DesignerComponent(version = WelveTix.VERSION,
description = "Create WebViewer. Set zoom and fit. Page from url or source string. Jane Doe - extensions.example ",
category = ComponentCategory.EXTENSION,
nonVisible = true,
iconName = "http://icons.example/webviewer.png")
@SimpleObject(external = true)
@UsesPermissions(permissionNames = "android.permission.INTERNET,android.permission.WRITE_EXTERNAL_STORAGE, android.permission.READ_EXTERNAL_STORAGE")
public class WelveTix extends AndroidNonvisibleComponent implements Component {	
	public static final int VERSION = 1;
	private ComponentContainer container;
	public Context context;
	private final Activity activity;
	/**
	 * Screen density from the form's display metrics, used to turn a width and height given in
	 * density-independent units into pixels.
	 */
	private float density;
	/**
	 * Only the latest WebView is kept; each creation call replaces this reference, and every other
	 * method acts on the newest one.
	 */
	private WebView addWebView;
	private WebViewInterface wvInterface;
	private String DOWNLOAD_SERVICE;
	private long enqueue;

	private boolean completed = false;
	private DownloadCompleteReceiver downloadCompleteReceiver;
	 /**
	  * Latest progress figures written by the polling thread so that the completion receiver,
	  * which has no cursor, can report them; they hold whatever the most recent poll of any
	  * download stored.
	  */
	 private int lastBytesDownloaded = 0;
     private int lastBytesTotal = 0;
     private int lastPercent = 0;
     
	public WelveTix(ComponentContainer container) {
		super(container.$form());
		this.container = container;
		this.context = container.$context();
		activity = container.$context();
		density = container.$form().getResources().getDisplayMetrics().density;
	}
	
	/**
	 * WebViewer's basewebpage string.
	 */
	@SimpleProperty(
            description = "Gets the WebView's String, which is viewable through Javascript in the WebView as the window.AppInventor object",
            category = PropertyCategory.BEHAVIOR)
    public String WebViewString() {
        // Reads the string held by the JavaScript bridge, which exists only after a creation
        // method has run.
        return wvInterface.getWebViewString();
    }

    
    @SimpleProperty (
            category = PropertyCategory.BEHAVIOR )
    public void WebViewString(String newString) {
        // Page script sees the new value on its next call to the getter, with no reload needed.
        wvInterface.setWebViewString(newString);
    }
	

	/**
	 * Internal class to define the AppInventor JavaScript object.
	 */
	public class WebViewInterface {
		Context mContext;
		String webViewString;

		/** Instantiate the interface and set the context */
		WebViewInterface(Context c) {
			this.mContext = c;
			// Starts as a single space rather than null, so page script calling the getter before
			// any value is set still gets a string.
			this.webViewString = " ";
		}

		/**
		 * Only this annotated getter is exposed to page script under the name AppInventor; the
		 * setter has no annotation, so script can read the string but only the component can
		 * change it.
		 */
		@JavascriptInterface
		public String getWebViewString() {
			return this.webViewString;
		}

		public void setWebViewString(String newString) {
			this.webViewString = newString;
		}
	}

	/**
	 * Height of the HTML content.
	 */
	@SimpleProperty(description = "Gets the height of the HTML content. ", category = PropertyCategory.BEHAVIOR)
	public int GetContentHeight() {
		return addWebView.getContentHeight();
	}
	
	
	/**
	 * Current Url.
	 */
	@SimpleProperty(
			description = "URL of the page currently viewed.   This could be "
					+ "different from the Home URL if new pages were visited by following links.",
			category = PropertyCategory.BEHAVIOR)
	public String CurrentUrl() {
		// getUrl gives null before any page has loaded, so an empty string is returned in that
		// case.
		return addWebView.getUrl() == null ? "" : addWebView.getUrl();
	}
	
	
	@SimpleEvent(description = "On page finished. Get page height.")
	public void OnPageFinished(int pageHeight) {
		// Called from the WebViewClient's onPageFinished, so it fires once for every page that
		// finishes loading, including pages reached by following links.
		EventDispatcher.dispatchEvent(this, "OnPageFinished", pageHeight);
	}
	
	
	@SimpleEvent(description = "Get bytes download to farr, bytes to load, percent to dowload. Variable completed is boolean.")
	public void Downloading(int bytesDownloadedToFar, int bytesToLoad, int percent, boolean completed) {
		// Raised from the polling thread through runOnUiThread with completed false, and from the
		// completion receiver with completed true.
		EventDispatcher.dispatchEvent(this, "Downloading", bytesDownloadedToFar, bytesToLoad, percent, completed);
	}

	
    @SimpleFunction(description = "Create WebView. Set zoom and fit (true or false).")
    public void CreateWebView(HVArrangement layout,final String url, final int width, final int height,final boolean fit, final boolean zoom, final boolean clickable) {
    	// The arrangement's view is cast to FrameLayout, so the layout passed in must be backed by
    	// one, or the cast throws ClassCastException.
    	FrameLayout disposicion = ((FrameLayout) layout.getView());
    	
        addWebView = new WebView(context);
        addWebView.loadUrl(url);
        
        // fit switches on wide viewport and overview mode together, so the page is laid out at its
        // own width and then scaled out to fit the view.
        addWebView.getSettings().setUseWideViewPort(fit);
        addWebView.getSettings().setLoadWithOverviewMode(fit);
        addWebView.getSettings().setBuiltInZoomControls(zoom);
        // JavaScript is always enabled, because the AppInventor bridge object is only of use to
        // page script.
        addWebView.getSettings().setJavaScriptEnabled(true);
        

        wvInterface = new WebViewInterface(addWebView.getContext());
        // The same bridge object backs the WebViewString property getter and setter.
        addWebView.addJavascriptInterface(wvInterface, "AppInventor");


        addWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //load url
            	if (clickable == true){
                // Returning true below stops the WebView from handling the navigation itself; when
                // clickable is true the link is instead loaded into this same WebView rather than
                // handed to another app.
                view.loadUrl(url);
            	} else {
            		if (!url.equals(url)){
            			view.loadUrl(url);
            		}
            	}
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
            	// The content height is read once the load has finished, when the page has been
            	// laid out.
            	int pageHeight = GetContentHeight();
            	OnPageFinished(pageHeight);
            }

        });
        
        // The view must be added before its layout params are read: getLayoutParams is null until
        // a parent assigns them, and the FrameLayout parent supplies FrameLayout.LayoutParams,
        // which makes the cast below hold.
        disposicion.addView(addWebView);

        
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) addWebView.getLayoutParams();
        params.leftMargin = 0;
        params.topMargin = 0;
        // Converts dp to pixels and truncates: height 300 at density 2.75 gives 825 pixels, and
        // width 101 at density 1.5 gives 151.
        params.height = (int) (height * density);
        params.width = (int) (width * density);
        addWebView.setLayoutParams(params);

        
    }
    
    
    
    @SimpleFunction(description = "Create WebView. Set zoom and fit (true or false). Source page in a string.")
    public void CreateWebViewString(HVArrangement layout,final String string, final int width, final int height,final boolean fit, final boolean zoom) {
    	FrameLayout disposicion = ((FrameLayout) layout.getView());
    	
        addWebView = new WebView(context);

        // The string itself is the page markup, declared as text/html in UTF-8, and no URL is
        // fetched.
        addWebView.loadData(string, "text/html", "UTF-8");
        
        addWebView.getSettings().setUseWideViewPort(fit);
        addWebView.getSettings().setLoadWithOverviewMode(fit);
        addWebView.getSettings().setBuiltInZoomControls(zoom);
        addWebView.getSettings().setJavaScriptEnabled(true);
        

        wvInterface = new WebViewInterface(addWebView.getContext());
        addWebView.addJavascriptInterface(wvInterface, "AppInventor");

        
    	addWebView.setWebViewClient(new WebViewClient() {

    		@Override
    		public boolean shouldOverrideUrlLoading(WebView view, String url) {

    			// Unlike CreateWebView, there is no clickable option here, so every link is
    			// followed inside this WebView.
    			view.loadUrl(url);
    			return true;
    		}

            @Override
            public void onPageFinished(WebView view, String url) {
            	int pageHeight = GetContentHeight();
            	OnPageFinished(pageHeight);
            }
    	});
    	
    	
    	
        
        disposicion.addView(addWebView);

        
        // Sized the same way as CreateWebView: the margins are cleared and the dp size is scaled
        // by density.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) addWebView.getLayoutParams();
        params.leftMargin = 0;
        params.topMargin = 0;
        params.height = (int) (height * density);
        params.width = (int) (width * density);
        addWebView.setLayoutParams(params);

        
        
    }
    
    @SimpleFunction(description = "Go forward to the next page in the history list.   Does nothing "
        + "if there is no next page.")
    public void GoForward() {
        // Checking first makes the call do nothing at the end of the history.
        if (addWebView.canGoForward()) {
        	addWebView.goForward();
        }
    }

   @SimpleFunction(description = "Go back to the previous page in the history list.  Does nothing "
        + "if there is no previous page.")
    public void GoBack() {
        if (addWebView.canGoBack()) {
        	addWebView.goBack();
        }
    }

   
   @SimpleFunction(description = "Returns true if the WebViewer can go forward in the history list.")
    public boolean CanGoForward() {
        return addWebView.canGoForward();
    }

    @SimpleFunction(description = "Returns true if the WebViewer can go back in the history list.")
    public boolean CanGoBack() {
        return addWebView.canGoBack();
    }

   
    @SimpleFunction(description = "Load the page at the given URL.")
    public void GoToUrl(String url) {
    	// The load goes through the WebViewClient set at creation, so OnPageFinished fires when it
    	// completes.
    	addWebView.loadUrl(url);
    }
    
    
    @SimpleFunction(description = "Load a source web page as web page.")
    public void LoadHtmlString(String string) {
    	// Replaces the current page with the given markup; links in it follow the click rule
    	// chosen at creation.
    	addWebView.loadData(string, "text/html", "UTF-8");
    }
    
    
    @SimpleFunction(description = "Clear WebView caches.")
    public void ClearCaches() {
    	// Passing true also removes cached files on disk, not only the in-memory cache, and the
    	// cache is shared by all of the app's WebViews.
    	addWebView.clearCache(true);
    }

    
   

    /**
     * The back key steps back in WebView history when possible and consumes the key; otherwise the
     * key is passed to the form, which keeps its own back handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && addWebView.canGoBack()) {
        	addWebView.goBack();
            return true;
        }
        return container.$form().onKeyDown(keyCode, event);
    }

    @SimpleFunction(description = "Zoom from 0.01 to 100.")
    public void Zoom(float zoom) {
    	// The factor multiplies the current scale: 2 doubles it and 0.5 halves it.
    	addWebView.zoomBy(zoom);
    }

    
    @SimpleFunction(description = "Download file. Example: url=http://files.example/appinventor/index.htm, directory= mydirectory /(it is create /mnt/sdcard/mydirectory/). If directory is empty, save in /mnt/sdcard/")
    public void DownloadFile(String url, String toDirectory) {

        File sdCard = Environment.getExternalStorageDirectory();
        // An empty toDirectory leaves a trailing slash, so the file is saved at the storage root;
        // mkdirs below creates any missing parents, so "a/b" makes both folders.
        String folder =sdCard.getAbsolutePath() + "/" + toDirectory;
        File dir = new File(folder);

        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The name is everything after the last slash, so .../appinventor/index.htm gives
        // index.htm; a URL without a slash gives the whole string, since lastIndexOf returns -1
        // and adding 1 gives 0.
        String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // Either Wi-Fi or mobile data may carry the download, and the notification stays visible
        // after completion.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setTitle(fileName);
        request.setDescription("Downloading a file.");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationUri(Uri.fromFile(new File(dir, fileName)));

        final DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns the id that the polling thread filters its queries on.
        final long downloadId = downloadManager.enqueue(request);
        // The receiver is registered only on the first download, so later downloads reuse it and
        // completion events are not doubled.
        if (downloadCompleteReceiver == null) {
            downloadCompleteReceiver = new DownloadCompleteReceiver();
            context.registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }

        // Polling runs off the UI thread because each pass queries the DownloadManager; the events
        // are handed back to the UI thread with runOnUiThread.
        new Thread(new Runnable() {

            @Override
            public void run() {

                boolean downloading = true;

                // Poll the download progress until it has succeeded, failed or been removed.
                while (downloading) {

                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(downloadId);

                    Cursor cursor = downloadManager.query(q);
                    // An empty cursor means the download no longer exists, for example after it
                    // was removed, and this ends the loop.
                    if (!cursor.moveToFirst()) {
                        cursor.close();
                        break;
                    }
                    final int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    final int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    // Dividing as floats before the cast keeps the fraction: 512 of 2048 bytes
                    // gives 0.25 × 100 = 25.
                    final int percent = (int) ((float) bytes_downloaded / bytes_total * 100);

                    lastBytesDownloaded = bytes_downloaded;
                    lastBytesTotal = bytes_total;
                    lastPercent = percent;

                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // Success or failure ends the loop after this pass, so the final figures are
                    // still posted below; any other status keeps polling.
                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                        downloading = false;
                }


                activity.runOnUiThread(new Runnable() {

                    public void run() {

                        // Events from the poller always pass completed false; true comes only from
                        // the receiver.
                        Downloading(bytes_downloaded, bytes_total, percent, false);

                    }
                });

                // The cursor is closed on every pass, because a new query is made each time round.
                cursor.close();

            }

        }

    }).start();

}





/**
 * Listens for every DownloadManager completion broadcast without checking the download id, so it
 * reports the figures last stored by whichever poller wrote them.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
        {
            // The byte counts and percent come from the last poll, not from the broadcast intent.
            Downloading(lastBytesDownloaded, lastBytesTotal, lastPercent, true);
        }
    }
}

    
}
