package com.solberix.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.christlobby.chat.R;
import com.solberix.LoggedInTest;
import com.solberix.activities.ImagePreviewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageSharingTest extends LoggedInTest {

    private static ImagePreviewActivity preview(String image) {
        Intent intent = new Intent().putExtra("INTENT_IMAGE_MESSAGE", image);
        return Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup().get();
    }

    @Test
    public void pictureGoesToTheBuddyAndOpensInThePreview() throws Exception {
        server.addUser("alice", "secret");
        server.addUser("bob", "secret");
        server.addBuddies("alice", "bob");
        JSONObject bob = new JSONObject(post("login.php", "username=bob&password=secret"));
        login("alice", "secret");
        File picture = new File(ImageSharing.getOutputMediaFileUri(1, false).getPath());
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);

        ImagePreviewActivity local = preview(picture.getPath());
        assertEquals(40, ((BitmapDrawable) ((ImageView) local.findViewById(R.id.imageViewPreview)).getDrawable()).getBitmap().getWidth());
        local.findViewById(R.id.buttonClosePreview).performClick();
        assertTrue(local.isFinishing());

        final android.os.Message[] reply = new android.os.Message[1];
        FileSharing.upload(picture, "image", bob.getLong("id"), false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                reply[0] = android.os.Message.obtain(msg);
            }
        });
        waitFor(() -> reply[0] != null);
        assertEquals(200, reply[0].what);
        JSONObject received = new JSONObject(post("receive.php", "basedata=" + bob.getString("basedata")))
                .getJSONArray("messages").getJSONObject(0);
        assertEquals(reply[0].obj, received.getString("id"));
        assertEquals("image", received.getString("media"));

        ImageView image = (ImageView) preview(received.getString("message")).findViewById(R.id.imageViewPreview);
        // Picasso hands its pictures over in batches, after a delay of the paused clock
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return image.getDrawable() != null;
        });
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }
}
