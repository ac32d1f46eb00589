/*
 * Robolectric tests of the Flash activity's torch, flag image, music strobe and lifecycle
 * handling. launch() runs before each test: it tells the shadow player the song's length, records
 * every MediaPlayer created, and swaps the default uncaught-exception handler so a failure on any
 * thread is collected. noThreadFailed() then asserts that nothing was collected. Tests touch the
 * flag and click the music button, then read the camera and the strobe thread from the activity's
 * private fields by reflection. torchSwitches polls on the real clock because the strobe runs on
 * its own thread, not on the main looper.
 */
package com.welmevan.flashlightalbania;

import static android.hardware.Camera.Parameters.FLASH_MODE_OFF;
import static android.hardware.Camera.Parameters.FLASH_MODE_TORCH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Drives Flash under Robolectric, which stands in for the phone, its camera and its media player. */
@RunWith(RobolectricTestRunner.class)
public class FlashTest {
    /**
     * Key under which the song's length is registered; the music test asserts that the player's
     * data source equals it, so the activity must open this same resource URI.
     */
    private static final DataSource KENGA =
            DataSource.toDataSource("android.resource://com.welmevan.flashlightalbania/" + R.raw.kenga);
    /**
     * Song length given to the shadow player; the music test idles the main looper by this much to
     * reach the song's end.
     */
    private static final int SONG_MS = 3000;

    /**
     * Filled by the create listener in creation order, so song() sees a fresh player created after
     * a restart.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Copy-on-write because the handler adds from the thread that failed, such as the strobe
     * thread, while the test thread reads.
     */
    private final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
    /**
     * Saved so noThreadFailed can restore it and later test classes get the usual handler back.
     */
    private Thread.UncaughtExceptionHandler handler;
    private ActivityController<Flash> controller;
    private Flash flash;
    private View musicButton;

