package cn.velrovex.qjgougou.view;

import android.content.Context;
import android.widget.Gallery;

/**
 * The Gallery that GalleryFlow shows its banner images in.
 */
public class MyGallery extends Gallery {

	public MyGallery(Context context) {
		super(context);
	}
}
