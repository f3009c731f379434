/*
 * Lets the user pick a profile picture. It builds a chooser around a gallery pick intent and adds
 * one camera intent per installed camera app. Each camera intent is told to write to a new media
 * file Uri kept in the static CreateProfileActivity.imageUri. The file-name part of that Uri's
 * path is saved on the activity, and the result returns to the activity with request code 1.
 */
package com.solberix.activities;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;

import com.solberix.jsonphp.JsonPhp;
import com.solberix.plugins.ImageSharing;

import java.util.ArrayList;
import java.util.List;

class ProfileImageClickListener implements View.OnClickListener {

	final CreateProfileActivity	activity;

	ProfileImageClickListener(CreateProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		CreateProfileActivity.imageUri = ImageSharing.getOutputMediaFileUri(1, false);

		final String fullPath = CreateProfileActivity.imageUri.getPath();
		// For example, a path ending in "/IMG_1.jpg" gives "IMG_1.jpg".
		activity.imageFileName = fullPath.substring(fullPath.lastIndexOf("/") + 1, fullPath.length());

		final List<Intent> cameraIntents = new ArrayList<Intent>();
		final List<ResolveInfo> listCam = activity.getPackageManager().queryIntentActivities(captureIntent, 0);
		for (final ResolveInfo res : listCam) {
			final String packageName = res.activityInfo.packageName;
			final Intent intent = new Intent(captureIntent);
			// With EXTRA_OUTPUT set, the camera app writes the photo to this Uri instead of
			// returning it in the result data.
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					CreateProfileActivity.imageUri);
			intent.setPackage(packageName);
			intent.putExtra("return-data", true);
			cameraIntents.add(intent);
		}

		final Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		galleryIntent.setType("image/*");

		Intent chooserIntent;
		// Uses fixed English text when the newMobile strings are absent.
		if (JsonPhp.getInstance().getNewMobile() == null) {
			chooserIntent = Intent.createChooser(galleryIntent, "Complete action using");
		} else {
			chooserIntent = Intent.createChooser(galleryIntent, JsonPhp.getInstance().getNewMobile().getCommon().getCompleteAction());
		}
		// EXTRA_INITIAL_INTENTS puts the camera options beside the gallery apps in the same
		// chooser.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[] {}));
		activity.startActivityForResult(chooserIntent, 1);
	}
}
