/*
 * Full-screen viewer for an image message. The same intent extra carries either a URL or a local
 * file path.
 */
package com.solberix.activities;

import android.os.Bundle;
import android.widget.ImageView;

import com.christlobby.chat.R;
import com.solberix.factories.LocalStorageFactory;
import com.solberix.helpers.BitmapProcessingHelper;
import com.solberix.utils.SuperActivity;

/**
 * Shows the image of a chat message full screen: a URL of the server (extra INTENT_IMAGE_MESSAGE),
 * or the path of a picture on the device.
 */
public class ImagePreviewActivity extends SuperActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        ImageView image = (ImageView) findViewById(R.id.imageViewPreview);
        // Callers must put INTENT_IMAGE_MESSAGE in the intent, because the value is used without a
        // null check.
        String source = getIntent().getStringExtra("INTENT_IMAGE_MESSAGE");
        if (source.contains("://")) {
            LocalStorageFactory.getPicassoInstance().load(source).into(image);
        } else {
            image.setImageBitmap(BitmapProcessingHelper.createBitmap(source, false));
        }
        findViewById(R.id.buttonClosePreview).setOnClickListener(new ImagePreviewCloseListener(this));
    }
}
