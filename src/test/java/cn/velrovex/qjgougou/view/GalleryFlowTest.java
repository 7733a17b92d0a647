package cn.velrovex.qjgougou.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Gallery;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryFlowTest {

	/** Runs the main looper for this long, in real time, as the banner's timer does. */
	private static void run(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void advancesPausesUnderAFingerAndStops() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GalleryFlow flow = new GalleryFlow(activity);
		activity.setContentView(flow);
		flow.setDataList(Arrays.asList("http://127.0.0.1:9/a.jpg", "http://127.0.0.1:9/b.jpg"));
		Gallery gallery = (Gallery) flow.getChildAt(0);
		run(100);
		assertEquals(0, gallery.getSelectedItemPosition());

		flow.startTask();
		run(1500);
		assertEquals(1, gallery.getSelectedItemPosition());
		flow.onTouch(gallery, MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
		run(3200);
		assertEquals(1, gallery.getSelectedItemPosition());
		flow.onTouch(gallery, MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		run(3200);
		// From the last image it wraps to the first.
		assertEquals(0, gallery.getSelectedItemPosition());
		flow.stopTask();
		run(3500);
		assertEquals(0, gallery.getSelectedItemPosition());
	}
}
