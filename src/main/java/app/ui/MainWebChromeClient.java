/*
 * Connects a WebView in MainActivity to the activity's progress bar and to the system file picker.
 * The pending file-chooser callback is kept in MainActivity.fileChooserCallback, where it stays
 * until the activity answers it.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.norteno.monitor.MainActivity;

public final class MainWebChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public MainWebChromeClient(MainActivity paramMainActivity) {
        this.activity = paramMainActivity;
    }

    @Override
    public final void onProgressChanged(WebView paramWebView, int paramInt) {
        MainActivity main1 = this.activity;
        main1.progressBar.setProgress(paramInt);
        // 8 is GONE and 0 is VISIBLE: the bar hides once progress reaches 100 and shows again for
        // any lower value.
        main1.progressBar.setVisibility(paramInt >= 100 ? 8 : 0);
    }

    @Override
    public final boolean onShowFileChooser(WebView paramWebView, ValueCallback paramValueCallback, WebChromeClient.FileChooserParams paramFileChooserParams) {
        MainActivity main = this.activity;
        ValueCallback valueCallback = main.fileChooserCallback;
        // A callback still pending from an earlier chooser is cancelled with null before the new
        // one replaces it.
        if (valueCallback != null) {
            valueCallback.onReceiveValue(null);
        }
        main.fileChooserCallback = paramValueCallback;
        try {
            main.startActivityForResult(paramFileChooserParams.createIntent(), 2041);
            return true;
        } catch (ActivityNotFoundException activityNotFoundException) {
            // With no app able to handle the picker intent, the stored callback is dropped and
            // false tells WebView this client will not answer it.
            main.fileChooserCallback = null;
            return false;
        }
    }
}