    @Before
    public void launch() {
        // The host's part: Robolectric's player plays only media whose length it has been told.
        ShadowMediaPlayer.addMediaInfo(KENGA, new ShadowMediaPlayer.MediaInfo(SONG_MS, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Must be read before the replacement below, or the original would be lost.
        handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        // setup() runs the lifecycle through resume, which is where the camera is expected to be
        // open.
        controller = Robolectric.buildActivity(Flash.class).setup();
        flash = controller.get();
        musicButton = flash.findViewById(R.id.imageView2);
    }

    @After
    public void noThreadFailed() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // List equality fails on any collected throwable and prints them in the failure message.
        assertEquals(List.of(), uncaught);
    }

    @Test
    public void launchKeepsScreenOnAndOpensCameraWithTorchOff() {
        // Bitmask test: the flag bit must be set among the window's other flags.
        assertTrue((flash.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(flash.findViewById(R.id.imageView1).isShown());
        assertTrue(musicButton.isShown());
        assertFalse(shadowOf(camera()).isReleased());
        assertEquals(FLASH_MODE_OFF, camera().getParameters().getFlashMode());
        assertEquals(R.drawable.e11, shown(R.id.imageView1));
    }

    @Test
    public void tapInsideFlagCircleTogglesTorchAndCornerDoesNothing() {
        // DOWN alone swaps in the pressed image; the torch only changes on UP.
        touchFlag(MotionEvent.ACTION_DOWN, 100);
        assertEquals(R.drawable.e33, shown(R.id.imageView1));
        touchFlag(MotionEvent.ACTION_UP, 100);
        assertEquals(FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals(R.drawable.e22, shown(R.id.imageView1));

        touchFlag(MotionEvent.ACTION_DOWN, 100);
        touchFlag(MotionEvent.ACTION_UP, 100);
        assertEquals(FLASH_MODE_OFF, camera().getParameters().getFlashMode());
        assertEquals(R.drawable.e11, shown(R.id.imageView1));

        // (5, 5) is about 134 px from the centre (100, 100), outside the 100 px radius, so neither
        // the torch nor the image changes.
        touchFlag(MotionEvent.ACTION_DOWN, 5);
        touchFlag(MotionEvent.ACTION_UP, 5);
        assertEquals(FLASH_MODE_OFF, camera().getParameters().getFlashMode());
        assertEquals(R.drawable.e11, shown(R.id.imageView1));
    }

    @Test
    public void musicPlaysKengaWithStrobeUntilTappedAgainOrTheSongEnds() throws InterruptedException {
        Camera cam = camera();
        musicButton.performClick();
        assertEquals(KENGA, shadowOf(song()).getDataSource());
        assertTrue(song().isPlaying());
        assertEquals(R.drawable.music44, shown(R.id.imageView2));
        // Four switches span three intervals, so 240 to 1500 ms means each averages 80 to 500 ms.
        long threeSwitches = torchSwitches(cam, 4);
        assertTrue(threeSwitches >= 240 && threeSwitches < 1500);

        // Second click stops song and strobe; the tap that follows shows the torch still responds
        // afterwards.
        musicButton.performClick();
        assertStrobeEnded();
        assertFalse(song().isPlaying());
        assertEquals(R.drawable.music4, shown(R.id.imageView2));
        assertEquals(FLASH_MODE_OFF, cam.getParameters().getFlashMode());
        touchFlag(MotionEvent.ACTION_DOWN, 100);
        touchFlag(MotionEvent.ACTION_UP, 100);
        assertEquals(FLASH_MODE_TORCH, cam.getParameters().getFlashMode());

        musicButton.performClick();
        torchSwitches(cam, 2);
        // Advancing the main looper by the song's length lets the shadow player reach its end,
        // which must stop the strobe on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SONG_MS));
        assertFalse(song().isPlaying());
        assertStrobeEnded();
        assertEquals(FLASH_MODE_OFF, cam.getParameters().getFlashMode());
        touchFlag(MotionEvent.ACTION_DOWN, 100);
        touchFlag(MotionEvent.ACTION_UP, 100);
        assertEquals(FLASH_MODE_TORCH, cam.getParameters().getFlashMode());
    }

    @Test
    public void leavingReleasesCameraWithTorchOffAndReturnBringsTorchBack() {
        touchFlag(MotionEvent.ACTION_DOWN, 100);
        touchFlag(MotionEvent.ACTION_UP, 100);
        Camera before = camera();
        controller.pause().stop();
        assertEquals(FLASH_MODE_OFF, before.getParameters().getFlashMode());
        assertTrue(shadowOf(before).isReleased());

        // A new camera is opened, and the torch that was on before leaving must come back on.
        controller.restart().resume();
        assertNotSame(before, camera());
        assertEquals(FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void leavingWhileMusicPlaysEndsStrobeAndOneTapPlaysAgain() throws InterruptedException {
        // The pause and resume happen before any music, so before is the camera in use after that
        // round trip.
        controller.pause().resume();
        Camera before = camera();
        musicButton.performClick();
        MediaPlayer first = song();
        assertTrue(first.isPlaying());
        torchSwitches(before, 2);
        controller.pause().stop();
        assertStrobeEnded();
        assertFalse(first.isPlaying());
        assertTrue(shadowOf(before).isReleased());

        controller.restart().resume();
        musicButton.performClick();
        assertNotSame(first, song());
        // END means the old player was released; a tap after returning must create a new one.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(song().isPlaying());
        musicButton.performClick();
        assertStrobeEnded();
    }

    private Camera camera() {
        // Reads the private field by name, so renaming it in Flash breaks every test here.
        return ReflectionHelpers.getField(flash, "cam");
    }

    private MediaPlayer song() {
        // Throws if no player has been created yet.
        return players.get(players.size() - 1);
    }

    private int shown(int id) {
        // Gives the resource id the shown drawable was built from, so tests compare ids, not
        // bitmaps.
        return shadowOf(((ImageView) flash.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Touches the 200 px flag at (at, at): 100 is its centre, 5 a corner outside its circle. */
    private void touchFlag(int action, float at) {
        // Down and event times are 0 and x equals y, so every touch lands on the flag's diagonal.
        flash.findViewById(R.id.imageView1).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at, at, 0));
    }

    private void assertStrobeEnded() throws InterruptedException {
        Thread strobe = ReflectionHelpers.getField(flash, "t");
        // Waits at most 2 s; a strobe still alive then fails the assertion below.
        strobe.join(2000);
        assertFalse(strobe.isAlive());
    }

    /** Watches the strobe switch the torch count times, within 5 s; gives ms from first to last switch. */
    private static long torchSwitches(Camera cam, int count) throws InterruptedException {
        // Baseline: a switch counts only when the mode differs from the last one seen.
        String mode = cam.getParameters().getFlashMode();
        long first = 0;
        long end = System.currentTimeMillis() + 5000;
        for (int seen = 0; seen < count; Thread.sleep(2)) {
            // Fails after 5 s rather than hanging when the strobe stops switching.
            assertTrue(System.currentTimeMillis() < end);
            // Null for a moment while the strobe thread replaces the shared parameters' value.
            String now = cam.getParameters().getFlashMode();
            if (now != null && !now.equals(mode)) {
                mode = now;
                // Time is taken at the first switch, so the result spans count minus one
                // intervals.
                if (seen++ == 0) {
                    first = System.currentTimeMillis();
                }
            }
        }
        return System.currentTimeMillis() - first;
    }
}
