package com.android.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the com.android.camera crop library (no registry serves it): with no crop frame to
 * drag, it crops the centre of the source image to the aspect, scales that to outputX x outputY,
 * writes it as JPEG to the output file uri and finishes RESULT_OK with an Intent whose action is that
 * uri. An image it cannot read or write finishes RESULT_CANCELED.
 */
public class CropImage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Uri saveUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		int aspectX = intent.getIntExtra(CropImageIntentBuilder.ASPECT_X, 1);
		int aspectY = intent.getIntExtra(CropImageIntentBuilder.ASPECT_Y, 1);
		int outputX = intent.getIntExtra(CropImageIntentBuilder.OUTPUT_X, 0);
		int outputY = intent.getIntExtra(CropImageIntentBuilder.OUTPUT_Y, 0);
		setResult(RESULT_CANCELED);
		try {
			InputStream in = getContentResolver().openInputStream(intent.getData());
			Bitmap source = BitmapFactory.decodeStream(in);
			in.close();
			if (source != null) {
				int width = source.getWidth();
				int height = width * aspectY / aspectX;
				if (height > source.getHeight()) {
					height = source.getHeight();
					width = height * aspectX / aspectY;
				}
				Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
						(source.getHeight() - height) / 2, width, height);
				Bitmap scaled = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
				OutputStream out = new FileOutputStream(saveUri.getPath());
				scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
				setResult(RESULT_OK, new Intent(saveUri.toString()));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		finish();
	}
}
