/*
 * Shows one ad as a tappable RelativeLayout: when the ad has an image, the image sits centred and
 * an indeterminate ProgressBar sits hidden at the left edge. The container registers itself as the
 * ad's connection listener, so the start and end callbacks fired from the worker thread in
 * MiteRixAd.clicked() are posted to the UI thread to swap the banner for the spinner and back.
 * Key, touch and trackball input drive the pressed state through setPressed(), and a completed
 * press calls click(). click() plays a grow-then-shrink pulse on the banner and calls ad.clicked()
 * 500 ms later. The three background bitmaps are rebuilt in onSizeChanged and swapped on focus and
 * press; recycleBitmaps() frees them.
 */
package com.miteRix.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * AdContainer - AdContainer object will hold an ad in the form of view.
 * It handles highlight, focus and click interaction with the ad.
 * 
 *
 */
class MiteRixAdContainer extends RelativeLayout implements MiteRixAd.ConnectionListener, Animation.AnimationListener {
	
	public static final int DEFAULT_TXT_COLOR = Color.WHITE;
	private static final String TAG = "miteRix";
	private static final Typeface AD_FONT = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
	private static final float AD_FONT_SIZE = 13;
	public static final int DEFAULT_BG_COLOR = Color.BLACK;
	public static final int MAX_WIDTH = 320;
	private static final int GRADIENT_BACKGROUND_COLOR = Color.WHITE;
    private static final int GRADIENT_TOP_ALPHA = 0x7F; // ~50% transparent
    /**
     * Fraction of the height covered by the gradient; with a 50 px tall view the gradient ends at
     * row (int)(50 * 0.4375) = 21, and the rest is solid.
     */
    private static final double GRADIENT_STOP = 0.4375; // 0.0 is top, 1.0 is bottom
    private static final int PADDING_DEFAULT = 8; // In dips, padding for the background behind the AdView
	//------ highlite -----------
    private static final int HIGHLIGHT_COLOR = 0xffffb400;
    private static final int HIGHLIGHT_BACKGROUND_COLOR = 0xffee7f27;
    private static final int HIGHLIGHT_TEXT_COLOR = Color.BLACK;
    //------ focus ------------------
    private static final int FOCUS_COLOR = 0xffee7f27;
    private static final float FOCUS_WIDTH = 3.0f;
    private static final float FOCUS_CORNER_ROUNDING = 3.0f;
    //------ layouts IDs ------------
    private static final int BANNER_ID = 1;
    private static final int AD_TEXT_ID = 2;
    private static final int MITERIX_TEXT_ID = 3;
    //------ animation ------------
    private static final float PULSE_INITIAL_SCALE = 1f;
    private static final float PULSE_ANIMATION_DURATION = .5f; // In seconds
    private static final float PULSE_SHRUNKEN_SCALE = .001f;
    private static final float PULSE_GROWN_SCALE = 1.2f;
    private static final float PULSE_GROW_KEY_TIME = .4f;
    private static final int NUM_MILLIS_IN_SECS = 1000;

	private MiteRixAd ad;
    private int padding; 
    private int bgColor = DEFAULT_BG_COLOR;
    private int txtColor = DEFAULT_TXT_COLOR;
    // Used for dynamically generated background drawables.
    private BitmapDrawable defaultBg;
    private BitmapDrawable focusedBg;
    private BitmapDrawable pressedBg;
    /**
     * Background that was showing when the press began (default or focused), restored on release.
     */
    private Drawable lastBackground;
    
    private ImageView bannerView ;    
    
    /**
     * True while a click is being handled.
     */
    private boolean clickInProgress;
	private ProgressBar activityIndicator;
	
	
	/**
	* Constructors
	* 
	*/ 
	 
	public MiteRixAdContainer(MiteRixAd ad, Context context) {
		// Passes no attributes, so init() falls back to the default text and background colours.
		super( context);
		init(ad, context, null, 0);
	}

	public MiteRixAdContainer(MiteRixAd ad, Context context, AttributeSet attrs) {
		this(ad, context, attrs, 0);
	}

