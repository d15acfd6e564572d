package com.au.cyvedex.guardian;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.au.cyvedex.guardian.billing.IabHelper;
import com.au.cyvedex.guardian.billing.IabResult;
import com.au.cyvedex.guardian.billing.Inventory;
import com.au.cyvedex.guardian.billing.Purchase;

public class CreateAccountBroadcastActivity extends Activity {
	
	private IabHelper mHelper;
    private ToggleButton broadcast_toggle;
    private boolean is_paid = false;
    boolean flag_paid;
    	
	@Override                                          
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("1234", "hi from create broadcast");
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.create_account_broadcast);  
		
		final Window win = getWindow();
		win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		//connect with google for in app purchases
		
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(false);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		System.out.println("Starting setup");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		   public void onIabSetupFinished(IabResult result) {
		      System.out.println("Setup finished.");

		      if (!result.isSuccess()) {
		         // Oh noes, there was a problem.
		    	  System.out.println("Problem setting up in-app billing: " + result);
		         return;
		      }

		      // Have we been disposed of in the meantime? If so, quit.
		      if (mHelper == null) return;

		      // IAB is fully set up. Now, let's get an inventory of stuff we own.
		      System.out.println("Setup successful. Querying inventory.");
		      mHelper.queryInventoryAsync(mGotInventoryListener);

		  	
		  	  //upgrade to full tset
			  broadcast_toggle = (ToggleButton) findViewById(R.id.broadcast_toggle);
			  broadcast_toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                      // toggle switched on: launch the purchase flow for the upgrade
                      if (broadcast_toggle.isChecked()) {
                          System.out.println("Upgrade button clicked; launching purchase flow for upgrade.");

                          String payload = "";

                          mHelper.launchPurchaseFlow(CreateAccountBroadcastActivity.this, "guardian_unlock", 10001,
                                     mPurchaseFinishedListener, payload);
                          System.out.println("Initial inventory query finished; enabling main UI.");
                      }
		      }
        });
				      
		   }
		});

	}
	   // Listener that's called when we finish querying the items and subscriptions we own
    private final IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	   
           public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

   	      System.out.println("Query inventory finished.");

   	      // Have we been disposed of in the meantime? If so, quit.
   	      if (mHelper == null) return;

   	// Is it a failure?
   	      if (result.isFailure()) {
   	    	  System.out.println("Failed to query inventory: " + result);
   	          updateUi(); 
   	          broadcast_toggle.setVisibility(View.GONE);
   	          return;
   	      }
   	      System.out.println("Query inventory was successful.");

   	      // Check for premium purchase
   	      Purchase premiumPurchase = inventory.getPurchase("guardian_unlock");
   	      is_paid = (premiumPurchase != null);

   	      System.out.println("User is " + (is_paid ? "Unlocked" : "Locked"));
   	      //check to see if user has putchased

   	    SharedPreferences UserDetails = getApplicationContext().getSharedPreferences(
	    		   "UserDetails", Context.MODE_PRIVATE);
   	      
   	      	if (is_paid || UserDetails.getBoolean("PaidUser", false)) 
	      {
	      		is_paid = true;
	            SharedPreferences.Editor prefEditor = UserDetails.edit();
	            prefEditor.putBoolean("PaidUser", true); //to check to see if user is paid or free
	            prefEditor.commit();
	      	    broadcast_toggle.setVisibility(View.GONE);
	            
   	        updateUi();  
	      }
   	   }
    };

    	// Callback for when a purchase is finished
    	private final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
    	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
    	        System.out.println("Purchase finished: " + result + ", purchase: " + purchase);

    	        if (result.isFailure()) {
    	        	System.out.println("Error purchasing: " + result);
    	        	broadcast_toggle.setChecked(false);
    	        	return;
    	        }  
    	        else if (purchase.getSku().equals("guardian_unlock")) {
    	            // bought the premium upgrade!
    	        	System.out.println("Purchase is premium upgrade. Congratulating user.");
    	            System.out.println("Thank you for upgrading to premium!");
    	            is_paid = true;
    	            
	    	      	broadcast_toggle.setChecked(true);
	    	        updateUi();  

    	        }
    	    }
    	};
	    
    	
	// We're being destroyed. It's important to dispose of the helper here!
    @Override
    public void onDestroy() {
       super.onDestroy();

       // very important:
       if (mHelper != null) {
          mHelper.dispose();
          mHelper = null;
          System.out.println("Destroying helper.");
       }
    }
    
    	// updateUi will enable or disable accessories based on whether the user is premium.
    private void updateUi() {
        if (is_paid) {
            
            SharedPreferences UserDetails = getApplicationContext().getSharedPreferences(
     	    		   "UserDetails", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = UserDetails.edit();
 	        prefEditor.putBoolean("PaidUser", true); //to check to see if user is paid or free
 	        prefEditor.commit();
            
 	        flag_paid = ServerUtilities.flag_paid(this);
 	        
            System.out.println("flag_paid: " + flag_paid);

            if(flag_paid == true) {
 	        	System.out.println("paid worked");
   	            Toast.makeText(getApplicationContext(),
   						"Account upgraded", Toast.LENGTH_SHORT).show();
				broadcast_toggle.setVisibility(View.GONE);
            }
     	
        }

    }
    
	public void MenuButtonOnClick(View v) {
		
		if (v.getId() == R.id.B_continue3) { 
			if (broadcast_toggle.isChecked()){
				Intent myIntent = new Intent(this, ReceiverSafetynetActivity.class);
				this.startActivity(myIntent);
			}
			else {
				Intent myIntent = new Intent(this, StandbyActivity.class);
				this.startActivity(myIntent);	
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    System.out.println("onActivityResult(" + requestCode + "," + resultCode + "," + data);
	 
	    // Pass on the activity result to the helper for handling
	    if (mHelper != null)
	    {
	        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) 
	        {
	            // not handled, so handle it ourselves (here's where you'd
	            // perform any handling of activity results not related to in-app
	            // billing...
	            super.onActivityResult(requestCode, resultCode, data);
	        }
	        else
	        {
	            System.out.println("onActivityResult handled by IABUtil.");
	        }
	    }
	}


}
