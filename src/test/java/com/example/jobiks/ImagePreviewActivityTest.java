/*
 * Robolectric tests of the image preview screen. The first test serves a real 4x4 PNG for a
 * content URI through the shadow content resolver and passes that URI in the "image_uri" extra. It
 * then checks that the image view has a drawable and that the share button starts a chooser
 * wrapping an image/png ACTION_SEND carrying the same URI. The second test starts the screen
 * without the extra and checks that the share button only shows a toast and starts nothing.
 */
package com.example.jobiks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImagePreviewActivityTest {

    /**
     * The activity never reaches a real provider for this URI; the first test registers a stream
     * for it on the shadow resolver, so only that mapping makes it readable.
     */
    private static final Uri IMAGE = Uri.parse("content://com.example.images/pic.png");

    @Test
    public void showsImageAndSharesItAsPng() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The bitmap is compressed to real PNG bytes so the activity has data it can actually
        // decode into the image view.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The supplier builds a new stream on every call, so each open of IMAGE reads the whole
        // PNG from its first byte.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(IMAGE, () -> new ByteArrayInputStream(png.toByteArray()));
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ImagePreviewActivity.class)
                .putExtra("image_uri", IMAGE.toString());
        // setup() runs create, start and resume, so image loading and button wiring done in those
        // callbacks have finished before the asserts.
        ImagePreviewActivity activity = Robolectric.buildActivity(ImagePreviewActivity.class, start).setup().get();

        assertNotNull(((ImageView) activity.findViewById(R.id.previewImageView)).getDrawable());
        activity.findViewById(R.id.shareButton).performClick();
        // The share goes out through a chooser, so the ACTION_SEND intent is nested inside
        // EXTRA_INTENT rather than started directly.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(IMAGE, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void withoutImageUriShareOnlyToasts() {
        ImagePreviewActivity activity = Robolectric.buildActivity(ImagePreviewActivity.class).setup().get();
        activity.findViewById(R.id.shareButton).performClick();
        assertEquals("Cannot share: Image URI is missing.", ShadowToast.getTextOfLatestToast());
        // A null result shows that no intent was started at all, not even the chooser.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
