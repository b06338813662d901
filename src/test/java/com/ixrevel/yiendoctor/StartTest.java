/*
 * Robolectric smoke test. It checks that the application under test is App and that the manifest
 * resolves WebViewActivity. It also checks that the activity comes through full lifecycle setup
 * without finishing itself.
 */
package com.ixrevel.yiendoctor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ixrevel.yiendoctor.push.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startsAppAndOpensWebViewActivity() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof App);
		Intent intent = new Intent().setClassName(app, WebViewActivity.class.getName());
		// resolveActivity returns null when no manifest entry matches the explicit class name, so
		// a missing declaration fails here before the activity is built.
		assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
		Activity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		assertFalse(activity.isFinishing());
	}
}
