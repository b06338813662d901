/*
 * Robolectric tests that run AsyncTaskUploadFile and AsyncTaskUploadFile1 against a local
 * MockWebServer. setUp fills the shared fields with two text fields and two temporary JPEG files,
 * whose paths go into files. Each upload passes results::add as its callback, so results collects
 * the parsed JSON responses. The tests check the progress dialog, the single multipart request and
 * its parts, and that failed uploads show toasts without reaching the callback. waitFor idles the
 * main looper between polls so queued main-thread work such as dismissal and toasts can run.
 */
package com.ixrevel.yiendoctor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Looper;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.ixrevel.yiendoctor.push.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	private final MockWebServer server = new MockWebServer();
	private final List<JSONObject> results = new ArrayList<>();
	private final Map<String, String> pairs = new LinkedHashMap<>();
	private final List<String> files = new ArrayList<>();
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, and url() then builds the upload address from
		// the server.
		server.start(InetAddress.getByName("127.0.0.1"), 0);
		activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
		pairs.put("name", "张三");
		pairs.put("age", "30");
		for (String n : new String[] { "photo1", "photo2" }) {
			File file = File.createTempFile(n, ".jpg");
			Files.write(file.toPath(), ("jpeg bytes " + n).getBytes());
			files.add(file.getPath());
		}
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	private String url() {
		return server.url("/upload").toString();
	}

	@Test
	public void uploadsFieldsAndFiles() throws Exception {
		server.enqueue(new MockResponse().setBody("{\"code\":0}"));
		new AsyncTaskUploadFile(activity, pairs, "img", files, false, "上传中", results::add).execute(url());
		checkUpload();
	}

	@Test
	public void twinUploadsFieldsAndFiles() throws Exception {
		server.enqueue(new MockResponse().setBody("{\"code\":0}"));
		new AsyncTaskUploadFile1(activity, pairs, "img", files, false, "上传中", results::add).execute(url());
		checkUpload();
	}

	private void checkUpload() throws Exception {
		// The dialog is read before any waiting, while the upload is still in flight, so it must
		// still be showing.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("上传中", shadowOf(dialog).getMessage());
		assertFalse(shadowOf(dialog).isCancelable());
		assertTrue(dialog.isShowing());
		// Dismissal of the dialog marks the end of the upload, and only after it are the callback
		// result and the recorded request checked.
		waitFor(() -> !dialog.isShowing());
		assertEquals(1, results.size());
		assertEquals(0, results.get(0).getInt("code"));
		assertEquals(1, server.getRequestCount());
		// takeRequest blocks until a request arrives, but the count check above guarantees one is
		// already recorded.
		RecordedRequest request = server.takeRequest();
		assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
		String body = request.getBody().readUtf8();
		assertPart(body, "name", "text/plain", "张三");
		assertPart(body, "age", "text/plain", "30");
		assertPart(body, "img", "image/jpeg", "jpeg bytes photo1");
		assertPart(body, "img", "image/jpeg", "jpeg bytes photo2");
	}

	private static void assertPart(String body, String name, String type, String value) {
		// (?s) lets .* span lines, and [^\r]* skips the rest of a header line such as a filename.
		// For age the body must contain name="age", then Content-Type: text/plain, a blank line,
		// then 30 followed by CRLF.
		assertTrue(body.matches("(?s).*name=\"" + name + "\"[^\r]*\r\nContent-Type: " + type + "[^\r]*\r\n\r\n" + value + "\r\n.*"));
	}

	@Test
	public void failuresGiveToastsAndNoCallback() throws Exception {
		// The queued responses pair in order with the expected toasts: the <html> body should give
		// the parse message and the 500 status the network message.
		server.enqueue(new MockResponse().setBody("<html>"));
		server.enqueue(new MockResponse().setResponseCode(500));
		String[] toasts = { "数据解析异常！", "网络异常！" };
		for (String toast : toasts) {
			// Resetting makes the latest toast text null again, so the wait below only ends on
			// this run's toast.
			ShadowToast.reset();
			new AsyncTaskUploadFile(activity, pairs, "img", files, true, "上传中", results::add).execute(url());
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
		}
		// The URL is captured before shutdown so that both classes then try a closed port and fail
		// to connect.
		String refused = url();
		server.shutdown();
		ShadowToast.reset();
		new AsyncTaskUploadFile(activity, pairs, "img", files, true, "上传中", results::add).execute(refused);
		new AsyncTaskUploadFile1(activity, pairs, "img", files, true, "上传中", results::add).execute(refused);
		// Both tasks run at the same time, so either may toast first, and both are expected to
		// show the same network message.
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("网络异常！", ShadowToast.getTextOfLatestToast());
		assertTrue(results.isEmpty());
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 1000 rounds of 10 ms, about ten seconds, before the final assertion fails.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}
}
