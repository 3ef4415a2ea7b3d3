package com.draroro.protocols.command;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.draroro.protocols.MainActivity;
import com.draroro.protocols.Util;
import com.draroro.protocols.delegates.ICommandDelegate;
import com.draroro.protocols.model.ApplicationModel;

import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class BaseCommand extends WebViewClient {

	protected MainActivity activity;
	protected WebView uiWebView;
	protected ImageView uiImageView;
	protected boolean inBackground;
	protected ICommandDelegate delegate;
	protected ApplicationModel model;
	protected String TAG = "Command";
	
	public abstract void execute();
	
	public BaseCommand() {
		super();
	}
	
	/**
	 * Detaches the chrome client that displayPage installs.
	 */
	public void destroy() {
		this.uiWebView.setWebChromeClient(null);
	}

	protected boolean displayPage(String path) {
		return this.displayPage(path, null);
	}
	
	protected boolean displayPage(String path, final String anchor) {		
		boolean success = false;
		String appPath = Util.getAppPath();
		final String filePath = BaseCommand.getPath(appPath, path + ".html");
		final BaseCommand command = this;
		Log.d("DisplayPage", filePath + "#" + anchor);
		if (Util.exists(filePath)) {
			success = true;
			this.activity.runOnUiThread(new Runnable(){

				@SuppressLint("SetJavaScriptEnabled")
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
				@Override
				public void run() {
					
					uiWebView.setWebChromeClient(new WebChromeClient() {
					    @Override
					    public boolean onConsoleMessage(ConsoleMessage cm) {
					    	Log.d("WebApp", cm.message());
					        return super.onConsoleMessage(cm);
					    }
					});
					
					// These file-access settings are only called from API level 16 (Jelly Bean)
					// upward.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						uiWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
						uiWebView.getSettings().setAllowFileAccessFromFileURLs(true);
					}
					uiWebView.setWebViewClient(command);
					uiWebView.getSettings().setJavaScriptEnabled(true);
					String url= "file://" + filePath;
					if (anchor != null) {
						url += "#" + anchor;
					}
					Log.d(TAG, "Display: " + url);
					uiWebView.loadUrl(url);
				}
				
			});	
		} else {
			Log.d(this.TAG, "File does not exist (" + filePath + ")");
		}
		return success;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// Records the last local page so ApplicationReadyCommand can reopen it after rotation;
		// "http" also matches https, so web pages are excluded, as are atlas URLs.
		if (url.indexOf("http") != 0 && url.indexOf("atlas:") != 0) {
			MainActivity.lastUrl = url;
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		// Stops the load and returns true so the web view does not navigate to the custom scheme;
		// a URL that fails to parse is printed and ignored.
		if (url.indexOf("atlas://") == 0) {
			this.uiWebView.stopLoading();
			try {
				URI atlasUrl = new URI(url);
				this.handleAtlasProtocol(atlasUrl);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}
	
	@Override 
	public void onPageStarted (WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		if (url.indexOf("atlas://") == 0) {
			this.uiWebView.stopLoading();
			try {
				URI atlasUrl = new URI(url);
				this.handleAtlasProtocol(atlasUrl);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}		
	}
	
	protected void handleAtlasProtocol(URI url) {
		Log.d(this.TAG, "Handling Atlas Protocol (default)");
		String method = url.getHost();
		if (method.equals("log")) {
			Map<String,String> parms = parseQuery(url);
			String msg = parms.get("msg");
			Log.d("console.log", msg);
		}
	}
	
	/**
	 * Shares the parent's objects by reference; the delegate is not copied and has to be set
	 * separately.
	 */
	public void populate(BaseCommand fromCommand) {
		this.inBackground = fromCommand.isInBackground();
		
		this.model = fromCommand.getModel();
		this.uiWebView = fromCommand.getUiWebView();
		this.uiImageView = fromCommand.getUiImageView();
		this.activity = fromCommand.getActivity();
	}
	
	public boolean isInBackground() {
		return inBackground;
	}

	public void setInBackground(boolean inBackground) {
		this.inBackground = inBackground;
	}

	public ICommandDelegate getDelegate() {
		return delegate;
	}

	public void setDelegate(ICommandDelegate delegate) {
		this.delegate = delegate;
	}

	public ApplicationModel getModel() {
		return model;
	}

	public void setModel(ApplicationModel model) {
		this.model = model;
	}
	
	/**
	 * Clears this command as web view client so later page events no longer reach it; the clear is
	 * queued on the UI thread, while the delegate is called immediately on the current thread.
	 */
	protected void finished() {
		this.activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				uiWebView.setWebViewClient(null);
			}
		});		
		
		if (this.delegate != null) {
			this.delegate.commandFinished(this);
		}
	}
	
	protected void failed(Exception ex) {
		this.activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				uiWebView.setWebViewClient(null);
			}
		});	
		
		if (this.delegate != null) {
			this.delegate.commandFailed(this, ex);
		}	
	}
	
	/**
	 * Splits the query on "&" and each pair at its first "=", URL-decoding both sides as UTF-8, so
	 * "msg=a%20b&x=1" gives msg "a b" and x "1" in order, and a repeated key keeps its last value.
	 * A pair that fails to split or decode ends the loop, and the pairs read so far are returned.
	 */
	protected static Map<String, String> parseQuery(URI url) {
	    Map<String, String> query_pairs = new LinkedHashMap<String, String>();
	    String query = url.getQuery();
	    String[] pairs = query.split("&");
	    try {
	        for (String pair : pairs)
	        {
	            int idx = pair.indexOf("=");
	            query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
	        }
	    } catch (Exception ex) {
	    
	    }
	    return query_pairs;
	}	
	
	protected static String getPath(String parent, String child) {
		return new File(parent, child).getPath();
	}

	public MainActivity getActivity() {
		return activity;
	}

	public void setActivity(MainActivity activity) {
		this.activity = activity;
	}

	public WebView getUiWebView() {
		return uiWebView;
	}

	public void setUiWebView(WebView uiWebView) {
		this.uiWebView = uiWebView;
	}

	public ImageView getUiImageView() {
		return uiImageView;
	}

	public void setUiImageView(ImageView uiImageView) {
		this.uiImageView = uiImageView;
	}
}
