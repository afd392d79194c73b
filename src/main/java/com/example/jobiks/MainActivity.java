/*
 * Hosts a web app in a WebView and turns its downloads into saved files. Downloads arrive by two
 * routes, the WebView's DownloadListener and the script bridge's downloadDataUrl. Both fill the
 * same set of pendingDownload fields, then either ask for WRITE_EXTERNAL_STORAGE (below Android Q)
 * or call proceedWithDownload at once. proceedWithDownload sends data: URLs to
 * handleDataUrlDownload, which decodes Base64 and writes through MediaStore into Pictures, and
 * sends other URLs to handleStandardDownload, which queues a DownloadManager request into
 * Downloads. The pending fields form one shared slot that lives across the permission dialog, so
 * onRequestPermissionsResult resumes only when the stored request code matches; both handlers
 * clear the slot on each of their exits.
 */
package com.example.jobiks;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Activity whose screen is the WebView plus a progress bar; it also receives the permission
 * results that resume a stored download.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivityWebView";
    // The web app; only pages of its origin may call the bridge
    private static final String WEB_APP_URL = "https://webapp.example//AI/v1/demo/v3/index.php";
    /**
     * Set in onCreate and used by every callback; isWebAppPage reads its current URL to decide
     * whether bridge calls are acted on.
     */
    WebView webView;
    ProgressBar pageProgressBar;

    // --- Variables for pending download details ---
    private String pendingDownloadUrl;
    /**
     * User agent of the download request, replayed as a header by handleStandardDownload; the
     * bridge stores a fixed marker here instead.
     */
    private String pendingDownloadUserAgent;
    /**
     * Drives the file name for standard downloads and, for data URLs with no MIME type, a png or
     * jpeg guess from the file name it carries.
     */
    private String pendingDownloadContentDisposition;
    private String pendingDownloadMimetype;
    private long pendingDownloadContentLength;
    /**
     * Holds one of the two request codes below, or 0 once cleared; onRequestPermissionsResult
     * compares it with the incoming code, so a result raised for the other route doesn't start
     * this download.
     */
    private int pendingDownloadRequestCode; // To signify what kind of download is pending

    /**
     * The two codes let the permission callback tell which route asked; either code leads to the
     * same proceedWithDownload.
     */
    private static final int REQUEST_STORAGE_PERMISSION_FOR_WEBVIEW_DOWNLOAD = 102;
    private static final int REQUEST_STORAGE_PERMISSION_FOR_JS_DOWNLOAD = 103;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webview);
        pageProgressBar = findViewById(R.id.pageProgressBar);

        // Applied before loadUrl so the first page already loads with JavaScript and DOM storage
        // enabled.
        configureWebViewSettings();

        // Exposes WebAppInterface to page scripts as window.AndroidInterface; objects added this
        // way appear on the next page load, so registering before loadUrl makes the bridge visible
        // to the first page.
        webView.addJavascriptInterface(new WebAppInterface(this), "AndroidInterface");

        setupWebViewClients();

        Log.d(TAG, "Loading initial URL: " + WEB_APP_URL);
        webView.loadUrl(WEB_APP_URL);
    }

    private void configureWebViewSettings() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled per WebView; the cookies stored by this manager are also
        // what handleStandardDownload copies onto DownloadManager requests.
        cookieManager.setAcceptThirdPartyCookies(webView, true);
    }

    private void setupWebViewClients() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (pageProgressBar != null) {
                    // Resetting to 0 keeps the bar from briefly showing the previous page's full
                    // progress when a new load starts.
                    pageProgressBar.setProgress(0);
                    pageProgressBar.setVisibility(View.VISIBLE);
                }
                Log.d(TAG, "Page started loading: " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (pageProgressBar != null) {
                    pageProgressBar.setVisibility(View.GONE);
                }
                Log.d(TAG, "Page finished loading: " + url);
                // Signals the page's own scripts, through a custom DOM event named
                // PageLoadedEvent, that the native side saw the load finish; the javascript:
                // prefix parses as a statement label and has no effect under evaluateJavascript,
                // and the null callback discards the result.
                webView.evaluateJavascript("javascript:document.dispatchEvent(new Event('PageLoadedEvent'));", null);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (pageProgressBar != null) {
                    pageProgressBar.setVisibility(View.GONE);
                }
                Log.e(TAG, "Error loading page: " + description + " at " + failingUrl + " Code: " + errorCode);
                Toast.makeText(MainActivity.this, "Error: " + description, Toast.LENGTH_SHORT).show();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (pageProgressBar != null) {
                    // Progress can climb again after the bar was hidden at 100, for example when
                    // another load begins, so the bar is shown again; at 100 it hides, whichever
                    // of this and onPageFinished comes first.
                    if (newProgress < 100 && pageProgressBar.getVisibility() == View.GONE) {
                        pageProgressBar.setVisibility(View.VISIBLE);
                    }
                    pageProgressBar.setProgress(newProgress);
                    if (newProgress == 100) {
                        pageProgressBar.setVisibility(View.GONE);
                    }
                }
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Log.d(TAG, "WebView DownloadListener: onDownloadStart triggered.");
                Log.d(TAG, "URL: " + url + ", User Agent: " + userAgent + ", Content Disposition: " + contentDisposition + ", Mimetype: " + mimetype + ", Length: " + contentLength);

                // Store all download details for later use
                pendingDownloadUrl = url;
                pendingDownloadUserAgent = userAgent;
                pendingDownloadContentDisposition = contentDisposition;
                pendingDownloadMimetype = mimetype;
                pendingDownloadContentLength = contentLength;
                pendingDownloadRequestCode = REQUEST_STORAGE_PERMISSION_FOR_WEBVIEW_DOWNLOAD; // Mark that this download needs permission

                // On Q+ neither the MediaStore nor the DownloadManager needs the storage permission
                boolean needsStoragePermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;

                // Below Q the result comes later through onRequestPermissionsResult, which reads
                // the fields stored above; that is why they are set before this check rather than
                // after it.
                if (needsStoragePermission) {
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "WebView DownloadListener: WRITE_EXTERNAL_STORAGE permission needed. Requesting...");
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_STORAGE_PERMISSION_FOR_WEBVIEW_DOWNLOAD);
                    } else {
                        Log.d(TAG, "WebView DownloadListener: WRITE_EXTERNAL_STORAGE permission already granted.");
                        proceedWithDownload(); // Permission granted, proceed immediately
                    }
                } else {
                    Log.d(TAG, "WebView DownloadListener: Proceeding without explicit permission request.");
                    proceedWithDownload(); // No permission needed for this case, proceed immediately
                }
            }
        });
    }

    // Starts the pending download once permission has been settled
    private void proceedWithDownload() {
        // Both callers set the URL before calling, so this mostly catches an empty URL from the
        // listener or a slot emptied before a permission result arrived.
        if (pendingDownloadUrl == null || pendingDownloadUrl.isEmpty()) {
            Log.e(TAG, "proceedWithDownload: No pending URL to download or URL is null/empty. Cannot proceed.");
            Toast.makeText(this, "Download URL is missing or invalid.", Toast.LENGTH_SHORT).show();
            clearPendingDownload(); // Clear stale data
            return;
        }

        Log.d(TAG, "proceedWithDownload: Attempting download for URL: " + pendingDownloadUrl);

        // The prefix test is case-sensitive; only URLs starting with lowercase data: take the
        // MediaStore path, and everything else goes to DownloadManager.
        if (pendingDownloadUrl.startsWith("data:")) {
            handleDataUrlDownload(pendingDownloadUrl, pendingDownloadMimetype); // Use stored details
        } else {
            handleStandardDownload(); // This method will use the stored pendingDownload... variables
        }
    }


    /**
     * Returns the WebView's type when it is specific, else the type looked up from the URL's
     * extension, else a type found by substring match, else application/octet-stream. Example:
     * file.pdf with type application/octet-stream gives extension pdf and so application/pdf;
     * /get?name=photo.png yields no extension because the query is cut off, so the substring
     * fallback returns image/png.
     */
    private String guessMimeTypeFromUrl(String url, String contentDisposition, String defaultMimeType) {
        String finalMimeType = "application/octet-stream"; // Generic default
        // A null URL skips every lookup and returns the generic default.
        if (url == null) return finalMimeType;

        // Only consult the URL extension when the type provided by the WebView isn't specific
        String mimeType = defaultMimeType;
        if (mimeType == null || mimeType.isEmpty() || mimeType.equalsIgnoreCase("application/octet-stream")) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            if (extension != null && !extension.isEmpty()) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
        }

        // The substring checks match anywhere in the lowercased URL, host and query included, and
        // run in this order, so a URL containing both .png and .pdf is typed as image/png.
        if (mimeType != null && !mimeType.isEmpty() && !mimeType.equalsIgnoreCase("application/octet-stream")) finalMimeType = mimeType;
        // Fallbacks based on common types if the extension lookup fails
        else if (url.toLowerCase().contains(".png")) finalMimeType = "image/png";
        else if (url.toLowerCase().contains(".jpg") || url.toLowerCase().contains(".jpeg")) finalMimeType = "image/jpeg";
        else if (url.toLowerCase().contains(".gif")) finalMimeType = "image/gif";
        else if (url.toLowerCase().contains(".pdf")) finalMimeType = "application/pdf";
        else if (url.toLowerCase().contains(".mp4")) finalMimeType = "video/mp4";

        Log.d(TAG, "Guessed MimeType: " + finalMimeType + " for URL: " + url);
        return finalMimeType;
    }


    /**
     * The MIME type comes from the data URL header first, then the caller's fallback, then the
     * file name in the pending Content-Disposition, then image/png; the saved name is always built
     * from a timestamp, not from the hint.
     */
    private void handleDataUrlDownload(String dataUrl, String fallbackMimeType) {
        Log.d(TAG, "handleDataUrlDownload: Processing data URL.");
        try {
            int commaIndex = dataUrl.indexOf(',');
            // Rejects a URL with no comma or with nothing after it; for data:image/png;base64, the
            // comma is the last character, so commaIndex + 1 equals the length.
            if (commaIndex == -1 || commaIndex + 1 >= dataUrl.length()) {
                Log.e(TAG, "Invalid data URL format: missing comma or data.");
                Toast.makeText(this, "Invalid image data format.", Toast.LENGTH_SHORT).show();
                clearPendingDownload();
                return;
            }

            String header = dataUrl.substring(0, commaIndex);
            String base64Data = dataUrl.substring(commaIndex + 1);

            String dataUrlMimeType = null;
            if (header.startsWith("data:")) {
                // Skipping the five-character prefix turns data:image/jpeg;base64 into
                // image/jpeg;base64, whose first part is image/jpeg; a header of data:;base64
                // leaves an empty first part and no type.
                String[] headerParts = header.substring(5).split(";");
                if (headerParts.length > 0 && !headerParts[0].isEmpty()) {
                    dataUrlMimeType = headerParts[0];
                }
            }

            String mimeTypeToSave = dataUrlMimeType;
            if (mimeTypeToSave == null || mimeTypeToSave.isEmpty()) {
                mimeTypeToSave = fallbackMimeType; // Use fallback if not in data URL header
            }
            if (mimeTypeToSave == null || mimeTypeToSave.isEmpty()) { // If still no mime type, try content_disposition
                if (pendingDownloadContentDisposition != null && !pendingDownloadContentDisposition.isEmpty()){
                    // guessFileName reads the filename from the disposition; for the bridge's
                    // synthetic header this is the filenameHint or downloaded_image.dat. Only .png
                    // and .jpg/.jpeg endings are mapped to a type.
                    String filenameFromDisposition = URLUtil.guessFileName(dataUrl, pendingDownloadContentDisposition, null);
                    if (filenameFromDisposition.toLowerCase().endsWith(".png")) mimeTypeToSave = "image/png";
                    else if (filenameFromDisposition.toLowerCase().endsWith(".jpg") || filenameFromDisposition.toLowerCase().endsWith(".jpeg")) mimeTypeToSave = "image/jpeg";
                }
                if (mimeTypeToSave == null || mimeTypeToSave.isEmpty()) {
                    Log.w(TAG, "MIME type for data URL is unknown, defaulting to image/png.");
                    mimeTypeToSave = "image/png"; // A common default for data URLs
                }
            }


            byte[] imageBytes;
            try {
                // Malformed Base64 throws IllegalArgumentException, caught here so it gets its own
                // message and an early clear instead of the generic handler below.
                imageBytes = Base64.decode(base64Data, Base64.DEFAULT);
            } catch (IllegalArgumentException e) { // More specific catch for decode
                Log.e(TAG, "Base64 decoding failed for data URL", e);
                Toast.makeText(this, "Invalid image encoding.", Toast.LENGTH_SHORT).show();
                clearPendingDownload();
                return;
            }

            // When the platform map has no entry, the three image types are mapped by hand and any
            // other type is saved with a dat extension.
            String fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeTypeToSave);
            if (fileExtension == null) { // Fallback if mime type is weird
                if ("image/png".equals(mimeTypeToSave)) fileExtension = "png";
                else if ("image/jpeg".equals(mimeTypeToSave)) fileExtension = "jpg";
                else if ("image/gif".equals(mimeTypeToSave)) fileExtension = "gif";
                else fileExtension = "dat"; // Generic binary fallback
            }

            // The millisecond timestamp keeps each name distinct unless two saves fall in the same
            // millisecond.
            String fileName = "Pixora_Image_" + System.currentTimeMillis() + "." + fileExtension;

            ContentResolver resolver = getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeToSave);

            Uri imageUri = null;
            // On Q and later the entry goes into a subfolder of Pictures through RELATIVE_PATH and
            // is marked pending, which keeps it hidden from other apps until the write completes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "Pixora");
                contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);
                imageUri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues);
            } else {
                // On older Android, saving to a direct path needs WRITE_EXTERNAL_STORAGE
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "handleDataUrlDownload (Legacy): WRITE_EXTERNAL_STORAGE permission needed.");
                    Toast.makeText(this, "Storage permission is required to save the image.", Toast.LENGTH_LONG).show();
                    clearPendingDownload();
                    return;
                }

                File imageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Pixora");
                if (!imageDir.exists()) {
                    if (!imageDir.mkdirs()) {
                        Log.e(TAG, "Failed to create directory for legacy save: " + imageDir.getAbsolutePath());
                        Toast.makeText(this, "Failed to create storage directory.", Toast.LENGTH_LONG).show();
                        clearPendingDownload();
                        return;
                    }
                }
                File imageFile = new File(imageDir, fileName);
                // Below Q the row is given the absolute DATA path, so the resolver's output stream
                // writes to that file.
                contentValues.put(MediaStore.MediaColumns.DATA, imageFile.getAbsolutePath());
                imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            }

            if (imageUri != null) {
                // try-with-resources closes the stream before the IS_PENDING flag is cleared
                // further down.
                try (OutputStream out = resolver.openOutputStream(imageUri)) {
                    if (out != null) {
                        out.write(imageBytes);
                        Log.d(TAG, "File saved via MediaStore: " + imageUri.toString());
                    } else {
                        Log.e(TAG, "Failed to open output stream for MediaStore URI: " + imageUri.toString());
                        Toast.makeText(this, "Error: Could not open stream to save image.", Toast.LENGTH_LONG).show();
                        // A null stream means nothing was written, so on Q and later the empty
                        // pending row is deleted.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            resolver.delete(imageUri, null, null);
                        }
                        clearPendingDownload();
                        return;
                    }
                } catch (IOException e) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        resolver.delete(imageUri, null, null); // Drop the pending entry with its partial data
                    }
                    // Rethrown so the outer IOException handler shows its message; the finally
                    // block still clears the pending slot.
                    throw e;
                }
                // The entry is published only after the stream has been closed
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // clear() drops the columns set for the insert, so the update only flips
                    // IS_PENDING to 0, which makes the image visible.
                    contentValues.clear();
                    contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
                    resolver.update(imageUri, contentValues, null, null);
                }
                Toast.makeText(this, "Image saved to Pictures/Pixora", Toast.LENGTH_LONG).show();
            } else {
                // A null URI means no row was created, so there is nothing to delete before
                // reporting.
                Log.e(TAG, "MediaStore insert returned null URI. MimeType: " + mimeTypeToSave + ", Collection: " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) : MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
                Toast.makeText(this, "Failed to create image entry.", Toast.LENGTH_LONG).show();
            }

        } catch (IOException e) {
            Log.e(TAG, "IOException during data URL save with MediaStore", e);
            Toast.makeText(this, "Save failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error during data URL save", e);
            Toast.makeText(this, "An unexpected error occurred during save.", Toast.LENGTH_LONG).show();
        }finally {
            // Runs after every return inside the try as well, so the earlier clearPendingDownload
            // calls are simply repeated.
            clearPendingDownload(); // Clear after attempting to handle
        }
    }


    /**
     * Builds a DownloadManager request from the pending fields, targets the public Downloads
     * directory and hands the transfer to the system service.
     */
    private void handleStandardDownload() { // Uses the pendingDownload... variables
        Log.d(TAG, "handleStandardDownload: Preparing for DownloadManager for URL: " + pendingDownloadUrl);
        DownloadManager.Request request;
        try {
            // The Request constructor accepts only http and https URIs and throws
            // IllegalArgumentException for any other scheme.
            request = new DownloadManager.Request(Uri.parse(pendingDownloadUrl));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Cannot parse download URL: " + pendingDownloadUrl, e);
            Toast.makeText(this, "Invalid download link.", Toast.LENGTH_LONG).show();
            clearPendingDownload();
            return;
        }


        String actualMimeType = guessMimeTypeFromUrl(pendingDownloadUrl, pendingDownloadContentDisposition, pendingDownloadMimetype);
        request.setMimeType(actualMimeType);

        // guessFileName prefers the filename in Content-Disposition, else the last URL path
        // segment, and takes the extension from the MIME type when the name has none, e.g. a path
        // ending in report with application/pdf becomes report.pdf.
        String finalFileName = URLUtil.guessFileName(pendingDownloadUrl, pendingDownloadContentDisposition, actualMimeType);
        Log.d(TAG, "DownloadManager: Filename: " + finalFileName + ", Mimetype: " + actualMimeType);

        // Wi-Fi and mobile are both allowed, with metered and roaming turned on, so no network
        // type holds the download back; the notification stays after it completes.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setTitle(finalFileName)
                .setDescription("Downloading file...")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, finalFileName)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true);

        if (pendingDownloadUserAgent != null && !pendingDownloadUserAgent.isEmpty()) {
            request.addRequestHeader("User-Agent", pendingDownloadUserAgent);
        }
        // The DownloadManager doesn't share the WebView's cookies, so pass the page's session on
        String cookies = CookieManager.getInstance().getCookie(pendingDownloadUrl);
        // getCookie returns null when no cookie matches the URL, in which case no Cookie header is
        // sent.
        if (cookies != null) {
            request.addRequestHeader("Cookie", cookies);
        }

        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        if (dm != null) {
            try {
                // enqueue can throw, for example when the destination can't be used, so it is
                // caught to show a Toast rather than crash.
                dm.enqueue(request);
                Toast.makeText(this, "Download started: " + finalFileName, Toast.LENGTH_SHORT).show();
                Log.d(TAG, "Download enqueued for: " + finalFileName);
            } catch (Exception e) {
                Log.e(TAG, "Error enqueuing download", e);
                Toast.makeText(this, "Could not start download.", Toast.LENGTH_SHORT).show();
            }
        } else {
            Log.e(TAG, "DownloadManager service not found.");
            Toast.makeText(this, "Download service not available.", Toast.LENGTH_SHORT).show();
        }

        // Clears on every outcome once parsing succeeded; the early return above clears on its
        // own.
        clearPendingDownload(); // Clear after attempting/enqueuing
    }


    /**
     * Resets the single download slot; 0 matches neither request code, so a later permission
     * result can't resume a cleared slot.
     */
    private void clearPendingDownload() {
        Log.d(TAG, "clearPendingDownload: Clearing pending download details.");
        pendingDownloadUrl = null;
        pendingDownloadUserAgent = null;
        pendingDownloadContentDisposition = null;
        pendingDownloadMimetype = null;
        pendingDownloadContentLength = 0;
        pendingDownloadRequestCode = 0;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult: requestCode=" + requestCode);

        if (requestCode == REQUEST_STORAGE_PERMISSION_FOR_WEBVIEW_DOWNLOAD || requestCode == REQUEST_STORAGE_PERMISSION_FOR_JS_DOWNLOAD) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "onRequestPermissionsResult: WRITE_EXTERNAL_STORAGE permission GRANTED for request " + requestCode);
                Toast.makeText(this, "Storage permission granted.", Toast.LENGTH_SHORT).show();

                // Check if there's a pending download action matching this request
                if (pendingDownloadRequestCode == requestCode && pendingDownloadUrl != null) { // Check if it's for the same request
                    proceedWithDownload(); // Now start the download
                } else {
                    Log.w(TAG, "onRequestPermissionsResult: Granted, but no matching pending download, URL was null, or request code mismatch. Stale callback? " +
                            "pendingDownloadRequestCode="+pendingDownloadRequestCode + ", pendingUrlSet=" + (pendingDownloadUrl != null));
                    // Clean up when nothing is pending
                    if (pendingDownloadUrl == null) clearPendingDownload(); // Ensure cleanup
                }

            } else {
                Log.w(TAG, "onRequestPermissionsResult: WRITE_EXTERNAL_STORAGE permission DENIED for request " + requestCode);
                Toast.makeText(this, "Storage permission denied. Download cancelled.", Toast.LENGTH_LONG).show();
                // User denied permission, so clear the pending download.
                // No download will occur for this request.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // User selected "Don't ask again"
                    Log.w(TAG, "Permission denied permanently. User needs to go to app settings.");
                    Toast.makeText(this, "Storage permission is permanently denied. Please enable it in App Settings.", Toast.LENGTH_LONG).show();
                    // Provide a way for the user to go to settings
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    // resolveActivity avoids an ActivityNotFoundException on devices with no
                    // screen for this action.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Log.e(TAG, "Could not resolve activity for ACTION_APPLICATION_DETAILS_SETTINGS");
                        Toast.makeText(this, "Could not open app settings automatically.", Toast.LENGTH_LONG).show();
                    }
                }
                // Cleared whether or not settings opened; after granting there, the user has to
                // start the download again.
                clearPendingDownload(); // Clear details as download won't proceed
            }
        } else {
            Log.d(TAG, "onRequestPermissionsResult: Received for unknown requestCode: " + requestCode);
        }
    }


    // Whether the WebView shows a page of the web app's origin; call on the UI thread
    private boolean isWebAppPage() {
        // String.valueOf turns a null getUrl (nothing loaded yet) into the text null, which parses
        // to a URI with no scheme or host, so the comparison returns false instead of throwing.
        // Scheme, host and port are compared but not the path, so any page of the same origin
        // passes; both ports are -1 when neither URL names one.
        Uri page = Uri.parse(String.valueOf(webView.getUrl())), app = Uri.parse(WEB_APP_URL);
        return app.getScheme().equals(page.getScheme()) && app.getHost().equals(page.getHost()) && app.getPort() == page.getPort();
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is no
        // earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Bridge methods are called on a WebView background thread, so each one hands UI work and
     * access to the pending fields to runOnUiThread.
     */
    public class WebAppInterface {
        /**
         * The activity passed in by onCreate, used for Toasts and as the Intent context.
         */
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Lets page script save a data: URL; mimeType feeds the type fallback and filenameHint
         * only the synthetic Content-Disposition.
         */
        @JavascriptInterface
        public void downloadDataUrl(String base64DataUrl, String mimeType, String filenameHint) {
            Log.d(TAG, "JavaScriptInterface: downloadDataUrl called. MimeType: " + mimeType + ", SuggestedName: " + filenameHint);
            // Logs at most the first 100 characters so large Base64 payloads stay out of the log.
            Log.d(TAG, "Data URL (first 100 chars): " + (base64DataUrl != null && base64DataUrl.length() > 100 ? base64DataUrl.substring(0,100) : base64DataUrl) );


            // Only the data: prefix is checked here, off the UI thread; the rest is parsed in
            // handleDataUrlDownload.
            if (base64DataUrl == null || base64DataUrl.isEmpty() || !base64DataUrl.startsWith("data:")) {
                runOnUiThread(() -> Toast.makeText(mContext, "Invalid data for download.", Toast.LENGTH_SHORT).show());
                Log.e(TAG, "JavaScriptInterface: Invalid data URL received.");
                return;
            }

            runOnUiThread(() -> {
                // The origin check sits inside the posted task because webView.getUrl must be
                // called on the UI thread; a page of another origin returns with no message.
                if (!isWebAppPage()) return;
                // Store these details as if they were from onDownloadStart, on the UI thread that reads them
                pendingDownloadUrl = base64DataUrl; // Store the data URL itself
                pendingDownloadUserAgent = "WebAppInterface";
                // Create a simple Content-Disposition if filenameHint is provided
                pendingDownloadContentDisposition = "attachment; filename=\"" + (filenameHint != null && !filenameHint.isEmpty() ? filenameHint : "downloaded_image.dat") + "\"";
                pendingDownloadMimetype = mimeType; // Pass the mimeType from JS
                pendingDownloadContentLength = 0; // Unknown for data URLs
                // Tags the slot so only the bridge's request code resumes it after the permission
                // dialog.
                pendingDownloadRequestCode = REQUEST_STORAGE_PERMISSION_FOR_JS_DOWNLOAD;

                // Check permission only for older Android versions
                boolean needsLegacyPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
                // Same version split as the DownloadListener; a grant given later resumes through
                // onRequestPermissionsResult.
                if (needsLegacyPermission) {
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "JavaScriptInterface: WRITE_EXTERNAL_STORAGE permission needed. Requesting...");
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_STORAGE_PERMISSION_FOR_JS_DOWNLOAD);
                    } else {
                        Log.d(TAG, "JavaScriptInterface: WRITE_EXTERNAL_STORAGE permission already granted.");
                        proceedWithDownload(); // Already has permission, proceed
                    }
                } else {
                    // For Q+, data URL download via MediaStore doesn't need explicit WRITE_EXTERNAL_STORAGE
                    Log.d(TAG, "JavaScriptInterface: Proceeding without explicit permission request (Data URL on Q+).");
                    proceedWithDownload(); // No explicit permission needed for MediaStore start
                }
            });
        }


        @JavascriptInterface
        public void openImagePreview(String imageUrl) {
            Log.d(TAG, "JavaScriptInterface: openImagePreview called with URL: " + imageUrl);
            // Opens the native preview screen for an image URL from the page, passing the string
            // as the image_uri extra.
            if (imageUrl != null && !imageUrl.isEmpty()) {
                runOnUiThread(() -> {
                    // Nothing starts when the page shown at the time the task runs isn't of the
                    // web app's origin.
                    if (isWebAppPage()) startActivity(new Intent(mContext, ImagePreviewActivity.class).putExtra("image_uri", imageUrl));
                });
            } else {
                runOnUiThread(() -> Toast.makeText(mContext, "Invalid image URL for preview.", Toast.LENGTH_SHORT).show());
                Log.e(TAG, "JavaScriptInterface: Invalid or empty image URL for preview.");
            }
        }
    }
}
