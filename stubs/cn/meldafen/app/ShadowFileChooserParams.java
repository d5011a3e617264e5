package cn.meldafen.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the system WebView's WebChromeClient.FileChooserParams.parseResult, which
 * Robolectric's host lacks: gives the picked Uris, data's Uri or each item of its ClipData, for
 * RESULT_OK, and null otherwise or without data.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
  @Implementation protected static Uri[] parseResult(int result, Intent data) {
    if (result != Activity.RESULT_OK || data == null) return null;
    ClipData clip = data.getClipData();
    if (clip == null) return data.getData() == null ? null : new Uri[] {data.getData()};
    Uri[] picked = new Uri[clip.getItemCount()];
    for (int index = 0; index < picked.length; index++) picked[index] = clip.getItemAt(index).getUri();
    return picked;
  }
}