	public MiteRixAdContainer(MiteRixAd ad, Context context, AttributeSet attrs, int defStyle) {
		super( context, attrs, defStyle);
		init(ad, context, attrs, defStyle);
	}
	
	/**
	 * Initiate parameters .
	 * 
	 * @param ad
	 * @param context
	 * @param attrs
	 * 		    Optional AttributeSet
	 * @param defStyleRes
	 * 
	 */
	private void init(MiteRixAd ad, Context context, AttributeSet attrs, int defStyleRes) {

		this.ad = ad;

		// Registering here is what lets MiteRixAd.clicked() drive the spinner through
		// onNetworkActivityStart/End.
		if (ad != null) {
			ad.setConnectionListener(this);
		}
		

		// Reset our background and focus drawables to null.
		defaultBg = pressedBg = focusedBg = null;
		activityIndicator = null;
		clickInProgress = false;
		
        // With a null ad the view gets no children and is not made focusable or clickable; only
        // the colours are set below.
        if (ad != null) {
            setFocusable(true); // Allow focus.
            setClickable(true); // Allow click.
            
            // Configure the inner ad
            Bitmap banner  = ad.getImage();
            bannerView = null;
            
            
            //-- set image
            padding = PADDING_DEFAULT ;// this is default                
            if (banner != null) {
                //---- set defaults padding --------------
                padding = (53 - banner.getHeight()) / 2;
                //---- configure Image view -------------
                bannerView = new ImageView(context);
                bannerView.setImageBitmap(ad.getImage() );             
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(banner.getWidth(), banner.getHeight());
                rlp.setMargins(padding, padding, 0, padding);
                rlp.addRule(CENTER_IN_PARENT);
                bannerView.setLayoutParams(rlp);
                bannerView.setId(BANNER_ID);
               
                addView(bannerView);
                
				// activity indicator
				rlp = new RelativeLayout.LayoutParams(banner.getHeight(),
 						banner.getHeight());
				rlp.setMargins(padding, padding, 0, padding);
				rlp.addRule(ALIGN_PARENT_LEFT);

				activityIndicator = new ProgressBar(context);
				activityIndicator.setIndeterminate(true);
				activityIndicator.setId(MITERIX_TEXT_ID);
				activityIndicator.setLayoutParams(rlp);
				// Stays hidden until onNetworkActivityStart() swaps it with the banner.
				activityIndicator.setVisibility(INVISIBLE);

				addView(activityIndicator);
                
            } 
		}

		int tc = DEFAULT_TXT_COLOR;
		int bc = DEFAULT_BG_COLOR;
		// Colours come from attributes in the app's own package namespace; when they are absent,
		// the white text and black background defaults are kept.
		if (attrs != null) {
			String xmlns = "http://schemas.android.com/apk/res/"
					+ context.getPackageName();
			tc = attrs.getAttributeUnsignedIntValue(xmlns, "txtColor",
					DEFAULT_TXT_COLOR);
			bc = attrs.getAttributeUnsignedIntValue(xmlns, "bgColor",
					DEFAULT_BG_COLOR);
		}
		setTxtColor(tc);
		setBgColor(bc);
	}
	
	/**
	 * setTxtColor
	 * @param color
	 */
    public void setTxtColor(int color) {
    	// OR-ing in 0xFF000000 forces full opacity, e.g. 0x00336699 becomes 0xFF336699.
    	// postInvalidate lets this be called from any thread.
    	txtColor = 0xFF000000 | color;
        postInvalidate();        
    }    
    /**
     * getTxtColor
     * @return txtColor
     */
    public int getTxtColor() {
        return txtColor;
    }    
    /**
     * 
     * @param color
     */
    public void setBgColor(int color) {
    	// No redraw here: bgColor only reaches the screen when onSizeChanged next regenerates the
    	// background bitmaps.
    	bgColor = 0xFF000000 | color;
    }    
    
    
    /**
     * getBgColor
     * @return bgColor
     */
    public int getBgColor() {
        return bgColor;
    }
	 /**
     * Returns the current MiteRixAd that this container is displaying.
     */
    protected MiteRixAd getAd() {
        return ad;
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Ignore if size is (0, 0).
        if (w == 0 || h == 0) return;
        
        // Generate the background drawables.
        Rect r = new Rect(0, 0, w, h);
        // Each bitmap is white with a bgColor gradient over it; pressedBg uses the highlight
        // colours instead, and only focusedBg gets the orange focus ring.
        defaultBg = generateBackgroundDrawable(r, GRADIENT_BACKGROUND_COLOR, bgColor);
        pressedBg = generateBackgroundDrawable(r, FOCUS_COLOR, HIGHLIGHT_COLOR);
        focusedBg = generateBackgroundDrawable(r, GRADIENT_BACKGROUND_COLOR, bgColor, true);
        // Keeps the focus ring while the view has focus; a press in progress loses its background.
        setBackgroundDrawable(hasFocus() ? focusedBg : defaultBg);
    }
    
