/*
 * Turns the camera's torch on and off from a round flag image, and from a music image plays a
 * bundled track while a background thread strobes the torch. Each torch change goes through
 * nshoDriten or ndaleDriten. Each of these sets the flash mode only when a camera is open, swaps
 * the flag image and flips flashisON, so after every toggle that flag tells which way the next
 * flag tap goes. The camera is opened in onStart and released in onStop. onPause and onStop end
 * the strobe and the music before switching the torch off.
 */
package com.welmevan.flashlightalbania;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Keeps the torch, strobe thread and music in step with two image buttons; flashisON, strobe and
 * musicON are flipped on each change, except that leaving the app clears strobe and musicON.
 */
public class Flash extends Activity {
    private ImageView flagButton;
    private ImageView musicButton;
    private Camera cam;
    private MediaPlayer mp;
    private boolean musicON;
    private Drawable eagle1;
    private Drawable eagle2;
    private Drawable eagle3;
    private Drawable music1;
    private Drawable music2;
    /**
     * Read by the strobe thread's loop and cleared from the UI thread; it is volatile so the loop
     * sees the change and stops after its current cycle.
     */
    private volatile boolean strobe;
    /**
     * Milliseconds the torch stays on, and then off, in each strobe cycle; at 100 one cycle lasts
     * 200 ms, about five flashes a second.
     */
    private long strobeTime;
    /**
     * Starts true: onStart sees true and calls ndaleDriten (flag becomes false), then onResume
     * sees false and calls ndaleDriten again, leaving the torch off and this flag back at true for
     * the first tap.
     */
    private boolean flashisON = true;
    private Thread t;


    public Flash() {
        strobe = false;
        strobeTime = 100;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_flash);

        flagButton = findViewById(R.id.imageView1);
        musicButton = findViewById(R.id.imageView2);



        mp = MediaPlayer.create(this, R.raw.kenga);
        // A newly created player has not been started, so this begins as false.
        musicON = mp.isPlaying();



        eagle1 = this.getResources().getDrawable(R.drawable.e11);
        eagle2 = this.getResources().getDrawable(R.drawable.e22);
        eagle3 = this.getResources().getDrawable(R.drawable.e33);
        music1 = this.getResources().getDrawable(R.drawable.music4);
        music2 = this.getResources().getDrawable(R.drawable.music44);



