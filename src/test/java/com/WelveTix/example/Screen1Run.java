/*
 * Runs Screen1 once and prints its CurrentUrl, asserting nothing; the page-finished call makes
 * Screen1 print the OnPageFinished event it receives.
 */
package com.WelveTix.example;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts Screen1 as App Inventor would, and plays the web engine's part: the page ends loading. */
@RunWith(RobolectricTestRunner.class)
public class Screen1Run {
  @Test
  public void start() {
    Screen1 screen = Robolectric.setupActivity(Screen1.class);
    // Index 0 is the only child: the view Screen1 made in onCreate.
    WebView viewer = (WebView) ((FrameLayout) screen.arrangement.getView()).getChildAt(0);
    shadowOf(viewer).getWebViewClient().onPageFinished(viewer, viewer.getUrl());
    System.out.println("CurrentUrl: " + screen.welveTix.CurrentUrl());
  }
}
