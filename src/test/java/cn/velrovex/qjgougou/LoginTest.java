/*
 * Starts the app from its launcher intent and checks the login screen. It covers a successful
 * login that opens home and sets the current user, a wrong password, an unreachable server, and
 * empty fields caught on the device.
 */
package cn.velrovex.qjgougou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import backend.BackendServer;
import cn.velrovex.qjgougou.entity.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

	private LoginActivity startLauncher() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("cn.velrovex.qjgougou");
		// The launcher intent must resolve to the login screen, which checks the manifest as well
		// as the activity.
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
	}

	private void typeAndLogin(LoginActivity activity, String mobile, String password) {
		((EditText) activity.findViewById(R.id.userView)).setText(mobile);
		((EditText) activity.findViewById(R.id.passwdView)).setText(password);
		activity.findViewById(R.id.LoginView).performClick();
	}

	@Test
	public void loginOpensTheHomeScreen() {
		LoginActivity activity = startLauncher();
		typeAndLogin(activity, BackendServer.SEED_MOBILE, BackendServer.SEED_PASSWORD);
		// Login goes over HTTP, so the test waits for the screen to finish before reading the
		// intent it started.
		waitFor(() -> activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The seeded shop's user id is 1, the same id loginAsShop uses in other tests.
		assertEquals(1, User.currentUser.getUserId());
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() {
		LoginActivity activity = startLauncher();
		typeAndLogin(activity, BackendServer.SEED_MOBILE, "wrong");
		// The toast shows the message text from the backend's refusal, and no user is kept.
		waitForToast("手机号或密码错误");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(User.currentUser);
	}

	@Test
	public void anUnreachableServerShowsTheNetworkError() {
		LoginActivity activity = startLauncher();
		// Stopping the backend before the tap makes the connection fail, which leads to the
		// network error toast.
		backend.stop();
		typeAndLogin(activity, BackendServer.SEED_MOBILE, BackendServer.SEED_PASSWORD);
		waitForToast("网络异常！");
		assertNull(User.currentUser);
	}

	@Test
	public void emptyFieldsSendNothing() {
		LoginActivity activity = startLauncher();
		typeAndLogin(activity, "", "123456");
		assertEquals("请输入手机号！", ShadowToast.getTextOfLatestToast());
		typeAndLogin(activity, BackendServer.SEED_MOBILE, "");
		assertEquals("请输入密码！", ShadowToast.getTextOfLatestToast());
		// Both empty fields were caught locally, so the backend saw no request and the screen
		// stays open.
		assertEquals(0, backend.requestCount);
		assertTrue(!activity.isFinishing());
	}
}
