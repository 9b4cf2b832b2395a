package br.com.prisazo.piloto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PilotoTest {
    @Test public void launchShowsTheAppSecurely() throws Exception {
        Activity activity = Inicio.launch();
        assertTrue(activity instanceof Piloto);
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        WebView web = Inicio.find(activity.getWindow().getDecorView());
        assertEquals("https://servidor.example/app", Shadows.shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, ((ViewGroup) web.getParent()).getChildAt(1).getVisibility());
    }
}
