/*
 * Shows a small movable overlay window with the current GPS speed drawn as three digit images, and
 * keeps the trip, odometer, average and top-speed totals. createAndAttachView restores the saved
 * values from shared preferences, inflates the layout, decodes the digit bitmaps, picks the unit
 * factor and starts a LocationTracker thread. setLocationValues adds up distances and stores the
 * speed to show; onReceiveData draws it, and past the warning speed it tints the digits and may
 * play a sound. The GPS status methods swap the digits for an error pattern and recolour the
 * title, and onClose writes the window geometry and totals back to preferences and interrupts the
 * thread.
 */
package org.belriro.android.digihud;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import overlay.NavUtils;
import overlayflags.LayoutFlags;
import overlayui.OverlayView;

import java.util.ArrayList;
import java.util.List;

public class FloatingWindow extends NavUtils {

    /**
     * Set by onGpsDisabled and cleared by onGpsEnabled or by updateGpsStatus when satellites are
     * reported; while true, onReceiveData draws the error digits instead of the speed.
     */
    private boolean gpsDisabled = false;
    // runnable that periodically updates the speed in the window
    private Runnable clockRunnable;
    // thread running the clock runnable
    private Thread clockThread = null;
    // when true, distance and speed updates are paused
    private boolean paused = false;
    // the speed to display, in the selected unit
    private float speedValue = 0;
    // time of the last location update
    private long latestTime;
    // the starting time
    private long firstRunDateTime;
    // the total distance covered in metres
    private float runningDistance;
    // the total time between updates while moving
    private float runningMillis;
    private int tripID = 1;
    // the last location
    private Location lastLocation;
    // the cumulative distance of the odometer
    private float odometerReading;
    // the maximum speed attained during a trip
    private float vMax;
    // the current speed
    private float currentSpeed;
    // the maximum speed attained for all time
    private float allTimeVMax;
    // the cumulative distance of the trip
    private float tripDistance;
    private float averageSpeed = 0;

    /**
     * Multiplier from metres per second to the display unit, chosen in createAndAttachView from
     * speedUnit; it also scales warningSpeed and the 0.75 moving threshold.
     */
    private float speedFactor;

    /**
     * Holds a string resource id (mph, kts or kph) read from preferences, used only to choose
     * speedFactor.
     */
    private int speedUnit;

    /**
     * Normal tint of the digit images; the warning colour is picked so that it differs from this
     * one.
     */
    private int filterColour = Color.CYAN;

    private boolean speedWarningEnabled;

    /**
     * Stored in metres per second and converted with speedFactor each time it is compared.
     */
    private float warningSpeed;

    /**
     * Digit image slots, left to right, found in createAndAttachView; they are null until that has
     * run.
     */
    private ImageView hundredsView;
    private ImageView tensView;
    private ImageView onesView;

    private boolean speedWarningPlaySound = true;

    /**
     * Starts at construction time, so the first warning sound waits at least 4.5 seconds after the
     * object is created.
     */
    private long lastSoundTime = System.currentTimeMillis();

    /**
     * Counts warning sounds in the current over-limit stretch; it limits them to three and goes
     * back to 0 once the speed drops below the limit.
     */
    private int soundPlayCount = 0;

    /**
     * Decoded once in createAndAttachView and reused on every redraw, so no bitmap is decoded per
     * update.
     */
    private Bitmap zeroBitmap;
    private Bitmap oneBitmap;
    private Bitmap twoBitmap;
    private Bitmap threeBitmap;
    private Bitmap fourBitmap;
    private Bitmap fiveBitmap;
    private Bitmap sixBitmap;
    private Bitmap sevenBitmap;
    private Bitmap eightBitmap;
    private Bitmap nineBitmap;
    private Bitmap blankBitmap;
    private Bitmap gBitmap;
    private Bitmap pBitmap;

    // distances
    private float tripDistance2;
    private float tripDistance3;

