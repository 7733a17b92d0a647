package cn.velrovex.qjgougou.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.velrovex.qjgougou.entity.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDataToolsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static User user(String mobile, boolean vip) {
		User user = new User();
		user.setImsi("460001234567890");
		user.setSsid("Shop-WiFi-1");
		user.setMobile(mobile);
		user.setVip(vip);
		user.setLoginState(1);
		user.setWlanacip("10.0.0.1");
		user.setToken("t1");
		return user;
	}

	@Test
	public void storesUpdatesAndLooksUpByImsiAndSsid() {
		UserDataTools.insert(context, user("13800000000", false));
		User found = UserDataTools.queryByIMSIAndSSID(context, "460001234567890", "Shop-WiFi-1");
		assertEquals("13800000000", found.getMobile());
		assertFalse(found.isVip());
		assertEquals("t1", found.getToken());

		// A second insert of the same pair updates the one row.
		UserDataTools.insert(context, user("13900000000", true));
		assertTrue(UserDataTools.queryByIMSIAndSSID(context, "460001234567890", "Shop-WiFi-1").isVip());

		User changed = user("13900000000", true);
		changed.setLoginState(0);
		changed.setWlanacip("10.0.0.9");
		changed.setToken("t2");
		UserDataTools.updateUserLoginState(context, changed);
		UserDataTools.updatePortalInfo(context, changed);
		found = UserDataTools.queryByIMSIAndSSID(context, "460001234567890", "Shop-WiFi-1");
		assertEquals(0, found.getLoginState());
		assertEquals("10.0.0.9", found.getWlanacip());
		assertEquals("t1", found.getToken());
		UserDataTools.update(context, changed);
		assertEquals("t2", UserDataTools.queryByIMSIAndSSID(context, "460001234567890", "Shop-WiFi-1").getToken());

		assertNull(UserDataTools.queryByIMSIAndSSID(context, "460001234567890", "Other"));
		assertNull(UserDataTools.queryByIMSIAndSSID(context, null, "Shop-WiFi-1"));
	}

	@Test
	public void aVersionOneDatabaseGainsUuidAndToken() {
		SQLiteDatabase old = context.openOrCreateDatabase("qijizhihui.db", Context.MODE_PRIVATE, null);
		old.execSQL("create table t_user(id integer primary key autoincrement,mobile text,password text,imsi text,"
				+ "imei text,ssid text,bssid text,wlanuserip text,wlanusermac text,wlanacip text,wlanacname text,"
				+ "wlanapmac text,isVip integer,loginState integer,portalIp text,logonsessid text,pwdType text,"
				+ "authen text,booktime text,validperiod text,wlandig text,logoutIp text)");
		old.setVersion(1);
		old.close();
		UserDataTools.insert(context, user("13800000000", true));
		assertEquals("t1", UserDataTools.queryByIMSIAndSSID(context, "460001234567890", "Shop-WiFi-1").getToken());
	}

	@Test
	public void remembersTheLastPair() {
		assertArrayEquals(new String[] { null, null }, UserDataTools.getImsiAndSsid(context));
		UserDataTools.saveImsiAndSsid(context, new String[] { "460001234567890", "Shop-WiFi-1" });
		assertArrayEquals(new String[] { "460001234567890", "Shop-WiFi-1" }, UserDataTools.getImsiAndSsid(context));
	}
}
