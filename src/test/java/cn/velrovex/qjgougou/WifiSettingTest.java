package cn.velrovex.qjgougou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class WifiSettingTest extends AppTestBase {
	private WIFISettingActivity activity;
	private ListView list;

	@Before
	public void openScreen() {
		loginAsShop();
		activity = Robolectric.buildActivity(WIFISettingActivity.class).setup().get();
		list = (ListView) activity.findViewById(R.id.wifisetList);
		waitFor(() -> list.getAdapter().getCount() == 4);
	}

	/** The SSID shown in the row of an AP (position 0 is the pull-to-refresh header). */
	private String ssidAt(int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.wifi_name)).getText() + " "
				+ ((TextView) row.findViewById(R.id.ssidView)).getText();
	}

	private void touch(int action, float y) {
		list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 50, y, 0));
	}

	/** Pulls the list down past its header and lets go, then waits for the reloaded list. */
	private void pullToRefresh() {
		touch(MotionEvent.ACTION_DOWN, 10);
		touch(MotionEvent.ACTION_MOVE, 300);
		touch(MotionEvent.ACTION_MOVE, 600);
		touch(MotionEvent.ACTION_UP, 600);
		View spinner = activity.findViewById(R.id.pb_refresh);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		waitFor(() -> spinner.getVisibility() == View.GONE);
		assertTrue(((TextView) activity.findViewById(R.id.tv_time)).getText().length() > 0);
	}

	@Test
	public void listsTheShopsAPsAndRefreshesOnPull() {
		assertEquals("00:1A:2B:3C:4D:01 Shop-WiFi-1", ssidAt(1));
		assertEquals("00:1A:2B:3C:4D:03 Shop-WiFi-3", ssidAt(3));
		// A pull shorter than the header is let go without a reload.
		touch(MotionEvent.ACTION_DOWN, 10);
		touch(MotionEvent.ACTION_MOVE, 20);
		touch(MotionEvent.ACTION_UP, 20);
		assertEquals(View.GONE, activity.findViewById(R.id.pb_refresh).getVisibility());
		assertEquals(1, backend.requestCount);
		pullToRefresh();
		// The reloaded APs replace the list rather than adding to it.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("00:1A:2B:3C:4D:03 Shop-WiFi-3", ssidAt(3));
	}

	private void submitSsid(String ssid) {
		ShadowToast.reset();
		((EditText) activity.findViewById(R.id.newssidView)).setText(ssid);
		activity.findViewById(R.id.checkView).performClick();
		waitForToast("修改成功，请刷新一下");
		assertEquals("", ((EditText) activity.findViewById(R.id.newssidView)).getText().toString());
		pullToRefresh();
	}

	@Test
	public void renamesThePickedAPsOrAll() {
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		submitSsid("Cafe");
		assertEquals("00:1A:2B:3C:4D:01 Shop-WiFi-1", ssidAt(1));
		assertEquals("00:1A:2B:3C:4D:02 Cafe", ssidAt(2));
		activity.findViewById(R.id.titleAllView).performClick();
		submitSsid("All");
		for (int i = 1; i <= 3; i++) {
			assertTrue(ssidAt(i).endsWith(" All"));
		}
	}

	@Test
	public void noSsidOrNoAPSendsNothing() {
		activity.findViewById(R.id.checkView).performClick();
		assertEquals("请填写正确新SSID！", ShadowToast.getTextOfLatestToast());
		((EditText) activity.findViewById(R.id.newssidView)).setText("Cafe");
		activity.findViewById(R.id.checkView).performClick();
		assertEquals("请选择需要修改的AP！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, backend.requestCount);
	}
}
