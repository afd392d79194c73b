/*
 * Robolectric tests of MainActivity, started for each test through the package's launch intent.
 * They check the first URL the WebView loads, its JavaScript setting and the bridge registered as
 * "AndroidInterface". They also cover the progress bar and error toast driven by the installed
 * clients, back-press handling, file downloads through DownloadManager and data-URL images written
 * to MediaStore. Other tests cover the storage permission round trip on API 28 and launching the
 * preview screen. Several tests load an outside page first and check that bridge calls then save
 * nothing and start nothing.
 */
package com.example.jobiks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The launch test compares against this exact string, double slash included, so any change to
     * the URL the activity loads makes that test fail.
     */
    private static final String WEB_APP_URL = "https://webapp.example//AI/v1/demo/v3/index.php";
    /**
     * The listener reports application/octet-stream for this URL, yet the request must carry
     * application/pdf with title "report.pdf". So the enqueued type and title are not copied from
     * the listener's mimetype argument.
     */
    private static final String FILE_URL = "https://files.example/docs/report.pdf";
    /**
     * This is a page outside the web app's address; loading it before a bridge call checks that
     * the bridge then does nothing.
     */
    private static final String OTHER_SITE_URL = "https://other.example/page.html";

    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;

    /**
     * The activity class is resolved from the launch intent and then cast, so this setup also
     * fails with ClassCastException if the launcher is not MainActivity.
     */
    @Before
    public void startLauncherActivity() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        webView = activity.findViewById(R.id.webview);
        shadowWebView = shadowOf(webView);
    }

    @Test
    public void launchLoadsWebAppWithJavaScriptAndBridge() {
        assertEquals(WEB_APP_URL, shadowWebView.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // instanceof is false for null, so this also fails when nothing is registered under that
        // name.
        assertTrue(shadowWebView.getJavascriptInterface("AndroidInterface") instanceof MainActivity.WebAppInterface);
    }

    @Test
    public void pageLoadDrivesProgressBar() {
        ProgressBar bar = activity.findViewById(R.id.pageProgressBar);
        // The test calls the installed clients directly, feeding page start, progress, finish and
        // error events in the order a real load would.
        shadowWebView.getWebViewClient().onPageStarted(webView, WEB_APP_URL, null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowWebView.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, bar.getProgress());
        shadowWebView.getWebViewClient().onPageFinished(webView, WEB_APP_URL);
        assertEquals(View.GONE, bar.getVisibility());
        // Finishing a page also makes the activity evaluate script that dispatches a
        // PageLoadedEvent into the page.
        assertTrue(shadowWebView.getLastEvaluatedJavascript().contains("new Event('PageLoadedEvent')"));

        // A progress update after the page has finished shows the bar again, and a load error
        // hides it.
        shadowWebView.getWebChromeClient().onProgressChanged(webView, 10);
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowWebView.getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", WEB_APP_URL);
        assertEquals(View.GONE, bar.getVisibility());
        // The error description reaches the user unchanged, prefixed with "Error: ".
        assertEquals("Error: net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackInHistoryElseFinishes() {
        shadowWebView.setCanGoBack(true);
        activity.onBackPressed();
        // With history available, back calls goBack once and leaves the activity running.
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowWebView.setCanGoBack(false);
        activity.onBackPressed();
        // The count stays at 1, so the second press, with no history, finished the activity
        // instead of calling goBack.
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileLinkIsEnqueuedWithDownloadManager() {
        shadowWebView.getDownloadListener().onDownloadStart(FILE_URL, "TestAgent/1.0", null, "application/octet-stream", 1234);

        ShadowDownloadManager.ShadowRequest request = onlyDownloadRequest();
        assertEquals(Uri.parse(FILE_URL), request.getUri());
        assertEquals("application/pdf", request.getMimeType());
        assertEquals("report.pdf", request.getTitle());
        // The user agent given to the listener is forwarded as a User-Agent header on the download
        // request.
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "TestAgent/1.0")));
        assertEquals("Download started: report.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dataUrlImageIsSavedToMediaStoreByBridgeAndDownloadListener() throws IOException {
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // NO_WRAP keeps the Base64 text on one line, so the data URL carries no line breaks.
        String dataUrl = "data:image/png;base64," + Base64.encodeToString(image, Base64.NO_WRAP);

        // Both entry points, the bridge and the download listener, must each write a MediaStore
        // image whose bytes equal the decoded payload.
        assertArrayEquals(image, saveDataUrl(() -> bridge().downloadDataUrl(dataUrl, "image/png", "pic.png")));
        assertArrayEquals(image, saveDataUrl(() -> shadowWebView.getDownloadListener()
                .onDownloadStart(dataUrl, "TestAgent/1.0", null, "image/png", image.length)));

        webView.loadUrl(OTHER_SITE_URL);
        // The insert count is recorded after leaving the web app, so an unchanged count shows that
        // this bridge call wrote nothing.
        int inserts = contentResolver().getInsertStatements().size();
        bridge().downloadDataUrl(dataUrl, "image/png", "pic.png");
        assertEquals(inserts, contentResolver().getInsertStatements().size());
    }

    @Test
    public void badDataUrlsSaveNothing() {
        // Each bad input has its own toast: an empty Base64 payload, a single Base64 character
        // that cannot decode, and a non-data URL given to the bridge.
        bridge().downloadDataUrl("data:image/png;base64,", "image/png", "pic.png");
        assertEquals("Invalid image data format.", ShadowToast.getTextOfLatestToast());
        shadowWebView.getDownloadListener().onDownloadStart("data:image/png;base64,A", "TestAgent/1.0", null, "image/png", 3);
        assertEquals("Invalid image encoding.", ShadowToast.getTextOfLatestToast());
        bridge().downloadDataUrl("https://files.example/pic.png", "image/png", "pic.png");
        assertEquals("Invalid data for download.", ShadowToast.getTextOfLatestToast());
        // No case reached MediaStore, whichever check rejected it.
        assertTrue(contentResolver().getInsertStatements().isEmpty());
    }

    @Test
    public void grantedStoragePermissionResumesPendingDownload() {
        // SDK_INT is forced to API 28 through reflection so the download takes the path that asks
        // for WRITE_EXTERNAL_STORAGE first.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        shadowWebView.getDownloadListener().onDownloadStart(FILE_URL, "TestAgent/1.0", null, "application/pdf", 1234);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // Nothing is enqueued while the permission request is unanswered.
        assertEquals(0, downloadManager().getRequestCount());

        // The grant is made on the shadow application first, so that any permission check the
        // activity makes while handling the result also passes.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answer(asked.requestCode, PackageManager.PERMISSION_GRANTED);
        // The enqueued URI equals the one from before the request, so the pending download was
        // kept across the permission prompt.
        assertEquals(FILE_URL, onlyDownloadRequest().getUri().toString());
    }

    @Test
    public void deniedStoragePermissionCancelsPendingDownload() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        shadowWebView.getDownloadListener().onDownloadStart(FILE_URL, "TestAgent/1.0", null, "application/pdf", 1234);
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        answer(requestCode, PackageManager.PERMISSION_DENIED);
        assertTrue(ShadowToast.showedToast("Storage permission denied. Download cancelled."));

        // A later grant with the same request code enqueues nothing, which shows the denial
        // discarded the pending download.
        answer(requestCode, PackageManager.PERMISSION_GRANTED);
        assertEquals(0, downloadManager().getRequestCount());
    }

    @Test
    public void bridgeOpensImagePreviewWithTheUrl() {
        // An empty URL is rejected with a toast, and no activity is started.
        bridge().openImagePreview("");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Invalid image URL for preview.", ShadowToast.getTextOfLatestToast());

        bridge().openImagePreview("content://com.example.images/pic.png");
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("content://com.example.images/pic.png", preview.getStringExtra("image_uri"));

        // After an outside page is loaded, the same valid URL no longer opens the preview.
        webView.loadUrl(OTHER_SITE_URL);
        bridge().openImagePreview("content://com.example.images/pic.png");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * This returns the object the page sees as AndroidInterface, so tests call its methods as page
     * script would.
     */
    private MainActivity.WebAppInterface bridge() {
        return (MainActivity.WebAppInterface) shadowWebView.getJavascriptInterface("AndroidInterface");
    }

    /**
     * This delivers a single-permission result for WRITE_EXTERNAL_STORAGE straight to the
     * activity's callback, with no system dialog.
     */
    private void answer(int requestCode, int result) {
        activity.onRequestPermissionsResult(requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{result});
    }

    private ShadowContentResolver contentResolver() {
        return shadowOf(activity.getContentResolver());
    }

    private ShadowDownloadManager downloadManager() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * This fails unless exactly one request was enqueued, then returns that request's shadow.
     */
    private ShadowDownloadManager.ShadowRequest onlyDownloadRequest() {
        ShadowDownloadManager downloads = downloadManager();
        assertEquals(1, downloads.getRequestCount());
        return shadowOf(downloads.getRequest(0));
    }

    /** Runs a save of a data URL and returns the bytes of the new, then published, MediaStore image. */
    private byte[] saveDataUrl(Runnable save) throws IOException {
        ShadowContentResolver resolver = contentResolver();
        // The count taken before the save makes get(inserts) pick the first insert that this save
        // performed.
        int inserts = resolver.getInsertStatements().size();
        save.run();

        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(inserts);
        // The image must go into the primary external volume's images collection, under the
        // Pictures directory, typed image/png.
        assertEquals(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), insert.getUri());
        ContentValues values = insert.getContentValues();
        assertEquals("image/png", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(values.getAsString(MediaStore.Images.Media.RELATIVE_PATH).startsWith(Environment.DIRECTORY_PICTURES));
        // The most recent update must set IS_PENDING to 0, publishing the entry; the bytes are
        // then read back from that update's URI.
        ShadowContentResolver.UpdateStatement update =
                resolver.getUpdateStatements().get(resolver.getUpdateStatements().size() - 1);
        assertEquals(Integer.valueOf(0), update.getContentValues().getAsInteger(MediaStore.Images.Media.IS_PENDING));
        try (InputStream in = activity.getContentResolver().openInputStream(update.getUri())) {
            return in.readAllBytes();
        }
    }
}
