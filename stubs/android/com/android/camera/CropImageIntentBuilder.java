package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the com.android.camera crop library (no registry serves it): builds the intent for
 * CropImage, which crops the source image to the aspect, scales it to outputX x outputY and writes
 * it to saveUri.
 */
public class CropImageIntentBuilder {
	static final String ASPECT_X = "aspectX";
	static final String ASPECT_Y = "aspectY";
	static final String OUTPUT_X = "outputX";
	static final String OUTPUT_Y = "outputY";

	private final int aspectX;
	private final int aspectY;
	private final int outputX;
	private final int outputY;
	private final Uri saveUri;
	private Uri sourceImage;

	public CropImageIntentBuilder(int outputX, int outputY, Uri saveUri) {
		this(outputX, outputY, outputX, outputY, saveUri);
	}

	public CropImageIntentBuilder(int aspectX, int aspectY, int outputX, int outputY, Uri saveUri) {
		this.aspectX = aspectX;
		this.aspectY = aspectY;
		this.outputX = outputX;
		this.outputY = outputY;
		this.saveUri = saveUri;
	}

	public CropImageIntentBuilder setSourceImage(Uri sourceImage) {
		this.sourceImage = sourceImage;
		return this;
	}

	public Intent getIntent(Context context) {
		Intent intent = new Intent(context, CropImage.class);
		intent.setData(sourceImage);
		intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, saveUri);
		intent.putExtra(ASPECT_X, aspectX);
		intent.putExtra(ASPECT_Y, aspectY);
		intent.putExtra(OUTPUT_X, outputX);
		intent.putExtra(OUTPUT_Y, outputY);
		return intent;
	}
}
