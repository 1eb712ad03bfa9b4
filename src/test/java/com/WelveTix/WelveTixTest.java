/*
 * Drives the WelveTix component through Robolectric and checks its blocks against what the web
 * view, its settings and the download service end up holding. Every test starts from a fresh
 * Screen, the example screen with its events captured as strings such as "OnPageFinished[300]", so
 * a test compares that list against the exact names and arguments it expects. The Engine and
 * DownloadService shadows, registered in @Config, add a fixed content height of 300, a recorded
 * zoom factor, and a download cursor that can be read with getLong and getInt. The helpers create
 * a view in the screen's arrangement and then fetch the newest one, because Screen1 has already
 * made one in onCreate.
 */
package com.WelveTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.WelveTix.example.Screen1;
import com.google.appinventor.components.runtime.Component;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi", shadows = {WelveTixTest.Engine.class, WelveTixTest.DownloadService.class})
public class WelveTixTest {
  /** The example's screen, keeping the events it gets. */
  public static class Screen extends Screen1 {
    /**
     * Holds one string per event: the name followed by its arguments as a list, e.g.
     * "Downloading[50, 200, 25, false]". Tests clear it before the events they count.
     */
    final List<String> events = new ArrayList<>();

    @Override
    public boolean dispatchEvent(Component component, String eventName, Object... args) {
      events.add(eventName + Arrays.asList(args));
      // Returning true marks the event as handled, as Screen1 does, and this override replaces
      // Screen1's printing.
      return true;
    }
  }

  /** Plays the web engine's part that Robolectric's WebView lacks: a content height and zooming. */
  @Implements(WebView.class)
  public static class Engine extends ShadowWebView {
    float zoom;

    @Implementation
    protected int getContentHeight() {
      // Every page reports this fixed height, and it reaches the screen as the argument of
      // OnPageFinished.
      return 300;
    }

    @Implementation
    protected void zoomBy(float factor) {
      // Keeps only the last factor, so a test can read what Zoom passed on.
      zoom = factor;
    }
  }

