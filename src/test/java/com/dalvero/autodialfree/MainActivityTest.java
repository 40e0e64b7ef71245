package com.dalvero.autodialfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private MainActivity launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void startsWithDefaultsAndDialsTheNumber() {
		MainActivity activity = launch();
		assertEquals("5554", text(activity, R.id.editText1));
		assertEquals("11", text(activity, R.id.textView1));
		assertEquals("10", text(activity, R.id.textView6));
		assertEquals("10", text(activity, R.id.textView9));
		assertEquals(activity.getString(R.string.start_ad), text(activity, R.id.button1));

		activity.findViewById(R.id.button1).performClick();
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5554", call.getDataString());
	}
}