        flagButton.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent event) {

                // The centre is the drawable's top-left bound plus half the view's size; for a
                // 300-pixel view with bounds at 0 it is (150, 150), and a touch counts only within
                // 120 pixels of it.
                Rect hitRect = flagButton.getDrawable().getBounds();
                int xcord = hitRect.left;
                int ycord = hitRect.top;
                int width = flagButton.getWidth();
                int height = flagButton.getHeight();

                Point centrCircle = new Point(xcord + width / 2, ycord + height / 2);
                Point p = new Point((int) event.getX(), (int) event.getY());

                //If touched within the circle of image
                if (distance(centrCircle, p) < (width / 2 - 30)) {
                    final int action = event.getActionMasked();

                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            flagButton.setImageDrawable(eagle3);
                            break;

                        case MotionEvent.ACTION_UP:
                            if (flashisON) {
                                nshoDriten();
                            } else {
                                ndaleDriten();
                            }
                            break;
                    }
                }
                // Returning true consumes every event, including touches outside the circle, so
                // the view keeps receiving the gesture through to ACTION_UP.
                return true;
            }

            public int distance(Point p1, Point p2) {
                // Euclidean distance, truncated to whole pixels.
                return (int) Math.sqrt(Math.pow((p1.x - p2.x), 2) + Math.pow((p1.y - p2.y), 2));
            }
        });

        musicButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (!musicON) {
                    musicButton.setImageDrawable(music2);
                    nshoDriten();
                    // A stopped MediaPlayer must be prepared again before start, so the old one is
                    // released and a new one is created each time.
                    mp.release();
                    mp = MediaPlayer.create(getApplicationContext(), R.raw.kenga);
                    mp.start();
                    musicON = !musicON;
                    // strobe must be true before the thread starts, because the loop ends as soon
                    // as it reads false.
                    strobe = !strobe;
                    musicStrobe();

                } else {
                    musicButton.setImageDrawable(music1);
                    mp.stop();
                    musicON = !musicON;
                    strobe = !strobe;
                    // Interrupting only cuts the thread's current sleep short; it is the cleared
                    // strobe flag that ends the loop.
                    t.interrupt();
                    ndaleDriten();
                }
            }
        });
    }

    public void musicStrobe() {
        // Only if the click's nshoDriten() left the torch marked off, so that a stop's one
        // ndaleDriten() leaves flashisON ready for the next flag tap to turn the torch on.
        if (flashisON) {
            nshoDriten();
        }
        t = new Thread(new Runnable() {

            public void run() {
                while (strobe) {
                    // When the track has finished, this clears musicON and strobe and turns the
                    // torch off, so this pass is the last; it still runs one more on-off flash
                    // below.
                    if (!mp.isPlaying()) {
                        mp.stop();
                        musicON = !musicON;
                        strobe = !strobe;
                        Camera.Parameters p3 = cam.getParameters();
                        p3.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        cam.setParameters(p3);
                        flashisON = !flashisON;
                    }
                    Camera.Parameters p1 = cam.getParameters();
                    p1.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    cam.setParameters(p1);

                    // The interruption is ignored here; the strobe check at the top of the loop
                    // decides when to stop.
                    try {
                        Thread.sleep(strobeTime);
                    } catch (InterruptedException e) {
                    }

                    Camera.Parameters p2 = cam.getParameters();
                    p2.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    cam.setParameters(p2);

                    try {
                        Thread.sleep(strobeTime);
                    } catch (InterruptedException e) {
                    }
                }

            }
        });

        t.start();

    }

    @Override
    protected void onStart() {
        // Between this call and onStop's release, nshoDriten and ndaleDriten reach the hardware;
        // otherwise they change only the image and the flag.
        cam = Camera.open();

        // Paired with the same test in onResume, these toggles restore the torch after onPause and
        // onStop have each flipped the flag: a torch that was on comes back on, and one that was
        // off stays off.
        if (flashisON) {
            ndaleDriten();
        } else {
            nshoDriten();
        }
        super.onStart();
    }

    @Override
    protected void onResume() {
        if (flashisON) {
            nshoDriten();
        } else {
            ndaleDriten();
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        if (t != null) {
            if (t.isAlive()) {
                t.interrupt();
            }
        }
        strobe = false;
        // The strobe thread uses the camera until it sees strobe cleared, so it must end before
        // the camera is released.
        if (t != null) {
            try {
                t.join();
            } catch (InterruptedException e) {
            }
        }
        // After onPause's call, this second flip returns flashisON to its value from before the
        // pause.
        ndaleDriten();
        mp.stop();
        musicON = false;

        if (cam != null) {
            cam.release();
            // Cleared so that later torch calls skip the camera until onStart opens it again.
            cam = null;
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        if (t != null) {
            if (t.isAlive()) {
                t.interrupt();
            }
        }
        // The thread is not joined here, since the camera stays open until onStop.
        strobe = false;
        ndaleDriten();
        mp.stop();
        musicON = false;
        super.onPause();
    }

    /**
     * Lights the torch through TORCH mode and starts the preview, then shows the lit flag image;
     * flashisON flips even when no camera is open.
     */
    private void nshoDriten() {
        if (cam != null) {
            Camera.Parameters p = cam.getParameters();
            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            cam.setParameters(p);
            cam.startPreview();
        }
        flagButton.setImageDrawable(eagle2);

        flashisON = !flashisON;

    }

    /**
     * Sets flash mode OFF and stops the preview, then shows the unlit flag image; the flag flips
     * whether or not a camera is open.
     */
    private void ndaleDriten() {
        if (cam != null) {
            Camera.Parameters p2 = cam.getParameters();
            p2.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            cam.setParameters(p2);
            cam.stopPreview();
        }

        flagButton.setImageDrawable(eagle1);


        flashisON = !flashisON;

    }
}
