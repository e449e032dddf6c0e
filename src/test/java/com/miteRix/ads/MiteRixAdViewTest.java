/*
 * Drives MiteRixAdView under Robolectric against a local MiteRixAdServer. Each test builds ads
 * carrying a real PNG banner, swaps them in with setAd and feeds touch, key and trackball events.
 * It then waits for the main looper and background work before checking containers, started
 * intents and the reports the server kept. setUp gives every test a 53-pixel-high view and a
 * three-slot offering, and tearDown stops the server. Clicks finish off the main thread, so the
 * helpers poll with short sleeps instead of relying on a single looper idle.
 */
package com.miteRix.ads;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import stubs.MiteRixAdServer;

@RunWith(RobolectricTestRunner.class)
public class MiteRixAdViewTest {
	private MiteRixAdServer server;
	private Activity activity;
	private MiteRixAdView view;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, which getPort then reads back for the server
		// address.
		server = new MiteRixAdServer(0);
		MiteRixAdManager.setServer("localhost:" + server.getPort());
		MiteRixAdManager.setContentName("news");
		MiteRixAdManager.setPortalName("portal");
		// The offering state is static and outlives a test, so every setUp resets it to three
		// slots (indices 0 to 2).
		MiteRixAdView.setOffering("s1", "offer7", "client9", 3);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		show(new MiteRixAdView(activity));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void showsBannerCentredOverBackgroundWithHiddenSpinner() throws IOException {
		MiteRixAdContainer first = setAd(ad(MiteRixAd.MODE_OK, 0));
		View banner = first.findViewById(1);
		View spinner = first.findViewById(3);
		Bitmap image = ((BitmapDrawable) ((ImageView) banner).getDrawable()).getBitmap();
		assertEquals(100, image.getWidth());
		// Horizontally centred: with a 480-pixel-wide view the banner's left edge is (480 - 100) /
		// 2 = 190.
		assertEquals((view.getWidth() - 100) / 2, banner.getLeft());
		// A 53-pixel container less a 48-pixel banner gives a top of 2 after integer division.
		assertEquals((53 - 48) / 2, banner.getTop());
		assertEquals(View.INVISIBLE, spinner.getVisibility());
		assertEquals(48, spinner.getWidth());
		Bitmap background = background(first);
		assertEquals(view.getHeight(), background.getHeight());

		MiteRixAd plain = ad(MiteRixAd.MODE_OK, 1);
		// An ad without an image yields a container with no children on the default black
		// background.
		plain.setImage(null);
		MiteRixAdContainer second = setAd(plain);
		assertEquals(0, second.getChildCount());
		assertEquals(Color.BLACK, background(second).getPixel(5, 50));
		// Replacing the ad recycled the first container's background bitmap.
		assertTrue(background.isRecycled());
	}

	@Test
	public void layoutColoursReachEveryContainer() throws IOException {
		// The inflated view takes its colours from the layout's attributes, and the second setAd
		// shows that they outlive the first container.
		show((MiteRixAdView) LayoutInflater.from(activity).inflate(R.layout.ad_layout, null));
		setAd(ad(MiteRixAd.MODE_OK, 0));
		MiteRixAdContainer container = setAd(ad(MiteRixAd.MODE_OK, 1));
		assertEquals(0xff336699, container.getTxtColor());
		assertEquals(0xff996633, background(container).getPixel(5, 50));

		// A view built without attributes falls back to white text on black.
		show(new MiteRixAdView(activity));
		container = setAd(ad(MiteRixAd.MODE_OK, 0));
		assertEquals(Color.WHITE, container.getTxtColor());
		assertEquals(Color.BLACK, background(container).getPixel(5, 50));
	}

	@Test
	public void focusAndPressChangeBackgroundAndReleaseRestoresIt() throws IOException {
		MiteRixAdContainer container = setAd(ad(MiteRixAd.MODE_OK, 0));
		Drawable unfocused = container.getBackground();
		assertTrue(container.requestFocus());
		Drawable focused = container.getBackground();
		assertNotEquals(unfocused, focused);
		assertTrue(focused instanceof BitmapDrawable);

		// Pressing paints the background 0xffffb400, and cancelling restores the exact focused
		// drawable object.
		touch(MotionEvent.ACTION_DOWN, 10);
		assertEquals(0xffffb400, background(container).getPixel(5, 50));
		touch(MotionEvent.ACTION_CANCEL, 10);
		assertSame(focused, container.getBackground());
	}

	@Test
	public void clickPlaysPulseThenCallsAd() throws Exception {
		MiteRixAdContainer container = setAd(ad(MiteRixAd.MODE_URL, 0));
		tap();
		// Right after the tap only the pulse runs and no activity has started yet. The intent
		// follows once the 500 ms idle lets the pulse end.
		assertNotNull(container.findViewById(1).getAnimation());
		assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
		ShadowLooper.idleMainLooper(500, MILLISECONDS);
		assertNotNull(awaitStartedActivity());
	}