  /** Robolectric's download cursor gives its sizes only as longs: this one gives them as any cursor does. */
  @Implements(DownloadManager.class)
  public static class DownloadService extends ShadowDownloadManager {
    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
      Cursor rows = super.query(query);
      // The copy has only the three columns that the download polling reads, filled from the first
      // matching row; any further rows are dropped.
      String[] columns = {DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
          DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_STATUS};
      MatrixCursor copy = new MatrixCursor(columns);
      // When no download matches, as after one is removed, the copy stays empty and moveToFirst on
      // it returns false.
      if (rows.moveToFirst()) {
        copy.addRow(new Object[] {rows.getLong(rows.getColumnIndex(columns[0])),
            rows.getLong(rows.getColumnIndex(columns[1])), rows.getInt(rows.getColumnIndex(columns[2]))});
      }
      return copy;
    }
  }

  private Screen screen;

  @Before
  public void start() {
    // setupActivity runs onCreate, so Screen1's own web view is already in the arrangement before
    // any test starts.
    screen = Robolectric.setupActivity(Screen.class);
  }

  private WebView viewer() {
    FrameLayout frame = (FrameLayout) screen.arrangement.getView();
    // Each created view is appended to the arrangement's frame, so the last child is the newest;
    // index 0 is the view Screen1 made.
    return (WebView) frame.getChildAt(frame.getChildCount() - 1);
  }

  private WebView create(String url, boolean clickable) {
    // By what the first test checks, the two fixed flags turn wide viewport with overview mode on
    // and built-in zoom controls off; 100 and 50 are sizes before density scaling.
    screen.welveTix.CreateWebView(screen.arrangement, url, 100, 50, true, false, clickable);
    return viewer();
  }

  /** GoToUrl, with the engine's part: the page it loads enters the history. */
  private void goTo(WebView view, String url) {
    screen.welveTix.GoToUrl(url);
    // The load must reach the current view, the one the last create returned.
    assertEquals(url, shadowOf(view).getLastLoadedUrl());
    shadowOf(view).pushEntryToHistory(url);
  }

  @Test
  public void createWebViewSizesSetsUpAndLoadsTheUrl() {
    WebView view = create("https://a.example/p.html", true);
    ViewGroup.LayoutParams params = view.getLayoutParams();
    // At xhdpi's density of 2, the 100 by 50 passed to create becomes 200 by 100 pixels.
    assertEquals(200, params.width);
    assertEquals(100, params.height);
    WebSettings settings = view.getSettings();
    assertTrue(settings.getUseWideViewPort());
    assertTrue(settings.getLoadWithOverviewMode());
    assertFalse(settings.getBuiltInZoomControls());
    assertTrue(settings.getJavaScriptEnabled());
    // CurrentUrl already matches right after creation, before any page-finished callback.
    assertEquals("https://a.example/p.html", screen.welveTix.CurrentUrl());
  }

  @Test
  public void linksLoadOnlyWhenClickable() {
    WebView view = create("https://a.example/p.html", true);
    // Calls the view's client as the engine would on a link tap; with clickable true, the link
    // becomes the current URL.
    shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://a.example/q.html");
    assertEquals("https://a.example/q.html", screen.welveTix.CurrentUrl());

    // A second view takes over as current, so CurrentUrl now follows this view, which refuses the
    // link and stays on p.html.
    view = create("https://a.example/p.html", false);
    shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://a.example/q.html");
    assertEquals("https://a.example/p.html", screen.welveTix.CurrentUrl());
  }

  @Test
  public void pageFinishedRaisesTheContentHeight() {
    WebView view = create("https://a.example/p.html", true);
    shadowOf(view).getWebViewClient().onPageFinished(view, "https://a.example/p.html");
    // The list holds exactly this one event, since Screen1's own view never finished a page; the
    // 300 comes from Engine.getContentHeight.
    assertEquals(Arrays.asList("OnPageFinished[300]"), screen.events);
  }

  @Test
  public void createWebViewStringLoadsTheHtmlFollowsLinksAndRaisesPageFinished() {
    // The two flags are the reverse of create's, which turns wide viewport off and zoom controls
    // on.
    screen.welveTix.CreateWebViewString(screen.arrangement, "<p>hi</p>", 100, 50, false, true);
    WebView view = viewer();
    ShadowWebView.LoadData data = shadowOf(view).getLastLoadData();
    assertEquals("<p>hi</p>", data.data);
    assertEquals("text/html", data.mimeType);
    assertEquals("UTF-8", data.encoding);
    assertFalse(view.getSettings().getUseWideViewPort());
    assertTrue(view.getSettings().getBuiltInZoomControls());
    // A view loaded from an HTML string has no URL, so CurrentUrl stays empty until a link is
    // followed.
    assertEquals("", screen.welveTix.CurrentUrl());

    // A string view takes no clickable flag, and the next assert shows its links are followed.
    shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://a.example/q.html");
    assertEquals("https://a.example/q.html", screen.welveTix.CurrentUrl());
    shadowOf(view).getWebViewClient().onPageFinished(view, "https://a.example/q.html");
    assertEquals(Arrays.asList("OnPageFinished[300]"), screen.events);
  }

  @Test
  public void webViewStringIsWhatPageJavaScriptReads() {
    WebView view = create("https://a.example/p.html", true);
    screen.welveTix.WebViewString("from blocks");
    // Pages reach the string through the JavaScript object named AppInventor, so the test calls it
    // directly, as a page script would.
    Object page = shadowOf(view).getJavascriptInterface("AppInventor");
    assertEquals("from blocks", ((WelveTix.WebViewInterface) page).getWebViewString());
    assertEquals("from blocks", screen.welveTix.WebViewString());
  }

  @Test
  public void navigationStepsThroughHistoryAndDoesNothingPastItsEnds() {
    WebView view = create("https://a.example/p.html", true);
    // Seeds the history with the first page, as the engine would after loading it, leaving a
    // history one entry long.
    shadowOf(view).pushEntryToHistory("https://a.example/p.html");
    // At both ends of a one-entry history, GoBack and GoForward must do nothing and leave the URL
    // on p.html.
    screen.welveTix.GoBack();
    screen.welveTix.GoForward();
    assertFalse(screen.welveTix.CanGoBack());
    assertFalse(screen.welveTix.CanGoForward());
    assertEquals("https://a.example/p.html", screen.welveTix.CurrentUrl());

    // The history is now p.html then q.html, positioned on q.html, so one step back and one step
    // forward give p and then q.
    goTo(view, "https://a.example/q.html");
    assertTrue(screen.welveTix.CanGoBack());
    screen.welveTix.GoBack();
    assertEquals("https://a.example/p.html", screen.welveTix.CurrentUrl());
    assertTrue(screen.welveTix.CanGoForward());
    screen.welveTix.GoForward();
    assertEquals("https://a.example/q.html", screen.welveTix.CurrentUrl());

    // LoadHtmlString must load into the same current view, as its last load data shows.
    screen.welveTix.LoadHtmlString("<p>more</p>");
    assertEquals("<p>more</p>", shadowOf(view).getLastLoadData().data);
  }

  @Test
  public void backKeyStepsBackThenFallsToTheScreen() {
    WebView view = create("https://a.example/p.html", true);
    shadowOf(view).pushEntryToHistory("https://a.example/p.html");
    goTo(view, "https://a.example/q.html");
    // The key goes through Form.dispatchKeyEvent, which offers it to the non-visible components
    // first; landing back on p.html shows WelveTix took the press and the screen stayed open.
    assertTrue(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertEquals("https://a.example/p.html", screen.welveTix.CurrentUrl());
    assertFalse(screen.isFinishing());

    // With the history now at its start, the press is not taken and falls to Form.onKeyDown, which
    // finishes the screen.
    assertTrue(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertTrue(screen.isFinishing());
  }

  @Test
  public void zoomAndClearCachesReachTheEngine() {
    WebView view = create("https://a.example/p.html", true);
    screen.welveTix.Zoom(2.5f);
    // The cast works only because Engine is registered as WebView's shadow in @Config.
    assertEquals(2.5f, ((Engine) shadowOf(view)).zoom, 0);
    screen.welveTix.ClearCaches();
    // ClearCaches must clear with disk files included.
    assertTrue(shadowOf(view).wasClearCacheCalled());
    assertTrue(shadowOf(view).didClearCacheIncludeDiskFiles());
  }

  /** Downloads report.pdf: the service reports 50 of 200 bytes, and once the viewer has seen them, the status. */
  private DownloadManager.Request download(String toDirectory, int status) throws InterruptedException {
    DownloadManager manager = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
    ShadowDownloadManager service = shadowOf(manager);
    // Counting the requests first lets a test download more than once and still pick out the new
    // request by its index.
    int before = service.getRequestCount();
    // Clearing here means the Downloading events a caller counts later come from this download
    // only.
    screen.events.clear();
    screen.welveTix.DownloadFile("https://files.example/docs/report.pdf", toDirectory);
    assertEquals(before + 1, service.getRequestCount());
    DownloadManager.Request request = service.getRequest(before);
    // The expected report of 50 of 200 bytes works out to 25 percent, with the done flag false.
    shadowOf(request).setTotalSize(200);
    shadowOf(request).setBytesSoFar(50);
    // Sleeps 20 ms and then drains the main looper, up to 100 times (about two seconds), so that
    // anything posted to the main thread gets dispatched; if no matching report arrives, the
    // assert below fails.
    for (int i = 0; i < 100 && !screen.events.contains("Downloading[50, 200, 25, false]"); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(screen.events.contains("Downloading[50, 200, 25, false]"));
    // The status is set last, so the caller decides how this download ends: success, failure or
    // still running.
    shadowOf(request).setStatus(status);
    return request;
  }

  @Test
  public void downloadFileSavesInTheDirectoryAndReportsProgressThenCompletion() throws Exception {
    DownloadManager.Request request = download("mydirectory", DownloadManager.STATUS_SUCCESSFUL);
    // With a directory name, the file goes into that folder under external storage, and the folder
    // must exist by now.
    File dir = new File(Environment.getExternalStorageDirectory(), "mydirectory");
    assertTrue(dir.isDirectory());
    // The name report.pdf is the last path segment of the URL, and it is used for both the
    // destination and the title.
    assertEquals(Uri.fromFile(new File(dir, "report.pdf")), shadowOf(request).getDestination());
    assertEquals("report.pdf", shadowOf(request).getTitle().toString());
    assertEquals(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE,
        shadowOf(request).getAllowedNetworkTypes());
    assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
        shadowOf(request).getNotificationVisibility());

    // The completion broadcast must produce exactly one done report, which repeats the last sizes
    // with the flag set to true.
    screen.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, Collections.frequency(screen.events, "Downloading[50, 200, 25, true]"));

    // With an empty directory, the file is saved straight into the root of external storage.
    request = download("", DownloadManager.STATUS_SUCCESSFUL);
    assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "report.pdf")),
        shadowOf(request).getDestination());
    screen.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    shadowOf(Looper.getMainLooper()).idle();
    // Events were cleared for this second download, so a count of one also shows that the first
    // download did not report its completion again.
    assertEquals(1, Collections.frequency(screen.events, "Downloading[50, 200, 25, true]"));
  }

  @Test
  public void downloadPollingEndsWhenTheDownloadFailsOrIsRemoved() throws Exception {
    List<Throwable> crashes = new ArrayList<>();
    // Collects exceptions thrown on any thread, such as a background poll, so that a crash fails
    // the test instead of going unseen.
    Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
    // One download ends in failure; the other is still running when it is removed. Polling must
    // stop for both.
    download("", DownloadManager.STATUS_FAILED);
    download("", DownloadManager.STATUS_RUNNING);
    ((DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE)).remove(1);
    // The first wait lets any poll already under way deliver its report; clearing afterwards
    // leaves only what the second wait adds.
    Thread.sleep(200);
    shadowOf(Looper.getMainLooper()).idle();
    screen.events.clear();
    Thread.sleep(200);
    shadowOf(Looper.getMainLooper()).idle();
    // Removes the handler so it does not outlive this test.
    Thread.setDefaultUncaughtExceptionHandler(null);
    // No events during the second wait shows that polling stopped, and an empty crash list shows
    // it stopped without throwing.
    assertEquals(0, screen.events.size());
    assertEquals(Arrays.asList(), crashes);
  }
}
