/*
 * Lets the user set a profile picture and first shows the avatar already stored on the server.
 * onCreate reads the first line of the private file gua-user.txt through the static get_user,
 * which depends on _this being assigned first. It splits that line into fields, logs in with phone
 * and password, and decodes the Base64 user_avatar from the reply into the image view. The choose
 * button opens a dialog that starts a camera capture (request 0) or a gallery pick (request 1).
 * onActivityResult crops and scales the returned image to 60x60, encodes it as Base64 JPEG and
 * hands it to save, which uploads it and updates the view only on success.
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
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountCameraActivity extends Activity {
	
	String image_string;
	private ImageView Select_btn; 
	String pic;
	ImageView select_image;
	Bitmap final_image;
	String name;
	Button choose_image_btn;
	String email;
	String phone;
	String[] user_array;
	String user_avatar;
	Bitmap my_avatar;
	private Functions functions = new Functions();
	/**
	 * Starts as null and stays null when the stored line has fewer than four fields; in that case
	 * it is passed to login as is.
	 */
	String password = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("1234", "hi from create camera");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.create_account_camera);
		
		//set static activity
		_this = this;
		
		//remove notification bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Turns off every StrictMode thread check for the main thread, which is where onCreate and
		// the result handlers call ServerUtilities.
		if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
		}
		
		select_image = (ImageView)findViewById(R.id.B_image_select);
		choose_image_btn = (Button) findViewById(R.id.B_choose_image);

		
		//login to Guardian Server
		String user_data = null;
		JSONObject json = null;
		
		try {
			// get_user returns the first line of the file, or "" when the file is missing or
			// unreadable; user_data stays null only if the call throws.
			user_data = get_user();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// Only a non-empty line is parsed. Otherwise name, email, phone and password keep
			// their earlier values, which start as null.
			if(user_data.isEmpty() != true) {
				Log.v("1234", "user data loaded");
				
				//split information and set it to strings
				user_array = Arrays.copyOf(user_data.split(","), 4);
				
				// The stored line is read by position as name,email,phone,password. The password
				// field is index 3; missing fields stay null.
				if(user_array[0] != null && user_array[0] != "") {
					name = user_array[0];
				}
				if(user_array[1] != null && user_array[1] != "") {
					email = user_array[1];
				}
				if(user_array[2] != null && user_array[2] != "") {
					phone = user_array[2];
				}
				if(user_array[3] != null && user_array[3] != "") {
					password = user_array[3];
				}

			}
    		// Login runs whether or not a user line was found, so phone and password may be null
    		// here.
    		json = ServerUtilities.login(CreateAccountCameraActivity.this, phone, password);
    		Log.e("Test", "after return");
			// A null reply shows the default profile drawable instead of an avatar.
			if (json != null) {
				try {
					// getString throws JSONException when the key is absent; the finally block
					// still runs with whatever user_avatar held before.
					user_avatar = json.getString("user_avatar");
					Log.e("Test","user_avatar  "+user_avatar);
				} catch (JSONException e) {
					e.printStackTrace();
				}finally {
					// decodeBase64 returns null when the bytes are not a decodable image, and
					// setImageBitmap(null) leaves the view empty.
					my_avatar = user_avatar == null ? null : decodeBase64(user_avatar);
					select_image.setImageBitmap(my_avatar);
					Log.e("Test", "image should be set");
				}
			}
			else {
				select_image.setBackgroundDrawable(getResources().getDrawable(R.drawable.profile));
			}
		}
		
		
		choose_image_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// _this supplies the Activity context, because inside this anonymous listener
				// "this" is the listener itself.
				AlertDialog.Builder dialog = new AlertDialog.Builder(_this);
				
				// With setCancelable(false), the dialog closes only through one of its two
				// buttons. The camera request code 0 and the gallery request code 1 are the values
				// onActivityResult switches on.
				dialog.setMessage("Please Choose").setCancelable(false).setTitle("Select Image").setPositiveButton("Camera", 
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int id) {
									Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									startActivityForResult(takePicture, 0);
							}
						});
				dialog.setNegativeButton("Gallery", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int id) {
							Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(pickPhoto, 1);
					}
				});
				
				AlertDialog alert = dialog.create();
				alert.show();
				
			}
		});
		
		
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent imageReturnedIntent) {
		// requestCode picks the source: 0 is the camera and 1 is the gallery. A result other than
		// RESULT_OK leaves everything unchanged.
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		
		switch (requestCode) {
		case 0:
			Log.v("1234", "camera result");
			if (resultCode == RESULT_OK) {
				if (imageReturnedIntent != null) {
					// A capture intent without an output Uri returns a small thumbnail Bitmap in
					// the "data" extra.
					Bitmap bmp = (Bitmap) imageReturnedIntent.getExtras().get("data");
					// The parameters are height then width; both are 60 here, so the result is
					// square.
					Bitmap resized_bmp = getResizedBitmap(bmp, 60, 60);
					String encoded_image = encodeTobase64(resized_bmp);
					save(encoded_image, resized_bmp);
				}
			}
			break;
		case 1:
			Log.v("1234", "gallery result");
			if (resultCode == RESULT_OK) {  
				// The gallery returns a content Uri that is opened through the ContentResolver. If
				// the open fails, the stream stays null and the case does nothing.
				Uri selectedImage = imageReturnedIntent.getData();
	            InputStream imageStream = null;
				try {
					imageStream = getContentResolver().openInputStream(selectedImage);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
	            if (imageStream != null) {
	            	// The image is decoded in full before the stream is closed. A null bitmap
	            	// means the stream held no decodable image.
	            	Bitmap bmp = BitmapFactory.decodeStream(imageStream);
	            	try {
	            		imageStream.close();
	            	} catch (IOException e) {
	            		e.printStackTrace();
	            	}
	            	if (bmp == null) {
	            		Toast.makeText(getBaseContext(), "Error uploading pic, try again", Toast.LENGTH_SHORT).show();
	            		// Leaves the switch without resizing or uploading.
	            		break;
	            	}
	            	Bitmap resized_bmp = getResizedBitmap(bmp, 60, 60);
	            	Log.v("1234", "imageStream " + imageStream);
		            String encoded_image = encodeTobase64(resized_bmp);
		            save(encoded_image, resized_bmp);
	            }
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * The upload result drives the UI. On success the view is shown with the new bitmap and the
	 * button text changes. Any exception from save_avatar leaves saved false and is reported with
	 * the same error toast as a failed upload.
	 */
	public void save(String encoded_image, Bitmap bmp) {
		Log.v("1234", "encoded_image " + encoded_image);
		boolean saved = false;
		try {
			saved = ServerUtilities.save_avatar(CreateAccountCameraActivity.this, encoded_image);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (saved) {
        		select_image.setVisibility(View.VISIBLE);
        		select_image.setImageBitmap(bmp);
        		choose_image_btn.setText("Choose another picture");
            	Toast.makeText(getBaseContext(), "Profile pic successfully saved", Toast.LENGTH_SHORT).show();
			}
			else {
            	Toast.makeText(getBaseContext(), "Error uploading pic, try again", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	 /**
	  * Crops the largest centred square, then scales it to newWidth x newHeight. For a 640x480
	  * input: height <= width, so value=480, d=160 and xstart=80. The 480x480 crop starting at
	  * (80,0) is scaled by 60/480 = 0.125 on both axes, giving 60x60. Unequal targets give a
	  * non-square result.
	  */
	 public Bitmap getResizedBitmap(Bitmap bitmapOrg, int newHeight, int newWidth) {  

        int width = bitmapOrg.getWidth();  
        int height = bitmapOrg.getHeight();  
        
       int value = 0;
       int xstart = 0;
       int ystart = 0;
        
        // crop the largest centered square
        if (height <= width) {
        	value = height;
        	int d = width - value;
        	xstart = d/2;
        	ystart = 0;
		}else {
        	value = width;
        	int d = height - value;
        	xstart = 0;
        	ystart = d/2;
		}     
         
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmapOrg, xstart, ystart, value, value);  
       
        Log.e("1", "width"+width);
        Log.e("1", "height"+height);
        Log.e("1", "newWidth"+newWidth);
        Log.e("1", "newHeight"+newHeight);
        // calculate the scale of the square crop
        float scaleWidth = ((float) newWidth) / value;
        // Both scales divide by the crop side value, so the output size depends only on newWidth
        // and newHeight.
        float scaleHeight = ((float) newHeight) / value;
        // createa matrix for the manipulation  
        Matrix matrix = new Matrix();  
        // resize the bit map  
        matrix.postScale(scaleWidth, scaleHeight);  

        // recreate the new Bitmap  
        Bitmap resizedBitmap = Bitmap.createBitmap(croppedBitmap, 0, 0, value, value,  
                          matrix, false);
        // With filter false, the scaling samples without bilinear smoothing.
        return resizedBitmap;
        
	}
	
	 // encode image to Base64 string
    public static String encodeTobase64(Bitmap image) {
        // Compresses as JPEG at quality 100. Base64.DEFAULT inserts line breaks into the encoded
        // text.
        Bitmap immagex = image;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        immagex.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        String imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);
        
        Log.e("LOOK", imageEncoded);
        return imageEncoded;
    }

	// decode Base64 string to image
	public static Bitmap decodeBase64(String input) {
		// Flag 0 is Base64.DEFAULT, which accepts the line breaks that encodeTobase64 produces.
		byte[] decodedByte = Base64.decode(input, 0);
		return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
	}

	
	
	/**
	 * Only the B_continue2 view leads on, to CreateAccountBroadcastActivity; any other id does
	 * nothing.
	 */
	public void MenuButtonOnClick(View v){
		if (v.getId() == R.id.B_continue2){
			Log.e("Test", "register clicked");
			Intent myIntent = new Intent(this, CreateAccountBroadcastActivity.class);
			startActivity(myIntent);
		}
	}
	
	//read the user info line from file
    static Activity _this;
    /**
     * Reads only the first line of gua-user.txt. It returns "" when the file is missing, empty or
     * cannot be opened, and also after an IOException while reading, by falling through to the
     * last return.
     */
    private static String get_user() {
		Log.e("Test", "going to read from file");
		
		File list = _this.getFileStreamPath("gua-user.txt");
		if(list.exists()) {
			Log.e("Test", "file exists will get");
			try{
	    		Log.e("Test", "going to try read");
	    		FileInputStream fis = _this.openFileInput("gua-user.txt");
	    		
	    		InputStreamReader in = new InputStreamReader(fis);
	    		BufferedReader br = new BufferedReader(in);
	    		try {      
	    		    String data = br.readLine();
	    		    // Closing the BufferedReader also closes the wrapped reader and file stream.
	    		    br.close();
	    		    Log.e("Test", "getting file lines " + data);
	    		    if (data == null) {
	    		    	data = "";
	    		    }

					return data;
	    		} catch (IOException e) {
	    		    e.printStackTrace();
	    		}
			} catch (FileNotFoundException nop){
				return "";
			}
			
		}
		

		Log.e("Test", "file does not exist return empty string");
		return "";

    }

}
