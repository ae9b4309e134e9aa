/*
 * Walks the manual through the app's UI: the topic list, a topic's pages with tap-to-zoom, a video
 * page, and the technical data and safety pages. Each step clicks a view, lets the main looper
 * run, and checks the texts shown or the intent that was started. Activities started by intent are
 * built by Robolectric from the captured intent, since the shadow only records them.
 */
package de.synevia.twion_m24.manual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import de.synevia.twion_m24.JobTest;
import de.synevia.twion_m24.R;

public class ManualTest extends JobTest {

	@Test
	public void topicPagesZoomAndVideo() throws Exception {
		tab(5);
		click("Manual");
		assertTrue(texts().containsAll(List.of("Basics", "Charging", "Technical data", "Safety instructions")));
		clickItem(app, "Basics");
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals("basics", intent.getStringExtra("link"));
		// The recorded intent is replayed into a real ManualActivity so the "link" extra selects
		// the basics topic.
		ManualActivity manual = Robolectric.buildActivity(ManualActivity.class, intent).setup().get();
		run(500);
		assertEquals(List.of("1", "2", "Basics"), texts(manual));

		clickItem(manual, "1");
		ViewPager pager = (ViewPager) manual.findViewById(R.id.pager);
		assertEquals(0, pager.getCurrentItem());
		DetailImageView page = (DetailImageView) ((ViewGroup) pager.getChildAt(0)).getChildAt(0);
		int[] at = new int[2];
		page.getLocationOnScreen(at);
		// Expects the page image to fill the width at a width-to-height ratio of 0.5625 and to be
		// centred vertically; e.g. a 540 px wide page gives a 960 px high image, whose top lies
		// half the spare height below the view's top.
		float top = at[1] + (page.getHeight() - page.getWidth() / 0.5625f) / 2;
		// A tap 5 px inside the top left corner is outside any zoom area, so it must not zoom.
		tap(manual, at[0] + 5, at[1] + 5);
		assertFalse(page.isZoomedToArea());
		// A tap at 35 % of the width and 30 % of the image height is expected to hit a zoom area;
		// a second tap at the corner zooms back out.
		tap(manual, at[0] + page.getWidth() * 0.35f, top + page.getWidth() / 0.5625f * 0.3f);
		assertTrue(page.isZoomedToArea());
		tap(manual, at[0] + 5, at[1] + 5);
		assertFalse(page.isZoomedToArea());

		manual.onBackPressed();
		run(500);
		// Every media source reports 1000 ms duration, so playback ends inside the 1500 ms run
		// below.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Collects the shadow of each MediaPlayer created, so the test can see the player the
		// video page makes.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		clickItem(manual, "2");
		Intent video = shadowOf(manual).getNextStartedActivity();
		assertEquals("manual/intro.mp4", video.getStringExtra("file"));
		VideoActivity videoActivity = Robolectric.buildActivity(VideoActivity.class, video).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) videoActivity.findViewById(R.id.videoSurface)).getFakeSurfaceHolder();
		// Robolectric's fake surface holder does not create the surface itself; the callbacks are
		// fired by hand so the page starts playback.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		run(1500);
		// Once the 1000 ms video has ended, the video page is expected to finish on its own.
		assertTrue(videoActivity.isFinishing());
		manual.onBackPressed();
		assertTrue(manual.isFinishing());
	}

	@Test
	public void technicalDataAndSafetyInstructions() throws Exception {
		tab(5);
		click("Manual");
		clickItem(app, "Technical data");
		// Technical data opens inline in the same activity, with its heading first and the text
		// after it.
		assertTrue(texts().toString(), texts().get(0).equals("Technical data") && texts().get(1).startsWith("Drive: two"));
		app.onBackPressed();
		run(500);
		clickItem(app, "Safety instructions");
		assertEquals(List.of("Cruise mode"), texts());
		clickItem(app, "Cruise mode");
		assertTrue(texts().toString(), texts().get(1).startsWith("Cruise mode keeps the speed"));
		app.onBackPressed();
		run(500);
		assertEquals(List.of("Cruise mode"), texts());
		// Neither topic starts another activity; both are shown inside the app's own screen.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	/**
	 * Sends a down and an up event 50 ms apart at one point, then runs the looper 500 ms so tap
	 * handlers and zoom animations finish before asserting.
	 */
	private static void tap(Activity activity, float x, float y) throws InterruptedException {
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		run(500);
	}
}
