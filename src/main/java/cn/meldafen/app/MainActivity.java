package cn.meldafen.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Request code given to startActivityForResult for the file picker and matched in
   * onActivityResult.
   */
  private static final int FILE_REQUEST = 1001;
  private WebView web;
  private ProgressBar progress;
  private View offline;
  /**
   * Set by a main-frame error and cleared when a new page starts, so a failed page that still
   * reports finished keeps the offline panel showing.
   */
  private boolean loadingFailed;
  /**
   * At most one pending chooser answer is held; every path answers it (null on cancel, replacement
   * or destroy) and clears it, because the page waits until it gets a value.
   */
  private ValueCallback<Uri[]> fileCallback;
  /**
   * Kept in the same order as tabs; each item holds the glyph TextView at child 0 and the label at
   * child 1, which setSelectedTab and the label script rely on.
   */
  private final LinearLayout[] tabItems = new LinearLayout[4];
  private final String[] tabs = {"browse", "messages", "tools", "mine"};
  private String activeTab = "browse";
  /**
   * Always either the build default or a value that passed validatedUrl, so it ends with "/" and
   * has a host; appHome, isShopHost and the update check all build on it.
   */
  private String serverUrl;
  /**
   * Set by a server switch; the next finished page clears the back list, so the old server's page
   * is dropped from it too.
   */
  private boolean clearHistoryOnLoad;

  @Override @SuppressWarnings("deprecation") public void onCreate(Bundle state) {
    super.onCreate(state);
    getWindow().setStatusBarColor(Color.rgb(14, 47, 95));
    getWindow().setNavigationBarColor(Color.WHITE);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

    // A stored address that no longer passes validation gives null, and the next line falls back
    // to the build default.
    serverUrl = validatedUrl(getPreferences(MODE_PRIVATE).getString("server_url", BuildConfig.DEFAULT_SHOP_URL));
    if (serverUrl == null) serverUrl = BuildConfig.DEFAULT_SHOP_URL;
    FrameLayout root = new FrameLayout(this);
    web = new WebView(this);
    web.setBackgroundColor(Color.WHITE);
    // The web view and offline panel both get this bottom margin so the tab bar pinned to the
    // bottom never covers them.
    int tabHeight = dp(64);
    FrameLayout.LayoutParams webLayout = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
    webLayout.bottomMargin = tabHeight;
    root.addView(web, webLayout);
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100);
    FrameLayout.LayoutParams progressLayout = new FrameLayout.LayoutParams(MATCH_PARENT, dp(3), Gravity.TOP);
    root.addView(progress, progressLayout);
    // Added after the WebView in the same FrameLayout, so when visible it draws over the page.
    offline = createOfflineView();
    FrameLayout.LayoutParams offlineLayout = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
    offlineLayout.bottomMargin = tabHeight;
    root.addView(offline, offlineLayout);
    offline.setVisibility(View.GONE);

    LinearLayout tabBar = new LinearLayout(this);
    tabBar.setOrientation(LinearLayout.HORIZONTAL);
    tabBar.setBackgroundColor(Color.WHITE);
    tabBar.setElevation(dp(8));
    String[] glyphs = {"⌕", "✉", "▦", "◉"};
    String[] labels = {"浏览", "消息", "工具", "我的"};
    // glyphs, labels and tabs are parallel arrays; index i of each describes the same tab.
    for (int index = 0; index < tabs.length; index++) {
      final String tab = tabs[index];
      tabItems[index] = createTab(glyphs[index], labels[index], tab);
      tabBar.addView(tabItems[index], new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
    }
    root.addView(tabBar, new FrameLayout.LayoutParams(MATCH_PARENT, tabHeight, Gravity.BOTTOM));
    // Must run after tabItems is filled, since it recolours every entry.
    setSelectedTab("browse");
    setContentView(root);

    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(true);
    // Multiple-window support is what makes onCreateWindow be called; script alone cannot open
    // windows.
    settings.setSupportMultipleWindows(true); settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setUseWideViewPort(true); settings.setLoadWithOverviewMode(true);
    settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setUserAgentString(settings.getUserAgentString() + " MyTireApp/1.0");
    // The call exists only from API 26, hence the version guard.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) settings.setSafeBrowsingEnabled(true);
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

    web.setWebViewClient(new WebViewClient() {
      @Override public void onPageStarted(WebView view, String url, android.graphics.Bitmap icon) { loadingFailed = false; }
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // An https link on the shop host loads in place; anything else goes to openExternal, which
        // drops schemes it does not allow, so such a link simply does nothing.
        if ("mytire".equals(uri.getScheme()) && "settings".equals(uri.getHost())) { showServerSettings(); return true; }
        if (isShopHost(uri)) return false;
        openExternal(uri); return true;
      }
      @Override public void onPageFinished(WebView view, String url) {
        if (!loadingFailed) offline.setVisibility(View.GONE);
        if (clearHistoryOnLoad) { clearHistoryOnLoad = false; view.clearHistory(); }
        syncTab(url);
        // Tab labels come from the page when it provides them, otherwise from its language.
        view.evaluateJavascript("(function(){var n=document.getElementById('shopNativeNavLabels');return n?JSON.parse(n.textContent):(document.documentElement.lang==='en'?['Browse','Messages','Tools','Mine']:['浏览','消息','工具','我的']);})()", result -> {
          // If the result is not an array, nothing changes; if it has fewer than four entries, the
          // leading labels are set and getString throws on the first missing one, leaving the rest
          // as they were.
          try { JSONArray array = new JSONArray(result); for (int index = 0; index < tabItems.length; index++) {
            String label = array.getString(index); ((TextView) tabItems[index].getChildAt(1)).setText(label); tabItems[index].setContentDescription(label); } }
          catch (JSONException ignored) {}
        });
        // Writes cookies to storage so a login survives the app being killed.
        CookieManager.getInstance().flush();
      }
      @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only main-frame failures show the offline panel; a failed image or script leaves the
        // page in place.
        if (request.isForMainFrame()) { loadingFailed = true; offline.setVisibility(View.VISIBLE); }
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public void onProgressChanged(WebView view, int value) {
        // The bar hides at 100 and any lower value shows it again, so each new load brings it
        // back.
        progress.setProgress(value); progress.setVisibility(value >= 100 ? View.GONE : View.VISIBLE);
      }
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // An earlier request still open is answered with null first so the page is not left
        // waiting on it.
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        fileCallback = callback;
        // Returning true means the callback is answered here: later in onActivityResult, or with no
        // picker app, now with null, so the WebView's default handling does not answer it again.
        try { startActivityForResult(params.createIntent(), FILE_REQUEST); return true; }
        catch (ActivityNotFoundException failure) { fileCallback = null; callback.onReceiveValue(null); return true; }
      }
      @Override public boolean onCreateWindow(WebView view, boolean dialog, boolean gesture, Message message) {
        // Windows not opened by a user gesture are refused.
        if (!gesture) return false;
        // The popup is only used to catch its first URL, which is then handled here and the popup discarded.
        WebView target = new WebView(MainActivity.this);
        // One-element array so the inner client can set the flag; it makes only the first real URL
        // count, though both callbacks below call forward.
        boolean[] used = new boolean[1];
        target.setWebViewClient(new WebViewClient() {
          private void forward(Uri uri) {
            // about: URLs, such as the blank page a new window starts with, are skipped so the
            // flag waits for the real target.
            if (!used[0] && !"about".equals(uri.getScheme())) {
              used[0] = true;
              if ("mytire".equals(uri.getScheme()) && "settings".equals(uri.getHost())) showServerSettings();
              else if (isShopHost(uri)) web.loadUrl(uri.toString()); else openExternal(uri);
              // The popup is stopped and its destroy is posted on the attached main view (the popup
              // is never attached), so it runs after this callback returns rather than inside it.
              target.stopLoading();
              web.post(target::destroy);
            }
          }
          // Returning true keeps the popup itself from navigating.
          @Override public boolean shouldOverrideUrlLoading(WebView popup, WebResourceRequest request) { forward(request.getUrl()); return true; }
          @Override public void onPageStarted(WebView popup, String url, android.graphics.Bitmap icon) { forward(Uri.parse(url)); }
        });
        ((WebView.WebViewTransport) message.obj).setWebView(target); message.sendToTarget(); return true;
      }
    });
    // Downloads are not saved here; the URL goes through openExternal, so only the allowed schemes
    // reach another app.
    web.setDownloadListener((url, agent, disposition, mime, length) -> openExternal(Uri.parse(url)));
    if (state == null) web.loadUrl(appHome("browse")); else web.restoreState(state);
    checkForUpdate();
  }

  private View createOfflineView() {
    LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER);
    box.setPadding(dp(28), dp(28), dp(28), dp(28)); box.setBackgroundColor(Color.rgb(248, 250, 253));
    TextView title = new TextView(this); title.setText("暂时无法连接商城"); title.setTextSize(21);
    title.setTextColor(Color.rgb(18, 42, 77)); title.setGravity(Gravity.CENTER); box.addView(title);
    TextView detail = new TextView(this); detail.setText("请检查网络连接后重试"); detail.setTextSize(14);
    detail.setTextColor(Color.rgb(105, 121, 143)); detail.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams detailLayout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); detailLayout.topMargin = dp(12);
    box.addView(detail, detailLayout);
    Button retry = new Button(this); retry.setText("重新加载"); retry.setAllCaps(false);
    LinearLayout.LayoutParams retryLayout = new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)); retryLayout.topMargin = dp(24);
    box.addView(retry, retryLayout);
    // Retry loads the home of the currently selected tab, not the page that failed.
    retry.setOnClickListener(view -> { offline.setVisibility(View.GONE); web.loadUrl(appHome(activeTab)); });
    return box;
  }

  private LinearLayout createTab(String glyph, String label, String tab) {
    LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL);
    item.setGravity(Gravity.CENTER); item.setContentDescription(label); item.setClickable(true);
    TextView icon = new TextView(this); icon.setText(glyph); icon.setTextSize(21); icon.setGravity(Gravity.CENTER);
    item.addView(icon, new LinearLayout.LayoutParams(MATCH_PARENT, dp(28)));
    TextView text = new TextView(this); text.setText(label); text.setTextSize(11); text.setGravity(Gravity.CENTER);
    item.addView(text, new LinearLayout.LayoutParams(MATCH_PARENT, dp(18)));
    item.setOnClickListener(view -> switchTab(tab));
    return item;
  }
  private void setSelectedTab(String tab) {
    // activeTab changes here, so every path that moves the highlight also changes what retry and
    // back use.
    activeTab = tab;
    for (int index = 0; index < tabs.length; index++) {
      boolean selected = tabs[index].equals(tab);
      tabItems[index].setBackgroundColor(selected ? Color.rgb(235, 243, 255) : Color.WHITE);
      int color = selected ? Color.rgb(20, 91, 216) : Color.rgb(115, 130, 150);
      ((TextView) tabItems[index].getChildAt(0)).setTextColor(color);
      ((TextView) tabItems[index].getChildAt(1)).setTextColor(color);
    }
  }
  private String appHome(String tab) { return serverUrl + "?app=1&tab=" + tab + "&editable=1"; }
  private void switchTab(String tab) {
    setSelectedTab(tab);
    // When the current page is from this server, the page's shopAppSwitchTab is tried first; any
    // result other than the string "true", including a missing function, falls back to a full
    // load. tab always comes from the fixed tabs array.
    if (web.getUrl() != null && web.getUrl().startsWith(serverUrl)) web.evaluateJavascript("window.shopAppSwitchTab ? window.shopAppSwitchTab('" + tab + "') : false", result -> { if (!"true".equals(result)) web.loadUrl(appHome(tab)); });
    else web.loadUrl(appHome(tab));
  }
  private void syncTab(String url) {
    // Path checks come first, so a URL under /account/ selects mine whatever its tab parameter
    // says; "ai" maps to tools, and an unknown or missing tab leaves the selection as it is.
    if (url == null) return; Uri uri = Uri.parse(url);
    if (uri.getPath() != null && uri.getPath().contains("/account/")) { setSelectedTab("mine"); return; }
    if (uri.getPath() != null && uri.getPath().contains("/messages/")) { setSelectedTab("messages"); return; }
    String tab = uri.getQueryParameter("tab");
    if ("ai".equals(tab)) { setSelectedTab("tools"); return; }
    for (String candidate : tabs) if (candidate.equals(tab)) { setSelectedTab(candidate); return; }
  }
  private void openExternal(Uri uri) {
    String scheme = uri.getScheme();
    // Only these schemes are handed on; any other is dropped without notice. CATEGORY_BROWSABLE
    // limits targets to activities that accept links from a browser, and if none exists nothing
    // happens.
    if ("https".equals(scheme) || "http".equals(scheme) || "mailto".equals(scheme) || "tel".equals(scheme) || "alipays".equals(scheme))
      try { startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)); } catch (ActivityNotFoundException ignored) {}
  }
  private boolean isShopHost(Uri uri) {
    // Needs https and an exact host match ignoring case; port and path are not compared, so any
    // page on that host counts as the shop.
    return "https".equals(uri.getScheme()) && Uri.parse(serverUrl).getHost().equalsIgnoreCase(uri.getHost());
  }
  private String validatedUrl(String value) {
    // The trimmed value is both what is checked and what is returned and later stored.
    if (value == null) return null; value = value.trim();
    Uri uri = Uri.parse(value);
    boolean valid = "https".equals(uri.getScheme()) && uri.getHost() != null && !uri.getHost().isEmpty()
      && uri.getUserInfo() == null && uri.getQuery() == null && uri.getFragment() == null
      && ("/".equals(uri.getPath()) || uri.getPath().endsWith("/xingxishop/")) && value.length() <= 240;
    return valid ? value : null;
  }
  private void showServerSettings() {
    EditText input = new EditText(this); input.setSingleLine(true); input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    input.setText(serverUrl); input.setSelectAllOnFocus(true);
    LinearLayout body = new LinearLayout(this); body.setPadding(dp(20), dp(8), dp(20), 0); body.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("连接商城服务器")
      .setMessage("请输入 HTTPS 商城地址，例如 " + BuildConfig.DEFAULT_SHOP_URL + "。切换后将重新加载页面。")
      .setView(body).setNeutralButton("恢复打包地址", (dialogInterface, which) -> switchServer(BuildConfig.DEFAULT_SHOP_URL))
      .setNegativeButton("取消", null).setPositiveButton("连接", null).create();
    // The positive button is rebound so that an invalid address keeps the dialog open.
    dialog.setOnShowListener(dialogInterface -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
      // Checked on each tap: an invalid address shows an error and the dialog stays open; a valid
      // one switches and then dismisses.
      String url = validatedUrl(input.getText().toString());
      if (url == null) { input.setError("请填写有效的 HTTPS 商城根地址"); return; }
      switchServer(url); dialog.dismiss();
    })); dialog.show();
  }
  private void switchServer(String url) {
    // The same address does nothing: no reload, no history clearing, no update check.
    if (url.equals(serverUrl)) return; serverUrl = url;
    // The address is saved before loading so the next launch starts on it, and the back list is
    // cleared once the new home has loaded.
    getPreferences(MODE_PRIVATE).edit().putString("server_url", url).apply(); clearHistoryOnLoad = true; offline.setVisibility(View.GONE);
    setSelectedTab("browse"); web.loadUrl(appHome("browse")); Toast.makeText(this, "正在连接新服务器", Toast.LENGTH_SHORT).show(); checkForUpdate();
  }
  private void checkForUpdate() {
    new Thread(() -> {
      HttpURLConnection connection = null;
      try {
        // Copied once so a server switch during the request cannot mix two addresses between the
        // fetch and the host check.
        String serverUrl = this.serverUrl;
        connection = (HttpURLConnection) new URL(serverUrl + "app/version.json").openConnection();
        connection.setConnectTimeout(5000); connection.setReadTimeout(5000);
        // A non-200 reply ends quietly; timeouts, bad JSON and other failures are swallowed by the
        // catch below, and finally always disconnects.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
        ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int read;
        // The size is checked before each write, so the buffer stops growing past 16384 bytes but
        // can reach just under 20480 after a last 4096-byte chunk.
        try (InputStream input = connection.getInputStream()) { while ((read = input.read(buffer)) != -1 && output.size() < 16384) output.write(buffer, 0, read); }
        JSONObject json = new JSONObject(output.toString("UTF-8"));
        String version = json.optString("version", ""); String path = json.optString("download_url", "");
        // Needs enabled true, a non-empty version, a download_url that starts with a single "/" (a
        // leading "//" would name a host) and a version newer than the installed one.
        if (!json.optBoolean("enabled", false) || version.isEmpty() || !path.startsWith("/") || path.startsWith("//") || !newer(version, BuildConfig.VERSION_NAME)) return;
        // A version put off with the later button is not offered again; a newer one still is.
        if (version.equals(getPreferences(MODE_PRIVATE).getString("dismissed_version", ""))) return;
        Uri download = Uri.parse(serverUrl).buildUpon().path(path).build();
        if (!Uri.parse(serverUrl).getHost().equalsIgnoreCase(download.getHost())) return;
        // The dialog is built on the UI thread, since this code runs on the background thread.
        runOnUiThread(() -> new AlertDialog.Builder(this).setTitle("发现新版本 " + version)
          .setMessage("商城内容会自动更新。此版本更新了 APP 本身，是否下载？")
          .setPositiveButton("下载更新", (dialogInterface, which) -> openExternal(download))
          .setNegativeButton("稍后", (dialogInterface, which) -> getPreferences(MODE_PRIVATE).edit().putString("dismissed_version", version).apply()).show());
      } catch (Exception ignored) {} finally { if (connection != null) connection.disconnect(); }
    }).start();
  }
  private boolean newer(String remote, String current) {
    try { String[] left = remote.split("\\."), right = current.split("\\."); for (int index = 0; index < Math.max(left.length, right.length); index++) {
      int leftPart = index < left.length ? Integer.parseInt(left[index]) : 0, rightPart = index < right.length ? Integer.parseInt(right[index]) : 0;
      if (leftPart != rightPart) return leftPart > rightPart; } }
    catch (NumberFormatException ignored) {} return false;
  }
  /**
   * Converts dp to pixels, rounded to nearest: at density 2.75, dp(64) is 176.5 truncated to 176.
   */
  private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
  @Override @SuppressWarnings("deprecation") protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // parseResult gives null on cancel; the callback is cleared so onDestroy and the next chooser
    // do not answer it again.
    if (request == FILE_REQUEST && fileCallback != null) { fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data)); fileCallback = null; }
  }
  /**
   * Saves the back/forward list that onCreate passes to restoreState.
   */
  @Override protected void onSaveInstanceState(Bundle state) { web.saveState(state); super.onSaveInstanceState(state); }
  @Override @SuppressWarnings("deprecation") public void onBackPressed() {
    // Back first walks the web history, then returns to the browse tab, and only then closes the
    // activity.
    if (web.canGoBack()) web.goBack(); else if (!"browse".equals(activeTab)) switchTab("browse"); else super.onBackPressed();
  }
  /**
   * A chooser still open is answered with null before the WebView is destroyed.
   */
  @Override protected void onDestroy() { if (fileCallback != null) fileCallback.onReceiveValue(null); web.destroy(); super.onDestroy(); }
}