    /**
     * Recycle all of the bitmaps used by the MiteRixAdContainer
     */
    void recycleBitmaps() {
    	if (defaultBg != null) {
    		BitmapDrawable temp = defaultBg;
    		// The field is cleared before recycling, so a second call skips it; after this, focus
    		// and press changes set null backgrounds until the next size change rebuilds them.
    		defaultBg = null;
    		recycleBitmapDrawable(temp);
    	}
    	if (pressedBg != null) {
    		BitmapDrawable temp = pressedBg;
    		pressedBg = null;
    		recycleBitmapDrawable(temp);
    	}
    	if (focusedBg != null) {
    		BitmapDrawable temp = focusedBg;
    		focusedBg = null;
    		recycleBitmapDrawable(temp);
    	}
    }

    /**
     * Recycles a BitmapDrwable.
     *
     */
    private void recycleBitmapDrawable(BitmapDrawable bitmapDrawable) {
    	if (bitmapDrawable != null) {
    		Bitmap b = bitmapDrawable.getBitmap();
    		if (b != null) {
    			b.recycle();
    		}
    	}
    }

    /**
     * Draws a vertical 2-color gradient to c with r as the bounds.
     */
    private static void drawBackground(Canvas c, Rect r, int bgColor, int color) {
    	// Draw the solid background color.
        Paint paint = new Paint();
        // bgColor is painted first as a solid base, so the half-transparent top of the gradient
        // blends with it.
        paint.setColor(bgColor);
        paint.setAntiAlias(true);
        c.drawRect(r, paint);

    	// Generate a top color with some transparency.
        int topColor = Color.argb(GRADIENT_TOP_ALPHA, Color.red(color),
        		Color.green(color), Color.blue(color));

        // Generate the gradient and draw it to c.
        int[] gradientColors = { topColor, color };
        GradientDrawable shine = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
        // Offset by r.top so the split stays correct when the bounds do not start at zero.
        int stop = (int) (r.height() * GRADIENT_STOP) + r.top;
        shine.setBounds(r.left, r.top, r.right, stop);
        shine.draw(c);

        // Draw solid color to the bottom.
        Rect shadowRect = new Rect(r.left, stop, r.right, r.bottom);
        Paint shadowPaint = new Paint();
        shadowPaint.setColor(color);
        c.drawRect(shadowRect, shadowPaint);        
    }
    
    /**
     * Creates a vertical 2-color gradient background nicely fitted to r.
     *
     */
    private BitmapDrawable generateBackgroundDrawable(Rect r, int bgColor, int color) {
    	return generateBackgroundDrawable(r, bgColor, color, false);
    }
    
    /**
     * Creates a nice vertical 2-color gradient background which is optionally
     * styled as a "focused" view.
     */
    private BitmapDrawable generateBackgroundDrawable(Rect r, int bgColor, int color,
    		boolean addFocusRing) {
        try {
            // Bitmap sized exactly to the view; any Throwable, such as running out of memory,
            // makes this return null instead of propagating.
            Bitmap bitmap = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);  
            drawBackground(canvas, r, bgColor, color);
            if (addFocusRing) {
                drawFocusRing(canvas, r);
            }
            return new BitmapDrawable(bitmap);
        } catch (Throwable t) {
            return null;
        }
    }
	/* (non-Javadoc)
	 * @see android.view.animation.Animation.AnimationListener#onAnimationEnd(android.view.animation.Animation)
	 */
	@Override
	public void onAnimationEnd(Animation animation) {		
	}
	/* (non-Javadoc)
	 * @see android.view.animation.Animation.AnimationListener#onAnimationRepeat(android.view.animation.Animation)
	 */
	@Override	
	public void onAnimationRepeat(Animation animation) {		
	}
	/* (non-Javadoc)
	 * @see android.view.animation.Animation.AnimationListener#onAnimationStart(android.view.animation.Animation)
	 */
	@Override
	public void onAnimationStart(Animation animation) {		
	}
	
