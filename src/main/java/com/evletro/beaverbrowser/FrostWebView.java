/*
 * Extends the platform WebView with nested scrolling, a long-press link and image menu, a default
 * scheme for typed addresses and a JavaScript bridge for the end of video playback. Touch events
 * pass through onTouchEvent, which shifts a copy of each event by how far the parent has moved the
 * view, reports scroll distances to the parent through the nested scrolling helper, and then feeds
 * the copy to the gesture detector. A long press asks WebView for the pressed node's href in a
 * Message aimed at WeakHandler, which builds a dialog from the hit test and hands the chosen
 * action to the listener fields. Both loadUrl overloads register the JavaScript bridge once before
 * loading.
 */
package com.evletro.beaverbrowser;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FrostWebView extends WebView implements NestedScrollingChild {
    final String tag = "FrostWebView";
    /**
     * The long-press dialog calls this with background false for opening a tab and for viewing an
     * image, and true for the background-tab option.
     */
    public interface OpenLinkListener {
        public void onOpenLinkNewWindow(String url, Boolean background);
    }
    public interface ActionBarListener {
        public void onShowActionBar(Boolean show);
    }
    /**
     * The save-image option passes the current page URL as the referrer; the save-linked-image
     * option passes null.
     */
    public interface SaveImageListener {
        public void onSaveImage(String url, String referrer);
    }
    SaveImageListener saveImageListener;
    public ActionBarListener actionBarListener;
    OpenLinkListener openLinkListener;
    /**
     * Registered under the name "_VideoEnabledWebView" so page script can report that a video has
     * ended, which closes the custom view on the chrome client.
     */
    public class JavascriptInterface {
        @android.webkit.JavascriptInterface
        public void notifyVideoEnd()
        {
            // This code is not executed in the UI thread, so we must force that to happen
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Stays null until setWebChromeClient receives a BrowserChromeClient, and then
                    // the call does nothing.
                    if (chromeClient != null) {
                        chromeClient.onHideCustomView();
                    }
                }
            });
        }
    }
    /**
     * Set only when the client passed to setWebChromeClient is a BrowserChromeClient; passing any
     * other client leaves the earlier value in place.
     */
    private BrowserChromeClient chromeClient;
    /**
     * Fed from onTouchEvent with the offset-adjusted copy of each event; only onLongPress is
     * handled.
     */
    private final GestureDetector gestureDetector;
    public void setOnOpenLinkNewWindow(final OpenLinkListener listener)
    {
        openLinkListener=listener;
    }
    public void setOnShowActionBar(final ActionBarListener listener)
    {
        this.actionBarListener=listener;
    }
    public void setOnSaveImage(final SaveImageListener listener)
    {
        saveImageListener=listener;
    }
    /**
     * Case-insensitive suffix test on four extensions, so "a.PNG" passes but "a.jpg?w=100" fails
     * because of the query string; null gives false.
     */
    private static Boolean isImageUrl(String url)
    {
        if(url != null)
        {
            return (url.toLowerCase().endsWith(".jpg") || url.toLowerCase().endsWith(".png") || url.toLowerCase().endsWith(".jpeg") || url.toLowerCase().endsWith(".gif") );
        }
        return false;
    }
    /**
     * Each constructor turns on nested scrolling and builds the long-press detector.
     */
    public FrostWebView(Context context){
        super(context);
        setNestedScrollingEnabled(true);
        gestureDetector = new GestureDetector(context, new GestureListener());
    }
    public FrostWebView(Context context, AttributeSet attrs){
        super(context, attrs);
        setNestedScrollingEnabled(true);
        gestureDetector = new GestureDetector(context, new GestureListener());
    }
    public FrostWebView(Context context, AttributeSet attrs, int defaultStyle){
        super(context, attrs, defaultStyle);
        setNestedScrollingEnabled(true);
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public void loadUrl(String url)
    {
        if (url != null) {
            if((url.indexOf("http") != 0) && (url.indexOf("file:") != 0) && (url.indexOf("javascript:") != 0) && (url.indexOf("data:") != 0) && (url.indexOf("rtsp:") != 0) && (url.indexOf("about:") != 0) && (url.indexOf("content:") != 0))
            {
                url = "http://" + url;
            }
            // The bridge must exist before the page loads so its script can call it.
            ensureJavascriptInterface();
            super.loadUrl(url);
        }
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders)
    {
        // Unlike the one-argument overload, no scheme is added and a null URL reaches the platform
        // call.
        ensureJavascriptInterface();
        super.loadUrl(url, additionalHttpHeaders);
    }
    /**
     * Keeps the bridge from being registered more than once on this view.
     */
    private boolean jsInterfaceAdded = false;
    private void ensureJavascriptInterface()
    {
        if (!jsInterfaceAdded)
        {
            addJavascriptInterface(new JavascriptInterface(), "_VideoEnabledWebView");
            jsInterfaceAdded = true;
        }
    }

    @Override
    public void setWebChromeClient(WebChromeClient client)
    {
        // JavaScript is switched on whenever a chrome client is set, so calls to the bridge can
        // run.
        getSettings().setJavaScriptEnabled(true);

        if (client instanceof BrowserChromeClient)
        {
            chromeClient = (BrowserChromeClient)client;
        }

        super.setWebChromeClient(client);
    }
    /**
     * requestFocusNodeHref fills the message's data bundle with the pressed node's "url" and sends
     * it to the handler, where the menu is built.
     */
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public final void onLongPress(MotionEvent event) {
            final Message message=handler.obtainMessage();
            if (message != null) {
                message.setTarget(handler);
                if (FrostWebView.this != null) {
                    FrostWebView.this.requestFocusNodeHref(message);
                }
            }
        }
    }

    /**
     * A static Handler class used for longclick/image pages
     */
    private static final class WeakHandler extends Handler {
        /**
         * A weak reference, so the handler, which queued messages point to, does not hold the view
         * alive.
         */
        private final WeakReference<FrostWebView> ownerRef;
        public WeakHandler(final FrostWebView view) {
            super();
            ownerRef = new WeakReference<>(view);
        }

        @Override
        public final void handleMessage(final Message msg) {
            super.handleMessage(msg);
            // For an image inside a link this is the link target, while result.getExtra() is the
            // image source.
            final String longClickPageUrl = msg.getData().getString("url");
            final FrostWebView view = ownerRef.get();
            if (view != null) {
                // A NullPointerException while building the menu drops it without notice; the
                // click handler runs later, outside this try.
                try {
                    final HitTestResult result = view.getHitTestResult();
                    // No menu appears when neither the hit test nor the href gives a URL.
                    if ((result.getExtra() != null) || (longClickPageUrl != null)) {
                        List<String> options = new ArrayList<>();
                        final ArrayAdapter<String> adapter = new ArrayAdapter<>(view.getContext(), R.layout.select_dialog_item);
                        // Image links get four options, plain links three and plain images one,
                        // plus save options when stashesUnlocked; any other hit type leaves the
                        // list empty, so the dialog shows only its title.
                        if(result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                            options.add(view.getContext().getString(R.string.opennewtab));
                            options.add(view.getContext().getString(R.string.opennewtabbg));
                            options.add(view.getContext().getString(R.string.viewimg));
                            options.add(view.getContext().getString(R.string.copylink));
                            if(MainActivity.stashesUnlocked) {
                                options.add(view.getContext().getString(R.string.saveimg));
                                // Offered when the link target is a separate image file, e.g. a
                                // thumbnail linking to a full-size .jpg.
                                if (!TextUtils.equals(longClickPageUrl, result.getExtra()) && isImageUrl(longClickPageUrl)) {
                                    options.add(view.getContext().getString(R.string.savelinkimg));
                                }
                            }
                        } else if(result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                            options.add(view.getContext().getString(R.string.opennewtab));
                            options.add(view.getContext().getString(R.string.opennewtabbg));
                            options.add(view.getContext().getString(R.string.copylink));
                            if(MainActivity.stashesUnlocked && isImageUrl(result.getExtra())) {
                                options.add(view.getContext().getString(R.string.savelinkimg));
                            }
                        } else if(result.getType() == WebView.HitTestResult.IMAGE_TYPE) {
                            options.add(view.getContext().getString(R.string.viewimg));
                            if(MainActivity.stashesUnlocked) {
                                options.add(view.getContext().getString(R.string.saveimg));
                            }
                        }
                        // The click handler reads the chosen text from this list by index, which
                        // matches the adapter's order because both hold the same items.
                        final List<String> list = options;
                        adapter.addAll(options);
                        final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                        TextView tv = new AppCompatTextView(view.getContext());
                        tv.setMaxLines(3);
                        tv.setText(result.getExtra());
                        tv.setVerticalScrollBarEnabled(true);
                        tv.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
                        int paddingDp = 16;
                        float density = view.getResources().getDisplayMetrics().density;
                        // Converts dp to pixels, rounding to nearest: 16 dp at density 2.0 gives
                        // 32.5, cast to 32 px; at 1.5 it gives 24.5, cast to 24.
                        int paddingPixel = (int) (paddingDp * density + 0.5f);
                        tv.setPadding(paddingPixel, paddingPixel, paddingPixel, 0);
                        tv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                        tv.setMovementMethod(new ScrollingMovementMethod());
                        // The title shows the hit-test URL, limited to three lines and scrollable.
                        builder.setCustomTitle(tv);
                        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // Options are matched by their displayed text against the string
                                // resources, so each branch depends on those strings being
                                // distinct.
                                final String option = list.get(which);
                                if (option.equals(view.getContext().getString(R.string.opennewtab))) {
                                    // Only link types open anything here; the image-link case uses
                                    // the href, the plain-link case the hit-test URL.
                                    if(result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                                        view.openLinkListener.onOpenLinkNewWindow(longClickPageUrl, false);
                                    } else if(result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                                        view.openLinkListener.onOpenLinkNewWindow(result.getExtra(), false);
                                    }
                                } else if (option.equals(view.getContext().getString(R.string.opennewtabbg))) {
                                    if(result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                                        view.openLinkListener.onOpenLinkNewWindow(longClickPageUrl, true);
                                    } else if(result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                                        view.openLinkListener.onOpenLinkNewWindow(result.getExtra(), true);
                                    }
                                } else if (option.equals(view.getContext().getString(R.string.copylink))) {
                                    final ClipboardManager clipboard=(ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                    final ClipData clip;
                                    // For an image inside a link, the link target is longClickPageUrl.
                                    clip=ClipData.newPlainText("label", result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE ? longClickPageUrl : result.getExtra());
                                    clipboard.setPrimaryClip(clip);
                                } else if (option.equals(view.getContext().getString(R.string.viewimg))) {
                                    // Opens the image source itself in a foreground tab.
                                    view.openLinkListener.onOpenLinkNewWindow(result.getExtra(), false);
                                } else if (option.equals(view.getContext().getString(R.string.saveimg))) {
                                    view.saveImageListener.onSaveImage(result.getExtra(), view.getUrl());
                                } else if (option.equals(view.getContext().getString(R.string.savelinkimg))) {
                                    view.saveImageListener.onSaveImage(longClickPageUrl, null);
                                }
                            }
                        });
                        builder.show();
                    }
                } catch (final NullPointerException e) {
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean returnValue = false;

        // Works on a copy so offsetLocation never changes the caller's event; the copy is recycled
        // after the detector sees it.
        final MotionEvent trackedEvent = MotionEvent.obtain(event);

        final int action = MotionEventCompat.getActionMasked(trackedEvent);

        // Each gesture starts with no accumulated parent offset.
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }

        // The raw y, read before any offset, is what lastTouchY and deltaY are measured in.
        final int y = (int) trackedEvent.getY();

        // Shifts the copy by the offset gathered so far in this gesture, so WebView sees
        // coordinates corrected for the parent's movement.
        trackedEvent.offsetLocation(0, nestedOffsetY);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                returnValue = super.onTouchEvent(trackedEvent);
                lastTouchY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up: lastTouchY 300 and y 260 give 40; if the
                // parent consumes 30 in pre-scroll, 10 remain as unconsumed.
                int deltaY = lastTouchY - y;
                // The parent gets first claim on the movement; if it took some or moved the view,
                // the remaining delta, last position and event are adjusted by the reported
                // amounts.
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, parentOffset)) {
                    deltaY -= scrollConsumed[1];
                    lastTouchY = y - parentOffset[1];
                    trackedEvent.offsetLocation(0, -parentOffset[1]);
                    nestedOffsetY += parentOffset[1];
                }
                // WebView scrolls its own content from the adjusted event, independent of the
                // deltas reported to the parent.
                returnValue = super.onTouchEvent(trackedEvent);

                // Offers the remaining deltaY to the parent as unconsumed; any window shift it
                // reports is added to the event, the running offset and lastTouchY.
                if (dispatchNestedScroll(0, parentOffset[1], 0, deltaY, parentOffset)) {
                    trackedEvent.offsetLocation(0, parentOffset[1]);
                    nestedOffsetY += parentOffset[1];
                    lastTouchY -= parentOffset[1];
                }
                break;
            // Up, cancel and every other action, including pointer down and up, end the nested
            // scroll.
            default:
                returnValue = super.onTouchEvent(trackedEvent);

                stopNestedScroll();
                break;
        }
        // The detector sees the event after WebView has handled it, so a long press is detected on
        // the same adjusted coordinates.
        gestureDetector.onTouchEvent(trackedEvent);
        trackedEvent.recycle();
        return returnValue;
    }

    /**
     * Persist between events of one gesture; nestedOffsetY is reset on each down event.
     */
    private int lastTouchY;
    private int nestedOffsetY;
    /**
     * Reused on every move instead of being allocated per event; index 1 holds the vertical value.
     */
    private final int[] scrollConsumed = new int[2];
    private final int[] parentOffset = new int[2];
    private final WeakHandler handler=new WeakHandler(this);


    /**
     * Every NestedScrollingChild method below passes straight to this helper, which tracks the
     * parent and enabled state.
     */
    private NestedScrollingChildHelper nestedHelper = new NestedScrollingChildHelper(this);

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        nestedHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
