/*
 * Checks that WebViewDialog.showUrl opens a full-screen dialog loading the given page and that the
 * close cross dismisses it. The checks cover window and content sizes and the cross's position at
 * the top end.
 */
package com.lorrafen.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;

import com.lorrafen.web.ui.WebViewDialog;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class WebViewDialogTest extends AppTestBase {

    @Test
    public void showUrlOpensTheDialogWithItsPageAndCloseDismissesIt() throws Exception {
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The page is served by the test server whose base address comes from the
        // "lorrafen.server" system property.
        String url = System.getProperty("lorrafen.server") + "/promo/web_puzzles/index.html";
        WebViewDialog dialog = WebViewDialog.showUrl(game.getSupportFragmentManager(), url);
        settle();
        assertTrue(dialog.getDialog().isShowing());
        WebView page = dialog.requireView().findViewById(R.id.webview);
        // The WebView was told to load exactly the URL that was passed in.
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        // a full-screen window; the page's layout fills its content, the close cross at its top end
        DisplayMetrics screen = game.getResources().getDisplayMetrics();
        View window = dialog.getDialog().getWindow().getDecorView();
        // The decor view matches the display size in both dimensions.
        assertEquals(screen.widthPixels, window.getWidth());
        assertEquals(screen.heightPixels, window.getHeight());
        View content = window.findViewById(android.R.id.content);
        View layout = dialog.requireView();
        // The dialog's layout fills the window's content area.
        assertEquals(content.getWidth(), layout.getWidth());
        assertEquals(content.getHeight(), layout.getHeight());
        View close = layout.findViewById(R.id.btnCloseCross);
        assertEquals(0, close.getTop());
        // The cross touches the top edge and the end edge of the layout.
        assertEquals(layout.getWidth(), close.getRight());
        close.performClick();
        settle();
        // After the close the fragment is no longer added, so it was dismissed and not just
        // hidden.
        assertFalse(dialog.isAdded());
    }
}