/*============== MiteRix interface Implementation ======================= */

	/* (non-Javadoc)
	 * @see com.miteRix.ads.MiteRixAd.ConnectionListener#onNetworkActivityEnd()
	 */
	@Override
	public void onNetworkActivityEnd() {		
		// The listener is called from MiteRixAd's worker thread, so the view changes are posted to
		// the UI thread; the Thread object only serves as the Runnable and is never started.
		post( new Thread() {
			public void run() {
				if ( activityIndicator != null) {
				
					activityIndicator.setVisibility( INVISIBLE);
				
				}
				if ( bannerView != null) {
					// Resets the banner's image matrix to identity and shows the banner again in
					// place of the spinner.
					bannerView.setImageMatrix( new Matrix());
					bannerView.setVisibility( VISIBLE);
				
				}
				// This is the only place the flag is cleared, so further clicks stay blocked until
				// the ad reports the end of its network activity.
				clickInProgress = false;
			}
		});
		
	}
	/* (non-Javadoc)
	 * @see com.miteRix.ads.MiteRixAd.ConnectionListener#onNetworkActivityStart()
	 */
	@Override
	public void onNetworkActivityStart() {		
		// Posted to the UI thread for the same reason as in onNetworkActivityEnd(); it hides the
		// banner and shows the spinner.
		post( new Thread() {
			public void run() {
				if ( bannerView != null) {
					bannerView.setVisibility( INVISIBLE);
				}
				if ( activityIndicator != null) {
					activityIndicator.setVisibility( VISIBLE);
				}
			}
		});
	}
    /**
     * Draws a rounded focus ring around the given bounds.
     */
    private static void drawFocusRing(Canvas c, Rect r) {
    	Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(FOCUS_COLOR);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(FOCUS_WIDTH);
        paint.setPathEffect(new CornerPathEffect(FOCUS_CORNER_ROUNDING));        
        Path path = new Path();
        // Ring follows the full bounds with corners rounded by 3 px; half of the 3 px stroke falls
        // outside the bitmap.
        path.addRoundRect(new RectF(r), FOCUS_CORNER_ROUNDING, FOCUS_CORNER_ROUNDING, Path.Direction.CW);
        c.drawPath(path, paint);
    }

