/*
 * Runs the app's settings screen. On creation it checks for a network connection, asks the server
 * whether the user has paid, and sets up in-app billing only for unpaid users, so the upgrade
 * button can start a purchase. Paid state is kept in is_paid and mirrored to the "PaidUser" flag
 * in the "UserDetails" preferences by updateUi and both billing listeners, and updateUi then
 * reports the upgrade to the server. MenuButtonOnClick sends button presses to other screens, and
 * the PIN dialog guards PIN changes and offers a logout that wipes local files. The activityresult
 * flag lets onRestart tell a billing result apart from an ordinary return, which it sends to
 * StandbyActivity.
 */
package com.au.cyvedex.guardian;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.au.cyvedex.guardian.billing.IabHelper;
import com.au.cyvedex.guardian.billing.IabResult;
import com.au.cyvedex.guardian.billing.Inventory;
import com.au.cyvedex.guardian.billing.Purchase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;

public class SettingsActivity extends Activity {

	public ImageView loadImgView;
	private static final String DB_INITIALIZED = "db_initialized";
	Button update_safetynet_btn;
	Button upgrade_btn;
	String pincode_setalarm_active;
	String pincode_stopalarm_active;
	/**
	 * Starts false. The server check in onCreate, the inventory query, a purchase and the upgrade
	 * click can each change it, and updateUi reads it to choose the button's visibility and to
	 * persist PaidUser.
	 */
	private boolean is_paid = false;
	String pincode_from_txt = "";
	/**
	 * True when a stored PIN text was read in onCreate. It decides whether B_setup_pin asks for
	 * the current PIN before opening SetupPinActivity.
	 */
	boolean pincode = false;
	private Functions functions = new Functions();
	/**
	 * Set true by onActivityResult and cleared by onResume. onRestart redirects to StandbyActivity
	 * only while it is false.
	 */
	boolean activityresult = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("Test", "hi from settings");
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.settings);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// instantiate image view
		loadImgView = (ImageView) findViewById(R.id.loading_image);
		// Starts hidden. Button presses and the upgrade click show it, and updateUi, onResume and
		// the PIN dialog hide it again.
		loadImgView.setVisibility(View.INVISIBLE);

		// Created before the network check, so onActivityResult and onDestroy find a helper even
		// when offline.
		mHelper = new IabHelper(
				this,
				"YOUR_BASE64_ENCODED_PUBLIC_KEY");
		mHelper.enableDebugLogging(false);

		System.out.println("Starting setup");
		// Everything below depends on a connection. When offline, check_net shows its dialog and
		// the buttons get no listeners here, while pincode keeps its initial false.
		if (check_net()) {

			try {
				// An exception leaves is_paid false, so the user is treated as unpaid and billing
				// setup starts.
				is_paid = ServerUtilities.check_paid(SettingsActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
			}

			upgrade_btn = (Button) findViewById(R.id.B_upgrade);

			update_safetynet_btn = (Button) findViewById(R.id.B_update_safetynet);

			System.out.println("is_paid " + is_paid);

			// Must follow the button lookups above, because updateUi sets upgrade_btn's
			// visibility.
			updateUi();

			// querying for inventory.
			if (is_paid) {
				System.out.println("View.GONE");
				upgrade_btn.setVisibility(View.GONE);
			} else {
				// The upgrade button's click listener is attached only inside this callback. If
				// setup fails, or the user is already paid, the button gets no handler from this
				// code.
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						System.out.println("Setup finished.");

						if (!result.isSuccess()) {
							// Oh noes, there was a problem.
							System.out
									.println("Problem setting up in-app billing: "
											+ result);
							return;
						}

						// Have we been disposed of in the meantime? If so, quit.
						if (mHelper == null)
							return;

						// IAB is fully set up. Now, let's get an inventory of stuff we
						// own.
						System.out
								.println("Setup successful. Querying inventory.");
						// The inventory result arrives later in mGotInventoryListener, which may
						// set is_paid and refresh the UI.
						mHelper.queryInventoryAsync(mGotInventoryListener);						

						upgrade_btn
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {

										// Asks the server again before buying. A true answer
										// records PaidUser and calls updateUi, which hides the
										// button and flags the account instead of starting a
										// purchase.
										boolean pay = ServerUtilities
												.check_paid(SettingsActivity.this);

										if (pay) {
											is_paid = true;
											SharedPreferences preferences = getApplicationContext()
													.getSharedPreferences(
															"UserDetails", MODE_PRIVATE);
											Editor e = preferences.edit();
											e.putBoolean("PaidUser", true);
											e.commit();
											updateUi();
										} else {
											System.out.println("pay " + pay);
											Log.e("Test", "upgrade clicked");
											loadImgView
													.setVisibility(View.VISIBLE);
											System.out
													.println("Upgrade button clicked; launching purchase flow for upgrade.");
											String payload = "";

											// Request code 10001 comes back through
											// onActivityResult, which hands it to the helper,
											// which then calls mPurchaseFinishedListener with the
											// outcome.
											mHelper.launchPurchaseFlow(
													SettingsActivity.this,
													"guardian_unlock", 10001,
													mPurchaseFinishedListener,
													payload);
											System.out.println("Initial inventory query finished; enabling main UI.");
											

										}
									}
								});
					}
				});
			}

			update_safetynet_btn
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// start sender safetynet activity
							Intent myIntent = null;
							myIntent = new Intent(SettingsActivity.this,
									SenderSafetynetActivity.class);
							startActivity(myIntent);
						}
					});

			// get alarm active datas
			pincode_setalarm_active = Functions
					.pincode_setalarm_active(SettingsActivity.this);
			pincode_stopalarm_active = Functions
					.pincode_stopalarm_active(SettingsActivity.this);
			pincode_from_txt = Functions.pincode_from_txt(SettingsActivity.this);

			// An empty PIN text means no PIN is set, so B_setup_pin opens SetupPinActivity
			// directly.
			if (pincode_from_txt.equalsIgnoreCase(""))
			{
				pincode = false;
			} 
			else
			{
				pincode = true;
			}

		}
	}

	// The helper object
	private IabHelper mHelper;

	// Listener that's called when we finish querying the items and subscriptions
	// we own
	private final IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Ignores results that arrive after onDestroy has nulled mHelper, and failed queries, so
		// is_paid then keeps its earlier value.
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			System.out.println("Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				System.out.println("Failed to query inventory: " + result);
				return;
			}

			System.out.println("Query inventory was successful.");

			// Do we have the premium upgrade?
			Purchase premiumPurchase = inventory.getPurchase("guardian_unlock");
			// This listener is only registered when the server said unpaid, so is_paid here
			// depends only on whether the store holds a "guardian_unlock" purchase.
			is_paid = (premiumPurchase != null);
			System.out.println("User is " + (is_paid ? "Unlocked" : "Locked"));

			// save is_paid to sharedpreferences
			SharedPreferences preferences = getApplicationContext()
					.getSharedPreferences("UserDetails", MODE_PRIVATE);
			// PaidUser is only ever written true. An earlier true is kept even if the inventory
			// shows no purchase, but the upgrade button still follows is_paid.
			if (is_paid || preferences.getBoolean("PaidUser", false)) {
				Editor e = preferences.edit();
				e.putBoolean("PaidUser", true);
				e.commit();
			}

			updateUi();

		}
	};

	// Callback for when a purchase is finished
	private final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			System.out.println("Purchase finished: " + result + ", purchase: "
					+ purchase);

			// A failed purchase only shows a toast. updateUi below still runs and hides the
			// loading image that the click showed.
			if (result.isFailure()) {
				System.out.println("Error purchasing: " + result);
				
				Toast.makeText(getApplicationContext(), "Server Error", Toast.LENGTH_SHORT)
				.show();
			} else if (purchase.getSku().equals("guardian_unlock")) {
				System.out.println("Purchase is premium upgrade. Congratulating user.");
				System.out.println("Thank you for upgrading to premium!");
				SharedPreferences preferences = getApplicationContext()
						.getSharedPreferences("UserDetails", MODE_PRIVATE);
				Editor e = preferences.edit();
				e.putBoolean("PaidUser", true);
				e.commit();

				is_paid = true;
				upgrade_btn.setVisibility(View.GONE);
			}
			updateUi();

		}
	};

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("onActivityResult(" + requestCode + "," + resultCode
				+ "," + data);
		// Set before the helper check, so any result marks that the activity came back from a
		// started-for-result screen.
		activityresult = true;
		if (mHelper == null)
			return;

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			System.out.println("onActivityResult handled by IABUtil.");
		}

	}

	// updates UI to reflect model
	private void updateUi() {

		// Hiding the loading image here ends the spinner shown by the upgrade click, whatever path
		// led to this call.
		loadImgView.setVisibility(View.INVISIBLE);

		upgrade_btn.setVisibility(is_paid ? View.GONE : View.VISIBLE);

		// "Upgrade" button is only visible if the user is not premium

		// save is_paid to sharedpreferences
		if (is_paid) {
			SharedPreferences preferences = getApplicationContext()
					.getSharedPreferences("UserDetails", MODE_PRIVATE);
			Editor e = preferences.edit();
			e.putBoolean("PaidUser", true);
			e.commit();

			// update account
			boolean flag_paid = ServerUtilities.flag_paid(SettingsActivity.this);

			if (flag_paid) {
				System.out.println("paid worked");
				
				Toast.makeText(getApplicationContext(), "Account upgraded", Toast.LENGTH_SHORT)
						.show();
			}

		}

	}

	// when back button pressed or re-entered to current context
	public void onRestart() {
		super.onRestart();
		Log.e("Test", "restarted");
		Log.e("Test", "activityresult " + activityresult);
		// A return from a screen opened with plain startActivity leaves the flag false, so the
		// user is sent to StandbyActivity with check_pin set.
		if (!activityresult) {
			Log.e("Test", "not back from result so redirect");
			Intent myIntent = null;
			myIntent = new Intent(SettingsActivity.this, StandbyActivity.class);

			// bundle it
			Bundle b = new Bundle();
			b.putBoolean("check_pin", true);
			myIntent.putExtras(b);
			startActivity(myIntent);
		}
	}

	public void MenuButtonOnClick(View v) {

		// Shown for every button. onResume hides it again on the way back.
		loadImgView.setVisibility(View.VISIBLE);
		Intent myIntent = null;
		// bundle it
		Bundle b = new Bundle();
		JSONArray associations_obj = null;

		if (v.getId() == R.id.B_update_safetynet) {
			Log.e("Test", "update safetynet clicked");

			// check if premium so users can be updated
			if (is_paid) {

				// Returns "" when gua-rid.txt does not exist, and that is sent to the server as
				// is.
				String guid = get_guid();
				myIntent = new Intent(SettingsActivity.this,
						ReceiverSafetynetActivity.class);

				// query server
				try {
					associations_obj = ServerUtilities.associations(
							SettingsActivity.this, guid);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (associations_obj != null)
						b.putString("receiver_obj", associations_obj.toString());
				}

			} else {
				Log.e("Test", "not paid");
				myIntent = new Intent(SettingsActivity.this,
						SenderSafetynetActivity.class);

				// query server
				try {
					associations_obj = ServerUtilities
							.sender_associations(SettingsActivity.this);
					Log.e("Test", "associations_obj " + associations_obj);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (associations_obj != null) {
						b.putString("sender_obj", associations_obj.toString());
					}
				}

			}
			// check if there are results
			if (associations_obj != null) {
				Log.e("Test", "putting extras");
				myIntent.putExtras(b);
			}

			startActivity(myIntent);
		}

		if (v.getId() == R.id.B_change_details) {
			myIntent = new Intent(SettingsActivity.this, MyDetailsActivity.class);
			startActivity(myIntent);

		}

		if (v.getId() == R.id.B_setup_pin) {
			// if pin exists run pin check first else setup pin
			if (pincode) {
				// pin check against current pin
				run_pin_check(true);
			} else {
				myIntent = new Intent(SettingsActivity.this, SetupPinActivity.class);
				startActivity(myIntent);
			}

		}
		if (v.getId() == R.id.B_about) {
			myIntent = new Intent(SettingsActivity.this, AboutActivity.class);
			startActivity(myIntent);
		}

		if (v.getId() == R.id.B_help) {
			myIntent = new Intent(SettingsActivity.this, HelpActivity.class);
			startActivity(myIntent);

		}

		if (v.getId() == R.id.B_standby) {
			myIntent = new Intent(SettingsActivity.this, StandbyActivity.class);
			startActivity(myIntent);
		}
	}

	// get pin code from gua-pin.txt on phone
	private String get_pincode() {
		// Returns the first line of gua-pin.txt from the app's files directory, or "" when the
		// file is absent.
		FileInputStream fis = null;
		Log.e("Test", "going to get pin file");
		File file = this.getFileStreamPath("gua-pin.txt");

		if (file.exists()) {
			Log.e("Test", "file exists");
		} else
			Log.e("Test", "file not exists");

		String line = null;
		if (file.exists()) {
			try {
				fis = openFileInput("gua-pin.txt");
			} catch (FileNotFoundException e) {
				Log.e("Test", "error reading pin file");
				e.printStackTrace();
			}

			InputStreamReader in = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(in);

			try {
				line = br.readLine();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else {
			line = "";
		}
		return line;
	}

	// when cancel run again until correct
	public void run_pin_check(final boolean cancelable) {

		// The cancelable flag picks the dialog's shape. True adds a Cancel button, and a correct
		// PIN opens SetupPinActivity. False makes the dialog impossible to dismiss, and a correct
		// PIN just closes it.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Enter PIN");
		alert.setMessage("please enter PIN to access settings");

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		// A numeric keypad with masked digits.
		input.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		input.setTransformationMethod(PasswordTransformationMethod
				.getInstance());
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();

				// check the pin against the saved pin
				if (value.equals(pincode_from_txt)) {
					// go to pin setup
					if (cancelable) {
						Intent myIntent = new Intent(
								SettingsActivity.this,
								SetupPinActivity.class);
						startActivity(myIntent);
					}

				} else {

					Toast.makeText(getApplicationContext(), "PIN is incorrect", Toast.LENGTH_SHORT)
							.show();
					// if cancelled run again until correct
					if (cancelable) {
						// A wrong PIN reopens the dialog with the same cancelable value, so a
						// non-cancelable check repeats until the PIN matches or Logout is chosen.
						run_pin_check(true);
					} else {
						run_pin_check(false);
					}

					loadImgView.setVisibility(View.GONE);
				}
			}
		});

		if (cancelable) {
			alert.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Canceled.
							loadImgView.setVisibility(View.GONE);
						}
					});
		} else {
			alert.setCancelable(false);
		}

		// Available in both modes, so a user who can't enter the PIN can still leave by logging
		// out.
		alert.setNeutralButton("Logout",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent myIntent = null;

						// This is the directory that openFileInput and getFileStreamPath use, so
						// these deletions remove the files that get_guid and get_pincode read.
						File folder = getFilesDir();

						try {
							logout();
						} catch (Exception e1) {
							e1.printStackTrace();
						} finally {
							// In finally, so the local files are removed and MainActivity opens
							// even if logout throws.
							File receiver_id = new File(folder, "gua-rid.txt");
							File safetynet_txt = new File(folder,
									"gua-safety-numbers.txt");
							File user_file = new File(folder, "gua-user.txt");
							File registeration_id = new File(folder,
									"gua-gcm.txt");
							File pin_txt = new File(folder, "gua-pin.txt");
							// delete the stored user files

							if (receiver_id.exists()) {
								receiver_id.delete();
							}

							if (safetynet_txt.exists()) {
								safetynet_txt.delete();
							}
							if (user_file.exists()) {
								user_file.delete();
							}
							// delete gua-gcm txt
							if (registeration_id.exists()) {
								registeration_id.delete();
							}
							// delete pin file
							if (pin_txt.exists()) {
								pin_txt.delete();
							}

							myIntent = new Intent(SettingsActivity.this,
									MainActivity.class);
							startActivity(myIntent);

						}

					}
				});

		alert.show();
	}

	// reset the device setup on the server
	public void logout() {
		try {
			// Exceptions are printed and swallowed, so the caller's cleanup always continues.
			ServerUtilities.setup_device(SettingsActivity.this, "000");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// when entered into this context
	@Override
	public void onResume() {

		super.onResume();
		// Cleared on each resume, so the next onRestart redirects unless a new activity result
		// arrives first.
		activityresult = false;
		// Repeats the connectivity check on every resume, so the offline dialog can appear again
		// on each return.
		if (check_net()) {
			Log.v("1234", "act resumed ");
			// hide loading icon
			loadImgView.setVisibility(View.INVISIBLE);
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Nulling the helper after dispose makes pending billing callbacks, which check for null,
		// return early.
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
			System.out.println("Destroying helper.");
		}
	}

	/**
	 * Reads only the first line of gua-rid.txt and returns "" when the file is absent.
	 */
	private String get_guid() {
		FileInputStream fis = null;

		File file = this.getFileStreamPath("gua-rid.txt");

		String line = null;
		if (file.exists()) {
			try {
				fis = openFileInput("gua-rid.txt");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			InputStreamReader in = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(in);

			try {
				line = br.readLine();
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else {
			line = "";
		}
		return line;
	}

	// disable back button
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press returns false without calling super, so the default back handling
		// is skipped. Repeated key events from a held button go to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	public boolean check_net() {

		boolean connected = false;
		// Returns true at once when connected. Otherwise it returns false and leaves a
		// non-cancelable dialog up, with Try Again opening StandbyActivity and Close sending the
		// user to the home screen.
		if (functions.checkInternetConnection(SettingsActivity.this) == true) {
			connected = true;

		}

		else {

			final Dialog dialog1 = new Dialog(this, R.style.cust_dialog);
			dialog1.setContentView(R.layout.maindialog);
			dialog1.setTitle("Internet Connection");
			dialog1.setCancelable(false);

			// set up text
			TextView text = (TextView) dialog1.findViewById(R.id.TextView01);
			text.setText("For this service to run properly you must have an active internet connection");

			// set up Try again button
			Button btn_yes = (Button) dialog1.findViewById(R.id.yes);
			btn_yes.setText("Try Again");
			btn_yes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent myIntent = null;
					myIntent = new Intent(SettingsActivity.this,
							StandbyActivity.class);
					startActivity(myIntent);
				}
			});

			// now configure the close button
			Button cancel_btn = (Button) dialog1.findViewById(R.id.no);
			cancel_btn.setText("Close");
			cancel_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_HOME);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);

				}
			});

			// now that the dialog is set up, it's time to show it
			dialog1.show();
		}
		return connected;
	}

}
