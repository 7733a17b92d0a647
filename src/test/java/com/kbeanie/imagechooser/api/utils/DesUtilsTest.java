package com.kbeanie.imagechooser.api.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.UnsupportedEncodingException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DesUtilsTest {
	/** An AP list as the backend encrypts it under "YOUR_DES_KEY" at this timestamp. */
	private static final String BODY = "bFtZs5H7ps22gW9ICF9W65hoq52gcVfV0zB5sTfni+kDM+CqnA9EHg==";
	private static final long TIMESTAMP = 1700000000000L;

	@Test
	public void opensABodyOnlyWithItsOwnKeyAndTimestamp() throws Exception {
		assertEquals("[{\"apmac\":\"00:1A\",\"ssid\":\"店铺\"}]", DesUtils.dxDecryptV3("YOUR_DES_KEY", TIMESTAMP, BODY));
		String[][] unreadable = { { "YOUR_DES_KEY", "1700000000001", BODY }, { "DES_KEY_PLACEHOLDER", "" + TIMESTAMP, BODY },
				{ "YOUR_DES_KEY", "" + TIMESTAMP, "not base64 !" } };
		for (String[] attempt : unreadable) {
			try {
				DesUtils.dxDecryptV3(attempt[0], Long.parseLong(attempt[1]), attempt[2]);
				fail("opened with " + String.join(", ", attempt));
			} catch (UnsupportedEncodingException expected) {
				// the screens catch this and leave their data as it was
			}
		}
	}
}
