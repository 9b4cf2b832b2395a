/*
 * The start: does what Android does at launch. It takes the package's launcher intent, starts that
 * activity and prints what the screen shows. Surefire's default pattern leaves it out of the tests;
 * the README runs it by name.
 */
package br.com.prisazo.piloto;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Inicio {
    /** Starts the launcher activity of this package, as the host does when its icon is tapped. */
    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> type =
            (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The first WebView below view, or null. */
    static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test public void start() throws Exception {
        Activity activity = launch().get();
        WebView web = find(activity.getWindow().getDecorView());
        System.out.println("Piloto started: " + activity.getClass().getName());
        System.out.println("WebView loaded: " + Shadows.shadowOf(web).getLastLoadedUrl());
        System.out.println("WebView visible: " + (web.getVisibility() == View.VISIBLE));
        View panel = ((android.view.ViewGroup) web.getParent()).getChildAt(1);
        System.out.println("Retry panel visible: " + (panel.getVisibility() == View.VISIBLE));
    }
}
