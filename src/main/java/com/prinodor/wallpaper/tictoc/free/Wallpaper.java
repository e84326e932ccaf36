/*
 * Runs a live wallpaper that draws a cat clock from stacked bitmaps centred on the surface. The
 * engine reads the look from a private preferences file: hat, body, neck and face bitmaps are
 * decoded when a setting changes, but the background is only flagged and then loaded at the start
 * of the next frame. Frames are drawn on visibility, surface-size and offset callbacks, and by a
 * background thread about every 100 ms while visible. onDestroy must stop that thread before it
 * recycles the bitmaps the thread draws from.
 */
package com.prinodor.wallpaper.tictoc.free;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.Calendar;

public class Wallpaper extends WallpaperService {

    Display display;
    /**
     * Built with no arguments, so it is bound to the Looper of the thread that constructs the
     * service.
     */
    private final Handler mHandler = new Handler();

    boolean checksBattery = false;
    boolean checksSignal = false;
    /**
     * Read only in the engine's onCreate; while false, touch delivery is never turned on and
     * onTouchEvent receives no events.
     */
    boolean usesTouch = false;

    /**
     * Set in onCreate, which runs before onCreateEngine, so each engine's density-based offsets
     * see the real value rather than 1.
     */
    float density = 1;

    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        density = metrics.density;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }

    public class WallpaperEngine extends Engine implements
            SharedPreferences.OnSharedPreferenceChangeListener {

        private float mOffset;
        private float mCenterX;
        private float mCenterY;

        private final Paint mPaint = new Paint();
        /**
         * -1 marks that no touch point is held; ACTION_MOVE resets to it and other actions record
         * the event position.
         */
        private float mTouchX = -1;
        private float mTouchY = -1;

        /**
         * RGB_565 has no alpha and uses 2 bytes per pixel; it is used only for the background,
         * which is drawn first and never needs transparency.
         */
        public final Bitmap.Config FAST_BITMAP_CONFIG = Bitmap.Config.RGB_565;

        Resources res;

        /**
         * Holds a drawable resource id; it stays 0 until the listener matches one of the four
         * background names.
         */
        int backgroundPref = 0;
        int headPref = 0;
        int facePref = 0;
        int neckPref = 0;
        int bodyPref = 0;

        /**
         * Evaluated at engine construction; at density 2.0 this is 80 px, the downward shift for
         * the cat, tail, accessories, clock and hands.
         */
        float yOffset = 40 * density;

        /**
         * Set by the preference listener and cleared by updateBackground, so the background is
         * decoded lazily inside the next drawBackground.
         */
        private boolean preferencesUpdated;
        Bitmap background, cat, eyes, acc1, acc2, acc3, clock, clockhand, tail1,
                tail2, tail, overlay;

        boolean isLandscape = false;
        float textWidth = 0, textHeight = 0;
        int screen_height = 0, screen_width = 0;
        Typeface typeFace;

        private long mStartTime;
        long last = 0;

        Draw draw = new Draw();

        WallpaperEngine() {

            mPaint.setAntiAlias(true);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStyle(Paint.Style.STROKE);

            res = getResources();

            eyes = BitmapFactory.decodeResource(res, R.drawable.eyes);
            clock = BitmapFactory.decodeResource(res, R.drawable.clock);
            clockhand = BitmapFactory.decodeResource(res,
                    R.drawable.clockhand1);
            tail1 = BitmapFactory.decodeResource(res, R.drawable.tail1);
            tail2 = BitmapFactory.decodeResource(res, R.drawable.tail2);
            overlay = BitmapFactory.decodeResource(res, R.drawable.bright);
            tail = tail1;
            // elapsedRealtime keeps counting through deep sleep, so the overlay timer measures the
            // engine's lifetime rather than its awake time.
            mStartTime = SystemClock.elapsedRealtime();

            // If the font asset cannot be loaded the paint keeps its default typeface.
            try {

                typeFace = Typeface.createFromAsset(getAssets(),
                        "fonts/ARIAL.TTF");
                mPaint.setTypeface(typeFace);

            } catch (Exception e) {

            }

            // Same file name that WallpaperSettings gives its preference manager, so edits made on
            // that screen reach this listener.
            preferences = getSharedPreferences("wallpapersettings",
                    MODE_PRIVATE);

            preferences
                    .registerOnSharedPreferenceChangeListener(WallpaperEngine.this);
            // A null key forces a full load of every choice, so cat and background selection are
            // ready before the first frame; it must follow the assignment of res, which every
            // decode uses.
            onSharedPreferenceChanged(preferences, null);

            mPaint.setFakeBoldText(false);
            mPaint.setStrokeWidth(0);
            mPaint.setTextSize(16);

            // Started last so that every field the loop reads is already assigned when drawFrame
            // can first run.
            draw.start();

        }

        /**
         * Renders the drawable at its intrinsic size into a new bitmap of the given config; the
         * drawable must report a positive width and height for createBitmap to accept them.
         */
        public Bitmap loadBitmap(Drawable sprite, Bitmap.Config bitmapConfig) {

            int width = sprite.getIntrinsicWidth();
            int height = sprite.getIntrinsicHeight();
            Bitmap bitmap = Bitmap.createBitmap(width, height, bitmapConfig);
            Canvas canvas = new Canvas(bitmap);
            sprite.setBounds(0, 0, width, height);
            sprite.draw(canvas);

            return bitmap;
        }

        SharedPreferences preferences;

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {

            String myBackgroundPref;
            String myHeadPref;
            String myFacePref;
            String myNeckPref;
            String myBodyPref;

            myBackgroundPref = sharedPreferences.getString("backgroundPref", "Background 1");
            myHeadPref = sharedPreferences.getString("headPref", "1");
            myFacePref = sharedPreferences.getString("facePref", "1");
            myNeckPref = sharedPreferences.getString("neckPref", "1");
            myBodyPref = sharedPreferences.getString("bodyPref", "1");

            // Any value but "None", including the default "1", gets the hat.
            if (!myHeadPref.equalsIgnoreCase("None"))
                acc1 = BitmapFactory.decodeResource(res, R.drawable.hat);
            else
                acc1 = null;

            System.gc();

            // Only "Male Cat" picks the plain cat; the default "1" and every other value pick the
            // lashes version.
            if (myBodyPref.equalsIgnoreCase("Male Cat"))
                cat = BitmapFactory.decodeResource(res, R.drawable.cat);
            else
                cat = BitmapFactory.decodeResource(res, R.drawable.catlashes);

            System.gc();

            // With the default "1" neither name matches, so no neck accessory is drawn.
            if (myNeckPref.equalsIgnoreCase("Chain"))
                acc2 = BitmapFactory.decodeResource(res, R.drawable.chain);
            else if (myNeckPref.equalsIgnoreCase("Bow"))
                acc2 = BitmapFactory.decodeResource(res, R.drawable.necklace);
            else
                acc2 = null;

            System.gc();

            if (myFacePref.equalsIgnoreCase("Whiskers"))
                acc3 = BitmapFactory.decodeResource(res, R.drawable.hair1);
            else if (myFacePref.equalsIgnoreCase("Mustache"))
                acc3 = BitmapFactory.decodeResource(res, R.drawable.hair2);
            else
                acc3 = null;

            System.gc();

            // A value matching none of the four names keeps the previous id, and at startup that
            // is 0.
            if (myBackgroundPref.equalsIgnoreCase("Background 1"))
                backgroundPref = R.drawable.background1;
            else if (myBackgroundPref.equalsIgnoreCase("Background 2"))
                backgroundPref = R.drawable.background2;
            else if (myBackgroundPref.equalsIgnoreCase("Background 3"))
                backgroundPref = R.drawable.background3;
            else if (myBackgroundPref.equalsIgnoreCase("Background 4"))
                backgroundPref = R.drawable.background4;

            preferencesUpdated = true;

        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {

            super.onCreate(surfaceHolder);

            // By default we don't get touch events, so enable them.
            if (usesTouch)
                setTouchEventsEnabled(true);
        }

        public void cleanResources() {

            background.recycle();
            cat.recycle();
            clock.recycle();
            clockhand.recycle();
            eyes.recycle();

            if (acc1 != null)
                acc1.recycle();

            if (acc3 != null)
                acc3.recycle();

            if (acc2 != null)
                acc2.recycle();

            tail1.recycle();
            tail2.recycle();

            System.gc();

        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Unregistered first so that no preference change can replace bitmaps while they are
            // being torn down.
            preferences.unregisterOnSharedPreferenceChangeListener(this);
            // Stops the Draw thread and waits out its frame before the bitmaps are recycled. The
            // flag is needed as well, since lockCanvas may swallow the interrupt.
            mDestroyed = true;
            draw.interrupt();
            try {
                draw.join();
            } catch (InterruptedException e) {

            }
            // Runs only after join returns, so the Draw thread is no longer reading the bitmaps
            // being recycled.
            cleanResources();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Volatile, so the Draw thread sees the change on its next pass and stops or resumes
            // redrawing.
            mVisible = visible;
            if (visible) {
                drawFrame();
            }

        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format,
                                     int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // Every layer is positioned relative to this centre; e.g. a 480x800 surface gives
            // (240, 400).
            mCenterX = width / 2.0f;
            mCenterY = height / 2.0f;

            screen_height = height;
            screen_width = width;

            if (screen_width > screen_height)
                isLandscape = true;
            else
                isLandscape = false;

            try {
                drawFrame();
            } catch (Exception e) {

            }

        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Keeps the Draw thread from locking a canvas on a surface that no longer exists.
            mVisible = false;
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                                     float xOffsetStep, float yOffsetStep, int xPixelOffset,
                                     int yPixelOffset) {
            // Keeps half of the horizontal pixel offset, then redraws at once.
            mOffset = xPixelOffset * .5f;
            drawFrame();
        }

        @Override
        public void onTouchEvent(MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                mTouchX = -1;
                mTouchY = -1;
            } else {
                mTouchX = event.getX();
                mTouchY = event.getY();
            }
            super.onTouchEvent(event);
        }

        public void updateBackground() {

            // Goes through loadBitmap so the background becomes an RGB_565 copy at the drawable's
            // intrinsic size.
            background = loadBitmap(res.getDrawable(backgroundPref),
                    FAST_BITMAP_CONFIG);

            System.gc();

            preferencesUpdated = false;

        }

        /**
         * Written by engine callbacks on one thread and read by the Draw loop on another, hence
         * volatile.
         */
        private volatile boolean mVisible, mDestroyed;

        /**
         * lockCanvas can return null when the surface is not ready, in which case nothing is
         * drawn; if drawing throws, the finally block still posts the locked canvas before the
         * method returns.
         */
        void drawFrame() {

            final SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try {
                c = holder.lockCanvas();
                if (c != null) {
                    // Draw background
                    drawBackground(c);
                }
            } catch (Exception e) {
                return;
            } finally {
                if (c != null) {
                    holder.unlockCanvasAndPost(c);
                }
            }

        }

        void drawBackground(Canvas c) {

            if (preferencesUpdated) {
                updateBackground();
            }

            long now = SystemClock.elapsedRealtime();
            long elapsed = now - last;

            if (last == 0)
                elapsed = 0;

            cal = Calendar.getInstance();

            float minute = cal.get(Calendar.MINUTE);
            float hour = cal.get(Calendar.HOUR_OF_DAY);

            // The minute angle uses minutes only and the hour angle uses the 24-hour value. At
            // 15:30 this gives 30/60*360 = 180 degrees and 15/12*360 = 450 degrees, which points
            // the same way as 90, so the hour hand jumps once per hour.
            float minuteAngle = minute / 60;
            float hourAngle = hour / 12;
            float eyeOffset;

            // The state flips every second: even seconds show tail1 with the eyes 10 dp left, odd
            // seconds tail2 with them 10 dp right. At about 100 ms per frame, roughly ten frames
            // share each state.
            if(cal.get(Calendar.SECOND)%2 == 0)
            {
                tail = tail1;
                eyeOffset = -10*density;
            }
            else
            {
                tail = tail2;
                eyeOffset = 10*density;
            }

            minuteAngle *= 360;
            hourAngle *= 360;

            Matrix hourMatrix = new Matrix();
            Matrix minuteMatrix = new Matrix();

            // Pivots about the hand bitmap's own centre, so the hand art is expected to point to
            // 12 when unrotated.
            hourMatrix.postRotate(hourAngle, clockhand.getWidth() / 2,
                    clockhand.getHeight() / 2);

            minuteMatrix.postRotate(minuteAngle, clockhand.getWidth() / 2,
                    clockhand.getHeight() / 2);

            // createBitmap with a rotation returns a bitmap whose bounds enclose the rotated
            // image, so its size changes with the angle; two new bitmaps are made every frame.
            Bitmap rotatedHour = Bitmap.createBitmap(clockhand,

            0, 0, clockhand.getWidth(), clockhand.getHeight(),
                    hourMatrix, true);

            Bitmap rotatedMinute = Bitmap
                    .createBitmap(clockhand, 0, 0,
                            clockhand.getWidth(), clockhand.getHeight(),
                            minuteMatrix, true);

            // Layers are painted back to front: background, tail, cat, hat, neck, face, clock,
            // hour hand, minute hand, eyes, then overlay. All but the hands and overlay share the
            // background's left edge.
            c.drawBitmap(background, mCenterX - background.getWidth() / 2,
                    mCenterY - background.getHeight() / 2, mPaint);

            c.drawBitmap(tail, mCenterX - background.getWidth() / 2, mCenterY
                    + yOffset, mPaint);

            c.drawBitmap(cat, mCenterX - background.getWidth() / 2, mCenterY
                    - background.getHeight() / 2 + yOffset, mPaint);

            if (acc1 != null)
                c.drawBitmap(acc1, mCenterX - background.getWidth() / 2,
                        mCenterY - background.getHeight() / 2 + yOffset, mPaint);

            if (acc2 != null)
                c.drawBitmap(acc2, mCenterX - background.getWidth() / 2,
                        mCenterY - background.getHeight() / 2 + yOffset, mPaint);

            if (acc3 != null)
                c.drawBitmap(acc3, mCenterX - background.getWidth() / 2,
                        mCenterY - background.getHeight() / 2 + yOffset, mPaint);

            c.drawBitmap(clock, mCenterX - background.getWidth() / 2, mCenterY
                    - background.getHeight() / 2 + yOffset, mPaint);

            // Centred on the rotated bitmap's own size, which varies with angle, so the pivot
            // stays 30 dp plus yOffset below the surface centre.
            c.drawBitmap(rotatedHour, mCenterX - rotatedHour.getWidth() / 2,
                    mCenterY - rotatedHour.getHeight() / 2 + 30 * density
                            + yOffset, mPaint);

            c.drawBitmap(rotatedMinute,
                    mCenterX - rotatedMinute.getWidth() / 2, mCenterY
                    - rotatedMinute.getHeight() / 2 + 30 * density
                    + yOffset, mPaint);

            c.drawBitmap(eyes, mCenterX - background.getWidth() / 2 + eyeOffset, mCenterY
                    - background.getHeight() / 2 + yOffset, mPaint);

            // Brightness overlay after two hours of running
            if (now - mStartTime > 2 * 60 * 60 * 1000)
                c.drawBitmap(overlay, mCenterX - overlay.getWidth() / 2,
                        mCenterY - overlay.getHeight() / 2, mPaint);

            last = now;

        }

        /**
         * Redraws about every 100 ms while the wallpaper is visible, until onDestroy ends the
         * loop.
         */
        public class Draw extends Thread {

            public void run() {

                // mDestroyed is checked once per pass, and an interrupt from onDestroy only cuts
                // the current sleep short.
                while (!mDestroyed) {

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {

                    }

                    // While hidden the loop keeps waking every 100 ms but draws nothing.
                    if (mVisible)
                        drawFrame();

                }

            }

        }

        /**
         * Replaced by a fresh Calendar at the start of every frame.
         */
        Calendar cal;
    }
}
