/*
 * Dials one saved phone number over and over, carrying the run across activity instances. beginAD
 * places the first call. PhoneCallListener waits for that call to go idle, then either stops
 * auto-dial (the call outlasted the stop-sign seconds) or saves the sliders and adStarted and
 * starts the app's launch intent with FLAG_ACTIVITY_CLEAR_TOP. onCreate reads that saved state
 * back, and when adStarted is true continueAD runs a countdown thread that ends in doDial. The
 * repeat slider is the shared counter: doDial lowers it before each call, saveConfig carries it to
 * the next instance, and 0 means no limit.
 */
package com.dalvero.autodialfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.Contacts;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity {

	private static final String ADSTARTED_PREF_KEY = "ad_started";
	private static final String PHONE_PREF_KEY = "phone";
	private static final String DELAY_PREF_KEY = "delay";
	private static final String REPEATS_PREF_KEY = "repeats";
	private static final String STOPSIGN_PREF_KEY = "stopsign";
	/**
	 * Request code for the contact picker; onActivityResult acts only on this one.
	 */
	private static final int PHONE_PICK_REQ = 0;

	private EditText phone;
	private ProgressBar progressBar;
	private SeekBar delaySeekBar;
	private SeekBar repeatsSeekBar;
	private SeekBar stopSignSeekBar;
	private TextView timeLeftView;
	private TextView repeatsView;
	private TextView stopsignView;
	private Button startBtn;
	private Button selectFromContactsBtn;
	private Button selectFromCallLogBtn;
	private Button rateThisAppBtn;

	private boolean adStarted = false; // автодозвон запущен или нет
	protected Context self = MainActivity.this;
	/**
	 * Set when OFF_HOOK follows this instance's own dial, so the IDLE branch ignores idle states
	 * seen before the call connects.
	 */
	private boolean isPhoneCalling = false;
	/**
	 * The current countdown thread; a thread keeps counting and may dial only while it is still
	 * the value held here.
	 */
	private Thread t = null;
	/**
	 * Set when the last counted repeat is dialled, so the IDLE handler still saves and relaunches
	 * although adStarted is already false.
	 */
	private boolean lastReboot = false;
	/**
	 * True once this instance has sent a dial intent; a ringing or off-hook state seen before that
	 * is a call the app did not place, and it stops auto-dial.
	 */
	private boolean callingStarted = false;
	private boolean isStoped = false;

	/**
	 * toLog writes nothing unless this is true.
	 */
	private boolean debug = false;

	// для интерстериального
	private static PublisherInterstitialAd interstitial;

	/**
	 * Request code for the call intent; onActivityResult takes no action for it.
	 */
	private static final int CALL_REQ = 20140116;

	SharedPreferences sPref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Each instance starts without a dial of its own, so the listener treats call states
		// before doDial as a foreign call.
		callingStarted = false;

		delaySeekBar = findViewById(R.id.seekBar1);
		repeatsSeekBar = findViewById(R.id.seekBar2);
		stopSignSeekBar = findViewById(R.id.seekBar3);
		timeLeftView = findViewById(R.id.textView1);
		repeatsView = findViewById(R.id.textView6);
		stopsignView = findViewById(R.id.textView9);
		startBtn = findViewById(R.id.button1);
		selectFromContactsBtn = findViewById(R.id.button2);
		selectFromCallLogBtn = findViewById(R.id.button3);
		rateThisAppBtn = findViewById(R.id.button4);
		phone = findViewById(R.id.editText1);
		progressBar = findViewById(R.id.progressBar1);

		loadConfig();
		updateStartBtn();

		delaySeekBar.setOnSeekBarChangeListener(delaySeekBarChangeListener);
		repeatsSeekBar.setOnSeekBarChangeListener(repeatsSeekBarChangeListener);
		stopSignSeekBar.setOnSeekBarChangeListener(stopSignSeekBarChangeListener);
		startBtn.setOnClickListener(startBtnOnClickListener);
		selectFromContactsBtn.setOnClickListener(selectBtnOnClickListener);
		selectFromCallLogBtn.setOnClickListener(selectFromCallLogBtnOnClickListener);
		rateThisAppBtn.setOnClickListener(rateThisAppBtnOnClickListener);

		setTimeLeftView();
		setRepeatsView();
		setStopSignView();

		// Registered before continueAD so the call the countdown places is observed by this
		// instance.
		phoneListener = new PhoneCallListener();
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		telephonyManager.listen(phoneListener,
				PhoneStateListener.LISTEN_CALL_STATE);

		initAd();
		// True here when the saved state says auto-dial was running, as the IDLE handler saves it
		// before relaunching; the countdown then leads to the next dial.
		if (adStarted) {
			continueAD();

		}

	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Replaces the shared static interstitial and starts loading it; the emulator is registered as
	 * a test device and the load listener does nothing.
	 */
	private void initAd() {
		interstitial = new PublisherInterstitialAd(this);
		interstitial.setAdUnitId(getResources().getString(
				R.string.admob_bid));
		PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
				.addTestDevice(PublisherAdRequest.DEVICE_ID_EMULATOR).build();

		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
			}
		});
		interstitial.loadAd(adRequest);
	}

	/**
	 * Shows nothing when no ad has loaded yet. After a show a fresh ad starts loading, so a later
	 * pick can show one again.
	 */
	public void displayInterstitial() {
		if (interstitial.isLoaded()) {
			interstitial.show();
			initAd();
		}
	}

	/**
	 * The second arguments are the first-run defaults used when a key is absent.
	 */
	private void loadConfig() {
		sPref = getPreferences(MODE_PRIVATE);
		phone.setText(sPref.getString(PHONE_PREF_KEY, "5554"));
		int delay = sPref.getInt(DELAY_PREF_KEY, 4);
		int repeats = sPref.getInt(REPEATS_PREF_KEY, 10);
		int stopSign = sPref.getInt(STOPSIGN_PREF_KEY, 10);
		delaySeekBar.setProgress(delay);
		repeatsSeekBar.setProgress(repeats);
		stopSignSeekBar.setProgress(stopSign);
		adStarted = sPref.getBoolean(ADSTARTED_PREF_KEY, false);
	}

	private void updateStartBtn() {
		if (adStarted) {
			startBtn.setText(R.string.stop_ad);
			Drawable img = getResources().getDrawable(
					android.R.drawable.ic_menu_close_clear_cancel);
			// The same icon goes on both the left and right of the button text.
			startBtn.setCompoundDrawablesWithIntrinsicBounds(img, null, img,
					null);
		} else {
			startBtn.setText(R.string.start_ad);
			Drawable img = getResources().getDrawable(
					android.R.drawable.ic_menu_call);
			startBtn.setCompoundDrawablesWithIntrinsicBounds(img, null, img,
					null);
		}
	}

	/**
	 * Builds one editor and writes only the keys whose value differs from what is stored.
	 */
	private void saveConfig() {
		Boolean changed = false;
		sPref = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor ed = sPref.edit();
		String number = phone.getText().toString();

		if (number != sPref.getString(PHONE_PREF_KEY, "")) {
			ed.putString(PHONE_PREF_KEY, number);
			changed = true;
		}

		int delay = delaySeekBar.getProgress();

		// The fallback values differ from those in loadConfig; they only decide whether to write.
		// -1 is no slider value, so a missing key counts as changed.
		if (delay != sPref.getInt(DELAY_PREF_KEY, -1)) {
			ed.putInt(DELAY_PREF_KEY, delay);
			changed = true;
		}

		int repeats = repeatsSeekBar.getProgress();

		if (repeats != sPref.getInt(REPEATS_PREF_KEY, -1)) {
			ed.putInt(REPEATS_PREF_KEY, repeats);
			changed = true;
		}

		int stopSign = stopSignSeekBar.getProgress();

		if (stopSign != sPref.getInt(STOPSIGN_PREF_KEY, -1)) {
			ed.putInt(STOPSIGN_PREF_KEY, stopSign);
			changed = true;
		}

		// Stored so that the next instance's onCreate knows whether to continue the run.
		if (adStarted != sPref.getBoolean(ADSTARTED_PREF_KEY, false)) {
			ed.putBoolean(ADSTARTED_PREF_KEY, adStarted);
			changed = true;
		}

		if (changed) {
			// commit writes synchronously, so the instance relaunched right after the IDLE handler
			// reads the new values.
			ed.commit();
		}
	}

	@Override
	protected void onDestroy() {
		toLog("onDestroy");
		isStoped = true;
		// While auto-dial runs, the stored values are left as stopAD or the IDLE handler last
		// wrote them.
		if (adStarted == false) {
			saveConfig();
		}
		// Unregisters so a destroyed instance no longer reacts to call states.
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true with no items added to the menu.
		return true;
	}

	private View.OnClickListener startBtnOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (adStarted) {
				stopAD();
			} else {
				beginAD();
			}
		}
	};

	/**
	 * Stopping first ends any running countdown, so it cannot dial while the picker is open.
	 */
	private View.OnClickListener selectBtnOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (adStarted) {
				stopAD();
			}
			Intent pick = null;
			// The picker's MIME type depends on the API level; pastePhone reads the matching
			// column later.
			if (isSupportsContactsV2()) {
				pick = pickContact("vnd.android.cursor.dir/phone_v2");
			} else {
				pick = pickContact("vnd.android.cursor.dir/phone");
			}
			startActivityForResult(pick, PHONE_PICK_REQ);

		}

	};
	/**
	 * Shows the appeal dialog first; both of its buttons go on to open the call log list.
	 */
	private View.OnClickListener selectFromCallLogBtnOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (adStarted) {
				stopAD();
			}
			showFreeAppeal();
		}

	};

	private View.OnClickListener rateThisAppBtnOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			rateThisApp(v);
		}

	};

	public void rateThisApp(View v) {
		String id = getPackageName();
		openMarket(id);
	}

	/**
	 * The market: scheme is tried first. If no app handles it, the web store page is tried, and if
	 * that fails too a toast is shown.
	 */
	private void openMarket(String id) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + id));
		if (!MyStartActivity(intent)) {
			intent.setData(Uri
					.parse("https://play.google.com/store/apps/details?id="
							+ id));
			if (!MyStartActivity(intent)) {
				Toast.makeText(MainActivity.this,
						R.string.could_not_open_android_market, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Turns the ActivityNotFoundException thrown when nothing handles the intent into a false
	 * result.
	 */
	private boolean MyStartActivity(Intent aIntent) {
		try {
			startActivity(aIntent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	private static Intent pickContact(String scope) {
		Intent intent = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR)
			intent = new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);
		else
			intent = new Intent(Intent.ACTION_PICK,
					Uri.parse("content://com.android.contacts/contacts"));
		// Intent.setType clears the data URI set above, so with a non-empty scope the picker is
		// matched by MIME type alone; both callers pass one.
		if (!TextUtils.isEmpty(scope))
			intent.setType(scope);
		return intent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful contact picks are handled; cancelled picks and the call intent's result
		// go straight to super.
		if (requestCode == PHONE_PICK_REQ && resultCode == RESULT_OK) {
			Uri contact = data.getData();
			pastePhone(contact);
			displayInterstitial();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void pastePhone(Uri contact) {
		Cursor cursor = getContentResolver().query(contact, null, null, null,
				null);

		// Only the first row is read. In phone_v2 rows the number sits in the data1 column, and in
		// the older provider in number.
		cursor.moveToFirst();

		String number;

		if (isSupportsContactsV2()) {
			number = cursor.getString(cursor.getColumnIndex("data1"));
		} else {
			number = cursor.getString(cursor.getColumnIndex("number"));
		}

		cursor.close();

		phone.setText(number);
	}

	private boolean isSupportsContactsV2() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
	}

	/**
	 * Runs the countdown on a background thread, one tick per second for max+1 ticks (0..max).
	 * Clearing adStarted ends the loop early and skips the dial; isStoped keeps a destroyed
	 * instance from dialing. stopAD clears t, so a countdown stopped and started again does not
	 * dial a second time.
	 */
	private void startADProgress(final int max) {

		// The bar is reset and given the new range before the thread starts updating it.
		progressBar.setProgress(0);
		progressBar.setMax(max);

		t = new Thread(new Runnable() {
			public void run() {
				try {
					// With delay 4, continueAD passes 11, so the progress runs 0..11 and about 12
					// s pass before the dial.
					for (int cnt = 0; cnt <= max; cnt++) {
						if (!adStarted || t != Thread.currentThread()) {
							break;
						}
						progressBar.setProgress(cnt);
						TimeUnit.MILLISECONDS.sleep(1000);
					}
				} catch (InterruptedException e) {
					// An interrupt ends the wait early, but the dial check below still runs.
					e.printStackTrace();
				}

				if (adStarted && !isStoped && t == Thread.currentThread()) {
					doDial();
				}
			}
		});
		t.start();
	}

	private void stopADProgress() {
		progressBar.setProgress(0);
	}

	/**
	 * Dials at once with no countdown; only later calls of a run wait through continueAD.
	 */
	private void beginAD() {
		if (!isStoped) {
			adStarted = true;
			updateStartBtn();
			doDial();
		}
	}

	/**
	 * Uses the same formula as setTimeLeftView, truncating (delay+1)^1.5 seconds: delay 0 gives 1,
	 * delay 4 gives 11 (5^1.5 ≈ 11.18), delay 8 gives 27.
	 */
	private void continueAD() {
		int delay = delaySeekBar.getProgress();
		updateStartBtn();
		startADProgress((int) Math.pow(delay + 1, 1.5));
	}

	/**
	 * Clearing t makes a running countdown exit without dialing. Saving stores adStarted false, so
	 * a relaunched instance does not continue.
	 */
	private void stopAD() {
		adStarted = false;
		t = null;
		stopADProgress();
		updateStartBtn();
		saveConfig();
	}

	/**
	 * A repeat count of 0 is never lowered, which makes the run unlimited. From 3 the slider drops
	 * to 2 before the call. From 1 it drops to 0 and the run is marked finished, with lastReboot
	 * set so the last call is still handled.
	 */
	private void doDial() {
		int repeats = repeatsSeekBar.getProgress();
		if (repeats > 0) {
			if (repeats == 1) {
				adStarted = false;
				lastReboot = true;
			}
			// The lowered count is saved by the IDLE handler and read by the next instance;
			// setProgress also refreshes the repeats label.
			repeatsSeekBar.setProgress(repeats - 1);
		}
		try {
			String p = phone.getText().toString();
			toLog(p);
			Uri uri = Uri.parse("tel:" + p);
			// ACTION_CALL places the call without a dialer confirmation step; a SecurityException
			// raised by it lands in the catch below.
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(uri);
			// Both values are set before the intent is started, so the OFF_HOOK that follows
			// counts as this app's call and its length can be measured.
			callingStarted = true; 
			callStartTime = System.currentTimeMillis();
			startActivityForResult(callIntent, CALL_REQ);
		} catch (final Exception e) {
			// The countdown thread dials too, and a toast needs the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(self, e.toString(), Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	private SeekBar.OnSeekBarChangeListener delaySeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			setTimeLeftView();
		}

		@Override
		public void onStartTrackingTouch(SeekBar sb) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar sb) {
		}

	};

	private SeekBar.OnSeekBarChangeListener repeatsSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			setRepeatsView();
		}

		@Override
		public void onStartTrackingTouch(SeekBar sb) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar sb) {
		}

	};

	private SeekBar.OnSeekBarChangeListener stopSignSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			setStopSignView();
		}

		@Override
		public void onStartTrackingTouch(SeekBar sb) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar sb) {
		}

	};

	private void setTimeLeftView() {
		int delay = delaySeekBar.getProgress();
		// Shows the countdown length in seconds, matching what continueAD passes to
		// startADProgress.
		timeLeftView.setText("" + (int) Math.pow(delay + 1, 1.5));
	}

	private void setRepeatsView() {
		int repeats = repeatsSeekBar.getProgress();
		// 0 is shown as unlimited because doDial never counts down from it.
		if (repeats != 0)
			repeatsView.setText("" + repeats);
		else
			repeatsView.setText("∞"); // infinity
	}

	private void setStopSignView() {
		int stopSign = stopSignSeekBar.getProgress();
		// Shows the call length in seconds above which a call counts as answered.
		stopsignView.setText("" + stopSign);
	}

	private void toLog(String s) {
		if (debug) {
			// Log entries use the app name as their tag.
			Log.i(getResources().getString(R.string.app_name), s);
		}
	}

	// PhoneStateListener
	private class PhoneCallListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			toLog("state: " + state);
			if (TelephonyManager.CALL_STATE_RINGING == state) {
				toLog("RINGING, number: " + incomingNumber);
				// Ringing before this instance has dialled means an incoming call, which cancels
				// auto-dial.
				if (!callingStarted) {
					stopAD();
				}
			}

			if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
				toLog("OFFHOOK");

				// Ok, we are calling now
				if (callingStarted) {
					isPhoneCalling = true;
				} else {
					stopAD();
				}
			}

			if (state == TelephonyManager.CALL_STATE_IDLE) {
				toLog("IDLE");

				// Handles only the end of this app's own call. lastReboot lets the final counted
				// call through although adStarted is already false.
				if (isPhoneCalling && (adStarted || lastReboot)
						&& callingStarted) {
					toLog("call time: " + (System.currentTimeMillis() - callStartTime));
					isPhoneCalling = false;

					// Call length is counted from the moment the dial intent was sent, so it
					// includes ringing time. A call lasting longer than the stopSignSeekBar value in
					// seconds counts as answered and ends auto-dial; for example, with the value
					// 10 a 12 s call stops, while an 8 s call saves state and goes on.
					if (callStartTime > 0 && (System.currentTimeMillis() - callStartTime)/1000 > stopSignSeekBar.getProgress() ) {
						stopAD();
					} else {
						saveConfig();
					}
					// Unregisters before relaunching so this instance reacts no more; the new
					// instance registers its own listener in onCreate.
					telephonyManager.listen(phoneListener,
							PhoneStateListener.LISTEN_NONE);

					toLog("restart");
					// The relaunch happens whether or not auto-dial was just stopped; the new
					// instance continues only if adStarted was saved as true.
					Intent i = getBaseContext().getPackageManager()
							.getLaunchIntentForPackage(
									getBaseContext().getPackageName());
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}

			}
		}
	}

	private long callStartTime;
	private PhoneCallListener phoneListener;
	private TelephonyManager telephonyManager;

	public void showFreeAppeal() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Whichever button is pressed, the call log list opens next; the positive button also
		// opens the store page for the package named in resources.
		builder.setMessage(R.string.freeAppealText);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.buyFullVersionBtn,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						selectFromCallLog();
						String id = getResources().getText(
								R.string.fullVersionPackageName).toString();
						openMarket(id);
					}
				});
		builder.setNegativeButton(R.string.no_thanks,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						selectFromCallLog();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();

	}

	public void selectFromCallLog() {
		String[] callLogFields = { CallLog.Calls._ID, CallLog.Calls.NUMBER,
				CallLog.Calls.CACHED_NAME };
		// Newest calls come first, so the deduplication below keeps each number's most recent
		// entry and lists it in that order.
		final String sortOrder = CallLog.Calls.DEFAULT_SORT_ORDER;
		// Rows whose number does not compare above 0 as text are left out, which drops empty or
		// private entries; numbers in international format start with + and are kept.
		final String WHERE = CallLog.Calls.NUMBER + " >0 OR " + CallLog.Calls.NUMBER + " LIKE ?";
		final Cursor cursor = getContentResolver().query(
				CallLog.Calls.CONTENT_URI, callLogFields, WHERE, new String[] { "+%" }, sortOrder);
		final AlertDialog.Builder myCallLog = new AlertDialog.Builder(MainActivity.this);
		ArrayList<String> contactsList = new ArrayList<String>();
		final ArrayList<String> numbers = new ArrayList<String>();

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int item) {
				cursor.moveToPosition(item);
				// numbers and contactsList are appended together, so the tapped item index picks
				// the matching number.
				String number = numbers.get(item);
				phone.setText(number);
				// Picking an item closes the cursor here; cancelling closes it in the cancel listener.
				cursor.close();
				displayInterstitial();
			}
		};

		while (cursor.moveToNext()) {
			String number = cursor.getString(cursor
					.getColumnIndex(CallLog.Calls.NUMBER));
			// A number already in the list is skipped; indexOf scans the whole list each time.
			if (numbers.indexOf(number) == -1) {
				numbers.add(number);
				String name = cursor.getString(cursor
						.getColumnIndex(CallLog.Calls.CACHED_NAME));
				if (name != null) {
					contactsList.add(name + " (" + number + ")");
				} else {
					contactsList.add(number);
				}
			}
		}
		String[] contacts = contactsList.toArray(new String[contactsList.size()]);
		// With no rows the dialog shows a message instead of items, and the cursor is then closed
		// only by the cancel listener.
		if (contacts.length > 0) {
			myCallLog.setItems(contacts, listener);
		} else {
			myCallLog.setMessage(R.string.call_log_is_empty);
		}
		myCallLog.setTitle(R.string.choose_from_call_log);
		myCallLog.setCancelable(true);
		myCallLog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				cursor.close();
			}
		});
		myCallLog.create().show();
	}
}
