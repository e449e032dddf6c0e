package com.miteRix.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

/**
 * Represents an ad to be displayed. A registered connection listener is notified
 * when network activity triggered by a click starts and ends.
 *
 */
public class MiteRixAd {
    protected Context context;
    private String text;
    private String clickURL;
    private String clickPhoneCall;
    private byte[] image;
    /**
     * -1 means the ad has no slot in the offering, and clicked() then does nothing, not even the
     * listener callbacks. Any other value must be a valid index into
     * MiteRixAdView.adRequestsArray, which clicked() reads without a bounds check.
     */
    private int adIndexInOffering = -1;
    private int clickType;
    private int adType;
    private MiteRixAd.ConnectionListener connectionListener;
    
    // constants
    protected static final byte MODE_ASK_ME_LATER = 8;
    /**
     * Click-type codes compared against getClickType(). In clicked(), only MODE_URL,
     * MODE_PHONE_CONNECTION and MODE_OK lead to anything beyond the start and end callbacks.
     */
    protected static final byte MODE_COUPON = 7;
    protected static final byte MODE_URL = 6;
    protected static final byte MODE_CANCEL = 5;
    protected static final byte MODE_OK = 4;
    protected static final byte MODE_SEND_INCENTIVE = 3;
    protected static final byte MODE_PHONE_CONNECTION = 2;
    protected static final byte MODE_SEND_SMS = 1;
    
    protected static final int NEW_CLICKABLE_TEXT_TYPE = 11;
    protected static final int NEW_CLICKABLE_FULL_SCREEN_BANNER_TYPE = 10;
    protected static final int NEW_CLICKABLE_BANNER_TYPE = 8;
    
    
    /**
	 * 
	 * @return int the adIndexInOffering
	 */
	public int getAdIndexInOffering() {
		return adIndexInOffering;
	}
	 /**
	* 
	* @param adIndexInOffering
	*/
	public void setAdIndexInOffering(int adIndexInOffering) {
	this.adIndexInOffering = adIndexInOffering;
	}  
	
	/**
	* 
	* @return clickType
	*/
	public int getClickType() {
		return clickType;
	}
		 /**
	 * 
	 * @param clickType
	 */
	public void setClickType(int clickType) {
		this.clickType = clickType;
   
	}
	/**
	 * 
	 * @return adType
	 * 		
	 */
	public int getAdType() {
		return adType;
   
	 }

   /**
	* 
	* @param adType
	*/
    public void setAdType(int adType) {
		this.adType = adType;
	}
	/**
	 * getClickPhoneCall - returns the phone number field. Used to make a call from the app.
	 * @return clickPhoneCall
	 */
	public String getClickPhoneCall() {
		return clickPhoneCall;
	}
	/**
	 * setClickPhoneCall - set clickphonecall
	 * @param clickPhoneCall
	 */
	public void setClickPhoneCall(String clickPhoneCall) {
		this.clickPhoneCall = clickPhoneCall;
	}

	/**
	 * set text
	 * 
	 * @param text
	 */
    public void setText(String text) {
    	this.text = text;
    }

    /**
     * set clickURL
     * 
     * @param clickURL
     */
    public void setClickURL(String clickURL) {
    	this.clickURL = clickURL;
    }

    /**
     * set image
     * 
     * @param image
     */
    public void setImage(byte[] image) {
    	this.image = image;
    }
    

    /**
     * Creates a new Ad bound to the given context.
     * 
     */
    public static MiteRixAd createAd(Context context) {
    	// context is set here; browse() and call() use it to start activities.
    	MiteRixAd ad = new MiteRixAd();
        ad.context = context;    	
        
        return ad;
    }

    /**
     * Use factory method.
     */
    private MiteRixAd() {
        super();
    }
    
    /**
     * getConnectionListener
     * 
     * @return connectionListener
     */
    public MiteRixAd.ConnectionListener getConnectionListener() {
		return connectionListener;
	}

    /**
     * setConnectionListener - set connectionListener instance
     * 
     * @param connectionListener
     */
	public void setConnectionListener(MiteRixAd.ConnectionListener connectionListener) {
		this.connectionListener = connectionListener;
	}
	
	/**
	 * getText
	 * 
	 * @return String text
	 */
    public String getText() {
        return text;
    }

