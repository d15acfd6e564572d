/*
 * Shows the user's profile picture and lets them replace it. On creation it reads the stored user
 * line from an app-private file, logs in with the stored phone and password, and decodes the
 * returned Base64 avatar into the image view. The choose button opens a dialog that starts the
 * camera (request 0) or the gallery picker (request 1). onActivityResult crops the returned bitmap
 * to a 60 by 60 square and Base64-encodes it as JPEG, and save uploads it, showing it only if the
 * upload succeeds. The activityresult flag is set by onActivityResult, read by onRestart to decide
 * on the PIN screen, and cleared by onResume.
 */
package com.au.cyvedex.guardian;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraActivity extends Activity {

	private Functions functions = new Functions();
	/**
	 * Static reference to the latest created instance; get_user and the dialog builder use it, so
	 * it must be assigned before get_user runs.
	 */
	static Activity _this;
	ImageView select_image;
	private ImageView Select_btn;
	Bitmap final_image;
	Bitmap my_avatar;
	String image_string;
	String user_avatar;
	String name;
	String email;
	String phone;
	Button choose_image_btn;
	String password =null;
	String pic;
	boolean activityresult;
	/**
	 * Always holds four slots after loading, in the order name, email, phone, password.
	 */
	String[] user_array;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("1234","hi from create camera");
		// no rotating
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
				
		setContentView(R.layout.camera); 
		_this = this;

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	   
	   // Permits all operations on the main thread, where onCreate and save make their
	   // ServerUtilities calls directly.
	   if (android.os.Build.VERSION.SDK_INT > 9) {
		      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		      StrictMode.setThreadPolicy(policy);
		   }
		
		
	   select_image = (ImageView)findViewById(R.id.B_image_select); 
	   choose_image_btn =(Button) findViewById(R.id.B_choose_image);
	   
		String user_data = null;
		
		try {
			user_data = get_user();
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		finally{
			// The stored line is read by position as name,email,phone,password; missing fields
			// stay null.
			if (!user_data.isEmpty()){
				Log.v("1234", "user data loaded");
				user_array = Arrays.copyOf(user_data.split(","), 4);
				if(user_array[0]!= null && user_array[0]!=""){
					name= user_array[0];
				}
				if(user_array[1]!= null && user_array[1]!=""){
					email= user_array[1];
					}
				if(user_array[2]!= null && user_array[2]!=""){
					phone= user_array[2];
						}
				if(user_array[3]!= null && user_array[3]!=""){
					password= user_array[3];
						}
			}
			// Login runs even when no user line was loaded, and in that case it is passed a null
			// phone and password.
			JSONObject logged=ServerUtilities.login(this, phone, password);
			Log.e("Test", "after return");
			if (logged!= null) {
				try {
					// If the response has no user_avatar key this throws, user_avatar keeps its
					// earlier value, and the finally block still runs.
					user_avatar = logged.getString("user_avatar");
					Log.e("Test", "user_avatar  "+user_avatar);
				} catch (JSONException e) {
					e.printStackTrace();
				}finally{
					 // With no avatar string the view gets a null bitmap and shows nothing;
					 // decodeBase64 can also return null for bytes that are not an image.
					 my_avatar= user_avatar == null ? null : decodeBase64(user_avatar);
					select_image.setImageBitmap(my_avatar);
					Log.e("Test", "image should be set");
					}
			}
			else{
				//no image to show
				select_image.setBackgroundDrawable(getResources().getDrawable(R.drawable.profile));
			}
					
		}
			      	    	    
	   	    
	    // The dialog cannot be cancelled, so the user must press one of its two buttons; the
	    // request code passed to startActivityForResult selects the branch in onActivityResult.
	    choose_image_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder( _this);
				builder.setMessage("Please Choose")
				.setCancelable(false)
				.setTitle("Select Image")
				.setPositiveButton("Camera",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								startActivityForResult(takePictureIntent, 0);
								
							}
						})
				.setNegativeButton("Gallery",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								startActivityForResult(photoPickerIntent, 1);
								
							
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
				
				
			}
		});
	}
	public void onRestart() {
		  super.onRestart();
		  // Returning from the camera or gallery restarts this activity; the flag keeps that
		  // return from opening the PIN check. onResume resets it, so later restarts check again.
		  if(!activityresult)
		  {
		  Intent myIntent = new Intent(this, StandbyActivity.class);
		  Bundle b = new Bundle();
		  b.putBoolean("check_pin", true);
		  myIntent.putExtras(b);
		  startActivity(myIntent);
		  }
		 }
	
	public void onResume() {
		 super.onResume();
		 activityresult = false;
		     overridePendingTransition(android.R.anim.fade_in,
		       android.R.anim.fade_out);
		}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
		// The flag is set for either request code and for any result code, including a cancelled
		// pick.
		activityresult=true;
		
		switch(requestCode) { 
	    case 0:{
	    	Log.v("1234","camera result");
	        if(resultCode == RESULT_OK){  
	        	if(imageReturnedIntent != null) {
	        	// Without an output URI the camera app returns a small bitmap in the data extra,
	        	// and that bitmap is used directly.
	        	Bitmap bmp = (Bitmap) imageReturnedIntent.getExtras().get("data"); 
	        	// The image is cropped to its centre square and scaled to 60 by 60 before upload.
	        	Bitmap resized_bmp = getResizedBitmap(bmp,60, 60);
	        	String encoded_image =encodeTobase64(resized_bmp);
	        	save(encoded_image,resized_bmp);
	        	}
	        }
	    break;}
	    case 1:{
	    	Log.v("1234","gallery result");
	        if (resultCode == RESULT_OK){
	        	if(imageReturnedIntent != null) {
	        		Uri selectedImage = imageReturnedIntent.getData();
		        		InputStream imageStream = null;
					try {
						// If the URI cannot be opened the stream stays null, and this result is
						// then ignored without a message.
						imageStream = getContentResolver().openInputStream(selectedImage);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
		        	if (imageStream != null){
		        	Bitmap bmp = BitmapFactory.decodeStream(imageStream);
		        	try {
		        		imageStream.close();
		        	} catch (IOException e) {
		        		e.printStackTrace();
		        	}
		        	// decodeStream returns null for content it cannot decode; break leaves the
		        	// switch without uploading.
		        	if (bmp == null) {
		        		Toast.makeText(getBaseContext(), "Error uploading image, try again", Toast.LENGTH_SHORT).show();
		        		break;
		        	}
		        	Bitmap resized_bmp = getResizedBitmap(bmp,60, 60);
		        	
		        	Log.v("1234", "imageStream "+imageStream);
		        	String encoded_image =encodeTobase64(resized_bmp);
		        	
		        	save(encoded_image, resized_bmp);
		        	}
	        		}
	        }
	        
	    }
	    }
		
		}
	/**
	 * Uploads the encoded string and updates the view only on success. An exception from the
	 * upload is caught and treated as a failure, so the user always gets one of the two toasts.
	 */
	public  void save(final String encoded_image,final Bitmap bmp){
		
		Log.v("1234", "encoded_image "+encoded_image);
		
		
		boolean saved =false;
		try
		{
			saved = ServerUtilities.save_avatar( this, encoded_image);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally{
			if(saved){
				select_image.setVisibility(View.VISIBLE);
				select_image.setImageBitmap(bmp);
				choose_image_btn.setText("Choose another picture");
				Toast.makeText(getBaseContext(), "Profile pic successfully saved", Toast.LENGTH_SHORT).show(); 
			}
			else{
				Toast.makeText(getBaseContext(), "Error uploading image, try again", Toast.LENGTH_SHORT).show(); 
			}	
		}
	}
	/**
	 * Crops the largest centred square, then scales it to the target size; the height argument
	 * comes before the width.
	 */
	public Bitmap getResizedBitmap(Bitmap bitmapOrg, int newHeight, int newWidth) {
		
	    int width = bitmapOrg.getWidth();
	    int height = bitmapOrg.getHeight();

	    // crop the centre square before scaling
	    int value_sq;
	    int xstart,ystart;
	    // For a 640 by 480 image, value_sq is 480, xstart is (640-480)/2 = 80 and ystart is 0; a
	    // 480 by 640 image gives xstart 0 and ystart 80.
	    if(height<=width){
	    	value_sq=height;
	    	xstart=(width-value_sq)/2;
	    	ystart=0;
	    }else{
	    	value_sq=width;
	    	xstart=0;
	    	ystart=(height-value_sq)/2;
	    }

	    Bitmap croppedBitmap = Bitmap.createBitmap(bitmapOrg, xstart, ystart,  value_sq,  value_sq);

	   
	    Log.e("1", "width"+width);
	    Log.e("1", "height"+height);
	    Log.e("1", "newWidth"+newWidth);
	    Log.e("1", "newHeight"+newHeight);
	    // From here on width and height describe the cropped square, so the scale factors map its
	    // side onto the target size.
	    width = value_sq;
	    height = value_sq;
	    // For a 480 square and targets of 60, both factors are 60/480 = 0.125, which gives a 60 by
	    // 60 result.
	    float scaleWidth = ((float) newWidth) / width;
	    float scaleHeight = ((float) newHeight) / height;

	    Matrix matrix = new Matrix();
	    matrix.postScale(scaleWidth, scaleHeight);

	    // Copying the whole square through the matrix produces the scaled bitmap; filter false
	    // applies no smoothing while shrinking.
	    Bitmap resizedBitmap = Bitmap.createBitmap(
	    croppedBitmap, 0, 0, width, height, matrix, false);
	    return resizedBitmap;
	}
	/**
	 * Compresses the bitmap to JPEG at quality 100 and Base64-encodes the bytes; the DEFAULT flags
	 * break the output into lines.
	 */
	public static String encodeTobase64(Bitmap image)
	{
	    Bitmap immagex=image;
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    immagex.compress(Bitmap.CompressFormat.JPEG, 100, baos);
	    byte[] b = baos.toByteArray();
	    String imageEncoded = Base64.encodeToString(b,Base64.DEFAULT);

	    Log.e("LOOK", imageEncoded);
	    return imageEncoded;
	}
	/**
	 * Flag 0 is Base64.DEFAULT, which accepts the line breaks that encodeTobase64 writes;
	 * BitmapFactory returns null when the bytes are not a decodable image.
	 */
	public static Bitmap decodeBase64(String input)
	{
	    byte[] decodedByte = Base64.decode(input, 0);
	    return BitmapFactory 
	        .decodeByteArray(decodedByte, 0, decodedByte.length); 
	}
	
	
	/**
	 * Only the back button id is handled; a view with any other id does nothing.
	 */
	public void MenuButtonOnClick(View v) {
		if (v.getId() == R.id.B_back){
			// Navigate to screen
			Intent myIntent = new Intent(this, MyDetailsActivity.class);				
			startActivity(myIntent);
		}
		
	}
	/**
	 * Returns the first line of the app-private user file. It returns an empty string when the
	 * file is missing, cannot be opened, is empty, or readLine throws. It reads through the static
	 * _this, so onCreate must assign that first.
	 */
	private static String get_user() {
		Log.e("Test", "going to read from file");
		File myFile = _this.getFileStreamPath("gua-user.txt");
		if (myFile.exists()){
			Log.e("Test", "file exists will get");
			try {
				Log.e("Test", "going to try read");
				FileInputStream fis = _this.openFileInput ("gua-user.txt");
				InputStreamReader in = new InputStreamReader(fis);
				BufferedReader br = new BufferedReader(in);
			 	String data="";
			 	try {
					data =br.readLine();
					br.close();
					Log.e("Test", "getting file lines");
					// readLine gives null for an empty file; it becomes "" so the caller's isEmpty
					// check works.
					if(data==null){
						data="";
					}
					return data;
				} catch (IOException e) {
					// After an IOException, control falls through to the final return of an empty
					// string.
					e.printStackTrace();
				}
				
			} catch (FileNotFoundException e) {
				return "";
				
			}
			
		}
		Log.e("Test", "file does not exist return empty string");
		return "";
	}
	/**
	 * Joins BRAND, PRODUCT and DEVICE with slashes and returns true only on an exact,
	 * case-sensitive match with one of the six listed strings.
	 */
	public boolean hasImageCaptureBug() {

	    // list of known devices that have the bug
	    ArrayList<String> devices = new ArrayList<String>();
	    devices.add("android-devphone1/dream_devphone/dream");
	    devices.add("generic/sdk/generic");
	    devices.add("vodafone/vfpioneer/sapphire");
	    devices.add("tmobile/kila/dream");
	    devices.add("verizon/voles/sholes");
	    devices.add("google_ion/google_ion/sapphire");

	    return devices.contains(android.os.Build.BRAND + "/" + android.os.Build.PRODUCT + "/" + android.os.Build.DEVICE);

	}	
}