/*======================= Overridden Capturing Events Methods ========================= */    
	 
    // Captures events
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onKeyDown: keyCode=" + keyCode);
        }
        // Only ENTER and DPAD_CENTER press the ad; other keys pass through untouched.
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            setPressed(true);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onKeyUp: keyCode=" + keyCode);
        }
        
        // The click happens on key release, and click() itself requires the view to still be
        // pressed; any key release clears the pressed state.
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            click();
        }
        setPressed(false);
        return super.onKeyUp(keyCode, event);
    } 
  @Override
    public boolean dispatchTouchEvent( MotionEvent event) {
        int action = event.getAction();
        	if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "dispatchTouchEvent: action=" + action + " x=" + event.getX() +" y=" + event.getY());
        }
        if (action == MotionEvent.ACTION_DOWN) {
        	setPressed(true);        	
        } else if (action == MotionEvent.ACTION_MOVE) { // Checks that the move didn't go outside the bounds.
        	float x = event.getX();
            float y = event.getY();
            // The touch coordinates are the view's own, so the bounds start at (0, 0).
            int left = 0;
            int top = 0;
            int right = getWidth();
            int bottom = getHeight();
            // Dragging outside clears the press and dragging back in restores it, so lifting the
            // finger outside does not click.
            if (x < left || x > right || y < top || y > bottom) {
                setPressed(false);                
            } else {
                setPressed(true);                
            }
        } else if (action == MotionEvent.ACTION_UP) {
            // Only a touch that is still pressed on release, meaning it did not end outside the
            // bounds, counts as a click.
            if (isPressed()) {
                click();
            }
            setPressed(false);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            setPressed(false);
        }
        
        return super.dispatchTouchEvent(event);
    } 
    
    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {


        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "dispatchTrackballEvent: action=" + event.getAction());
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setPressed(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // A trackball release clicks only while the view has focus; click() still requires the
            // pressed state set on ACTION_DOWN.
            if (hasFocus()) {
                click();
            }
            setPressed(false);
        }
        return super.onTrackballEvent(event);
    }
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Both drawables can be null before the first size change, which clears the background.
        if (gainFocus) {
            setBackgroundDrawable(focusedBg);
        } else {
            setBackgroundDrawable(defaultBg);
        }
    }

    @Override
    public void setPressed(boolean pressed) {
    	// Presses are ignored while a click is running, but releases always go through.
    	if( pressed && clickInProgress) {
    		return;
    	}
    	
    	// Acts only on a real change, so lastBackground is not overwritten by a repeated press.
    	if (isPressed() != pressed) {
    		Drawable newBackground = defaultBg;
    		int color = txtColor;
    		if (pressed) {
    			lastBackground = this.getBackground();
    			newBackground = pressedBg;
    			color = HIGHLIGHT_TEXT_COLOR;
    		} else {
    			// Returns to whatever showed before the press; a focused view that is pressed and
    			// released gets focusedBg back rather than defaultBg.
    			newBackground = lastBackground;
    		}
    		setBackgroundDrawable(newBackground);
    		super.setPressed(pressed);
    		this.invalidate();
    	}
    }
	

   
    /**
     * Handles a click: plays the pulse animation on the banner and notifies the ad.
     *
     */
    private void click() {
    	// The press is cleared first, so the setPressed(false) that callers make after click()
    	// does nothing.
    	if (ad != null && isPressed()) {
    		setPressed(false);
    		if (!clickInProgress) {
    			// Set before the animation starts so that taps during the pulse and the network
    			// work are ignored.
    			clickInProgress = true;
    			if ( bannerView != null) {    				
    				AnimationSet animSet = new AnimationSet(true);                                                
                    long firstDuration = 200L;
                    // Both scales pivot on the banner's centre, so it grows and shrinks in place.
                    float pivotX = (float)bannerView.getWidth() / 2;
                    float pivotY = (float)bannerView.getHeight() / 2;
                    ScaleAnimation growAnim = new ScaleAnimation(PULSE_INITIAL_SCALE,
                            PULSE_GROWN_SCALE, PULSE_INITIAL_SCALE, PULSE_GROWN_SCALE,
                            pivotX, pivotY);
                    
                    growAnim.setDuration(firstDuration);
                    animSet.addAnimation(growAnim);
                    ScaleAnimation shrinkAnim = new ScaleAnimation(
                            PULSE_GROWN_SCALE,
                            PULSE_SHRUNKEN_SCALE, // in X
                            PULSE_GROWN_SCALE,
                            PULSE_SHRUNKEN_SCALE, // in Y
                            pivotX, pivotY);
                    // The shrink starts at 200 ms and ends at 200 + 299 = 499 ms, just before the
                    // delayed ad.clicked() at 500 ms.
                    shrinkAnim.setDuration(299L);
                    shrinkAnim.setStartOffset(firstDuration);
                    shrinkAnim.setAnimationListener(this);
                    animSet.addAnimation(shrinkAnim);
                    // Notify the ad once the animation has played.
                    this.postDelayed( new Thread(){
		 				  public void run()  	{
		 					   ad.clicked();
          				  }               		   
          			 }, 500 );
 				   bannerView.startAnimation(animSet);
 			   }
             // If there is no banner
 			   else {
 				   // Without a banner there is nothing to animate, so the ad is notified at once.
 				   ad.clicked();
 			   }   			
    		}
    	}
    }
}
