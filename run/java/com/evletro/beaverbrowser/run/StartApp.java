package com.evletro.beaverbrowser.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (mvn -q -Prun test): the host's part only. Storage is mounted by MountStorage; this starts the
 * launcher activity named by the manifest's MAIN/LAUNCHER intent, lets the main looper run, prints what the
 * window shows and saves target/screenshot.png. MainActivity is never destroyed (its onDestroy ends the process).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Launcher:    " + launch.getComponent().getClassName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        settle();

        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("Dialog:      " + texts(dialog.getWindow().getDecorView()));
            }
        }
        Intent started = shadowOf(activity).peekNextStartedActivity();
        if (started != null) {
            System.out.println("Started:     " + started.getComponent().getClassName());
        }
        View pagerView = find(activity, "pager");
        if (pagerView instanceof ViewPager) {
            ViewPager pager = (ViewPager) pagerView;
            List<CharSequence> titles = new ArrayList<>();
            for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                titles.add(pager.getAdapter().getPageTitle(i));
            }
            System.out.println("Tabs:        " + titles + ", current " + pager.getCurrentItem());
            View current = pager.getChildCount() == 1 ? pager.getChildAt(0) : null;
            for (View page : children(pager)) {
                if (page.getWidth() > 0 && page.getLeft() == pager.getScrollX()) {
                    current = page;
                }
            }
            for (View v : current == null ? new ArrayList<View>() : all(current)) {
                if (v instanceof WebView) {
                    System.out.println("Current tab loaded: " + shadowOf((WebView) v).getLastLoadedUrl());
                }
            }
        }
        View tabs = find(activity, "tabs");
        if (tabs != null) {
            System.out.println("Tab strip:   " + texts(tabs));
        }
        System.out.println("Window:      " + texts(activity.getWindow().getDecorView()));

        // the window, and over it each dialog dimming what is behind it, centred as its window is
        View decor = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        decor.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View d = dialog.getWindow().getDecorView();
                canvas.drawColor(Color.argb(dialog.getWindow().getAttributes().dimAmount, 0f, 0f, 0f));
                canvas.save();
                canvas.translate((shot.getWidth() - d.getWidth()) / 2f, (shot.getHeight() - d.getHeight()) / 2f);
                d.draw(canvas);
                canvas.restore();
            }
        }
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot:  " + png.getAbsolutePath());
    }

    /**
     * Runs the main looper for two seconds of its clock (layout frames, posts), giving background work
     * (tasks, image loads) real time to post back.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    private static View find(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        return id == 0 ? null : activity.findViewById(id);
    }

    /** The texts shown on screen under root. */
    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (View v : all(root)) {
            if (v instanceof TextView && v.isShown() && v.getGlobalVisibleRect(new android.graphics.Rect())) {
                CharSequence text = ((TextView) v).getText();
                if (text != null && text.length() > 0) {
                    texts.add(text.toString());
                }
            }
        }
        return texts;
    }

    private static List<View> children(ViewGroup group) {
        List<View> children = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            children.add(group.getChildAt(i));
        }
        return children;
    }

    private static List<View> all(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        if (root instanceof ViewGroup) {
            for (View child : children((ViewGroup) root)) {
                views.addAll(all(child));
            }
        }
        return views;
    }
}
