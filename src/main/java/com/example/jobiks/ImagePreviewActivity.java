/*
 * Shows an image whose URI string arrives as the "image_uri" intent extra, and lets the user send
 * it to another app. onCreate inflates the layout, parses the extra into the imageUri field,
 * displays it and wires the share button. The button's listener reads that field and hands it to
 * shareImage, which builds an ACTION_SEND intent and opens it through a chooser. Failures at each
 * stage are logged and shown as toasts rather than rethrown.
 */
package com.example.jobiks;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class ImagePreviewActivity extends AppCompatActivity {

    private static final String TAG = "ImagePreviewActivity";

    private ImageView previewImageView;
    private Button shareButton;
    /**
     * Set only in onCreate when the extra is present; otherwise it stays null, which the share
     * listener checks before sharing.
     */
    private Uri imageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ENTERED ImagePreviewActivity");

        setContentView(R.layout.activity_image_preview);

        // Initialize UI components by finding them in the inflated layout
        previewImageView = findViewById(R.id.previewImageView);
        shareButton = findViewById(R.id.shareButton);

        // Retrieve the Uri from Intent
        String uriString = getIntent().getStringExtra("image_uri");

        if (uriString != null) {
            imageUri = Uri.parse(uriString);
            Log.d(TAG, "Received image URI: " + imageUri.toString());

            try {
                // A throw while loading is caught and reported as a toast, and the share button is
                // still wired afterwards.
                previewImageView.setImageURI(imageUri);
            } catch (Exception e) {
                Log.e(TAG, "Error setting image URI: " + e.getMessage(), e);
                Toast.makeText(this, "Error loading image.", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Handle the case where no URI was passed
            Log.e(TAG, "No image URI passed to ImagePreviewActivity.");
            // Without a URI the activity stays open with an empty image view, and imageUri stays
            // null, so sharing is refused later.
            Toast.makeText(this, "Could not load image: No URI provided.", Toast.LENGTH_LONG).show();
        }


        // Set OnClickListener for the Share Button
        shareButton.setOnClickListener(v -> {
            if (imageUri != null) { // Use the 'imageUri' class member variable
                shareImage(imageUri);
            } else {
                Toast.makeText(this, "Cannot share: Image URI is missing.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Initiates an intent to share the given image URI.
     */
    private void shareImage(Uri imageUriToShare) {
        if (imageUriToShare == null) {
            Log.e(TAG, "shareImage: imageUriToShare is null");
            Toast.makeText(this, "Error: Image not available for sharing.", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.d(TAG, "Attempting to share image with URI: " + imageUriToShare.toString());

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The MIME type is always image/png, whatever the image's real format; receiving apps use
        // it to decide whether they accept the share.
        shareIntent.setType("image/png");
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUriToShare);
        // Grant temporary read permission to the receiving app
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            // The chooser lets the user pick a target app; the specific ActivityNotFoundException
            // catch must come before the general Exception catch.
            startActivity(Intent.createChooser(shareIntent, "Share Image Using"));
            Log.d(TAG, "Share intent chooser started.");
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "No app found to share the image.", Toast.LENGTH_SHORT).show();
            Log.e(TAG, "ActivityNotFoundException for share intent: " + ex.getMessage(), ex);
        } catch (Exception e) {
            Toast.makeText(this, "Error sharing image.", Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Exception during sharing: " + e.getMessage(), e);
        }
    }
}
