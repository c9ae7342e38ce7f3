package com.norbetix.idid;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * Browser that shows page specified by URL. You can specify the URL by setting the "keyUrlString" extra.
 */
public class BrowserActivity extends iDidBaseActivity {

    /**
     * Class tag. Used for debugging.
     */
    @SuppressWarnings("unused")
    private static final String tag = BrowserActivity.class.getSimpleName();

    /**
     * The web view browser.
     */
    private WebView browserView = null;

    /*
     * (non-Javadoc)
     *
     * @see com.norbetix.idid.iDidBaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Call super
        super.onCreate(savedInstanceState);

        // Setup the view
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        // requestFeature must come before setContentView; the window throws if a feature is
        // requested after content is set.
        setContentView(R.layout.browser);

        // Find the view
        browserView = (WebView) findViewById(R.id.browser);
        // Forwards page load progress to the window progress bar enabled by FEATURE_PROGRESS
        // above.
        browserView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                // Set the progress...
                BrowserActivity.this.setProgress(newProgress * 100);

            }
        });

        // Setup the callback
        browserView.setWebViewClient(new WebViewClient() {
            // Any load error shows the error description as a toast and closes the browser
            // activity.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // Display message
                Toast.makeText(BrowserActivity.this, description, Toast.LENGTH_SHORT).show();

                // Terminate the activity
                BrowserActivity.this.finish();

            }
        });

    } // end onCreate

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        // Call super
        super.onResume();

        // Get the intent
        Intent intent = getIntent();

        // Do we have something to work with?
        if (intent != null) {

            // Get the URL string
            String urlString = intent.getStringExtra("keyUrlString");

            // Do we have a URL string
            if ((urlString != null) && (!urlString.isEmpty())) {

                // Tell it to load it
                browserView.loadUrl(urlString);

            }

        }

    } // end onResume

}
