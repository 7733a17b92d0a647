/*
 * Taps each entry on the home screen and checks which screen it starts.
 */
package cn.velrovex.qjgougou;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeTest extends AppTestBase {

	@Test
	public void eachEntryOpensItsScreen() {
		loginAsShop();
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The entries and screens arrays are parallel, so entry i must start screen i.
		int[] entries = { R.id.wifiSet_view, R.id.portalSet_view, R.id.ibeaconSet_view, R.id.dataAnalys_view,
				R.id.accountSet_view };
		Class<?>[] screens = { WIFISettingActivity.class, PortalSettingActivity.class, IBeaconSettingActivity.class,
				DataAnalyseActivity.class, AccountActivity.class };
		for (int i = 0; i < entries.length; i++) {
			// getNextStartedActivity consumes the intent, so each check sees only the latest
			// click.
			home.findViewById(entries[i]).performClick();
			assertEquals(screens[i].getName(),
					shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
