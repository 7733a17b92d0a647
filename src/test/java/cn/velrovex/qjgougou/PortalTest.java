/*
 * Drives the portal screens against the test backend. The before-login tab shows the template
 * images in a gallery and opens an image list. The image list adds a picked and cropped image,
 * removes one on a long press, and refuses a fifth image. The after-login tab saves a portal
 * address. Template replies come back encrypted, so storedImages opens them with PORTAL_KEY
 * through DesUtils. Other tests check that a recreated screen keeps exactly its two tab fragments
 * and that replies arriving after the screen is destroyed are handled quietly.
 */
package cn.velrovex.qjgougou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import cn.velrovex.qjgougou.entity.PortalTempleteEntity;
import cn.velrovex.qjgougou.http.RequestUtils;

import com.android.camera.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PortalTest extends AppTestBase {
	/**
	 * The key passed to decryptedBody for template replies.
	 */
	private static final String PORTAL_KEY = "DES_KEY_PLACEHOLDER";

	@Before
	public void logIn() {
		loginAsShop();
	}

	/**
	 * Uploads a file through RequestUtils and returns the "url" field of the reply's body object.
	 */
	private String upload(File file) throws Exception {
		String reply = call(l -> RequestUtils.upLoadImage(file.getAbsolutePath(), l));
		return new JSONObject(reply).getJSONObject("body").getString("url");
	}

	private void saveTemplete(String... urls) {
		PortalTempleteEntity templete = new PortalTempleteEntity();
		templete.getImages().addAll(Arrays.asList(urls));
		call(l -> RequestUtils.requestUpdataPortalTemplete(1, templete, l));
	}

	/**
	 * Returns the decrypted template body as JSON text. It is an array of objects with a "url"
	 * field, and "[]" when the template is empty.
	 */
	private String storedImages() throws Exception {
		return decryptedBody(call(l -> RequestUtils.requestPortalTemplete(1, l)), PORTAL_KEY);
	}

	/** A picture in the app's cache, of the given size. */
	private static File picture(int width, int height) throws Exception {
		// The name depends only on the size, so a second picture of the same size overwrites the
		// first. The test uploads each one before making the next, so nothing is lost.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), width + "x" + height + ".png");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	@Test
	public void showsThePortalImagesAndSwitchesTabs() throws Exception {
		String first = upload(picture(32, 18));
		saveTemplete(first, upload(picture(32, 18)));
		PortalSettingActivity activity = Robolectric.buildActivity(PortalSettingActivity.class).setup().get();
		Gallery gallery = (Gallery) activity.findViewById(R.id.galleryView);
		// The template loads asynchronously, so the test waits for both images.
		waitFor(() -> gallery.getAdapter().getCount() == 2);
		assertEquals(first, gallery.getAdapter().getItem(0));

		activity.findViewById(R.id.afterLoginButton).performClick();
		// The idle lets the fragment show and hide transaction commit before the visibility
		// checks.
		shadowOf(activity.getMainLooper()).idle();
		Fragment page = activity.getFragmentManager().findFragmentByTag("portalPageFragment");
		Fragment url = activity.getFragmentManager().findFragmentByTag("portalUrlFragment");
		assertTrue(page.isHidden());
		assertTrue(url.isVisible());
		activity.findViewById(R.id.beforeLoginButton).performClick();
		shadowOf(activity.getMainLooper()).idle();
		assertTrue(url.isHidden());
		assertFalse(page.isHidden());

		// Tapping an image opens the image list with the template passed as a parcel.
		gallery.performItemClick(gallery.getAdapter().getView(0, null, gallery), 0, 0);
		Intent images = shadowOf(activity).getNextStartedActivity();
		PortalTempleteEntity templete = images.getParcelableExtra("portalTemplete");
		assertEquals(Arrays.asList(first), templete.getImages().subList(0, 1));
	}

	/**
	 * Builds the image list directly with the given template, so these tests need no template
	 * request to fill the list.
	 */
	private PortalImageListActivity openImageList(String... urls) {
		PortalTempleteEntity templete = new PortalTempleteEntity();
		templete.getImages().addAll(Arrays.asList(urls));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PortalImageListActivity.class);
		intent.putExtra("portalTemplete", templete);
		return Robolectric.buildActivity(PortalImageListActivity.class, intent).setup().get();
	}

	@Test
	public void addsAPickedCroppedImageAndDeletesOnLongPress() throws Exception {
		PortalImageListActivity activity = openImageList();
		activity.findViewById(R.id.rightButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.pickImageButton).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

		// The gallery hands back a 1600x1200 picture; the crop stand-in makes it 16:9 at 750x422.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture(1600, 1200))));
		Intent cropIntent = shadowOf(activity).getNextStartedActivity();
		CropImage crop = Robolectric.buildActivity(CropImage.class, cropIntent).setup().get();
		// The crop screen finishes within setup, so its result is ready to feed back.
		assertTrue(crop.isFinishing());
		shadowOf(activity).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		waitForToast("保存成功");

		ListView list = (ListView) activity.findViewById(R.id.portalImgListView);
		assertEquals(1, list.getAdapter().getCount());
		String url = (String) list.getAdapter().getItem(0);
		assertEquals(url, new JSONArray(storedImages()).getJSONObject(0).getString("url"));
		// The uploaded file is looked up by the last path segment of its URL. A bounds-only decode
		// reads its 750x422 size without loading the pixels.
		byte[] uploaded = backend.file(url.substring(url.lastIndexOf('/') + 1));
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length, bounds);
		assertEquals(750, bounds.outWidth);
		assertEquals(422, bounds.outHeight);

		// The toast history is cleared, because the delete shows the same text as the add and
		// would otherwise match at once.
		ShadowToast.reset();
		// The long-press listener is called directly. The delete must empty the list and the
		// stored template, and remove the file from the backend.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		waitForToast("保存成功");
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("[]", storedImages());
		assertNull(backend.file(url.substring(url.lastIndexOf('/') + 1)));
	}

	@Test
	public void aFifthImageIsRefused() {
		// With four images already present, the add button is refused with a toast and opens no
		// dialog.
		PortalImageListActivity activity = openImageList("a", "b", "c", "d");
		activity.findViewById(R.id.rightButton).performClick();
		assertEquals("最多只能上传4张图片，请先删除后再上传", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void savesThePortalUrl() {
		PortalSettingActivity activity = Robolectric.buildActivity(PortalSettingActivity.class).setup().get();
		activity.findViewById(R.id.afterLoginButton).performClick();
		shadowOf(activity.getMainLooper()).idle();
		TextView current = (TextView) activity.findViewById(R.id.portalUrlTextView);
		// This text is shown when no address is stored. The test waits for it so the load has
		// finished before it types.
		waitFor(() -> "无".equals(current.getText().toString()));

		EditText input = (EditText) activity.findViewById(R.id.urlEditTextView);
		// The request count is taken so the test can prove the blank address sent nothing.
		int requests = backend.requestCount;
		input.setText("  ");
		activity.findViewById(R.id.submitButton).performClick();
		assertEquals("输入的地址不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(requests, backend.requestCount);

		input.setText("shop.example.com");
		activity.findViewById(R.id.submitButton).performClick();
		waitForToast("配置成功");
		assertEquals("http://shop.example.com", current.getText().toString());
		PortalSettingActivity again = Robolectric.buildActivity(PortalSettingActivity.class).setup().get();
		again.findViewById(R.id.afterLoginButton).performClick();
		shadowOf(again.getMainLooper()).idle();
		TextView shown = (TextView) again.findViewById(R.id.portalUrlTextView);
		waitFor(() -> "http://shop.example.com".equals(shown.getText().toString()));

		// A secure address is saved as typed.
		((EditText) again.findViewById(R.id.urlEditTextView)).setText("https://shop.example.com");
		again.findViewById(R.id.submitButton).performClick();
		waitFor(() -> "https://shop.example.com".equals(shown.getText().toString()));
	}

	@Test
	public void aRecreatedScreenKeepsItsTabs() {
		ActivityController<PortalSettingActivity> screen = Robolectric.buildActivity(PortalSettingActivity.class).setup();
		screen.get().findViewById(R.id.afterLoginButton).performClick();
		// After recreation the manager holds exactly two fragments, so none were added twice. The
		// tab buttons still drive the restored fragments.
		screen.recreate();
		assertEquals(2, screen.get().getFragmentManager().getFragments().size());
		screen.get().findViewById(R.id.beforeLoginButton).performClick();
		shadowOf(screen.get().getMainLooper()).idle();
		assertTrue(screen.get().getFragmentManager().findFragmentByTag("portalUrlFragment").isHidden());
	}

	@Test
	public void leavingBeforeTheRepliesIsQuiet() throws Exception {
		// A raw socket that accepts connections and never answers keeps both requests pending. The
		// timeout makes accept fail after 20 s instead of hanging. The server URL is pointed here
		// after the base class's setup.
		ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		silent.setSoTimeout(20000);
		RequestUtils.serverUrl = "http://127.0.0.1:" + silent.getLocalPort();
		ActivityController<PortalSettingActivity> screen = Robolectric.buildActivity(PortalSettingActivity.class).setup();
		screen.get().findViewById(R.id.afterLoginButton).performClick();
		shadowOf(screen.get().getMainLooper()).idle();
		// Two accepts mean the page tab and the address tab each made one request.
		Socket page = silent.accept();
		Socket url = silent.accept();
		screen.pause().stop().destroy();
		// Both requests now fail, and their replies reach the fragments that are gone.
		silent.close();
		page.close();
		url.close();
		// The looper is kept running for 2 s so the failure callbacks are delivered. The test
		// passes if none of them throws.
		long until = System.currentTimeMillis() + 2000;
		waitFor(() -> System.currentTimeMillis() > until);
	}
}
