/*
 * Connects one tab's WebView to the browser UI: page progress, favicons and titles go to that
 * tab's entry in the shared tab adapter and tab strip, and the first title after a recorded load
 * also goes into the search database. Popup requests become child tabs, or a snackbar reports them
 * as blocked, and JavaScript alerts and confirms appear as dialogs titled with the page's host.
 * Fullscreen video moves the page's custom view into the video container and hides the normal
 * layout, and an internal listener switches the window's fullscreen and keep-screen-on flags.
 * onShowCustomView and onHideCustomView share the customViewShown, fullscreenView and
 * customViewCallback state, and the MediaPlayer callbacks route the end of playback back into
 * onHideCustomView.
 */
package com.evletro.beaverbrowser;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.evletro.beaverbrowser.support.AdBlocker;
import com.evletro.beaverbrowser.ui.BrowserTab;

import java.net.URISyntaxException;

/**
 * One instance serves one WebPageFragment, and it is also the prepared, completion and error
 * listener for native fullscreen VideoViews.
 */
public final class BrowserChromeClient extends WebChromeClient
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    public interface FullscreenListener {
        void onFullscreenChanged(boolean isInFullscreenMode);
    }

    private final String logTag = "FrostWebChromeClient";
    private MainActivity activity;
    private FrameLayout fullscreenView;
    private View nonVideoView;
    private ViewGroup videoContainer;
    private View loadingView;
    private CustomViewCallback customViewCallback;
    private FullscreenListener fullscreenListener;
    private WebPageFragment webTab;
    /**
     * True from a handled onShowCustomView until onHideCustomView runs, so a second hide call does
     * nothing.
     */
    boolean customViewShown = false;

    public BrowserChromeClient(MainActivity activity, WebPageFragment webTab) {
        this.activity = activity;
        this.webTab = webTab;
        // Both layouts are looked up once at construction, so the activity's content view must
        // already contain these ids.
        nonVideoView = this.activity.findViewById(R.id.nonVideoLayout);
        videoContainer = (ViewGroup) this.activity.findViewById(R.id.videoLayout);
        loadingView = null;

        // Entering fullscreen sets FLAG_FULLSCREEN and FLAG_KEEP_SCREEN_ON and hides the system
        // bars in sticky immersive mode. Leaving always clears keep-screen-on.
        fullscreenListener = new FullscreenListener() {
            @Override
            public void onFullscreenChanged(boolean isInFullscreenMode) {
                if (isInFullscreenMode) {
                    WindowManager.LayoutParams attributes = BrowserChromeClient.this.activity.getWindow().getAttributes();
                    attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attributes.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    BrowserChromeClient.this.activity.getWindow().setAttributes(attributes);
                    BrowserChromeClient.this.activity.getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                } else {
                    WindowManager.LayoutParams attributes = BrowserChromeClient.this.activity.getWindow().getAttributes();
                    // If the user's own fullscreen preference is on, FLAG_FULLSCREEN stays set
                    // after the video closes.
                    boolean fullscreenPref = MainApplication.browserPrefs.getBoolean("isFullscreenPref", false);
                    if (!fullscreenPref) {
                        attributes.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    }
                    attributes.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    BrowserChromeClient.this.activity.getWindow().setAttributes(attributes);
                    // Only the layout flags are kept, so content still lays out behind the system
                    // bars but the bars become visible again.
                    BrowserChromeClient.this.activity.getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }
            }
        };
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        TabPagerAdapter pagerAdapter = MainActivity.tabAdapter;
        WebPageFragment webTabFragment = this.webTab;
        // indexOf gives -1 once this fragment is no longer in the adapter's list, and then no tab
        // view is touched.
        int tabIndex = pagerAdapter.fragments.indexOf(webTabFragment);
        if (tabIndex != -1) {
            // getTabView can return null, so the progress spinner is updated only when a view
            // exists.
            BrowserTab tab = (BrowserTab) MainActivity.tabStrip.getTabView(tabIndex);
            if (tab != null) {
                tab.setSpinnerProgress(newProgress);
            }
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // Only the first title after a recorded load is stored in the search database. The flag is
        // cleared so later titles only rename the tab.
        if (webTab.recordInHistory) {
            // view.getUrl() is read at the moment the title arrives, so the suggestion pairs this
            // title with the WebView's current URL.
            MainApplication.searchDatabase.addNavSuggestion(title, view.getUrl(), R.drawable.ic_action_globe);
            webTab.recordInHistory = false;
        }

        MainActivity.tabAdapter.setTabTitle(title, webTab);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

        // Popups opened by a user gesture, or any popup while popup blocking is off, get a new
        // child tab. Its WebView is passed back through the transport, and sendToTarget completes
        // the request.
        if (isUserGesture || !MainApplication.browserPrefs.getBoolean("popupblockPref2", true)) {
            try {
                // For a window request, the message's obj holds the transport that takes the new
                // WebView. sendToTarget then hands that WebView back to the opener.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                // addChildTab returns the new tab's position, and the fragment at that position
                // provides the WebView.
                int newPos = MainActivity.tabAdapter.addChildTab(null, false, webTab);
                WebPageFragment f = MainActivity.tabAdapter.fragments.get(newPos);
                transport.setWebView(f.webView);
                resultMsg.sendToTarget();
            } catch (IndexOutOfBoundsException e) {
                String msg = e.getMessage();
            }
        } else {
            activity.makeSnackbar(activity.getString(R.string.popupblocked)).show();
        }
        // Returning true in both branches tells the WebView that this client has handled the
        // request.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, final String message, final JsResult result) {
        // The title stays an empty string when AdBlocker.extractHost throws for an unparseable
        // URL.
        String host = "";
        try {
            final String fmt = webTab.getString(R.string.sitemsg);
            host = String.format(fmt, AdBlocker.extractHost(url));
        } catch (URISyntaxException ignored) {
        }

        // The dialog does not block. The page's script waits until result is resolved, and
        // returning true tells the WebView not to show its own dialog. The OK button confirms,
        // while Cancel, the back key or an outside tap cancels.
        new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
                .setTitle(host)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                })
                // The back key or a tap outside cancels too.
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                })
                .create().show();

        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
        String host = "";
        try {
            final String fmt = webTab.getString(R.string.sitemsg);
            host = String.format(fmt, AdBlocker.extractHost(url));
        } catch (URISyntaxException ignored) {
        }

        new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
                .setTitle(host)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .setCancelable(false).create().show();

        return true;
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {

        super.onReceivedIcon(view, icon);
        TabPagerAdapter pagerAdapter = MainActivity.tabAdapter;
        WebPageFragment webTabFragment = this.webTab;
        int tabIndex = pagerAdapter.fragments.indexOf(webTabFragment);
        if (tabIndex != -1) {
            BrowserTab tab = (BrowserTab) MainActivity.tabStrip.getTabView(tabIndex);
            if (tab != null) {
                tab.setFavicon(icon);
            }
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only FrameLayout custom views are handled. Any other view is ignored, and its callback
        // is not stored.
        if (view instanceof FrameLayout) {
            FrameLayout frame = (FrameLayout) view;
            // The focused child is read before the frame is moved, and it decides how the end of
            // playback is detected.
            View focusedChild = frame.getFocusedChild();

            customViewShown = true;
            fullscreenView = frame;
            customViewCallback = callback;
            nonVideoView.setVisibility(View.INVISIBLE);
            // The frame is added to fill the video container while the normal layout is hidden,
            // and onHideCustomView reverses these three steps.
            videoContainer.addView(fullscreenView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            videoContainer.setVisibility(View.VISIBLE);

            // A native VideoView reports preparation, completion and errors to this class, and
            // completion closes fullscreen.
            if (focusedChild instanceof VideoView) {
                VideoView video = (VideoView) focusedChild;
                video.setOnPreparedListener(this);
                video.setOnCompletionListener(this);
                video.setOnErrorListener(this);
            } else if (webTab.webView != null && webTab.webView.getSettings().getJavaScriptEnabled()) {
                if (focusedChild instanceof SurfaceView) {
                    // Hook the HTML5 video's end event so the fullscreen view can be closed
                    String js = "javascript:";
                    // The script attaches an 'ended' listener to the page's first video element.
                    // It does this only once per element, tracked by the _last variable, and the
                    // listener calls notifyVideoEnd on the object exposed to JavaScript as
                    // _VideoEnabledWebView.
                    js += "var _ytrp_html5_video_last;";
                    js += "var _ytrp_html5_video = document.getElementsByTagName('video')[0];";
                    js += "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {";
                    {
                        js += "_ytrp_html5_video_last = _ytrp_html5_video;";
                        js += "function _ytrp_html5_video_ended() {";
                        {
                            js += "_VideoEnabledWebView.notifyVideoEnd();";
                        }
                        js += "}";
                        js += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
                    }
                    js += "}";
                    // A javascript: URL runs the script in the current page without navigating
                    // away.
                    webTab.webView.loadUrl(js);
                }
            }

            if (fullscreenListener != null) {
                fullscreenListener.onFullscreenChanged(true);
            }
        }
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // The requested orientation is ignored, and the two-argument version does all the work.
        this.onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        // Without this guard, a hide call with nothing shown would call removeView with a null
        // fullscreenView.
        if (customViewShown) {
            videoContainer.setVisibility(View.INVISIBLE);
            videoContainer.removeView(fullscreenView);
            nonVideoView.setVisibility(View.VISIBLE);

            // The callback is invoked only when its class name does not contain ".chromium.".
            // Otherwise, it is dropped without being notified.
            if (customViewCallback != null && !customViewCallback.getClass().getName().contains(".chromium.")) {
                customViewCallback.onCustomViewHidden();
            }

            // Clearing the state means the next show starts fresh, and any further hide call
            // becomes a no-op.
            customViewShown = false;
            fullscreenView = null;
            customViewCallback = null;

            if (fullscreenListener != null) {
                fullscreenListener.onFullscreenChanged(false);
            }
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        // When no loading view is set, the WebChromeClient default is returned.
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            return loadingView;
        } else return super.getVideoLoadingProgressView();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call onCompletion next, so a playback error also
        // closes fullscreen.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When a native video finishes, fullscreen closes through the same path the WebView uses.
        onHideCustomView();
    }
}
