/*
 * Drives MainActivity under Robolectric and checks how its WebView shell behaves: which server it
 * loads, how taps on the four-tab bar reach the page or load a tab's home, which links stay in the
 * WebView and which leave as browsable VIEW intents, the progress and offline panels, the server
 * dialog, back handling, file choosing and pop-up windows. Each test calls start, which builds the
 * activity and then binds the fields to its view tree, so store must run before start for its
 * server to be read. The other helpers read state back from the WebView's shadow.
 */
package cn.meldafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The browse tab's home on the default server, which the app falls back to when no valid server
   * is stored.
   */
  static final String HOME = BuildConfig.DEFAULT_SHOP_URL + "?app=1&tab=browse&editable=1";
  ActivityController<MainActivity> controller;
  MainActivity activity;
  ViewGroup root;
  WebView web;
  ShadowWebView page;

  void start() {
    // setup runs the activity through create, start and resume, so the first page load has already
    // happened when start returns.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    bind();
  }
  // The view tree under content: the WebView, the progress bar, the offline panel, the tab bar.
  void bind() {
    activity = controller.get();
    // The content frame's first child holds the app's views in the order listed above, and the
    // index-based lookups below depend on that order.
    root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    web = (WebView) root.getChildAt(0);
    page = shadowOf(web);
  }
  /**
   * The app reads and writes the "MainActivity" preferences file through getPreferences, so a
   * value written here is seen by the next activity built; it is static so UpdateCheckTest can
   * point the app at its own server.
   */
  static void store(String server) {
    RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putString("server_url", server).commit();
  }
  /**
   * Runs the tasks posted to the main looper, which dialogs, toasts and the pop-up teardown wait
   * on.
   */
  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
  WebViewClient client() { return page.getWebViewClient(); }
  WebChromeClient chrome() { return page.getWebChromeClient(); }
  /**
   * Each tab is a ViewGroup whose second child is its label, and the tabs are browse, messages,
   * tools and mine in that order.
   */
  ViewGroup tab(int index) { return (ViewGroup) ((ViewGroup) root.getChildAt(3)).getChildAt(index); }
  String label(int index) { return ((TextView) tab(index).getChildAt(1)).getText().toString(); }
  int selected() {
    // The selected tab is told apart only by its label colour, so this gives -1 when no label has
    // that exact colour.
    for (int index = 0; index < 4; index++) if (((TextView) tab(index).getChildAt(1)).getCurrentTextColor() == Color.rgb(20, 91, 216)) return index;
    return -1;
  }
  /**
   * Removes and returns the next intent the activity started, or null when none is left, so each
   * call to assertOut uses up one launch.
   */
  Intent nextOut() { return shadowOf(activity).getNextStartedActivity(); }
  /**
   * A minimal GET request with a gesture and no redirect, enough for the client's routing and
   * error checks.
   */
  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
  void assertOut(String url) {
    Intent intent = nextOut();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals(url, intent.getDataString());
    assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
  }

  @Test public void startOpensStoredServerAndRestoresState() {
    store("https://a.example/xingxishop/");
    start();
    assertEquals("MyTire", activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
    // The stored server is used as the base of the browse home, for example a.example/xingxishop/
    // plus the app query.
    assertEquals("https://a.example/xingxishop/?app=1&tab=browse&editable=1", page.getLastLoadedUrl());
    assertEquals(0, selected());
    page.pushEntryToHistory("https://a.example/xingxishop/item/9");
    // recreate replaces the activity instance, so bind must run again, and the new WebView loads
    // the saved page instead of home.
    controller.recreate();
    bind();
    assertEquals("https://a.example/xingxishop/item/9", page.getLastLoadedUrl());

    // A plain-http server is ignored and the default home is loaded.
    store("http://a.example/");
    start();
    assertEquals(HOME, page.getLastLoadedUrl());
  }

  @Test public void tabTapTriesThePageThenLoadsHome() {
    start();
    tab(3).performClick();
    // The tab is selected at once, before the page answers the script.
    assertEquals(3, selected());
    assertTrue(page.getLastEvaluatedJavascript().contains("shopAppSwitchTab('mine')"));
    // When the page's script returns true, it has handled the switch, so the last load is still
    // the start page.
    page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertEquals(HOME, page.getLastLoadedUrl());
    tab(1).performClick();
    // Any answer other than true, here null, makes the app load that tab's home itself.
    page.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    assertEquals(BuildConfig.DEFAULT_SHOP_URL + "?app=1&tab=messages&editable=1", page.getLastLoadedUrl());

    // A page of another server is left with a plain load.
    web.loadUrl("https://other.example/");
    String script = page.getLastEvaluatedJavascript();
    tab(2).performClick();
    assertEquals(BuildConfig.DEFAULT_SHOP_URL + "?app=1&tab=tools&editable=1", page.getLastLoadedUrl());
    // On another server's page no switch script runs, so the last script is still the one captured
    // before the tap.
    assertEquals(script, page.getLastEvaluatedJavascript());
  }

  @Test public void pageFinishedSelectsTabAndRenamesTabs() {
    start();
    // The path decides over the query: an account path selects mine even with tab=browse.
    client().onPageFinished(web, BuildConfig.DEFAULT_SHOP_URL + "account/orders/?tab=browse");
    assertEquals(3, selected());
    client().onPageFinished(web, BuildConfig.DEFAULT_SHOP_URL + "messages/7");
    assertEquals(1, selected());
    client().onPageFinished(web, BuildConfig.DEFAULT_SHOP_URL + "?tab=ai");
    assertEquals(2, selected());
    // Both ai and cart map to the tools tab.
    client().onPageFinished(web, BuildConfig.DEFAULT_SHOP_URL + "?tab=cart");
    assertEquals(2, selected());

    // Each finished page asks the page for its tab names, and a JSON array of names renames the
    // labels and content descriptions in order.
    page.getLastEvaluatedJavascriptCallback().onReceiveValue("[\"Browse\",\"Messages\",\"Tools\",\"Mine\"]");
    assertEquals("Mine", label(3));
    assertEquals("Mine", tab(3).getContentDescription());
    // A shorter array renames only the first tabs, and null leaves every label as it was.
    page.getLastEvaluatedJavascriptCallback().onReceiveValue("[\"Look\"]");
    assertEquals("Look", label(0));
    assertEquals("Messages", label(1));
    page.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    assertEquals("Look", label(0));
  }

  @Test public void linksStayOnTheShopOrGoOut() {
    start();
    // An https link to the shop host stays in the WebView (false) whatever case the host has.
    assertFalse(client().shouldOverrideUrlLoading(web, request("https://SHOP.example/item/1", true)));
    assertTrue(client().shouldOverrideUrlLoading(web, request("https://other.example/x", true)));
    assertOut("https://other.example/x");
    // An http link to the shop host, mail, phone and other app schemes are all handed out as
    // browsable VIEW intents.
    for (String url : new String[] {"http://shop.example/", "mailto:a@shop.example", "tel:10086", "alipays://platformapi/startapp"}) {
      assertTrue(client().shouldOverrideUrlLoading(web, request(url, true)));
      assertOut(url);
    }
    // intent and file links are consumed but start nothing.
    assertTrue(client().shouldOverrideUrlLoading(web, request("intent://scan#Intent;end", true)));
    assertTrue(client().shouldOverrideUrlLoading(web, request("file:///sdcard/a.html", true)));
    assertNull(nextOut());

    // The app's own settings link opens the server dialog once the looper runs.
    assertTrue(client().shouldOverrideUrlLoading(web, request("mytire://settings", true)));
    idle();
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
  }

  @Test public void downloadsGoOutThroughTheSameSchemes() {
    start();
    page.getDownloadListener().onDownloadStart("https://cdn.example/a.pdf", "agent", "attachment", "application/pdf", 10);
    assertOut("https://cdn.example/a.pdf");
    // Downloads follow the same routing, so an ftp address starts nothing.
    page.getDownloadListener().onDownloadStart("ftp://cdn.example/a.pdf", "agent", "attachment", "application/pdf", 10);
    assertNull(nextOut());
  }

  @Test public void progressAndOfflinePanelFollowTheLoad() {
    start();
    View progress = root.getChildAt(1), offline = root.getChildAt(2);
    chrome().onProgressChanged(web, 40);
    assertEquals(View.VISIBLE, progress.getVisibility());
    chrome().onProgressChanged(web, 100);
    assertEquals(View.GONE, progress.getVisibility());

    // An error on a subresource leaves the offline panel hidden.
    client().onReceivedError(web, request(BuildConfig.DEFAULT_SHOP_URL + "a.png", false), null);
    assertEquals(View.GONE, offline.getVisibility());
    client().onReceivedError(web, request(HOME, true), null);
    // The panel appears only when the failed main-frame load finishes, so the error must come
    // before onPageFinished.
    client().onPageFinished(web, HOME);
    assertEquals(View.VISIBLE, offline.getVisibility());

    tab(3).performClick();
    ((ViewGroup) offline).getChildAt(2).performClick();
    assertEquals(View.GONE, offline.getVisibility());
    assertEquals(BuildConfig.DEFAULT_SHOP_URL + "?app=1&tab=mine&editable=1", page.getLastLoadedUrl());
  }

  @Test public void serverDialogValidatesSavesAndRestores() {
    start();
    client().shouldOverrideUrlLoading(web, request("mytire://settings", true));
    idle();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The dialog's first child is the input, filled with the current server.
    EditText input = (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
    assertEquals(BuildConfig.DEFAULT_SHOP_URL, input.getText().toString());
    // Each of these fails validation: http, a query, the path /shop/ and blank input.
    for (String bad : new String[] {"http://a.example/", "https://a.example/?x=1", "https://a.example/shop/", " "}) {
      // The error is cleared first so each check sees only this click's error, and the dialog
      // stays open after a rejected value.
      input.setError(null);
      input.setText(bad);
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      assertTrue(bad, input.getError() != null);
      assertTrue(dialog.isShowing());
    }
    // Spaces around the address are trimmed before the value is saved.
    input.setText(" https://a.example/xingxishop/ ");
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertFalse(dialog.isShowing());
    assertEquals("https://a.example/xingxishop/", activity.getPreferences(Context.MODE_PRIVATE).getString("server_url", null));
    // History is cleared when the first page of the new server finishes, so back cannot return to
    // the old server.
    client().onPageFinished(web, page.getLastLoadedUrl());
    assertTrue(page.wasClearHistoryCalled());
    assertEquals("https://a.example/xingxishop/?app=1&tab=browse&editable=1", page.getLastLoadedUrl());
    assertEquals("正在连接新服务器", ShadowToast.getTextOfLatestToast());

    client().shouldOverrideUrlLoading(web, request("mytire://settings", true));
    idle();
    // The neutral button restores the default server and loads its home.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    idle();
    assertEquals(HOME, page.getLastLoadedUrl());
    assertEquals(BuildConfig.DEFAULT_SHOP_URL, activity.getPreferences(Context.MODE_PRIVATE).getString("server_url", null));
  }

  @Test public void backWalksHistoryThenBrowseThenFinishes() {
    start();
    page.pushEntryToHistory(HOME);
    tab(3).performClick();
    page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    page.pushEntryToHistory(page.getLastLoadedUrl());
    activity.onBackPressed();
    // Back first goes back in WebView history, and the tab stays as it was.
    assertEquals(1, page.getGoBackInvocations());
    assertEquals(3, selected());
    // With no history left, back returns to the browse tab instead of closing.
    activity.onBackPressed();
    assertEquals(0, selected());
    assertFalse(activity.isFinishing());
    // Only a back press on browse with no history finishes the activity.
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test public void fileChooserAnswersThePageOnce() {
    start();
    List<String> answers = new ArrayList<>();
    Intent picker = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
    WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[0]; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return picker; }
    };
    // With no picker app the page gets null once, and true keeps the WebView from answering again.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    // onShowFileChooser returns true even after a failed launch, so the WebView does not answer
    // the page again.
    assertTrue(chrome().onShowFileChooser(web, value -> answers.add("none " + Arrays.toString(value)), params));
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
    assertTrue(chrome().onShowFileChooser(web, value -> answers.add("picked " + Arrays.toString(value)), params));
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    // The picker is started for a result with request code 1001.
    assertEquals(1001, started.requestCode);
    assertEquals(picker, started.intent);
    // An OK result with data gives the page the picked Uri.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
    chrome().onShowFileChooser(web, value -> answers.add("cancel " + Arrays.toString(value)), params);
    // A cancelled result gives the page null.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
    chrome().onShowFileChooser(web, value -> answers.add("replaced " + Arrays.toString(value)), params);
    // Opening a second chooser while one is pending answers the earlier one with null.
    chrome().onShowFileChooser(web, value -> answers.add("destroyed " + Arrays.toString(value)), params);
    // Destroying the activity answers the chooser still pending with null, which gives the five
    // answers in the order listed.
    controller.pause().stop().destroy();
    assertEquals(List.of("none null", "picked [content://files/1]", "cancel null", "replaced null", "destroyed null"), answers);
  }

  @Test public void newWindowRoutesItsFirstUrlAndIsDestroyed() {
    start();
    Message refused = Message.obtain(new Handler(Looper.getMainLooper()));
    // A window requested without a user gesture is refused.
    assertFalse(chrome().onCreateWindow(web, false, false, refused));
    WebView.WebViewTransport transport = web.new WebViewTransport();
    // With a gesture, the app fills the transport with a new pop-up WebView and returns true.
    assertTrue(chrome().onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
    WebView popup = transport.getWebView();
    // about:blank in the pop-up is ignored, so the main page does not change.
    shadowOf(popup).getWebViewClient().onPageStarted(popup, "about:blank", null);
    assertEquals(HOME, page.getLastLoadedUrl());
    // The pop-up's first real link is routed into the main WebView.
    assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request(BuildConfig.DEFAULT_SHOP_URL + "item/2", true)));
    assertEquals(BuildConfig.DEFAULT_SHOP_URL + "item/2", page.getLastLoadedUrl());
    idle();
    // The pop-up is destroyed through a posted task, so its shadow shows this only after idle.
    assertTrue(shadowOf(popup).wasDestroyCalled());
  }
}
