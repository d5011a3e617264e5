/*
 * Starts MainActivity against a local HTTPS server and checks the update prompt that comes from
 * the app's request for /app/version.json. Each offer call queues one reply, launches a new
 * activity, waits for the request and the check thread, then runs the looper and gives the dialog
 * that appeared. The dialog's positive button opens the download address, resolved against the
 * server, and its negative button stores the version so it is not offered again. Only an enabled,
 * newer version served from the same host with status 200 yields a dialog.
 */
package cn.meldafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
  MockWebServer server = new MockWebServer();
  String serverUrl;

  // A real HTTPS server on localhost, trusted through the default socket factory the app's
  // HttpURLConnection uses.
  @Before public void serve() throws Exception {
    HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    server.useHttps(new HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory());
    // Sets the process-wide default socket factory to trust only the localhost certificate, which
    // the app's HttpURLConnection picks up.
    HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder().addTrustedCertificate(localhost.certificate()).build().sslSocketFactory());
    server.start();
    serverUrl = "https://localhost:" + server.getPort() + "/";
    // Pointing the app at this server makes its update check go to MockWebServer.
    MainActivityTest.store(serverUrl);
  }
  @After public void close() { server.close(); }

  // Starts the app against a reply, waits for its check's request and thread, and gives the
  // dialog it offered, or null.
  AlertDialog offer(int code, String json) throws Exception {
    // Each offer queues exactly one reply, so a second offer in a test needs a second reply.
    server.enqueue(new MockResponse.Builder().code(code).body(json).build());
    // Threads that exist before launch are recorded so that the app's check thread can be found
    // afterwards.
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    // The latest dialog before launch; if it is still the latest afterwards, no new dialog was
    // offered.
    Dialog last = ShadowDialog.getLatestDialog();
    Robolectric.buildActivity(MainActivity.class).setup();
    assertEquals("/app/version.json", server.takeRequest(10, TimeUnit.SECONDS).getTarget());
    // New threads with default names are joined for up to ten seconds each, so the check's result
    // is posted before the looper runs.
    for (Thread thread : Thread.getAllStackTraces().keySet()) if (!before.contains(thread) && thread.getName().startsWith("Thread-")) thread.join(10000);
    MainActivityTest.idle();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    return dialog == last ? null : dialog;
  }
  static String version(String version, boolean enabled, String path) {
    return "{\"version\":\"" + version + "\",\"enabled\":" + enabled + ",\"download_url\":\"" + path + "\"}";
  }

  @Test public void newerVersionIsOfferedAndDownloadGoesOut() throws Exception {
    AlertDialog dialog = offer(200, version("1.3.0", true, "/app/mytire.apk"));
    assertEquals("发现新版本 1.3.0", shadowOf(dialog).getTitle());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    MainActivityTest.idle();
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals(serverUrl + "app/mytire.apk", intent.getDataString());
  }

  @Test public void laterIsRemembered() throws Exception {
    offer(200, version("1.3.0", true, "/app/mytire.apk")).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    MainActivityTest.idle();
    assertEquals("1.3.0", RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getString("dismissed_version", null));
    assertNull(offer(200, version("1.3.0", true, "/app/mytire.apk")));
  }

  @Test public void onlyAnEnabledNewerVersionOnThisHostIsOffered() throws Exception {
    assertNotNull(offer(200, version("1.2.10", true, "/a.apk")));
    // 1.2.10 is offered but 1.2.4 is not, so the parts are compared as numbers; as text 1.2.10
    // would sort before 1.2.4.
    assertNull(offer(200, version("1.2.4", true, "/a.apk")));
    assertNull(offer(200, version("1.1.9", true, "/a.apk")));
    assertNull(offer(200, version("1.3.0", false, "/a.apk")));
    // A protocol-relative address to another host is not offered.
    assertNull(offer(200, version("1.3.0", true, "//other.example/a.apk")));
    assertNull(offer(404, version("1.3.0", true, "/a.apk")));
  }
}
