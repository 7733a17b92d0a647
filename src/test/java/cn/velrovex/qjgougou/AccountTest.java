/*
 * Drives the account screen against the test backend with Robolectric. It covers changing the
 * password, logging out after a confirmation, the version check and install, and sending feedback.
 * Each test starts as the seeded shop with a fresh screen. Network results are awaited through
 * waitFor, which runs the main looper between checks. Checks that involve no request read the
 * latest toast directly and confirm the backend's request count stayed at zero.
 */
package cn.velrovex.qjgougou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;
import cn.velrovex.qjgougou.http.RequestUtils;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {
	private AccountActivity activity;

	@Before
	public void openScreen() {
		// The shop user is set before the screen is built, so its setup already finds a logged-in
		// user.
		loginAsShop();
		activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
	}

	/**
	 * Fills the old, new and repeated password fields and taps the change button. Any result
	 * appears as a toast.
	 */
	private void typePasswords(String old, String fresh, String repeat) {
		((EditText) activity.findViewById(R.id.useroldpwdView)).setText(old);
		((EditText) activity.findViewById(R.id.usernewpwdView)).setText(fresh);
		((EditText) activity.findViewById(R.id.usernewpwdsView)).setText(repeat);
		activity.findViewById(R.id.ReviseView).performClick();
	}

	/**
	 * Logs in through RequestUtils without the UI and returns the reply's "code" field. The tests
	 * expect "0000" for an accepted password and "1001" for a refused one.
	 */
	private String login(String password) throws Exception {
		return new JSONObject(call(l -> RequestUtils.requestLogin(BackendServer.SEED_MOBILE, password, l)))
				.getString("code");
	}

	@Test
	public void changesThePasswordThenLogsOut() throws Exception {
		// The home screen is built first so the test can check that a password change closes it
		// too.
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		typePasswords(BackendServer.SEED_PASSWORD, "654321", "654321");
		waitForToast("修改密码成功");
		// Logging in with the new password succeeds and with the old one fails, which proves the
		// backend stored the change and not only the screen.
		assertEquals("0000", login("654321"));
		assertEquals("1001", login(BackendServer.SEED_PASSWORD));
		waitFor(() -> home.isFinishing() && activity.isFinishing());
		assertEquals(LoginActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aRefusedOldPasswordKeepsTheScreen() {
		// This old password does not match the seeded one, so the backend refuses the change. The
		// screen stays open and starts nothing.
		typePasswords("000000", "654321", "654321");
		waitForToast("修改密码失败，请重试");
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void passwordMistakesSendNothing() throws Exception {
		typePasswords("", "654321", "654321");
		assertEquals("请填写正确的密码！", ShadowToast.getTextOfLatestToast());
		// A new password of only spaces counts as empty.
		typePasswords(BackendServer.SEED_PASSWORD, "  ", "654321");
		assertEquals("新密码不能为空！", ShadowToast.getTextOfLatestToast());
		typePasswords(BackendServer.SEED_PASSWORD, "654321", "654322");
		assertEquals("两次填写的密码不一致！", ShadowToast.getTextOfLatestToast());
		// No mistake reached the backend, so each one was caught on the device.
		assertEquals(0, backend.requestCount);
	}

	@Test
	public void logOutClosesEveryScreenAfterConfirming() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.QuitView).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button cancels. Idling the looper runs any posted work before the check
		// that both screens are still open.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(activity.getMainLooper()).idle();
		assertTrue(!home.isFinishing() && !activity.isFinishing());

		activity.findViewById(R.id.QuitView).performClick();
		// Confirming starts the login screen and finishes both the account and home screens.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(home.isFinishing() && activity.isFinishing());
	}

	@Test
	public void showsTheVersionAndInstallsTheNewerRelease() throws Exception {
		assertEquals("1.0", ((TextView) activity.findViewById(R.id.currentversion)).getText().toString());
		activity.findViewById(R.id.CheckVersionView).performClick();
		// The check runs in the background, so the test waits for a dialog whose message names
		// release 1.1.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("1.1"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The download finishes before the install intent is started, so the test waits for it.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installed file must equal the backend's release.apk byte for byte.
		assertArrayEquals(backend.file("release.apk"), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void saysWhenTheInstalledVersionIsCurrent() {
		// A backend release version code of 1 makes the check report the installed build as
		// current.
		backend.releaseVersionCode = 1;
		activity.findViewById(R.id.CheckVersionView).performClick();
		waitForToast("当前已是最新版本");
		// No update dialog may be left showing.
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void sendsFeedbackAndCloses() {
		activity.findViewById(R.id.feedbackview).performClick();
		Intent open = shadowOf(activity).getNextStartedActivity();
		// The feedback screen is built from the very intent the account screen started.
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, open).setup().get();
		assertEquals("意见反馈", ((TextView) feedback.findViewById(R.id.titleTextView)).getText().toString());

		((EditText) feedback.findViewById(R.id.feedbackTextArea)).setText("   ");
		feedback.findViewById(R.id.submitButton).performClick();
		assertEquals("请填写您的宝贵意见！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, backend.requestCount);

		((EditText) feedback.findViewById(R.id.feedbackTextArea)).setText("More plugs please");
		((EditText) feedback.findViewById(R.id.contactEditText)).setText("shop@example.com");
		feedback.findViewById(R.id.submitButton).performClick();
		waitForToast("意见提交成功");
		assertTrue(feedback.isFinishing());
		// The content and contact fields arrive as the first stored feedback entry.
		assertEquals("More plugs please", backend.feedback.get(0).get("content"));
		assertEquals("shop@example.com", backend.feedback.get(0).get("contact"));
	}
}