	@Test
	public void urlClickOpensBrowserAtUpdateStatusLink() throws Exception {
		setAd(ad(MiteRixAd.MODE_URL, 1));
		tap();
		awaitClickEnd();
		Intent intent = awaitStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
		// The expected keys follow getUpdateStatusRequestVals' order with ed last. d changes on
		// every call, so it is matched by \d+.
		String link = "http://localhost:" + server.getPort() + "/miteRix/updateStatus/cn=news/oi=offer7/s=s1/ei=1"
				+ "/v=2062/pe=100/sc=0/le=0/w=" + MiteRixAdManager.widthStr + "/h=" + MiteRixAdManager.heightStr
				+ "/d=\\d+/po=portal/ci=client9/ed=1-8-1";
		assertTrue(intent.getDataString(), intent.getDataString().matches(link));
	}

	@Test
	public void phoneClickOpensDialerWithPermission() throws Exception {
		// Granting CALL_PHONE lets enforceCallPermission pass. The test without this grant expects
		// no intent.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		setAd(ad(MiteRixAd.MODE_PHONE_CONNECTION, 0));
		tap();
		awaitClickEnd();
		Intent intent = awaitStartedActivity();
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals("tel:5551234", intent.getDataString());
	}

	@Test
	public void okClickReportsToServer() throws Exception {
		setAd(ad(MiteRixAd.MODE_OK, 2));
		tap();
		awaitClickEnd();
		// One OK click gives exactly one report, and its ei carries the ad's slot index 2.
		assertEquals(1, server.reports.size());
		Map<String, String> report = server.reports.get(0);
		assertEquals("news", report.get("cn"));
		assertEquals("offer7", report.get("oi"));
		assertEquals("s1", report.get("s"));
		assertEquals("2", report.get("ei"));
		assertEquals(MiteRixAdManager.widthStr, report.get("w"));
		assertEquals("portal", report.get("po"));
		assertEquals("client9", report.get("ci"));
		assertEquals("1-8-1", report.get("ed"));
	}

	@Test
	public void clickShowsSpinnerWhileWorkRunsThenTakesClicksAgain() throws Exception {
		MiteRixAdContainer container = setAd(ad(MiteRixAd.MODE_OK, 0));
		View banner = container.findViewById(1);
		View spinner = container.findViewById(3);
		tap();
		// One task at a time, as the spinner's show and hide are separate posts.
		for (int i = 0; i < 500 && banner.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).runOneTask();
		}
		// While the work runs, the banner is hidden and the spinner shown. Afterwards the two swap
		// back.
		assertEquals(View.INVISIBLE, banner.getVisibility());
		assertEquals(View.VISIBLE, spinner.getVisibility());
		awaitClickEnd();
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(View.INVISIBLE, spinner.getVisibility());

