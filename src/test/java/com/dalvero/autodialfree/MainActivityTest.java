/*
 * Robolectric tests that drive MainActivity through launches, slider moves, button clicks and
 * simulated telephony call states. They check the intents it starts, the texts it shows and what
 * it keeps in its activity preferences. Helpers click views or change the call state and then idle
 * the main looper, so posted work runs before each assertion. Several tests seed preferences such
 * as "ad_started" before launching, so the new instance starts in the auto-dial state.
 * TableProvider stands in for the contacts and call-log providers with in-memory SQLite tables.
 */
package com.dalvero.autodialfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Shared by every helper and test; the package manager and shadow state reached through it
	 * persist for the whole test method.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	private ActivityController<MainActivity> controller() {
		// Uses the package's launcher intent so the activity starts the way the home screen would
		// start it; setup() drives it through create, start and resume.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(MainActivity.class, launch).setup();
	}

	private MainActivity launch() {
		return controller().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static SeekBar slider(Activity activity, int id) {
		return activity.findViewById(id);
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Without idling, work the click posts to the main thread would still be queued when the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void callState(Activity activity, int state) {
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// The shadow notifies the activity's registered call-state listener, and the idle delivers
		// that notification before returning.
		shadowOf(tm).setCallState(state);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static SharedPreferences prefs(Activity activity) {
		// getPreferences is keyed by activity class, so every MainActivity instance in a test
		// reads and writes the same store, which lets a test seed state before launch.
		return activity.getPreferences(Context.MODE_PRIVATE);
	}

	@Test
	public void startsWithDefaultsAndDialsTheNumber() {
		MainActivity activity = launch();
		assertEquals("5554", text(activity, R.id.editText1));
		// Slider labels: the first slider's expected values fit 2×progress+1 (progress 2 gives
		// "5", 0 gives "1"), so the default "11" matches progress 5.
		assertEquals("11", text(activity, R.id.textView1));
		assertEquals("10", text(activity, R.id.textView6));
		assertEquals("10", text(activity, R.id.textView9));
		assertEquals(activity.getString(R.string.start_ad), text(activity, R.id.button1));

		click(activity, R.id.button1);
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5554", call.getDataString());
	}

	@Test
	public void slidersShowTheirValues() {
		MainActivity activity = launch();
		slider(activity, R.id.seekBar1).setProgress(2);
		slider(activity, R.id.seekBar2).setProgress(3);
		slider(activity, R.id.seekBar3).setProgress(7);
		assertEquals("5", text(activity, R.id.textView1));
		assertEquals("3", text(activity, R.id.textView6));
		assertEquals("7", text(activity, R.id.textView9));

		slider(activity, R.id.seekBar1).setProgress(0);
		slider(activity, R.id.seekBar2).setProgress(0);
		assertEquals("1", text(activity, R.id.textView1));
		// A second slider at 0 reads as unlimited, shown as "∞".
		assertEquals("∞", text(activity, R.id.textView6));
	}

	@Test
	public void startAndStopAutoDial() throws InterruptedException {
		MainActivity activity = launch();
		((TextView) activity.findViewById(R.id.editText1)).setText("12345");
		click(activity, R.id.button1);
		assertEquals("tel:12345", shadowOf(activity).getNextStartedActivity().getDataString());
		// Dialing once uses up one repeat, so the label drops from 10 to 9, and stopping stores
		// that 9.
		assertEquals("9", text(activity, R.id.textView6));
		assertEquals(activity.getString(R.string.stop_ad), text(activity, R.id.button1));

		click(activity, R.id.button1);
		assertEquals(activity.getString(R.string.start_ad), text(activity, R.id.button1));
		assertEquals(9, prefs(activity).getInt("repeats", -1));
		assertEquals("12345", prefs(activity).getString("phone", null));

		// Stop and start again during a countdown: only the new start dials.
		prefs(activity).edit().putBoolean("ad_started", true).putInt("delay", 0).commit();
		MainActivity counting = launch();
		click(counting, R.id.button1);
		click(counting, R.id.button1);
		assertEquals(Intent.ACTION_CALL, shadowOf(counting).getNextStartedActivity().getAction());
		Thread.sleep(3000);
		assertNull(shadowOf(counting).getNextStartedActivity());
	}

	/** Takes the call that auto-dial placed off-hook, ends it and returns the relaunch intent. */
	private static Intent endCall(MainActivity activity) {
		// Going off-hook and then idle is the sequence treated as the end of the placed call,
		// after which the activity starts the intent that is returned.
		callState(activity, TelephonyManager.CALL_STATE_OFFHOOK);
		callState(activity, TelephonyManager.CALL_STATE_IDLE);
		return shadowOf(activity).getNextStartedActivity();
	}

	private static MainActivity relaunch(Intent intent) {
		// Builds a fresh instance from the intent the ended call produced, as if the system had
		// delivered it.
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private static Intent awaitDial(MainActivity activity) throws InterruptedException {
		// Polls for up to 100 × 50 ms = 5 s; peek leaves the intent queued so
		// getNextStartedActivity below still takes it.
		for (int i = 0; i < 100 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void redialsAfterEachCallUntilTheLastRepeat() throws InterruptedException {
		MainActivity first = launch();
		slider(first, R.id.seekBar1).setProgress(0);
		// Trace: the first slider at 0 gives a delay of 1, and the second at 2 gives 2 repeats;
		// the first dial leaves 1.
		slider(first, R.id.seekBar2).setProgress(2);
		click(first, R.id.button1);
		assertEquals(Intent.ACTION_CALL, shadowOf(first).getNextStartedActivity().getAction());

		Intent relaunch = endCall(first);
		// CLEAR_TOP on the relaunch intent brings back the existing activity instead of stacking a
		// new copy.
		assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(prefs(first).getBoolean("ad_started", false));
		assertEquals(1, prefs(first).getInt("repeats", -1));

		MainActivity second = relaunch(relaunch);
		assertEquals(Intent.ACTION_CALL, awaitDial(second).getAction());
		// The second dial uses the last repeat, so the count reaches 0, shown as "∞", and the next
		// ended call stops auto-dial.
		assertEquals("∞", text(second, R.id.textView6));

		MainActivity third = relaunch(endCall(second));
		assertFalse(prefs(third).getBoolean("ad_started", true));
		assertEquals(third.getString(R.string.start_ad), text(third, R.id.button1));

		// A dial that fails after the countdown is reported, not a crash.
		shadowOf(app).checkActivities(true);
		prefs(third).edit().putBoolean("ad_started", true).commit();
		launch();
		Thread.sleep(3000);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("ActivityNotFoundException"));
	}

	@Test
	public void longCallOrForeignCallStopsAutoDial() throws InterruptedException {
		MainActivity activity = launch();
		slider(activity, R.id.seekBar3).setProgress(0);
		click(activity, R.id.button1);
		// With the third slider at 0 and more than a second off-hook, the ended call still yields
		// an intent, but the relaunched instance must show auto-dial stopped.
		Thread.sleep(1100);
		MainActivity relaunched = relaunch(endCall(activity));
		assertEquals(activity.getString(R.string.start_ad), text(relaunched, R.id.button1));

		for (int state : new int[] { TelephonyManager.CALL_STATE_RINGING,
				TelephonyManager.CALL_STATE_OFFHOOK }) {
			// A ringing or off-hook state that the app did not dial stops auto-dial; each round
			// returns the line to idle so the next one starts from a quiet line.
			prefs(activity).edit().putBoolean("ad_started", true).commit();
			MainActivity resumed = launch();
			assertEquals(activity.getString(R.string.stop_ad), text(resumed, R.id.button1));
			callState(resumed, state);
			assertEquals(activity.getString(R.string.start_ad), text(resumed, R.id.button1));
			callState(resumed, TelephonyManager.CALL_STATE_IDLE);
		}
	}

	/** Contacts and call-log provider: one SQLite table per first path segment. */
	public static class TableProvider extends ContentProvider {
		/**
		 * Static so tests can reach the database of the provider instance Robolectric creates;
		 * each setupContentProvider call runs onCreate again and replaces it with an empty
		 * in-memory database.
		 */
		static SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args,
				String order) {
			return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null,
					order);
		}

		@Override
		public String getType(Uri uri) {
			// The tests only read through this provider, so type, insert, delete and update do
			// nothing.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void picksANumberFromContacts() {
		Robolectric.setupContentProvider(TableProvider.class, "com.android.contacts");
		TableProvider.db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, data1 TEXT)");
		// Row id 7 matches the URI the pick result returns below, and data1 holds the number the
		// activity is expected to copy.
		TableProvider.db.execSQL("INSERT INTO data VALUES (7, ?)", new Object[] { "+1 555 0100" });
		MainActivity activity = launch();
		click(activity, R.id.button2);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("vnd.android.cursor.dir/phone_v2", pick.getType());

		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
		assertEquals("+1 555 0100", text(activity, R.id.editText1));
	}

	private static AlertDialog callLogAfterAppeal(MainActivity activity, int button) {
		// Opening the call log first shows an appeal dialog; pressing one of its buttons decides
		// what follows, and the latest dialog after idling is returned.
		click(activity, R.id.button3);
		AlertDialog appeal = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		appeal.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void picksANumberFromTheCallLog() {
		Robolectric.setupContentProvider(TableProvider.class, "call_log");
		MainActivity activity = launch();
		// The table starts empty, so the first attempt must show the call_log_is_empty message
		// rather than a list.
		TableProvider.db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT,"
				+ " name TEXT, date INTEGER)");
		AlertDialog empty = callLogAfterAppeal(activity, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(activity.getString(R.string.call_log_is_empty),
				shadowOf(empty).getMessage().toString());

		// Rows are ordered by date 4 to 0. The expected list drops the repeated 5550101 and the
		// empty number, keeps newest first, and shows named entries as "name (number)".
		Object[][] calls = { { "5550101", "Ann", 4 }, { "5550102", null, 3 },
				{ "5550101", "Ann", 2 }, { "", null, 1 }, { "+15550103", null, 0 } };
		for (Object[] call : calls) {
			TableProvider.db.execSQL("INSERT INTO calls (number, name, date) VALUES (?, ?, ?)", call);
		}
		AlertDialog log = callLogAfterAppeal(activity, AlertDialog.BUTTON_NEGATIVE);
		CharSequence[] items = shadowOf(log).getItems();
		assertEquals(3, items.length);
		assertEquals("Ann (5550101)", items[0].toString());
		assertEquals("5550102", items[1].toString());
		assertEquals("+15550103", items[2].toString());
		shadowOf(log).clickOnItem(1);
		assertEquals("5550102", text(activity, R.id.editText1));
		// Choosing an entry only fills the number field and does not dial.
		assertNull(shadowOf(activity).getNextStartedActivity());

		callLogAfterAppeal(activity, AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=" + activity.getString(R.string.fullVersionPackageName),
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void rateThisAppOpensTheStoreOrTellsItCannot() {
		MainActivity activity = launch();
		// With activity checking on and no store activity registered, the click cannot resolve any
		// intent and must fall back to a toast.
		shadowOf(app).checkActivities(true);
		click(activity, R.id.button4);
		assertEquals(activity.getString(R.string.could_not_open_android_market),
				ShadowToast.getTextOfLatestToast());

		for (String store : new String[] { "https://play.google.com/store/apps/details?id=",
				"market://details?id=" }) {
			Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(store + app.getPackageName()));
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = "store";
			info.activityInfo.name = "store.Activity";
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, info);
			click(activity, R.id.button4);
			// In round one only the web link resolves, so it is opened. In round two both resolve
			// and the market link is started, so the market form is tried first.
			assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());
		}
	}

	@Test
	public void settingsAreKeptAcrossRestarts() {
		ActivityController<MainActivity> first = controller();
		((TextView) first.get().findViewById(R.id.editText1)).setText("777");
		slider(first.get(), R.id.seekBar1).setProgress(0);
		slider(first.get(), R.id.seekBar2).setProgress(3);
		slider(first.get(), R.id.seekBar3).setProgress(0);
		// Runs the full teardown so whatever the activity saves on pause, stop or destroy is
		// written before the second launch.
		first.pause().stop().destroy();

		MainActivity second = launch();
		assertEquals("777", text(second, R.id.editText1));
		assertEquals(0, slider(second, R.id.seekBar1).getProgress());
		assertEquals(3, slider(second, R.id.seekBar2).getProgress());
		assertEquals(0, slider(second, R.id.seekBar3).getProgress());

		// The destroyed instance no longer saves its old values when a call comes in.
		((TextView) second.findViewById(R.id.editText1)).setText("888");
		// Starting and then stopping stores "888". The ringing state then reaches any listener
		// still registered, and the stored phone must stay "888".
		click(second, R.id.button1);
		click(second, R.id.button1);
		callState(second, TelephonyManager.CALL_STATE_RINGING);
		assertEquals("888", prefs(second).getString("phone", null));
	}
}
