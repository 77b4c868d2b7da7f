package my.com.welmelia.amspexclaims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void startsWithTabsLoadingTheirPagesFromTheServer() {
        MainActivity activity = start();
        assertEquals(activity, app().getMainActivity());
        assertEquals("0", activity.mTabHost.getCurrentTabTag());
        WebView webView = tab(activity, 0);
        // With no saved base URL, tab 0 loads index.html from the default server.
        assertEquals("https://example.com/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(app().getAllWebViews().contains(webView));
    }

    @Test
    public void switchTabShowsThatTab() {
        MainActivity activity = start();
        bridge(tab(activity, 0)).switchTab(1);
        // Idling the main looper runs any task switchTab queued before the current tab is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", activity.mTabHost.getCurrentTabTag());
        assertEquals("https://example.com/claims.html", shadowOf(tab(activity, 1)).getLastLoadedUrl());
    }

    @Test
    public void shareOpensTheChooserAndAnswersAMissingUrl() {
        MainActivity activity = start();
        WebView webView = tab(activity, 0);
        bridge(webView).share("{\"url\":\"https://example.com/offer\",\"description\":\"An offer\"}", "cb");
        // share starts a chooser wrapping the send intent: url goes as the text extra and
        // description as the subject.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://example.com/offer", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("An offer", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // Without a url the callback gets an error object and nothing is started.
        bridge(webView).share("{}", "cb");
        assertEquals("javascript:cb('{\"error\":\"URL not provided\"}','cb');", await(webView, "javascript:cb"));
    }

    @Test
    public void getClientVersionAnswersTheAppsVersionAndId() {
        WebView webView = tab(start(), 0);
        bridge(webView).getClientVersion("{}", "cb");
        // version is a number, while appVersion and appId are strings.
        assertEquals("javascript:cb('{\"version\":0,\"appVersion\":\"1.0\",\"appId\":\"my.com.welmelia.amspexclaims\"}','cb');",
                await(webView, "javascript:cb"));
    }

    @Test
    public void showToastShowsTheMessage() {
        bridge(tab(start(), 0)).showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alertAndConfirmAnswerTheButtonPressed() {
        WebView webView = tab(start(), 0);
        WebViewInterface bridge = bridge(webView);
        bridge.alert("{\"title\":\"Note\",\"message\":\"Claim sent\"}", "done");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Claim sent", shadowOf(dialog).getMessage());
        // Pressing OK answers the alert's callback with an empty object.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:done('{}','done');", await(webView, "javascript:done"));

        // With return_false set, both buttons answer: positive with 'true', negative with 'false',
        // each as text with the third argument true.
        bridge.confirm("{\"message\":\"Send?\",\"return_false\":true}", "yes");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:yes('true','yes', true);", await(webView, "javascript:yes"));
        bridge.confirm("{\"message\":\"Send?\",\"return_false\":true}", "no");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("javascript:no('false','no', true);", await(webView, "javascript:no"));
    }

    @Test
    public void popupSOpensTheUrlInChrome() {
        MainActivity activity = start();
        // popupS starts a view intent aimed at the package com.android.chrome; the callback may be
        // null.
        bridge(tab(activity, 0)).popupS("{\"url\":\"https://example.com/terms\"}", null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/terms", intent.getDataString());
        assertEquals("com.android.chrome", intent.getPackage());
    }

    @Test
    public void mapMenuOpensThePlaceInTheChosenApp() {
        MainActivity activity = start();
        WebViewInterface bridge = bridge(tab(activity, 0));
        bridge.mapMenu("{\"location\":\"3.15,101.71\"}", null);
        // Item 0 opens a maps.google.com query and item 1 a waze: URL, each passing location
        // unchanged as q.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("https://maps.google.com/?q=3.15,101.71", shadowOf(activity).getNextStartedActivity().getDataString());
        bridge.mapMenu("{\"location\":\"3.15,101.71\"}", null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("waze://?q=3.15,101.71", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
