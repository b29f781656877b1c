/*
 * Connects a WebView in MainActivity to the activity's progress bar and to the system file picker.
 * The pending file-chooser callback is kept in MainActivity.fileChooserCallback, where it stays
 * until the activity answers it.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.norteno.monitor.MainActivity;

public final class MainWebChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public MainWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(WebView view, int progress) {
        this.activity.progressBar.setProgress(progress);
        // The bar hides once progress reaches 100 and shows again for any lower value.
        this.activity.progressBar.setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
    }

    @Override
    public final boolean onShowFileChooser(WebView view, ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        ValueCallback valueCallback = this.activity.fileChooserCallback;
        // A callback still pending from an earlier chooser is cancelled with null before the new
        // one replaces it.
        if (valueCallback != null) {
            valueCallback.onReceiveValue(null);
        }
        this.activity.fileChooserCallback = filePathCallback;
        try {
            this.activity.startActivityForResult(fileChooserParams.createIntent(), 2041);
            return true;
        } catch (ActivityNotFoundException e) {
            // With no app able to handle the picker intent, the stored callback is dropped and
            // false tells WebView this client will not answer it.
            this.activity.fileChooserCallback = null;
            return false;
        }
    }
}
