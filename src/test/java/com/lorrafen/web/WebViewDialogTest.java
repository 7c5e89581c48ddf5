package com.lorrafen.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
        String url = System.getProperty("lorrafen.server") + "/promo/web_puzzles/index.html";
        WebViewDialog dialog = WebViewDialog.showUrl(game.getSupportFragmentManager(), url);
        settle();
        assertTrue(dialog.getDialog().isShowing());
        WebView page = dialog.requireView().findViewById(R.id.webview);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        dialog.requireView().findViewById(R.id.btnCloseCross).performClick();
        settle();
        assertFalse(dialog.isAdded());
    }
}
