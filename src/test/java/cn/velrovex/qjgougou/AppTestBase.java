package cn.velrovex.qjgougou;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.BackendServer;
import cn.velrovex.qjgougou.entity.User;
import cn.velrovex.qjgougou.http.RequestUtils;

import cn.velrovex.qjgougou.http.OnLoadDataListener;

import com.kbeanie.imagechooser.api.utils.DesUtils;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test gets its own backend stand-in on a free port, and RequestUtils pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected BackendServer backend;

	@Before
	public void startBackend() throws IOException {
		backend = new BackendServer(0);
		backend.start();
		RequestUtils.serverUrl = "http://127.0.0.1:" + backend.port();
	}

	@After
	public void stopBackend() {
		backend.stop();
		User.currentUser = null;
	}

	/** The seeded shop owner, as the login screen leaves it. */
	protected static void loginAsShop() {
		User user = new User();
		user.setUserId(1);
		User.currentUser = user;
	}

	/** Runs the main looper until the condition holds; fails after 20 s. */
	protected static void waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("condition not met within 20 s");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Makes one RequestUtils call and waits for its reply (or "error: " and the message). */
	protected static String call(Consumer<OnLoadDataListener> request) {
		AtomicReference<String> reply = new AtomicReference<String>();
		request.accept(new OnLoadDataListener() {
			@Override
			public void onSuccess(String source) {
				reply.set(source);
			}

			@Override
			public void onError(String msg) {
				reply.set("error: " + msg);
			}
		});
		waitFor(() -> reply.get() != null);
		return reply.get();
	}

	/** The body of a reply, opened as the screens open it. */
	protected static String decryptedBody(String reply, String key) throws Exception {
		JSONObject json = new JSONObject(reply);
		return DesUtils.dxDecryptV3(key, json.getLong("timestamp"), json.getString("body"));
	}

	/** Waits until a toast with exactly this text shows. */
	protected static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}
}
