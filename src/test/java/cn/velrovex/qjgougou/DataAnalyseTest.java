/*
 * Checks that the data analysis screen loads its first tab's page for the logged-in shop, then
 * loads another page and moves the red highlight when a second tab is tapped.
 */
package cn.velrovex.qjgougou;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DataAnalyseTest extends AppTestBase {

	@Test
	public void loadsTheFirstTabThenAnother() {
		loginAsShop();
		DataAnalyseActivity activity = Robolectric.buildActivity(DataAnalyseActivity.class).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.webView);
		String base = "http://127.0.0.1:" + backend.port() + "/analyse";
		// The first page loads after setup, so the test waits for any URL.
		waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
		assertEquals(base + "?type=1&userid=1", shadowOf(webView).getLastLoadedUrl());
		// 0xFFFF0000 is opaque red in ARGB, which marks the selected tab. 0xFFFFFFFF is white,
		// which marks the others.
		assertEquals(0xFFFF0000, ((TextView) activity.findViewById(R.id.webdataView)).getCurrentTextColor());

		activity.findViewById(R.id.yaoyaodataView).performClick();
		// The second tab keeps type=1 and sends userid=3.
		assertEquals(base + "?type=1&userid=3", shadowOf(webView).getLastLoadedUrl());
		assertEquals(0xFFFF0000, ((TextView) activity.findViewById(R.id.yaoyaodataView)).getCurrentTextColor());
		assertEquals(0xFFFFFFFF, ((TextView) activity.findViewById(R.id.webdataView)).getCurrentTextColor());
	}
}
