/*
 * Drives the beacon label list and the label editor against the test backend. Labels are seeded
 * through RequestUtils and checked with storedLabels, which reads the server's copy directly, so
 * each test proves what was saved and not only what is shown. openEditor checks that every editor
 * intent carries the shop's three devices. The editor tests cover taking and cropping a photo,
 * adding, updating and saving labels, and local validation that sends no request.
 */
package cn.velrovex.qjgougou;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.velrovex.qjgougou.entity.IBeaconEntity;
import cn.velrovex.qjgougou.entity.IBeaconLabelEntity;
import cn.velrovex.qjgougou.http.RequestUtils;

import com.android.camera.CropImage;

import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class IBeaconTest extends AppTestBase {
	/**
	 * The controller is kept so a test can pause and resume the list screen to make it reload.
	 */
	private ActivityController<IBeaconSettingActivity> screen;
	private ListView labels;

	@Before
	public void logIn() {
		loginAsShop();
	}

	/**
	 * Saves a label for user 1 with no UI involved. Its image points at the backend's files path,
	 * and it holds the one device with the given id.
	 */
	private void addLabelOnServer(String title, long deviceId) {
		IBeaconLabelEntity label = new IBeaconLabelEntity();
		label.setImage("http://127.0.0.1:" + backend.port() + "/files/none.jpg");
		label.setWeixinImgUrl(label.getImage());
		label.setTitle(title);
		label.setSubTitle("sub " + title);
		label.setUrl("http://shop.example.com");
		IBeaconEntity device = new IBeaconEntity();
		device.setDeviceId(deviceId);
		label.getIbeacons().add(device);
		call(l -> RequestUtils.requestAddIBeaconLabel(1, label, l));
	}

	/** The shop's labels as the server holds them. */
	private JSONArray storedLabels() throws Exception {
		return new JSONObject(call(l -> RequestUtils.requestIBeaconLabelList(1, l))).getJSONArray("body");
	}

	/**
	 * The list fills asynchronously, so the test waits until the adapter holds the expected count.
	 */
	private void openList(int expectedLabels) {
		screen = Robolectric.buildActivity(IBeaconSettingActivity.class).setup();
		labels = (ListView) screen.get().findViewById(R.id.labelListView);
		waitFor(() -> labels.getAdapter().getCount() == expectedLabels);
	}

	/**
	 * Builds a fresh row view and joins its title, subtitle and state texts with "|", for example
	 * "Welcome|sub Welcome" followed by the state text.
	 */
	private String row(int position) {
		View row = labels.getAdapter().getView(position, null, labels);
		return ((TextView) row.findViewById(R.id.titleTextView)).getText() + "|"
				+ ((TextView) row.findViewById(R.id.subTitleTextView)).getText() + "|"
				+ ((TextView) row.findViewById(R.id.stateTextView)).getText();
	}

	private AddIbeaconLabelActivity openEditor(Intent intent) {
		assertShopDevices(intent);
		return Robolectric.buildActivity(AddIbeaconLabelActivity.class, intent).setup().get();
	}

	/** The editor always gets the shop's three devices. */
	private static void assertShopDevices(Intent intent) {
		assertEquals(3, intent.getParcelableArrayListExtra("ibeaconList").size());
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Joins the select-state tag of every device row. The tests expect "001" for a label holding
	 * device 10003, so only the third row differs.
	 */
	private static String selection(AddIbeaconLabelActivity editor) {
		ListView devices = (ListView) editor.findViewById(R.id.ibeaconListView);
		StringBuilder tags = new StringBuilder();
		for (int i = 0; i < devices.getAdapter().getCount(); i++) {
			tags.append(devices.getAdapter().getView(i, null, devices).findViewById(R.id.selectStateImageView).getTag());
		}
		return tags.toString();
	}

	@Test
	public void listsTheShopsLabels() {
		addLabelOnServer("Welcome", 10002);
		openList(1);
		assertEquals("Welcome|sub Welcome|已保存", row(0));
	}

	@Test
	public void addsALabelWithATakenCroppedImage() throws Exception {
		// Opening the list with no labels on the server expects an empty adapter.
		openList(0);
		screen.get().findViewById(R.id.rightButton).performClick();
		AddIbeaconLabelActivity editor = openEditor(shadowOf(screen.get()).getNextStartedActivity());

		editor.findViewById(R.id.labelIconImageView).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.takeImageButton).performClick();
		Intent capture = shadowOf(editor).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The capture intent names the output file, so the test writes a 640x480 JPEG there as a
		// camera would before returning RESULT_OK.
		FileOutputStream out = new FileOutputStream(photo.getPath());
		Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(editor).receiveResult(capture, Activity.RESULT_OK, null);
		// A captured photo makes the editor start the crop screen. The crop's own result code and
		// intent are fed back, which triggers the upload.
		Intent cropIntent = shadowOf(editor).getNextStartedActivity();
		CropImage crop = Robolectric.buildActivity(CropImage.class, cropIntent).setup().get();
		shadowOf(editor).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		waitForToast("上传成功");
		Bitmap cropped = BitmapFactory.decodeFile(photo.getPath());
		// The crop writes a 120x120 image back into the same file.
		assertEquals(120, cropped.getWidth());
		assertEquals(120, cropped.getHeight());

		type(editor, R.id.titleEditText, "Coffee");
		type(editor, R.id.subTitleEditText, "Half price");
		type(editor, R.id.urlEditText, "shop.example.com/coffee");
		ListView devices = (ListView) editor.findViewById(R.id.ibeaconListView);
		// Row 1 holds device 10002, which the stored label must then contain.
		devices.performItemClick(devices.getAdapter().getView(1, null, devices), 1, 1);
		editor.findViewById(R.id.applyButton).performClick();
		waitForToast("添加成功");
		JSONObject stored = storedLabels().getJSONObject(0);
		assertEquals("http://shop.example.com/coffee", stored.getString("url"));
		assertEquals(10002, stored.getJSONArray("ibeacons").getJSONObject(0).getLong("deviceId"));

		// Applying again updates the label just added; a secure address is kept as typed.
		type(editor, R.id.urlEditText, "https://shop.example.com/coffee");
		// The editor now holds the label's id, so a second apply changes that label, and the
		// server still holds exactly one.
		editor.findViewById(R.id.applyButton).performClick();
		waitForToast("修改成功");
		JSONArray all = storedLabels();
		assertEquals(1, all.length());
		assertEquals("https://shop.example.com/coffee", all.getJSONObject(0).getString("url"));
		// Pausing and resuming makes the list reload, and the row then shows the applied state.
		screen.pause().resume();
		waitFor(() -> labels.getAdapter().getCount() == 1);
		assertEquals("Coffee|Half price|已应用", row(0));
	}

	@Test
	public void editsALabelWithItsDevicesPreselected() throws Exception {
		addLabelOnServer("Welcome", 10003);
		openList(1);
		// Tapping a row opens the editor filled with that label and with its device preselected.
		labels.performItemClick(labels.getAdapter().getView(0, null, labels), 0, 0);
		AddIbeaconLabelActivity editor = openEditor(shadowOf(screen.get()).getNextStartedActivity());
		assertEquals("Welcome", ((EditText) editor.findViewById(R.id.titleEditText)).getText().toString());
		assertEquals("001", selection(editor));

		type(editor, R.id.titleEditText, "Goodbye");
		// Saving, unlike applying, leaves the stored state at 0.
		editor.findViewById(R.id.saveButton).performClick();
		waitForToast("修改成功");
		JSONArray stored = storedLabels();
		assertEquals(1, stored.length());
		assertEquals("Goodbye", stored.getJSONObject(0).getString("title"));
		assertEquals(0, stored.getJSONObject(0).getInt("state"));
	}

	@Test
	public void incompleteLabelsSendNothing() {
		addLabelOnServer("Welcome", 10001);
		openList(1);
		screen.get().findViewById(R.id.rightButton).performClick();
		AddIbeaconLabelActivity fresh = openEditor(shadowOf(screen.get()).getNextStartedActivity());
		// A new label without an uploaded image is refused before anything else is checked.
		fresh.findViewById(R.id.saveButton).performClick();
		assertEquals("请先上传图片", ShadowToast.getTextOfLatestToast());

		labels.performItemClick(labels.getAdapter().getView(0, null, labels), 0, 0);
		AddIbeaconLabelActivity editor = openEditor(shadowOf(screen.get()).getNextStartedActivity());
		// The request count is taken here, so the final check counts only requests from this
		// editor.
		int requests = backend.requestCount;
		// Each step pairs a field id, kept as a string, with the toast expected when that field
		// alone is blank. The loop restores the field after each step.
		String[][] steps = { { "" + R.id.titleEditText, "主标题不能为空" }, { "" + R.id.subTitleEditText, "副标题不能为空" },
				{ "" + R.id.urlEditText, "URL不能为空" } };
		for (String[] step : steps) {
			String kept = ((EditText) editor.findViewById(Integer.parseInt(step[0]))).getText().toString();
			type(editor, Integer.parseInt(step[0]), "");
			editor.findViewById(R.id.applyButton).performClick();
			assertEquals(step[1], ShadowToast.getTextOfLatestToast());
			type(editor, Integer.parseInt(step[0]), kept);
		}
		ListView devices = (ListView) editor.findViewById(R.id.ibeaconListView);
		// The label holds device 10001, which is in row 0, so this click clears the only
		// selection.
		devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
		editor.findViewById(R.id.applyButton).performClick();
		assertEquals("请选择要配置的设备", ShadowToast.getTextOfLatestToast());
		assertEquals(requests, backend.requestCount);
	}
}
