/*
 * Hosts web pages inside the app and turns WebView browser callbacks into native behaviour. The
 * chrome client installed by the constructor does several things: it shows JavaScript alerts and
 * confirms as dialogs, it adds pop-up windows as child WebViews, it routes file-chooser requests
 * to an image picker, and it moves HTML5 custom views into a black fullscreen holder on the
 * activity's decor view. Picker results come back through uploadImage, which completes whichever
 * callback the chooser stored. titlePage is the label used in dialogs; loadUrl and setUrlPage
 * derive it from the URL, and setTitlePage overrides it.
 */
package com.melveto.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.RealPathUtil;
import com.melveto.ui.WebViewActivity;

import java.net.URISyntaxException;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewControl extends WebView {

	private String titlePage = null;
	private String urlPage = null;
	private ValueCallback<Uri> uploadMessage;
	private ValueCallback<Uri[]> uploadCallback;

	/**
	 * These four fields hold one custom view session at a time; they are set in onShowCustomView
	 * and cleared in onHideCustomView.
	 */
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private View mCustomView;
	private FrameLayout mFullscreenContainer;
	private int mOriginalOrientation;
	private AppCompatActivity mActivity=null;

	private void setWebChromeClient(){
		super.setWebChromeClient( new WebChromeClient()
		{
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
			{
				// Blank-like messages ("null" or a bare error marker) are cancelled without a
				// dialog, so the page still gets a result.
				if( message == null || "null".equals(message) || "[error]\n\n".equals(message) ){
					result.cancel();
					return true;
				}
				
				// The title is the quoted titlePage followed by a fixed suffix; if titlePage is
				// null, only the suffix is shown.
				new SafeAlertDialog(view.getContext()).setTitle( (titlePage == null ? "" : "'"+titlePage+"' " )+"페이지 내용" )
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm() ).setCancelable(false).show();
				return true;
			};
			
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result){
				
				SafeAlertDialog builder = new SafeAlertDialog(view.getContext());
				Dialog alertDialog = builder.setTitle( (titlePage == null ? "" : "'"+titlePage+"' " )+"페이지 내용" )
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm() )
						.setNegativeButton(android.R.string.cancel, (dialog, which) -> result.cancel() ).create().getAlertDialog();
				// The dialog cannot be dismissed except by a button, so the JsResult is always
				// completed through confirm or cancel.
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.setCancelable(false);
				alertDialog.show();
				return true;
			};
			
			public void onCloseWindow(WebView window){
				// Pop-up WebViews are added as children of this view in onCreateWindow, so closing
				// one removes that child.
				removeView( window );
			}
			
			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
			{
				try{
					WebView dialogWebView = new WebView( getContext() );
					WebSettings dialogWebViewSettings = dialogWebView.getSettings();
					dialogWebViewSettings.setJavaScriptEnabled(true);
					dialogWebView.setWebChromeClient( new WebChromeClient(){
						@Override
						public void onCloseWindow(WebView window){
							removeView( window );
						}
					} );
					
					dialogWebView.setWebViewClient( new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url)
						{
							// Links with this epub prefix open in a new WebViewActivity; the URL
							// goes in both as the "url" extra and as the intent action.
							if (url.startsWith("https://pre.melveto.com/epub.php?book_num="))
							{
								Intent intent = new Intent(getContext(), WebViewActivity.class);
								try{
									intent.putExtra("url", url);

									intent.setAction(url);

									getContext().startActivity(intent);
								}catch(Exception e){
									e.printStackTrace();
								}

								return true;
							}

							Intent intent=null;
							try{
								// URI_INTENT_SCHEME also accepts intent: URIs. A parse failure
								// returns false, so the pop-up loads the URL itself.
								intent=Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
							}catch (URISyntaxException e){
								return false;
							}
							
							if (intent.getDataString() == null)
								return false;
							// Only the parsed data string is kept and reopened as a browsable VIEW
							// intent, so any component or extras named in the URI are dropped.
							Intent intent2=new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getDataString()));
							intent2.addCategory(Intent.CATEGORY_BROWSABLE);
							try
								{
									getContext().startActivity(intent2);

									return true;
								}
								catch (ActivityNotFoundException e)
								{
									// No activity can handle the link; let the WebView load it.
								}
							
							return false;
						}
					} );
					
					
					// The pop-up WebView is added with a 0 by 0 size, so it stays out of sight
					// while it is still a child of this view.
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( 0, 0 );
					layoutParams.addRule( RelativeLayout.ALIGN_BOTTOM, RelativeLayout.TRUE );
					
					// Add the dialog WebView to the current view hierarchy.
					addView( dialogWebView, layoutParams );
					
					// Hand the popup WebView over to the transport.
					((WebView.WebViewTransport)resultMsg.obj).setWebView( dialogWebView );
					// Provide the popup's WebView to WebKit.
					resultMsg.sendToTarget();
					return true;
				}catch(Throwable t) {
					t.printStackTrace();
				}
				
				// Any failure while building the pop-up returns false, so WebKit gets no new
				// window.
				return false;
			}
			
			
			public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType)
			{
				// Forwards to the three-argument form with an empty capture value.
				openFileChooser( uploadMsg, acceptType, "");
			}
			
		    public void openFileChooser( ValueCallback<Uri> uploadFile, String acceptType, String capture) {
		        // This path keeps a single-Uri callback; uploadImage completes it when hasLolliPop
		        // is false.
		        uploadMessage = uploadFile;
		        imageChooser();
		    }
			
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
		        if (uploadCallback != null) {
		            // A still-pending callback is completed with null first. Otherwise the earlier
		            // request would never finish when it is replaced.
		            uploadCallback.onReceiveValue(null);
		        }
		        uploadCallback = filePathCallback;
		        
		        imageChooser();
		        
		        return true;
		    }

			@Override
			public void onShowCustomView(View paramView, WebChromeClient.CustomViewCallback paramCustomViewCallback) {
				if ( mCustomView != null) {
					// When a custom view is already showing, the new one is declined at once.
					paramCustomViewCallback.onCustomViewHidden();
					return;
				}

				setFullscreen(true);

				mOriginalOrientation = mActivity.getRequestedOrientation();

				FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
				mFullscreenContainer = new FullscreenHolder(mActivity);
				// With a navigation bar, the holder is sized explicitly with the larger screen
				// side as width, to match the forced landscape orientation. For example, a
				// 1080x1920 portrait display gives a 1920-wide, 1080-high holder.
				if (hasNavBar(mActivity.getResources())) {
					Point size = new Point();
					mActivity.getWindowManager().getDefaultDisplay().getSize(size);
					int screenWidth = size.x;
					int screenHeight = size.y;
					if (screenWidth > screenHeight) {
						mFullscreenContainer.addView(paramView, screenWidth, screenHeight);
						decor.addView(mFullscreenContainer, screenWidth, screenHeight);
					} else {
						mFullscreenContainer.addView(paramView, screenHeight, screenWidth);
						decor.addView(mFullscreenContainer, screenHeight, screenWidth);
					}
				} else {
					// An index of -1 appends the view with FrameLayout's default layout params,
					// which fill the parent.
					mFullscreenContainer.addView(paramView, -1);
					decor.addView(mFullscreenContainer, -1);
				}

				mCustomView = paramView;
				mCustomViewCallback = paramCustomViewCallback;
				mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				super.onShowCustomView(paramView, paramCustomViewCallback);
			}

			@Override
			public void onHideCustomView() {
				if (mCustomView == null)
					return;

				// Runs before mCustomView is nulled, so setFullscreen can still reset the custom
				// view's system UI flags.
				setFullscreen(false);
				FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
				decor.removeView(mFullscreenContainer);
				mFullscreenContainer = null;
				mCustomView = null;
				mCustomViewCallback.onCustomViewHidden();
				// Restores the orientation saved when the custom view was shown.
				mActivity.setRequestedOrientation(mOriginalOrientation);
			}

		});
	}
	
	public WebViewControl(Context ctx)
	{
		this(ctx,null);
	}
	
	public WebViewControl(Context ctx, AttributeSet attrs)
	{
		super(ctx,attrs);
		// The context must be an AppCompatActivity: the cast fails for any other context, and the
		// fullscreen code uses mActivity's window.
		mActivity=(AppCompatActivity)ctx;
		
		setWebChromeClient();
		
	}

    @Override
    public void loadUrl(String url)
    {
    	// The title is refreshed before loading, so dialogs raised by the new page use its host.
    	parseTitlePage(url);
    	urlPage=url;
    	
    	super.loadUrl(url);
		
    }
    
    /**
     * For http and https URLs this keeps everything before the first slash after "://", which is
     * the scheme plus host. Without such a slash the whole URL is kept, and any other scheme
     * clears the title.
     */
    private void parseTitlePage(String url)
    {
    	if( url.startsWith("http://") || url.startsWith("https://") ){
	    	int offset = url.indexOf("://")+3; 
	    	int pos = url.indexOf( "/", offset );
	    	if( pos != -1 ){
	    		titlePage = url.substring( 0, pos );
	    	}else{
	    		titlePage = url;
	    	}
    	}else
    		titlePage = null;
    }

    public String getTitlePage()
    {
    	return titlePage;
    }
    
    public void setTitlePage(String title)
    {
    	titlePage=title;
    }
    
    public void setUrlPage(String url)
    {
    	urlPage=url;
    	parseTitlePage(urlPage);
    }
    
    public String getUrlPage()
    {
    	return urlPage;
    }
    
    public void clear()
    {
    	// The true argument clears disk-cached files as well as the in-memory cache.
    	clearCache(true);
    	clearHistory();
    }
    
    private void imageChooser()
    {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");

        AppCompatActivity ctx=(AppCompatActivity)getContext();
		// Request code 5 identifies this chooser to the hosting activity's result handling.
		ctx.startActivityForResult(i, 5);
    }
    
    /**
     * ret marks a successful pick; when it is false or the intent is null, both pending callbacks
     * get null and are cleared.
     */
    public void uploadImage(boolean ret, Intent ele)
    {
    	if( ret && ele != null )
    	{
    		// The callback chosen matches the chooser API in use: the Uri array callback on newer
    		// platforms, the single-Uri one otherwise.
    		if( BookPlayer.hasLolliPop() )
    		{
    			if( uploadCallback == null )return;
    			
    			Uri uri[]={ Uri.parse( ele.getDataString() ) };
    			uploadCallback.onReceiveValue( uri );
    			uploadCallback = null;
    		}
    		else
    		{
    			if( uploadMessage == null )return;
    			
    			// The older callback receives a file: URI built from the resolved filesystem path,
    			// not the content URI.
    			String filePath = "file:"+RealPathUtil.getRealPath( getContext(),  ele.getData() );
    			uploadMessage.onReceiveValue( Uri.parse( filePath ) );
    			uploadMessage = null;
    		}
    	}else
		{
    		if( uploadMessage != null ){
    			uploadMessage.onReceiveValue( null );
        		uploadMessage = null;
    		}

    		if( uploadCallback != null ){
    			uploadCallback.onReceiveValue( null );
    			uploadCallback = null;
    		}
		}
    }
    
    private boolean hasNavBar (Resources resources) {
        // Uses the platform's navigation-bar config flag when it is present. Otherwise a device
        // lacking either a hardware back key or a home key is treated as having an on-screen bar.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            return resources.getBoolean(id);
        } else {  // Check for keys
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
            return !hasBackKey || !hasHomeKey;
        }
    }

    private void setFullscreen(boolean enabled) {
		Window win = mActivity.getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		if (enabled) {
			winParams.flags |= bits;

		} else {
			winParams.flags &= ~bits;
			if (mCustomView != null) {
				// Restores normal system UI on the custom view while it is still attached.
				mCustomView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			}
		}
		win.setAttributes(winParams);
	}

    private static class FullscreenHolder extends FrameLayout {

        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ContextCompat.getColor(ctx, android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            // Consumes every touch so nothing under the fullscreen video receives it.
            return true;
        }
    }
}
