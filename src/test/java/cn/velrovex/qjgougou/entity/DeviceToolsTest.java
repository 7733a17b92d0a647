package cn.velrovex.qjgougou.entity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceToolsTest {

	/** Both classes keep the first answer for the life of the process, so one test reads them. */
	@Test
	public void readsThePhoneAndTheDevice() {
		Context context = RuntimeEnvironment.getApplication();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("867530900000001");
		shadowOf(tm).setLine1Number("13800000000");
		// No SIM: the IMSI falls back to the IMEI.
		assertEquals("867530900000001", PhoneTools.getIMSI(context));
		assertEquals("13800000000", PhoneTools.getPhoneNumber(context));
		shadowOf(tm).setSubscriberId("460001234567890");
		assertEquals("460001234567890", QJDeviceTools.getIMSI(context));
		assertEquals("867530900000001", QJDeviceTools.getIMEI(context));
		// Cached: a later SIM change is not seen.
		shadowOf(tm).setSubscriberId("460009999999999");
		assertEquals("460001234567890", QJDeviceTools.getIMSI(context));

		assertEquals(35, QJDeviceTools.getSystemCode());
		assertEquals(Build.DEVICE, QJDeviceTools.getDeviceName());
		assertEquals("320*470", QJDeviceTools.getDeviceResolution(context));
		assertEquals("cn.velrovex.qjgougou", QJDeviceTools.getPackageName(context));
	}
}
