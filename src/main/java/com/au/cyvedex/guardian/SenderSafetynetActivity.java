package com.au.cyvedex.guardian;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SenderSafetynetActivity extends Activity {

	String number_str = "";
	String[] numbers = null;

	boolean new_request = false;
	Functions functions = new Functions();
	static Activity _this;
	boolean myThread_running = false;
	public ImageView loadImgView;
	AnimationDrawable loadingAnim;
	Vibrator vibrator;
	PowerManager.WakeLock wl;
	JSONArray associations_obj = null;
	long[] pattern = { 200,200,200,200,200,200 };
	boolean paid;
	Handler m_handler;
	

	Thread myThread = new Thread() {
		public void run() {
			myThread_running = true;
			try {
				synchronized (this) {
						runOnUiThread(new Runnable() {
							public void run() {
								load_data();
							}
						});
				}
			} finally {
				runOnUiThread(new Runnable() {
					public void run() {
						loadImgView.setVisibility(View.INVISIBLE);
					}
				});
			}
		}
	};

	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("Test", "something recieved");
			intent.getExtras().getString("message");
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("1234", "hi from create safety net");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.sender_association);
		_this = SenderSafetynetActivity.this;
		loadImgView = (ImageView) findViewById(R.id.loading_image);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		if (getIntent().hasExtra("new_request")) {
			
			new_request = getIntent().getExtras().getBoolean("new_request");
			if (new_request){
				vibrator.vibrate(pattern,-1);
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "TAG");
				wl.acquire();
				Toast.makeText(this, "New Safety Net Request Pending.", Toast.LENGTH_SHORT).show();
			}
		}else{
			Bundle b = getIntent().getExtras();
			if (b != null) {
				Log.v("1234", "bundle available");
				try {
					associations_obj = new JSONArray(b.getString("sender_obj"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.v("1234", "associations_obj " + associations_obj);

			}
		}
		
	}

	public void onPause() {
		super.onPause();
	}

	public void onDestroy() {
		super.onDestroy();
		if (wl != null) {
			wl.release();
		}
	}

	public void onRestart() {
		super.onRestart();
		Intent myIntent = new Intent(SenderSafetynetActivity.this, StandbyActivity.class);
		Bundle b = new Bundle();
		b.putBoolean("check_pin", true);
		myIntent.putExtras(b);
		startActivity(myIntent);
	}

	public void onResume() {
		super.onResume();
		Log.v("1234", "act resumed ");
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		loadImgView.setVisibility(View.INVISIBLE);
		if (!myThread_running) {
			myThread.start();
		}
	}

	public void load_data() {
		
		//users who have not paid do not get the association buttons
		paid = ServerUtilities.check_paid(this);
		
		if (!paid){
			
			Button receiveby = (Button) findViewById(R.id.B_receiveby);
			receiveby.setVisibility(View.GONE);
			Button sendto = (Button) findViewById(R.id.B_sendto);
			sendto.setVisibility(View.GONE);
			LinearLayout upgradetext = (LinearLayout) findViewById(R.id.upgrade_user);
			upgradetext.setVisibility(View.VISIBLE);
			
		}
		
		ViewGroup parent = (ViewGroup) findViewById(R.id.sender_list);
		Log.v("1234", "debug 1 ");

		if (associations_obj == null) {
			associations_obj = ServerUtilities.sender_associations(SenderSafetynetActivity.this);
		}
		
		
		Log.v("1234", "associations_obj " + associations_obj);

		if (associations_obj != null) {
			
			
			for (int i = 0; i < associations_obj.length(); i++) {
				
				
				View row_view = getLayoutInflater().inflate(R.layout.sender_list_row, parent, false);
				JSONObject row = null;
				try {
					row = associations_obj.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					
					final int active = row.getInt("active");
					final String association_requester_name = row.getString("association_requester_name");
					final String association_requester_phone = row.getString("association_requester_phone");
					final String association_requester_avatar = row.getString("association_requester_avatar");
					final String association_requester_email = row.getString("association_requester_email");

					Log.v("1234","association_requester_name "+association_requester_name);
					Log.v("1234","active "+active);
					Log.v("1234","association_requester_phone "+association_requester_phone);
					Log.v("1234","association_requester_avatar "+association_requester_avatar);
					Log.v("1234","association_requester_avatar "+association_requester_email);
					
					TextView name = (TextView) row_view.findViewById(R.id.name);
					TextView phone = (TextView) row_view.findViewById(R.id.phone);
					TextView email = (TextView) row_view.findViewById(R.id.email);
					Button accept = (Button) row_view.findViewById(R.id.accept);
					ImageView remove = (ImageView) row_view.findViewById(R.id.remove);
					ImageView linked = (ImageView) row_view.findViewById(R.id.linked);
					ImageView link_pending = (ImageView) row_view.findViewById(R.id.link_pending);
					ImageView avatar = (ImageView) row_view.findViewById(R.id.avatar);
					Button decline = (Button) row_view.findViewById(R.id.decline);

					Log.v("1234", "debug 1");
					remove.setVisibility(View.VISIBLE);
				
					if (active == 1) {
						accept.setVisibility(View.GONE);
						linked.setVisibility(View.VISIBLE);
						Log.v("1234", "debug 2");
						remove.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Log.v("1234", "number remove clicked  ");
								confirm_remove_association(association_requester_phone,"active");
							}

						});
					} else {
						link_pending.setVisibility(View.VISIBLE);
						remove.setVisibility(View.GONE);
						decline.setVisibility(View.VISIBLE);
						decline.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Log.v("1234", "number remove clicked  ");
								confirm_remove_association(association_requester_phone,"pending");
							}

						});
					}

					if (!"null".equals(association_requester_avatar)) {
						Bitmap my_avatar = null;
						try {
							my_avatar = decodeBase64(association_requester_avatar);
						} catch (Exception e) {
							e.printStackTrace();
						}
						avatar.setImageBitmap(my_avatar);

					} else {
						avatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.profile));
					}

					Log.v("1234", "debug 3");
					name.setText(association_requester_name);
					phone.setText(association_requester_phone);
					email.setText(association_requester_email);
					Log.v("1234", "debug 4");

					accept.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {

							Log.v("1234", "clicked on : " + association_requester_name);
							
							confirm_(association_requester_phone);
							
							
						}

					});

				} catch (JSONException e) {
					e.printStackTrace();
				}

				parent.addView(row_view);

			}
		} else {

			View row_view = getLayoutInflater().inflate(R.layout.sender_list_row, parent, false);
			TextView name = (TextView) row_view.findViewById(R.id.name);
			name.setText("Currently no users are associated with you");
			parent.addView(row_view);

		}
	}
	public void confirm_remove_association(final String associate_user_phone,final String type) {
		
		final Dialog dialog1 = new Dialog(this,R.style.cust_dialog);
		dialog1.setContentView(R.layout.maindialog);
		dialog1.setTitle("Remove Safety Net Member");
		dialog1.setCancelable(false);
		TextView text = (TextView) dialog1.findViewById(R.id.TextView01);
		text.setText("Are you sure?");
		Button btn_yes = (Button) dialog1.findViewById(R.id.yes);
		btn_yes.setText("Yes");
		btn_yes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog1.dismiss();
				if (type == "active"){
					remove_yes(associate_user_phone);
				}else{
					remove_yes_pending(associate_user_phone);
				}
			}
		});
		Button btn_no = (Button) dialog1.findViewById(R.id.no);
		btn_no.setText("No");
		btn_no.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog1.cancel();
			}
		});
		dialog1.show();

	}
	
	
	
	public void remove_yes(String associate_user_phone) {
		int res = ServerUtilities.deactivate_link(this, associate_user_phone, "1");
		if (res == 1 || res == 2) {
			Toast.makeText(getApplicationContext(), "Removed successfully", Toast.LENGTH_SHORT).show();
			
			Intent myIntent = new Intent(this, SenderSafetynetActivity.class);
			Bundle b = new Bundle();
			JSONArray associations_obj = ServerUtilities.sender_associations(SenderSafetynetActivity.this);
			if (associations_obj != null) {

				b.putString("sender_obj", associations_obj.toString());
				myIntent.putExtras(b);

			}
			startActivity(myIntent);
			
		} else {
			Toast.makeText(getApplicationContext(), "there ws an error", Toast.LENGTH_SHORT).show();
		}
		
	}
	public void remove_yes_pending(String associate_user_phone) {
		int res = ServerUtilities.reject_pending_link(this, associate_user_phone);
		if (res == 1 || res == 2) {
			Toast.makeText(getApplicationContext(), "Removed successfully", Toast.LENGTH_SHORT).show();
			
			Intent myIntent = new Intent(this, SenderSafetynetActivity.class);
			Bundle b = new Bundle();
			JSONArray associations_obj = ServerUtilities.sender_associations(SenderSafetynetActivity.this);
			if (associations_obj != null) {

				b.putString("sender_obj", associations_obj.toString());
				myIntent.putExtras(b);

			}
			startActivity(myIntent);
			
		} else {
			Toast.makeText(getApplicationContext(), "there was an error", Toast.LENGTH_SHORT).show();
		}
		
	}

	protected void confirm_(String association_requester_phone) {
		int result = ServerUtilities.confirm_link(this, association_requester_phone);

		if (result == 1) {
			Log.e("Test", "confirm success: " + result);
			Toast.makeText(getApplicationContext(), "Association Confirmed", Toast.LENGTH_SHORT).show();

			Intent myIntent = new Intent(this, SenderSafetynetActivity.class);
			startActivity(myIntent);

		} else if (result == 2) {
			Log.e("Test", "sql error: " + result);
			Toast.makeText(getApplicationContext(), "There was an error", Toast.LENGTH_SHORT).show();
		} else if (result == 0) {
			Log.e("Test", "user not found: " + result);
			Toast.makeText(getApplicationContext(), "Error with user info", Toast.LENGTH_SHORT).show();
		}

	}

	public void MenuButtonOnClick(View v) {
		loadImgView.setVisibility(View.VISIBLE);
		if (v.getId() == R.id.B_receiveby) {

			String guid = get_guid();
			Intent myIntent = new Intent(this, ReceiverSafetynetActivity.class);
			Bundle b = new Bundle();
			JSONArray associations_obj = ServerUtilities.associations(SenderSafetynetActivity.this, guid);
			if (associations_obj != null) {

				b.putString("receiver_obj", associations_obj.toString());
				myIntent.putExtras(b);

			}
			startActivity(myIntent);
		}

		if (v.getId() == R.id.B_sendto) {

			Intent myIntent = new Intent(this, SenderSafetynetActivity.class);
			Bundle b = new Bundle();
			JSONArray associations_obj = ServerUtilities.sender_associations(SenderSafetynetActivity.this);
			if (associations_obj != null) {

				b.putString("sender_obj", associations_obj.toString());
				myIntent.putExtras(b);

			}
			startActivity(myIntent);

		}
		if (v.getId() == R.id.B_settings) {
			Intent myIntent = new Intent(this, SettingsActivity.class);
			startActivity(myIntent);
		}
	}

	/** Checks that the given reference is not null. */
	private void checkNotNull(Object reference, String name) {
		if (reference == null) {
			throw new NullPointerException(getString(R.string.error_config, name));
		}
	}

	
	
	public void save_numbers(String numbers) {
		String FILENAME = "gua-safety-numbers.txt";
		FileOutputStream fos = null;
		try {

			fos = _this.getApplicationContext().openFileOutput(FILENAME, Context.MODE_PRIVATE);
			Log.i("Guardian App", "file is saved with numbers in it");
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		try {
			fos.write(numbers.getBytes());
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private static String get_numbers() {

		Log.e("Test", "going to read numbers file");
		File file = _this.getFileStreamPath("gua-safety-numbers.txt");
		if (file.exists()) {
			Log.e("Test", "file exists will get");

			try {
				Log.e("Test", "going to try read");
				FileInputStream fis = _this.openFileInput("gua-safety-numbers.txt");
				InputStreamReader in = new InputStreamReader(fis);
				BufferedReader br = new BufferedReader(in);

				String s;
				try {
					s = br.readLine();
					br.close();
					Log.e("Test", "gettings file lines "+s);
					if (s == null) {
						s = "";
					}
					return s;

				} catch (IOException e) {
					e.printStackTrace();
				}

			} catch (FileNotFoundException e) {

				return "";

			}
		}

		Log.e("Test", "file does not exist return empty string");
		return "";

	}

	private static String get_guid() {
		String s = "";
		File file = _this.getFileStreamPath("gua-rid.txt");
		if (file.exists()) {
			FileInputStream fis = null;
			s = null;
			try {
				fis = _this.openFileInput("gua-rid.txt");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			InputStreamReader in = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(in);

			try {
				s = br.readLine();
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return s;

	}

	public static Bitmap decodeBase64(String input) {
		byte[] decodedByte = null;

		try {
			decodedByte = Base64.decode(input, Base64.DEFAULT);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
		}

	}
	
}