    /**
     * getImage - returns ad image
     * 
     * @return Bitmap banner
     */
    public Bitmap getImage() {
    	// Decodes the stored bytes on every call, so each call returns a new Bitmap. The result is
    	// null when no bytes are set or BitmapFactory cannot decode them.
    	Bitmap banner = null;
    	if ( image != null) {
    		banner = BitmapFactory.decodeByteArray(image, 0, image.length);    		
    	}
        return banner;
    }

    /**
     * getClickURL - returns ad clickURL value
     * 
     * @return String clickURL
     */
    public String getClickURL() {
        return clickURL;
    }

    /* One way to open a url click.*/
    private boolean browse(String destURL){
    	try {
    	    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(destURL));
    		// NEW_TASK is needed when context is not an Activity, since starting an activity from
    		// another kind of Context fails without it. Any failure is logged and returns false
    		// instead of throwing.
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		context.startActivity(intent);
    		return true;
    	} 
    	catch (Exception e) {
    		Log.e("miteRix", "Could not open browser on ad click to " + destURL, e);
    	    return false;
    	}
		
	}
    /* One way to make a call */
    private boolean call(String number) {
    	try {
    		// Runs before the intent is built, so if it throws, no dialer opens, the failure is
    		// logged and false is returned.
    		MiteRixAdView.enforceCallPermission( context );//See if Permission exists
    		// ACTION_DIAL only opens the dialer with the number filled in; the user still places
    		// the call.
    		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(createTelUrl(number)));
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		context.startActivity(intent);
    		return true;
    	}
    	catch( Exception e ) {
    		Log.e("miteRix", "Could not generate a call to " + number, e);
    		return false;
    	}
    }
    /**
	 * @param number
	 * @return
	 */
	private String createTelUrl(String number) {
	      StringBuilder buf = new StringBuilder();
	        // "5551234" gives "tel:5551234"; a null number gives "tel:null".
	        buf.append("tel:");
	        buf.append(number);
	        return buf.toString();
	}

    /**
     * clicked - gets called on ad click. 
     * Reports the click to the server, opens the browser or starts a call depending on the click type. 
     * Notifies listener of network activity.
     */
    public void clicked() {

        Log.i("miteRix", "Ad clicked.");

        if ( this.getAdIndexInOffering() != -1 ){
        	// The array is indexed here before the check, so an out-of-range index throws on the
        	// caller's thread before any thread starts.
        	Log.w("miteRix", "adIndex = " + this.getAdIndexInOffering() + " adRequestsArray[adIndex] = " + MiteRixAdView.adRequestsArray[this.getAdIndexInOffering() ] );
        	if ( MiteRixAdView.adRequestsArray[this.getAdIndexInOffering()] ) {
        	
               // Requests and activity launches run on this new thread, and connectionListener
               // callbacks arrive on it too.
               new Thread() {
                   public void run() {
                       try {                    
                           if (connectionListener != null) {
								connectionListener.onNetworkActivityStart();
							}
	                       // Events record of the form 1-<adType>-1; an ad type of 8 gives
	                       // "1-8-1".
	                       StringBuffer eventsReport = new StringBuffer("1-");
	                       
	                       eventsReport.append( getAdType() ).append( "-" );                   
	                       eventsReport.append( "1" );
	                       
	                       if (getClickType() == MODE_URL || getClickType() == MODE_PHONE_CONNECTION ||getClickType() == MODE_OK ) {
	                    	   // One timestamp serves both the request path and the update-status
	                    	   // values, so both carry the same time.
	                    	   final String date = String.valueOf( System.currentTimeMillis() );
	                    	   // Path of key=value segments joined by '/'. Only the MODE_URL
	                    	   // branch below reads it.
	                    	   StringBuffer keyValuesForAddedRequest = new StringBuffer("cn")
	   			    			.append('=').append( MiteRixAdManager.getContentName()).append('/').append("oi").append('=')
	   			    			.append( MiteRixAdView.sOfferingParamArr[ 1 ])
	   				    		.append('/').append("s")
	   			    			.append('=').append( MiteRixAdView.startParamArr[ 0 ] )
	   			    			.append( '/')
	   				    		.append("ei")
	   				    		.append('=').append( Integer.toString( getAdIndexInOffering() ) )
	   				    		.append( '/')
	   			    			.append("v")
	   				    		.append('=').append( "2062" )
	   				    		.append('/').append("pe")
	   			    			.append('=').append( 100 )
	   			    			.append('/').append( "sc")
	   			    			.append('=').append( 0)
	   			    			.append('/').append( "le" )
	   			    			.append( '=' ).append( 0 )
	   			    			.append( '/' ).append( "w" )
	   			    			.append( '=' ).append( MiteRixAdManager.widthStr )
	   			    			.append('/').append("h")
	   			    			.append('=').append( MiteRixAdManager.heightStr )
	   			    			.append("/").append("d")
	   			    			.append('=').append(date)    
	   			    			.append("/").append("po")
	   			    			.append('=').append( MiteRixAdManager.getPortalName() )
	   			    			.append('/').append("ci")
	   			    			.append('=').append(MiteRixAdView.currClientID);    							
		
	                           if (getClickType() == MODE_OK) {
	                        	   
	                        	   // MODE_OK sends the events record with a GET to the
	                        	   // update-status page. Failures are logged and dropped, and the
	                        	   // end callback still fires.
	                        	   String [] updateStatusVals = MiteRixAdView.getUpdateStatusRequestVals( date, getAdIndexInOffering() );
								   try {
									   String updateStatusReq = MiteRixAdView.generateURL( MiteRixAdManager.httpBaseUrl + MiteRixAdManager.updateStatusPageStr ,
											   																									updateStatusVals, true );
									   MiteRixAdView.httpGetRaw( updateStatusReq, eventsReport.toString());								    
								   }
								   catch( Exception e ) {
									   Log.w("miteRix", "failed during updating miteRix server"); // debug						    					    	  
								   }	                         		                                         
							} 
	                           else {
		                    	   if (getClickType() == MODE_URL){
		                    		   
		                    		   // Build the update status link and open it in the browser.
		                    		   String updateStatusURL = "http://" + MiteRixAdManager.serverIP + MiteRixAdManager.applicationPath 
		                    		   							+ MiteRixAdManager.updateStatusPageStr + "/" + keyValuesForAddedRequest.toString() + 
		                    		   							"/" + "ed" + "=" + eventsReport.toString();
		                   			
					            	try {
					            		browse( updateStatusURL );
					            	}
					            	catch (Exception e) {
					            		Log.e("miteRix", "Could not open browser on ad click to " + updateStatusURL, e);
					                }
					            
		                    	   }
		                    	
		                    	   
	                           }
	                            
	                           // Launch dialer
	                           if (getClickType() == MODE_PHONE_CONNECTION){	                        			                        	
				            	try {
				            		// MODE_PHONE_CONNECTION reaches here after skipping the
				            		// MODE_URL branch, so no request is sent for it.
				            		call( getClickPhoneCall() );
				            	}
				            	catch (Exception e) {
				            		Log.e("miteRix", "Could not generate a call to " + getClickPhoneCall(), e);
				                }
				            
	                           }
	                       }
	                   }
	                   catch( Exception e ) {	                  
	                       Log.e("miteRix", "problem occures at click() " + e);
	                   }
	               	// Sits after the catch, so every run that sent onNetworkActivityStart also
	               	// sends onNetworkActivityEnd, even when the work above throws.
	               	if ( connectionListener != null) {
	               		connectionListener.onNetworkActivityEnd();
	               	}
               }
             }.start();
           }
	}
  }
  /**
   * ConnectionListener - Interface definition for callbacks that happen asynchronously.
   * 
   */
    interface ConnectionListener {
    	/**
    	 * Called when network activity starts.
    	 */
    	public void onNetworkActivityStart();
    	/**
    	 * Called when network activity ends.
    	 */
        public void onNetworkActivityEnd();
    }
    
    
	@Override
	public String toString() {
		// An empty string for missing text keeps equals() and hashCode() free of null checks.
		String s = getText();
		if ( s == null ) {
			s = "";
		}
		return s;
	}

	@Override
	public boolean equals(Object o) {
		// Equality rests on the text alone. Ads with the same text, or both without text, are
		// equal whatever their image, URL or type.
		if ( o instanceof MiteRixAd ) {
			MiteRixAd other = (MiteRixAd)o;
			return this.toString().equals( other.toString() );
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Built from the same string as equals(), which keeps the two consistent.
		return toString().hashCode();
	}
	

}