		// A second tap proves the view takes clicks again, and it yields a second report.
		tap();
		awaitClickEnd();
		assertEquals(2, server.reports.size());
	}

	@Test
	public void adsAreEqualWhenTextsAre() {
		MiteRixAd a = MiteRixAd.createAd(activity);
		MiteRixAd b = MiteRixAd.createAd(activity);
		b.setText("");
		// Equality and hash code follow the text alone, so a fresh ad equals one given the empty
		// text, and a different text breaks equality.
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		a.setText("sale");
		assertNotEquals(a, b);
	}

	@Test
	public void adWithoutSlotOrUnrequestedSlotDoesNothingOnClick() throws Exception {
		// An ad with slot -1 does nothing on a tap.
		setAd(ad(MiteRixAd.MODE_URL, -1));
		tap();
		ShadowLooper.idleMainLooper(500, MILLISECONDS);
		setAd(ad(MiteRixAd.MODE_OK, 1));
		// setOffering clears every requested mark, so slot 1 is unrequested again and this tap
		// does nothing either.
		MiteRixAdView.setOffering("s2", "offer8", "client9", 3);
		tap();
		ShadowLooper.idleMainLooper(500, MILLISECONDS);
		// The sleep and the extra idle give any stray background report time to arrive before
		// asserting that none did.
		Thread.sleep(200);
		shadowOf(getMainLooper()).idle();
		assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
		assertTrue(server.reports.isEmpty());
	}

	@Test
	public void phoneClickWithoutPermissionOpensNothing() throws Exception {
		setAd(ad(MiteRixAd.MODE_PHONE_CONNECTION, 0));
		tap();
		awaitClickEnd();
		assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
	}

	@Test
	public void okClickWhileServerIsDownIsDroppedAndViewTakesClicksAgain() throws Exception {
		// With the server stopped, the report fails and is logged under the tag miteRix.
		// awaitClickEnd also shows that the view recovers and accepts presses.
		server.stop();
		setAd(ad(MiteRixAd.MODE_OK, 0));
		tap();
		awaitClickEnd();
		assertTrue(ShadowLog.getLogsForTag("miteRix").stream()
				.anyMatch(log -> log.msg.equals("failed during updating miteRix server")));
	}

	@Test
	public void keysTrackballAndSmallMovesClickButMovingOutCancels() throws Exception {
		MiteRixAdContainer container = setAd(ad(MiteRixAd.MODE_OK, 0));
		assertTrue(container.requestFocus());
		// Enter and DPAD_CENTER each click once, and a trackball down and up clicks a third time,
		// giving three reports.
		for (int key : new int[] { KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER }) {
			view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
			awaitClickEnd();
		}
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			view.dispatchTrackballEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
		}
		awaitClickEnd();
		assertEquals(3, server.reports.size());

		touch(MotionEvent.ACTION_DOWN, 10);
		// Moving from y 10 to 80 leaves the 53-pixel view, so the release cancels and no pulse
		// animation starts.
		touch(MotionEvent.ACTION_MOVE, 80);
		touch(MotionEvent.ACTION_UP, 80);
		assertNull(container.findViewById(1).getAnimation());

		// A small move inside a container that sits below the view's top edge still clicks.
		view.setPadding(0, 20, 0, 0);
		shadowOf(getMainLooper()).idle();
		// With 20 pixels of top padding, y 25 lies 5 pixels into the container and the move to 26
		// stays inside it.
		touch(MotionEvent.ACTION_DOWN, 25);
		touch(MotionEvent.ACTION_MOVE, 26);
		touch(MotionEvent.ACTION_UP, 26);
		awaitClickEnd();
		assertEquals(4, server.reports.size());
		view.setPadding(0, 0, 0, 0);

		// A URL ad without a banner still opens an activity when tapped.
		MiteRixAd noBanner = ad(MiteRixAd.MODE_URL, 1);
		noBanner.setImage(null);
		setAd(noBanner);
		tap();
		assertNotNull(awaitStartedActivity());
	}

	// ---- helpers ----

	private void show(MiteRixAdView adView) {
		view = adView;
		// The fixed height of 53 pixels is what the layout and move assertions assume.
		activity.setContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT, 53));
		shadowOf(getMainLooper()).idle();
	}

	/** An ad of type 8 with a 100 x 48 banner, as the host builds it. */
	private MiteRixAd ad(int clickType, int index) throws IOException {
		MiteRixAd ad = MiteRixAd.createAd(activity);
		ad.setText("ad " + index);
		ad.setAdType(8);
		ad.setClickType(clickType);
		ad.setAdIndexInOffering(index);
		ad.setClickPhoneCall("5551234");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 100 x 48 image encoded as PNG in memory becomes the ad's image bytes.
		ImageIO.write(new BufferedImage(100, 48, BufferedImage.TYPE_INT_RGB), "png", png);
		ad.setImage(png.toByteArray());
		return ad;
	}

	private MiteRixAdContainer setAd(MiteRixAd ad) {
		view.setAd(ad);
		shadowOf(getMainLooper()).idle();
		// setAd removes all views before adding the new container, so it is always child 0.
		return (MiteRixAdContainer) view.getChildAt(0);
	}

	private static Bitmap background(View container) {
		return ((BitmapDrawable) container.getBackground()).getBitmap();
	}

	private void touch(int action, float y) {
		// Every event uses x = 10 with down and event times of 0, and only the action and y vary.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
	}

	private void tap() {
		touch(MotionEvent.ACTION_DOWN, 10);
		touch(MotionEvent.ACTION_UP, 10);
	}

	/** Lets the pulse end and the ad's work run until the view takes a press again. */
	private void awaitClickEnd() throws InterruptedException {
		ShadowLooper.idleMainLooper(500, MILLISECONDS);
		MiteRixAdContainer container = (MiteRixAdContainer) view.getChildAt(0);
		// Calling setPressed(true) sticks only once the container accepts presses again, meaning
		// the click has ended. The loop polls that every 10 ms for up to about 5 seconds.
		for (int i = 0; i < 500 && !container.isPressed(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
			container.setPressed(true);
		}
		assertTrue("the click never ended", container.isPressed());
		// Clearing the pressed state makes the next touch start from an unpressed container.
		container.setPressed(false);
	}

	private Intent awaitStartedActivity() throws InterruptedException {
		Intent intent = null;
		// Polls for up to about 5 seconds and returns null if no activity was started.
		for (int i = 0; i < 500 && intent == null; i++) {
			Thread.sleep(10);
			intent = shadowOf(activity.getApplication()).getNextStartedActivity();
		}
		return intent;
	}
}