    /**
     * Pulls the overlay back onto the screen after a configuration change, such as a rotation, and
     * keeps its aspect ratio. Any failure, including no overlay view yet, is logged and the window
     * is left as it was.
     */
    private void checkWithinScreenBounds() {

        try {
            OverlayView floatingView = getOverlayView();

            if (floatingView != null) {
                WindowManager.LayoutParams floatParams = floatingView.getLayoutParams();
                Display display;
                // From API 30 the display is the window's own (a Service has none); older releases
                // use the WindowManager default display.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    display = floatingView.getDisplay();
                } else {
                    display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                }

                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                int screenWidth = metrics.widthPixels;
                int screenHeight = metrics.heightPixels;
                int windowWidth = floatingView.getLayoutParams().width;
                int windowHeight = floatingView.getLayoutParams().height;
                int windowX = floatingView.getLayoutParams().x;
                int windowY = floatingView.getLayoutParams().y;
                // The ratio is taken before any edit, so the aspect step below uses the original
                // shape; a 300 by 200 window gives 1.5.
                float windowAspectRatio = (float) floatingView.getLayoutParams().width / floatingView.getLayoutParams().height;

                //Left
                if (windowX + windowWidth <= 0) {
                    floatParams.x = 0;
                    floatParams.y = windowY;
                    floatingView.setLayoutParams(floatParams);
                }
                //Top
                if (windowY + windowHeight <= 0) {
                    floatParams.x = windowX;
                    floatParams.y = 0;
                    floatingView.setLayoutParams(floatParams);
                }
                //Right
                if (windowX >= screenWidth) {
                    floatParams.x = screenWidth - windowWidth;
                    floatParams.y = windowY;
                    floatingView.setLayoutParams(floatParams);
                }
                //Bottom
                if (windowY >= screenHeight) {
                    floatParams.x = windowX;
                    floatParams.y = screenHeight - windowHeight;
                    floatingView.setLayoutParams(floatParams);
                }

                // Keeps width over height equal to the ratio captured above. The height is derived
                // from the width first, and the width is derived from the height only if that
                // height would not fit on the screen.
                if ((floatingView.flags & LayoutFlags.KEEP_ASPECT_RATIO) == LayoutFlags.KEEP_ASPECT_RATIO) {

                    int newWidth = (int) (floatParams.height * windowAspectRatio);
                    int newHeight = (int) (floatParams.width / windowAspectRatio);

                    //if the height will fit on the screen
                    if (newHeight <= screenHeight) {
                        floatParams.height = newHeight;
                    } else {
                        floatParams.width = newWidth;
                    }
                }

                // Reads the final position back from the view and commits it through the view's
                // editor, so the clamped place is the one that stays in effect.
                windowX = floatingView.getLayoutParams().x;
                windowY = floatingView.getLayoutParams().y;
                floatingView.edit().setPosition(windowX, windowY).commit();
            }
        } catch (Exception e) {
            Log.e("DigiHUD", "checkWithinScreenBounds Error: " + e.getMessage());
        }
    }

    /**
     * Loads the saved totals and settings; a missing key falls back to its default, and an error
     * is logged, leaving the fields at whatever they held before.
     */
    private void restorePreferences() {

        try {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            odometerReading = sharedPreferences.getFloat("mOdometerReading", 0);
            // The default is the mph resource id itself, so a fresh install shows miles per hour.
            speedUnit = sharedPreferences.getInt("mSpeedUnit", R.string.mph);
            // The default is in metres per second; 31.29 times the mph factor 2.2369 is about
            // 69.99, which onReceiveData truncates to a 69 mph limit.
            warningSpeed = sharedPreferences.getFloat("mWarningSpeed", 31.29f);
            speedWarningEnabled = sharedPreferences.getBoolean("mSpeedWarningEnabled", false);
            filterColour = sharedPreferences.getInt("mFilterColour", filterColour);
            allTimeVMax = sharedPreferences.getFloat("mAllTimeVMax", 0);
            tripDistance = sharedPreferences.getFloat("mTripDistance", 0);
            tripDistance2 = sharedPreferences.getFloat("mTripDistance2", 0);
            tripDistance3 = sharedPreferences.getFloat("mTripDistance3", 0);
            tripID = sharedPreferences.getInt("mTripID", tripID);
            runningDistance = sharedPreferences.getFloat("mRunningDistance", 0);
            currentSpeed = sharedPreferences.getFloat("mCurrentSpeed", 0);
            vMax = sharedPreferences.getFloat("mVMax", 0);
            runningMillis = sharedPreferences.getFloat("mRunningMillis", 0);
            averageSpeed = sharedPreferences.getFloat("mAverageSpeed", 0);
            // Without a saved time this defaults to now, so the first runningMillis step counts
            // from when the window started.
            latestTime = sharedPreferences.getLong("mLatestTime", System.currentTimeMillis());
            paused = sharedPreferences.getBoolean("mPaused", false);
            firstRunDateTime = sharedPreferences.getLong("mFirstRunDateTime", System.currentTimeMillis());
            speedWarningPlaySound = sharedPreferences.getBoolean("mSpeedWarningPlaySound", speedWarningPlaySound);

        } catch (Exception e) {
            Log.e("DigiHUD", "Floating window Restore Preferences error: " + e.getMessage());
        }
    }

    /**
     * Writes the window geometry and the running totals; apply() saves in the background without
     * blocking the caller.
     */
    private void savePreferences(OverlayLayoutParams windowParams) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt("floatWidth", windowParams.width);
        editor.putInt("floatHeight", windowParams.height);
        editor.putInt("floatX", windowParams.x);
        editor.putInt("floatY", windowParams.y);
        editor.putFloat("mOdometerReading", odometerReading);
        // The all-time record is stored as the larger of the trip maximum and the earlier record,
        // so it only ever grows.
        editor.putFloat("mAllTimeVMax", Math.max(vMax, allTimeVMax));
        editor.putFloat("mVMax", vMax);
        editor.putFloat("mTripDistance", tripDistance);
        editor.putFloat("mTripDistance2", tripDistance2);
        editor.putFloat("mTripDistance3", tripDistance3);
        editor.putFloat("mRunningDistance", runningDistance);
        editor.putFloat("mRunningMillis", runningMillis);
        editor.putFloat("mAverageSpeed", averageSpeed);
        editor.putLong("mLatestTime", latestTime);
        editor.putFloat("mCurrentSpeed", currentSpeed);
        editor.putLong("mFirstRunDateTime", firstRunDateTime);
        editor.putBoolean("mPaused", paused);
        editor.apply();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        checkWithinScreenBounds();

    }


    /**
     * Switches from the overlay to the full app screen; any failure here is swallowed, and the
     * overlay may already be closed by then.
     */
    private void openDigiHUD(){

        try {

            // The overlay windows of this class are closed before the activity starts, so the two
            // are not both on screen.
            closeAll(this, FloatingWindow.class);

            Intent intent = new Intent(this, DigiHUDActivity.class);
            // This flag is needed when an activity is started from a context that is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
 catch (Exception e) {
    }
    }


    private void setWindowTitleText(String windowTitleText){
        try{
            ((TextView)getOverlayView().findViewById(R.id.title)).setText(windowTitleText);
        }catch(Exception e){Log.e("DigiHUD", "setWindowTitleText: " + e.getMessage());}
    }


    @Override
    public int getLargeIconResource() {
        return R.drawable.ic_launcher;
    }


    @Override
    public int getFlags(int windowID) {
        // Sets window behaviour: decorated, movable, kept within edge limits, resizable with a
        // fixed aspect ratio, brought to front when used, and hideable.
        return LayoutFlags.DECORATION | LayoutFlags.MOVABLE | LayoutFlags.EDGE_LIMITS | LayoutFlags.RESIZABLE | LayoutFlags.KEEP_ASPECT_RATIO | LayoutFlags.BRING_TO_FRONT | LayoutFlags.HIDEABLE;
    }


    /**
     * Builds the starting geometry from saved preferences and falls back to density-scaled
     * defaults; position is clamped with the same whole-window-off-screen rules as
     * checkWithinScreenBounds.
     */
    @Override
    public OverlayLayoutParams getParams(int windowID, OverlayView window) {

            float density = getResources().getDisplayMetrics().density;

        // At density 2 the default is 300 by 200 pixels.
        int defaultWidth = (int) (150 * density);
        int defaultHeight = (int) (100 * density);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        int windowWidth = sp.getInt("floatWidth", defaultWidth);
        int windowHeight = sp.getInt("floatHeight", defaultHeight);
        // With no saved position, the window starts offset by its own default size, for example at
        // (300, 200) on a density 2 screen.
        int windowX = sp.getInt("floatX", defaultWidth);
        int windowY = sp.getInt("floatY", defaultHeight);

        //Left
        if (windowX + windowWidth <= 0) {
            windowX = 0;
        }
        //Top
        if (windowY + windowHeight <= 0) {
            windowY = 0;
        }
        //Right
        if (windowX >= getResources().getDisplayMetrics().widthPixels) {
            windowX = getResources().getDisplayMetrics().widthPixels - windowWidth;
        }
        //Bottom
        if (windowY >= getResources().getDisplayMetrics().heightPixels) {
            windowY = getResources().getDisplayMetrics().heightPixels - windowHeight;
        }

        // The last two values are 120 by 80 dp scaled to pixels, for example 240 by 160 at density
        // 2.
        return new OverlayLayoutParams(windowID,
                windowWidth,
                windowHeight,
                windowX,
                windowY,
                (int) (density * 120),
                (int) (density * 80)
        );
    }


    @Override
    public String getPersistentNotificationTitle() {
            return getAppName() + " " + getString(R.string.FW_Running);
    }


    @Override
    public String getPersistentNotificationMessage() {
        return "";
    }


    @Override
    public String getAppName() {
        return getString(R.string.app_name);
    }


    @Override
    public int getSmallIcon() {
        return R.drawable.ic_bw_logo_sil;
    }


    @Override
    public void onReceiveData(int windowID, Bundle data, Class<? extends NavUtils> dataFrom) {

        if (!gpsDisabled) {
                if (!paused) {
                    setWindowTitleText(getResources().getString(R.string.app_name)
                            + " "
                            + getResources().getString(R.string.FW_Running));
                } else {
                    setWindowTitleText(getResources().getString(R.string.app_name)
                            + " "
                            + getResources().getString(R.string.FW_Paused));
                }
        } else {
            showGpsErrorDigits();
            return;
        }

        try {
                int[] digits = new int[3];
                // Splits the speed into decimal digits. 123.7 gives 1, 2, 3; 57.9 gives 0, 5, 7;
                // 7.4 gives 0, 0, 7.
                if (speedValue >= 100) {
                    // if speedValue is >= 100
                    digits[0] = (int) (speedValue / 100);
                    digits[1] = (int) ((speedValue - digits[0] * 100) / 10);
                } else {
                    digits[0] = 0;
                    digits[1] = (int) (speedValue / 10);
                }

                // The float remainder truncates to the ones digit, for example 123.7 % 10 = 3.7,
                // which becomes 3.
                digits[2] = (int) (speedValue % 10);

                switch (digits[0]) {
                    case 1:
                        hundredsView.setImageBitmap(oneBitmap);
                        break;
                    case 2:
                        hundredsView.setImageBitmap(twoBitmap);
                        break;
                    case 3:
                        hundredsView.setImageBitmap(threeBitmap);
                        break;
                    case 4:
                        hundredsView.setImageBitmap(fourBitmap);
                        break;
                    case 5:
                        hundredsView.setImageBitmap(fiveBitmap);

                        break;
                    case 6:
                        hundredsView.setImageBitmap(sixBitmap);

                        break;
                    case 7:
                        hundredsView.setImageBitmap(sevenBitmap);

                        break;
                    case 8:
                        hundredsView.setImageBitmap(eightBitmap);

                        break;
                    case 9:
                        hundredsView.setImageBitmap(nineBitmap);
                        break;
                    default:
                        // A zero hundreds digit shows blank rather than 0. A speed of 1000 or more
                        // gives a value of 10 or more, which also falls here.
                        hundredsView.setImageBitmap(blankBitmap);
                }

                switch (digits[1]) {
                    case 1:
                        tensView.setImageBitmap(oneBitmap);
                        break;
                    case 2:
                        tensView.setImageBitmap(twoBitmap);
                        break;
                    case 3:
                        tensView.setImageBitmap(threeBitmap);
                        break;
                    case 4:
                        tensView.setImageBitmap(fourBitmap);
                        break;
                    case 5:
                        tensView.setImageBitmap(fiveBitmap);
                        break;
                    case 6:
                        tensView.setImageBitmap(sixBitmap);
                        break;
                    case 7:
                        tensView.setImageBitmap(sevenBitmap);
                        break;
                    case 8:
                        tensView.setImageBitmap(eightBitmap);
                        break;
                    case 9:
                        tensView.setImageBitmap(nineBitmap);
                        break;
                    default:
                        // A zero tens digit shows 0 only when a hundreds digit precedes it (105
                        // reads 1 0 5); otherwise it is blank, so 7 reads as a single digit.
                        if (speedValue >= 100) {
                            tensView.setImageBitmap(zeroBitmap);
                        } else {
                            tensView.setImageBitmap(blankBitmap);
                        }
                }

                switch (digits[2]) {
                    case 1:
                        onesView.setImageBitmap(oneBitmap);
                        break;
                    case 2:
                        onesView.setImageBitmap(twoBitmap);
                        break;
                    case 3:
                        onesView.setImageBitmap(threeBitmap);
                        break;
                    case 4:
                        onesView.setImageBitmap(fourBitmap);
                        break;
                    case 5:
                        onesView.setImageBitmap(fiveBitmap);
                        break;
                    case 6:
                        onesView.setImageBitmap(sixBitmap);
                        break;
                    case 7:
                        onesView.setImageBitmap(sevenBitmap);
                        break;
                    case 8:
                        onesView.setImageBitmap(eightBitmap);
                        break;
                    case 9:
                        onesView.setImageBitmap(nineBitmap);
                        break;
                    // The ones place always shows a digit, so a standing start reads as 0.
                    default:
                        onesView.setImageBitmap(zeroBitmap);
                }

            // if the speed warning is switched on and we have crossed the limit
            int unitWarningSpeed = (int) (warningSpeed * speedFactor);

                if (speedWarningEnabled && (int)speedValue >= unitWarningSpeed) {

                    int warningColour;

                    // if the selected colour for the HUD windows is red, then select orange as the warning colour
                    if (filterColour == Color.RED) {

                        warningColour = Color.rgb(255, 168, 0);

                    } else {

                        warningColour = Color.RED;

                    }

                    hundredsView.setColorFilter(warningColour);
                    tensView.setColorFilter(warningColour);
                    onesView.setColorFilter(warningColour);

                    // Sounds only while not paused, at least 4.5 seconds apart, and while fewer
                    // than three have played in this over-limit stretch; the outer <= 3 lets the
                    // count reach 3, which the inner test then blocks.
                    if (speedWarningPlaySound && !paused && (System.currentTimeMillis() >= lastSoundTime + 4500) && soundPlayCount <= 3) {
                        if(soundPlayCount < 3) {

                                lastSoundTime = System.currentTimeMillis();
                                soundPlayCount++;

                                try {
                                    MediaPlayer mediaPlayer = new MediaPlayer();
                                    Uri soundUri = Uri.parse("android.resource://org.belriro.android.digihud/2131623936");
                                    mediaPlayer.setDataSource(getApplicationContext(), soundUri);
                                    // The player starts once async preparation finishes and
                                    // releases itself when playback completes, so no reference is
                                    // kept here.
                                    mediaPlayer.setOnPreparedListener(MediaPlayer::start);
                                    mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                                    mediaPlayer.prepareAsync();
                                } catch (Exception ex) {
                                    Log.e("DigiHUD", "MediaPlayer error: " + ex.getMessage());
                                }

                        }
                    }


                } else{
                    hundredsView.setColorFilter(filterColour);
                    tensView.setColorFilter(filterColour);
                    onesView.setColorFilter(filterColour);

                    // Dropping below the limit re-arms the three-sound budget for the next time
                    // the limit is crossed.
                    if(speedWarningPlaySound){
                        soundPlayCount = 0;
                    }
                }

            // After each draw the speed is cleared, so unless setLocationValues supplies a new
            // value before the next redraw, the display shows 0.
            speedValue = 0;
        } catch (Exception e) {
            Log.e("DigiHUD", "Floating Window Error: " + e.getMessage());
        }

    }


    @Override
    public Bitmap getLargeIcon() {
        return BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
    }


    @Override
    @SuppressLint("NonConstantResourceId")
    public void createAndAttachView(FrameLayout layoutFrame) {
        // Must run first: speedUnit and filterColour, both used below, come from preferences.
        restorePreferences();

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.floatingwindow, layoutFrame, true);


        hundredsView = view.findViewById(R.id.imageHundred);
        tensView = view.findViewById(R.id.imageTen);
        onesView = view.findViewById(R.id.imageOne);

        // set filter colour
        hundredsView.setColorFilter(filterColour);
        tensView.setColorFilter(filterColour);
        onesView.setColorFilter(filterColour);

        // The p and g images are used only by showGpsErrorDigits.
        zeroBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.a_zero);
        oneBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.a_one);
        twoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.a_two);
        threeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.a_three);
        fourBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.a_four);
        fiveBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.a_five);
        sixBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.a_six);
        sevenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.a_seven);
        eightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.a_eight);
        nineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.a_nine);
        blankBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.a_blank);
        pBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.a_p);
        gBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.a_g);

        // any unit other than kph or knots uses the mph factor
        switch(speedUnit) {
            default : {
                speedFactor = 2.2369f;
                break;
            }
            case R.string.kts : {
                speedFactor = 1.9438444f;
                break;
            }
            case R.string.kph : {
                speedFactor = 3.6f;
                break;
            }
        }


        // start the timer thread
        try {
                // start the clock runnable if it has not been created yet
                    if (clockRunnable == null) {
                        clockRunnable = new LocationTracker(this);
                        clockThread = new Thread(clockRunnable);
                        if (!clockThread.isAlive()) {
                            clockThread.start();
                        }
                    }

            } catch (Exception e) {
                Log.e("DigiHUD", "Floating window, Start Clock error." + e.getMessage());
            }

    }


    @Override
    public Intent getHiddenNotificationIntent() {
            return getWindowIntent(this, getClass());
    }


    @Override
    public String getHiddenNotificationMessage() {
        return getString(R.string.FW_ClickToRestore);
    }


    @Override
    public int getHiddenIcon() {
        return android.R.drawable.ic_menu_info_details;
    }


    @Override
    public String getHiddenNotificationTitle() {
        return getAppName() + " " + getString(R.string.FW_Hidden);
    }


    @Override
    public Animation getShowAnimation() {
        // Fades in only when the window is already shown; otherwise the parent class picks the
        // animation.
        if (isWindowShown()) {
            return AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        }
        return super.getShowAnimation();
    }


    @Override
    public Animation getHideAnimation() {
        return AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
    }


    @Override
    public Intent getPersistentNotificationIntent() {
        return getWindowIntent(this, getClass());
    }


    /**
     * Saves geometry and totals first, then stops the thread. Any error, such as a null thread if
     * the attach failed, is logged and does not block the close.
     */
    @Override
    public boolean onClose(OverlayView window) {
        try {
            savePreferences(window.getLayoutParams());
            // Fields are cleared only when the thread is still running, which lets
            // createAndAttachView start a fresh one later.
            if (clockThread.isAlive()) {
                clockThread.interrupt();
                clockRunnable = null;
                clockThread = null;
            }
        } catch (Exception e) {
            Log.e("DigiHUD", "Floating window onClose error: " + e);
        }

        return false;
    }

    @Override
    public String getWindowTitle() {
            return getAppName();
    }


    @Override
    public List<DropDownItem> getDropDownItems(int windowID) {
        final List<DropDownItem> arr = new ArrayList<>();
        arr.add(new DropDownItem(android.R.drawable.ic_menu_view, getString(R.string.FW_OpenDigiHUD), this::openDigiHUD)
        );
        if (paused) {
            arr.add(new DropDownItem(android.R.drawable.ic_media_play, getString(R.string.pauseResume), this::resumeUpdates));
        } else {
            arr.add(new DropDownItem(android.R.drawable.ic_media_pause, getString(R.string.pausePause), this::pauseUpdates));
        }
        return arr;
    }

    private void resumeUpdates() {
        paused = false;
    }


    private void pauseUpdates() {
        paused = true;
    }

    public void showGpsDisabledAlert() {
        try {
            Intent intent = new Intent(this, FloatingWindowAlertDialogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        } catch (Exception e) {
            Log.e("DigiHUD", "createGpsDisabledAlert: " + e);
        }
    }


    /**
     * Besides drawing the error digits now, setting the flag makes every later onReceiveData keep
     * drawing them until GPS comes back. The title changes only while not paused.
     */
    public void onGpsDisabled() {
        gpsDisabled = true;
        showGpsErrorDigits();
        showGpsDisabledAlert();
        if (!paused) {
            setWindowTitleText(getResources().getString(R.string.gpsDisabled));
        }
    }

    /**
     * Clears the flag so the next onReceiveData draws the speed again; the title changes only
     * while not paused.
     */
    public void onGpsEnabled(){
        gpsDisabled = false;
        if (!paused) {
            setWindowTitleText(getResources().getString(R.string.gpsEnabled));
        }
    }

    /**
     * Draws the g, p and five images in red regardless of filterColour; the next normal redraw
     * restores the usual tint.
     */
    public void showGpsErrorDigits() {
        try {
            hundredsView.setImageBitmap(gBitmap);
            tensView.setImageBitmap(pBitmap);
            onesView.setImageBitmap(fiveBitmap);

            // set filter colour to default red
            hundredsView.setColorFilter(Color.RED);
            tensView.setColorFilter(Color.RED);
            onesView.setColorFilter(Color.RED);

        } catch (Exception e) {
            Log.e("DigiHUD", "setGPSErrorDigits Error: " + e.getMessage());
        }
    }

    /**
     * @param location - location object with new latitude and longitude values
     */
    public void setLocationValues(Location location) {
        // Takes one location fix, adds distances and moving time to the totals, and sets the speed
        // that the next onReceiveData draws.
        try {
            float currentDistance;
            // The first fix has nothing to measure from, so it only records the location and its
            // time.
            if (lastLocation != null) {

                // While paused nothing accumulates and currentSpeed keeps its last value, though
                // speedValue below is still set from it.
                if (!(paused)) {
                    currentDistance = lastLocation.distanceTo(location);
                    currentSpeed = location.hasSpeed() ? location.getSpeed() : 0;

                    // Distance counts toward the trip totals only when the shown speed is above
                    // 0.75 units. In mph, 0.3 m/s gives 0.67, so that step is left out of the
                    // trips but still added to the odometer.
                    if (currentSpeed * speedFactor > 0.75f) {
                        tripDistance += currentDistance;
                        tripDistance2 += currentDistance;
                        tripDistance3 += currentDistance;
                        runningDistance += currentDistance;
                        // Adds the gap between fix timestamps, for example fixes at 10000 and
                        // 11000 ms add 1000.
                        runningMillis += location.getTime() - latestTime;
                        if (currentSpeed > vMax) {
                            vMax = currentSpeed;
                        }
                    }

                    // calculate average speed
                    averageSpeed = runningDistance / (runningMillis / 1000f);
                    // The average is in metres per second, for example 1500 m over 120000 ms is
                    // 12.5 m/s, and it is capped at the trip maximum.
                    if (averageSpeed > vMax) {
                        averageSpeed = vMax;
                    }

                    // The odometer takes every unpaused step, including ones below the moving
                    // threshold.
                    odometerReading += currentDistance;
                }
                // Stored in display units for onReceiveData, which truncates it to whole digits.
                speedValue = currentSpeed * speedFactor;

            }
                lastLocation = location;

            // Updated even while paused, so the time spent paused is not added to runningMillis
            // after resuming.
            latestTime = location.getTime();
        } catch (Exception e) {
            Log.e("DigiHUD", "setLocationValues: " + e.getMessage());
        }

    }


    /**
     * Colours the title by signal strength (average C/N0 in dB-Hz): 35 or more green, over 30
     * light green, over 20 yellow, over 16 orange, otherwise red. A satellite count of 0 leaves
     * both the colour and gpsDisabled unchanged.
     */
    public void updateGpsStatus(float signalStrength, int satCount) {

        int signalColour;

        try {
            TextView view = getOverlayView().findViewById(R.id.title);
            if (view != null) {

                // With no satellites reported, neither the colour nor the GPS flag changes, so an
                // earlier disabled state stays in place.
                if (satCount > 0) {

                    // satellites are reported, so GPS is treated as enabled
                    gpsDisabled = false;

                    if (signalStrength >= 35) {
                        signalColour = Color.rgb(0, 255, 0);
                        // bright green
                    } else if (signalStrength > 30) {
                        signalColour = Color.rgb(210, 255, 0);
                        // light green
                    } else if (signalStrength > 20) {
                        signalColour = Color.rgb(255, 255, 0);
                        // yellow
                    } else if (signalStrength > 16) {
                        signalColour = Color.rgb(255, 132, 0);
                        // orange
                    } else {
                        signalColour = Color.rgb(255, 0, 0);
                        // red
                    }

                    view.setTextColor(signalColour);
                }
            }
        } catch (Exception e) {
            Log.e("DigiHUD", "updateGPSStatus Error: " + e.getMessage());
        }
    }

}
