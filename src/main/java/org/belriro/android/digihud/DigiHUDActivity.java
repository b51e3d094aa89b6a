package org.belriro.android.digihud;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.location.LocationCompat;
import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

/**
 * The main Activity of the application.
 * <p>
 * The Activity is responsible for loading preferences and initialising the views, processing
 * GPS updates, hosting menus, dialogs and other UI elements.
 * </p>
 */
public class DigiHUDActivity extends swipe.SwipeActivity {

    private static final String LOGTAG = "DigiHUD";
    /**
     * Public and static, so it can be read without an instance. It is changed by the colour menus
     * and saved as mFilterColour.
     */
    public static int filterColour = Color.CYAN;

    // Shared bitmaps
    private static Bitmap satActiveBitmap, satInactiveBitmap, satMockBitmap;
    private static Bitmap mphBitmap, kmhBitmap, ktsBitmap;
    private static Bitmap avgLabelBitmap, maxLabelBitmap, tripBitmap, trip2Bitmap, trip3Bitmap;
    private static Bitmap blankDigitBitmap, zeroDigitBitmap, oneDigitBitmap, twoDigitBitmap, threeDigitBitmap,
            fourDigitBitmap, fiveDigitBitmap, sixDigitBitmap, sevenDigitBitmap, eightDigitBitmap, nineDigitBitmap;
    // Digits scaled for the clock
    private static Bitmap scaledZeroBitmap, scaledOneBitmap, scaledTwoBitmap, scaledThreeBitmap, scaledFourBitmap,
            scaledFiveBitmap, scaledSixBitmap, scaledSevenBitmap, scaledEightBitmap, scaledNineBitmap;
    private static Bitmap decimalActiveBitmap, gActiveBitmap, pActiveBitmap;
    private static boolean showPauseReset, showClock, showTrip, showCompass, showMax, showAveEnabled;
    /**
     * Trip totals in metres, divided by distanceFactor for display.
     */
    private static float tripDistance, tripDistance2, tripDistance3;
    /**
     * 1, 2 or 3: which trip total is shown and reset.
     */
    private static int tripId = 1;
    /**
     * Speeds in metres per second as Location.getSpeed gives them, multiplied by speedFactor for
     * display.
     */
    private static float currentSpeed, averageSpeed, maxSpeed;
    private static float bearing;
    public static String batteryBarIconSetting;
    public static boolean hudMode;
    public static float density;
    final Handler handler; // Handler used while processing UI
    private final Runnable hideUiRunnable;
    ActivityResultLauncher<Intent> settingsLauncher;
    public String satelliteIconSetting;
    private boolean paused = false;
    private boolean liteMode = false; // Are we displaying in lite mode?
    private boolean gpsError = false; // Is there a problem with the GPS?
    // Colour values
    private int redColour = Color.RED;
    private int orangeColour = Color.rgb(255, 128, 0);
    private int yellowColour = Color.YELLOW;
    private int greenColour = Color.GREEN;
    private int blueColour = Color.BLUE;
    private int cyanColour = Color.CYAN;
    private int magentaColour = Color.MAGENTA;
    private int appleColour = Color.rgb(141, 220, 57);
    private int greyColour = Color.rgb(207, 207, 207);
    private int whiteColour = Color.WHITE;
    /**
     * 1–10, matching mCustomColour1–mCustomColour10 and the cases in showCustomColourPicker.
     */
    private int colourTarget = 1; // Which colour button was long-clicked
    private int pendingColour = filterColour; // Colour offered to the custom colour picker
    /**
     * Metres per displayed distance unit: 1000, 1852 or 1609.344, set in setSpeedUnit.
     */
    private float distanceFactor;
    /**
     * Multiplier from metres per second to the displayed speed unit, set in setSpeedUnit.
     */
    private float speedFactor;
    private int speedUnit; // String resource id of the selected speed unit
    // Miscellaneous items used for GPS data and calculations
    private float brightness;
    private Location lastLocation;
    private long lastLocationTime;
    /**
     * Milliseconds of counted fixes only; together with runningDistance it gives averageSpeed.
     */
    private float runningMillis;
    private float runningDistance;
    private float displaySpeed;
    private boolean useDeviceBrightness;
    private int orientation;
    private boolean rotationLocked;
    private float odometer;
    private float allTimeMaxSpeed;
    private long firstRunTime; // When the app was first used
    private boolean warningActive = false;
    private boolean warningEnabled = false;
    private boolean warningSound = true;
    /**
     * Starts at construction time, so no warning beep sounds within the first 4.5 s.
     */
    private long lastWarningTime = System.currentTimeMillis();
    private int warningBeepCount = 0;
    private boolean warningPersists = false;
    private int warningColour = Color.rgb(255, 36, 36);
    private int dimColour; // 30% of filter colour
    /**
     * Limit in metres per second, compared with the displayed speed after multiplying by
     * speedFactor.
     */
    private float warningSpeed;
    // average speed view objects
    private ImageView avgHundredsView;
    private ImageView avgTensView;
    private ImageView avgOnesView;
    private ImageView avgDecimalView;
    private ImageView avgTenthView;
    private ImageView avgHundredthView;
    // maxspeed view objects
    private ImageView maxHundredsView;
    private ImageView maxTensView;
    private ImageView maxOnesView;
    private ImageView maxDecimalView;
    private ImageView maxTenthView;
    private ImageView maxHundredthView;
    // trip view objects
    private ImageView tripThousandsView;
    private ImageView tripHundredsView;
    private ImageView tripTensView;
    private ImageView tripOnesView;
    private ImageView tripDecimalView;
    private ImageView tripTenthView;
    private ImageView tripHundredthView;
    private ImageView tripImageView;
    // satellite icon
    private ImageView satView;
    /**
     * Toggled on every clock tick; it also drives the paused blink.
     */
    private boolean colonVisible = true;
    private ImageView speedUnitView;
    // Clock variables
    private Bitmap colonActiveBitmap, colonInactiveBitmap, clockBitmap, amBitmap, pmBitmap;
    private boolean is24Hour, pmFlag;
    private ImageView clockView;
    private int clockHoursTens, clockHoursOnes, clockMinutesTens, clockMinutesOnes;
    private ImageView speedHundredsView, speedTensView, speedOnesView;
    private LinearLayout containerView;
    private String numberAlignment;
    // Compass variables
    private Bitmap compassImage;
    private Bitmap compassMaskImage;
    private LinearLayout compassLayout;
    private ImageView resetButton;
    private ColourPickerDialog colourMenuDialog;
    private CustomColourDialog customColourDialog;

    private PackageInfo packageInfo;
    private long versionCode;
    private String versionName;
    private Resources resources;
    private boolean alwaysShowHundreds;
    private Thread clockThread = null; // Thread for our clock
    private Runnable clockRunnable; // Runnable driving the clock

    /**
     * Initialises an {@code DigiHUDActivity} instance.
     */
    public DigiHUDActivity() {
        // registerForActivityResult must be called before the activity is started. Registering in
        // the constructor meets that rule.
        settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                this::onOverlayPermissionResult);
        // The no-argument Handler binds to the looper of the constructing thread, which is the
        // main thread for activities, so posted work may touch views.
        handler = new Handler();
        hideUiRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    containerView.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
                    // Removes any further queued posts of this runnable. initViews and
                    // onWindowFocusChanged each post it, and those posts collapse into this one
                    // run.
                    handler.removeCallbacks(hideUiRunnable);
                } catch (Exception ex) {
                    // Ignore - this is just a cosmetic UI ticker
                }
            }
        };
    }

    /**
     * Updates the GPS status (indicated by the satellite icon).
     *
     * @param signalStrength Average signal strength (C/N0 in dB-Hz) of the satellites used in
     *                       the fix; it chooses the tint of the satellite icon.
     * @param gpsSats        Number of satellites currently in range.
     */
    public void updateGpsStatus(float signalStrength, int gpsSats) {
        // Any status update clears the error flag; onGpsLost sets it again.
        gpsError = false;
        try {
            if (satView != null) {
                // "0" hides the icon, "2" tints it with filterColour, and only "1" uses the
                // thresholds below.
                if (!satelliteIconSetting.equals("0")) {
                    if (satelliteIconSetting.equals("2")) {
                        satView.setColorFilter(filterColour);
                    }
                    // Sets the satellite icon to the active icon
                    // if there is at least one satellite
                    if (gpsSats > 0) {
                        warningActive = true;
                        satView.setImageBitmap(satActiveBitmap);
                        // Tint the icon by the given value
                        if (satelliteIconSetting.equals("1")) {
                            // Checked top-down: 35 and up is green, above 30 yellow-green, above
                            // 20 yellow, above 16 orange, and anything else red. Example: 25 gives
                            // yellow.
                            if (signalStrength >= 35) {
                                satView.setColorFilter(Color.rgb(0, 255, 0));
                            } else if (signalStrength > 30) {
                                satView.setColorFilter(Color.rgb(210, 255, 0));
                            } else if (signalStrength > 20) {
                                satView.setColorFilter(Color.rgb(255, 255, 0));
                            } else if (signalStrength > 16) {
                                satView.setColorFilter(Color.rgb(255, 132, 0));
                            } else {
                                satView.setColorFilter(Color.rgb(255, 0, 0));
                            }
                        }
                    } else {
                        warningActive = false;
                        satView.setImageBitmap(satInactiveBitmap);
                        satView.setColorFilter(filterColour);
                    }
                } else {
                    satView.setVisibility(View.INVISIBLE);
                }

            }
        } catch (Exception ex) {
            Log.w(LOGTAG, "Error in updateGPSUpdated: " + ex.getMessage());
        }
    }

    /**
     * Processes location updates from the GPS.
     *
     * @param location Current geographical position received from the GPS.
     */
    public void onLocationUpdated(final Location location) {
        // Make sure we got a previous Location
        try {
            // The first fix after start only seeds lastLocation and its time; a distance needs two
            // fixes.
            if (lastLocation != null) {
                // Sets the satellite icon to the mock icon
                // if that is not already the case and the position is mocked
                boolean mocking = LocationCompat.isMock(location);

                if ((satView != null) && mocking && !satelliteIconSetting.equals("0")) {
                    Drawable d = satView.getDrawable();
                    // Relies on satView holding a BitmapDrawable, as setImageBitmap gives it. The
                    // identity check keeps the mock icon from being set again on every fix.
                    Bitmap b = ((BitmapDrawable) d).getBitmap();
                    if (b != satMockBitmap) {
                        satView.setImageBitmap(satMockBitmap);
                        satView.setColorFilter(Color.rgb(0, 255, 0));
                    }
                }
                // While paused nothing accumulates. lastLocation still advances below, so distance
                // covered during a pause is never added after resuming.
                if (!paused) {
                    // The odometer takes every metre moved while not paused, including slow fixes
                    // that the trip and average totals skip.
                    float metresMoved = lastLocation.distanceTo(location); // Get movement
                    // Get speed from the GPS if it is available
                    currentSpeed = location.hasSpeed() ? location.getSpeed() : 0.0f;
                    // Get bearing from the GPS if it is available
                    bearing = location.hasBearing() ? location.getBearing() : bearing;
                    // Only count movement above a minimal displayed speed
                    if (currentSpeed * speedFactor > 0.75f) {
                        // The threshold is in display units, so its size in m/s depends on the
                        // unit. 0.75 mph is about 0.34 m/s; 0.75 km/h is about 0.21 m/s.
                        tripDistance += metresMoved; // Save the movement
                        tripDistance2 += metresMoved; // Save the movement
                        tripDistance3 += metresMoved; // Save the movement
                        // Add movement and time to the totals which yield the average speed
                        runningDistance += metresMoved;
                        // Only the time of counted fixes is added, so stops and crawling do not
                        // lower the average.
                        runningMillis += location.getTime() - lastLocationTime;
                        if (currentSpeed > maxSpeed) {
                            maxSpeed = currentSpeed;
                        }
                    }
                    // The average is counted metres over counted seconds, in metres per second
                    // like Location.getSpeed. Example: 1500 m over 120000 ms gives 1500 / 120 =
                    // 12.5 m/s. While both totals are still 0 the quotient is NaN, and the stats
                    // dialog shows that as 0.
                    averageSpeed = runningDistance / (runningMillis / 1000f);
                    // The average is capped at the top speed. After resetMax the next counted fix
                    // sets maxSpeed first, so the average is capped at that speed.
                    if (averageSpeed > maxSpeed) {
                        averageSpeed = maxSpeed;
                    }
                    // Add the change to odometer
                    odometer += metresMoved;
                }
                updateValues();
            }
            // Stored even when paused, so the next distance is always measured from the latest
            // fix.
            lastLocation = location; // Remember this location
            // Update last location time
            lastLocationTime = location.getTime();
        } catch (Exception ex) {
            Log.e(LOGTAG, "Error in updateLocationValues: " + ex.getMessage());
        }
    }

    /**
     * Refreshes the trip, speed and compass displays.
     */
    public void updateValues() {
        try {
            // lets first update the trip view
            switch (tripId) {
                // tripId 2 and 3 show their own totals; any other value shows trip 1.
                case 2:
                    setTripDistance(tripDistance2);
                    break;
                case 3:
                    setTripDistance(tripDistance3);
                    break;
                default:
                    setTripDistance(tripDistance);
                    break;
            }
            // lets then update the speeds view
            if (gpsError) {
                // While gpsError holds, the speed digits show the error instead. While paused,
                // they keep their last values, which the clock tick blinks.
                setGpsErrorDigits();
            } else if (!paused) {
                setCurrentSpeed();
                setAverageSpeed();
                setVMax();
            }
            // lets then update the CompassView
            updateCompass();
            if (containerView != null) {
                containerView.invalidate();
            }
        } catch (Exception ex) {
            Log.e(LOGTAG, "updateValues error: " + ex.getMessage());
        }
    }

    /**
     * Updates the clock display and manages the blink of the colon separator and the paused
     * speed digits.
     */
    private void updateClockAndScreen() {
        // Flipped on every tick. The colon blinks with it, and while paused the speed digits and
        // reset button alternate between filterColour and dimColour. One full blink therefore
        // takes two ticks.
        colonVisible = !colonVisible;
        if (clockView != null) {
            try {
                if (showClock) {
                    Calendar currentTimeNow = new GregorianCalendar(TimeZone.getDefault());

                    // Set Hours
                    if (is24Hour) {
                        clockHoursTens = currentTimeNow.get(Calendar.HOUR_OF_DAY) / 10;
                        clockHoursOnes = currentTimeNow.get(Calendar.HOUR_OF_DAY) % 10;
                    } else {
                        // HOUR_OF_DAY runs 0–23. Hours 13–23 become 1–11 PM, 12 stays 12 PM, 0
                        // becomes 12 AM and 1–11 are AM as they stand.
                        if (currentTimeNow.get(Calendar.HOUR_OF_DAY) > 12) {
                            // PM hours
                            clockHoursTens = (currentTimeNow.get(Calendar.HOUR_OF_DAY) - 12) / 10;
                            clockHoursOnes = (currentTimeNow.get(Calendar.HOUR_OF_DAY) - 12) % 10;
                            pmFlag = true; // set PM flag to true

                        } else if (currentTimeNow.get(Calendar.HOUR_OF_DAY) == 12) {
                            // 12 PM
                            clockHoursTens = currentTimeNow.get(Calendar.HOUR_OF_DAY) / 10;
                            clockHoursOnes = currentTimeNow.get(Calendar.HOUR_OF_DAY) % 10;
                            pmFlag = true; // set PM flag to true
                        } else {
                            // AM hours; hour 0 reads 12
                            int amHour = currentTimeNow.get(Calendar.HOUR_OF_DAY) == 0 ? 12 : currentTimeNow.get(Calendar.HOUR_OF_DAY);
                            clockHoursTens = amHour / 10;
                            clockHoursOnes = amHour % 10;
                            pmFlag = false; // set PM flag to false
                        }
                    }
                    // Set minutes
                    clockMinutesTens = currentTimeNow.get(Calendar.MINUTE) / 10;
                    clockMinutesOnes = currentTimeNow.get(Calendar.MINUTE) % 10;
                    // Create a new mutable bitmap to draw on
                    clockBitmap = Bitmap.createBitmap((int) (150 * density), (int) (40 * density), Bitmap.Config.ARGB_8888);
                    // Create a new canvas drawing board
                    Canvas clockCanvas = new Canvas(clockBitmap);
                    // Draw the first hours digit
                    if (is24Hour || currentTimeNow.get(Calendar.HOUR_OF_DAY) > 9 && currentTimeNow.get(Calendar.HOUR_OF_DAY) < 13 || !is24Hour && currentTimeNow.get(Calendar.HOUR_OF_DAY) > 21) {
                        clockCanvas.drawBitmap(getDigitBitmap(clockHoursTens), 0f, 0f, null);
                    }
                    // Draw the second hours digit
                    clockCanvas.drawBitmap(getDigitBitmap(clockHoursOnes), 27 * density, 0f, null);
                    // Draw the colon, in active or inactive mode based in the colonVisible variable
                    if (colonVisible) {
                        clockCanvas.drawBitmap(colonActiveBitmap, (int) (52 * density), 0, null);
                    } else {
                        clockCanvas.drawBitmap(colonInactiveBitmap, (int) (52 * density), 0, null);
                    }
                    // Draw the first minute digit
                    clockCanvas.drawBitmap(getDigitBitmap(clockMinutesTens), 64 * density, 0f, null);
                    // Draw the second minute digit
                    clockCanvas.drawBitmap(getDigitBitmap(clockMinutesOnes), 92 * density, 0f, null);
                    // Draw the AM PM bitmap if 12-hours format:
                    if (!is24Hour) {
                        if (pmFlag) {
                            clockCanvas.drawBitmap(pmBitmap, 119 * density, 0f, null);
                        } else {
                            clockCanvas.drawBitmap(amBitmap, 119 * density, 0f, null);
                        }
                    }

                    // The view gets an immutable copy and the drawing bitmap is dropped, so each
                    // tick draws on a fresh bitmap.
                    Bitmap clockBitmapCopy = clockBitmap.copy(Bitmap.Config.ARGB_8888, false);
                    // Set the image to the ClockView
                    clockView.setImageBitmap(clockBitmapCopy);
                    clockView.setColorFilter(filterColour);
                    clockBitmap = null;
                }
            } catch (Exception ex) {
                Log.e(LOGTAG, "Digital Clock run() Error: " + ex.getMessage());
            } catch (OutOfMemoryError e) {
                Log.e(LOGTAG, "Digital Clock run() OOM: " + e.getMessage());
            }
        }
        try {
            if (paused) {
                if (showPauseReset && (resetButton != null)) {
                    if (colonVisible) {
                        resetButton.setColorFilter(filterColour);
                    } else {
                        resetButton.setColorFilter(dimColour);
                    }
                }
                if (colonVisible) {
                    speedHundredsView.setColorFilter(filterColour);
                    speedTensView.setColorFilter(filterColour);
                    speedOnesView.setColorFilter(filterColour);
                } else {
                    speedHundredsView.setColorFilter(dimColour);
                    speedTensView.setColorFilter(dimColour);
                    speedOnesView.setColorFilter(dimColour);
                }
            } else {
                if ((resetButton != null) && showPauseReset) {
                    resetButton.setColorFilter(filterColour);
                }
            }
        } catch (Exception e) {
            Log.d(LOGTAG, "Screen update error!: " + e.getMessage());
        }
    }

    /**
     * Restarts the clock thread.
     */
    private void restartClock() {
        // Stop and start our clock
        stopClock();
        startClock();
    }

    /**
     * Set orientation lock to either a preset value or the current rotation.
     *
     * @param useCurrentRotation {@code true} to read the current display rotation first;
     *                           {@code false} to use the stored value.
     */
    @SuppressLint({"InlinedApi", "SourceLockedOrientationActivity"})
    private void applyOrientationLock(Boolean useCurrentRotation) {
        try {
            // orientation holds either a Surface.ROTATION_* value read here or a stored value. The
            // switch also accepts the ActivityInfo reverse constants, whose values 8 and 9 do not
            // clash with the rotations 0–3.
            if (useCurrentRotation) {
                orientation = getWindowManager().getDefaultDisplay().getRotation();
            }
            int rotation = utils.ToastHelper.getDeviceOrientation(getApplicationContext());
            // The lock depends on both the rotation and whether the reported orientation is
            // portrait. Example: ROTATION_90 with a portrait result locks to landscape, otherwise
            // to reverse portrait.
            switch (orientation) {
                case Surface.ROTATION_90:
                    if (rotation == Configuration.ORIENTATION_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    }
                    break;
                case Surface.ROTATION_180:
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                    if (rotation == Configuration.ORIENTATION_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }
                    break;
                case Surface.ROTATION_270:
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                    if (rotation == Configuration.ORIENTATION_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    break;
                default:
                    if (rotation == Configuration.ORIENTATION_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
            }
        } catch (Exception ex) {
            Log.e(LOGTAG, "setAndLockRotation: " + ex);
        }
    }

    /**
     * Checks the location permission and prompts the user to grant the permission if needed.
     */
    private void checkLocationPermission() {
        if (!utils.GpsUtils.hasLocationPermission(this)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                // If we should, show the user why we need the permission.
                // Otherwise, we'll just ask for it.
                new dialogs.ConfirmDialog(
                        DigiHUDActivity.this,
                        getResources().getString(R.string.permission_Dialog_Message),
                        this::requestLocationPermission)
                        .show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        1);
            }
        } else {
            restartClock();
        }
    }

    /**
     * Returns the scaled clock bitmap for a digit.
     */
    private Bitmap getDigitBitmap(int digit) {
        // Values outside 0–9 draw 0.
        switch (digit) {
            case 0:
                return scaledZeroBitmap;
            case 1:
                return scaledOneBitmap;
            case 2:
                return scaledTwoBitmap;
            case 3:
                return scaledThreeBitmap;
            case 4:
                return scaledFourBitmap;
            case 5:
                return scaledFiveBitmap;
            case 6:
                return scaledSixBitmap;
            case 7:
                return scaledSevenBitmap;
            case 8:
                return scaledEightBitmap;
            case 9:
                return scaledNineBitmap;
        }
        return scaledZeroBitmap;
    }

    /**
     * Set a rotation lock or release it.
     *
     * @param rotation Negative to lock to the current display rotation.
     */
    private void setRotation(int rotation) {
        try {
            // Set orientation
            if (rotationLocked) {
                // Only a negative argument re-reads the display rotation. resetRotation passes -1;
                // onResume passes the stored orientation, so the saved lock is reapplied.
                applyOrientationLock(rotation < 0);
            } else {
                // SCREEN_ORIENTATION_UNSPECIFIED hands the choice of rotation back to the system.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } catch (Exception ex) {
            String errorMessage = getResources().getString(R.string.rotationErrorLocked);
            if (!rotationLocked) {
                errorMessage = getResources().getString(R.string.rotationErrorUnlocked);
            }
            errorMessage = "DigiHUDActivity.setRotation: error, " + errorMessage;
            Log.d(LOGTAG, errorMessage);
        }
    }

    /**
     * Shows the dialog for displaying and configuring the screen brightness.
     *
     * @param screenBrightness Current screen brightness.
     */
    private void showBrightnessDialog(float screenBrightness) {
        try {
            final BrightnessDialog dialog = new BrightnessDialog(this, screenBrightness);
            // Set the screen
            final WindowManager.LayoutParams params = getWindow().getAttributes();
            final SeekBar seekBrightness = dialog.findViewById(R.id.brightnessSeekbar);
            CheckBox autoBrightness = dialog.findViewById(R.id.checkBox1);
            autoBrightness.setChecked(useDeviceBrightness);
            autoBrightness.setOnCheckedChangeListener((v, isChecked)
                    -> onAutoBrightnessChanged(params, seekBrightness, v, isChecked));
            // Called when user changes the slider position
            seekBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                }

                @Override
                public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
                    if (fromUser) {
                        // Set the brightness to the slider position
                        // Make sure an accidental slide to zero does not happen
                        brightness = ((progress < 1) ? 1f : progress) / 10f;
                        // The slider value is kept even while device brightness is on, so it
                        // applies as soon as the box is unchecked.
                        if (!useDeviceBrightness) {
                            params.screenBrightness = brightness;
                            getWindow().setAttributes(params);
                        }
                    }
                }
            });
            Button button = dialog.findViewById(R.id.buttonClose);
            button.setOnClickListener(v -> onBrightnessCloseClicked(dialog, params, v));
            dialog.show();
        } catch (Exception ex) {
            Log.e(LOGTAG, "setScreenBrightness: " + ex);
        }
    }

    /**
     * Initialises 7-segment display image resources.
     */
    private void initImages() {
        // Also used to repaint after a colour change. Every digit is reset to blank or zero and
        // tinted with filterColour, so updateValues must follow to show real values.
        try {
            // Initialise the speed unit view
            speedUnitView = findViewById(R.id.speedUnit);
            // Set up the imageview objects to display the main speedometer
            // digits
            speedHundredsView = findViewById(R.id.imageHundred);
            speedTensView = findViewById(R.id.imageTen);
            speedOnesView = findViewById(R.id.imageOne);
            resetButton = findViewById(R.id.resetbutton);
            // Views are looked up again on each call because layouts get swapped. A view missing
            // from the current layout is null and is skipped.
            if (speedHundredsView != null) {
                speedHundredsView.setColorFilter(filterColour);
                speedHundredsView.setImageBitmap(blankDigitBitmap);
                if (alwaysShowHundreds) {
                    speedHundredsView.setVisibility(View.VISIBLE);
                } else {
                    speedHundredsView.setVisibility(View.GONE);
                }
            }
            if (speedTensView != null) {
                speedTensView.setColorFilter(filterColour);
                speedTensView.setImageBitmap(blankDigitBitmap);
            }
            if (speedOnesView != null) {
                speedOnesView.setColorFilter(filterColour);
                speedOnesView.setImageBitmap(zeroDigitBitmap);
            }
            if (speedUnitView != null) {
                speedUnitView.setColorFilter(filterColour);
            }
            if (resetButton != null) {
                resetButton.setColorFilter(filterColour);
            }
            // Set up the avespeed imageview objects to display the average
            // speed digits
            avgHundredsView = findViewById(R.id.vAveHundred);
            avgTensView = findViewById(R.id.vAveTen);
            avgOnesView = findViewById(R.id.vAveOne);
            avgDecimalView = findViewById(R.id.vAveDecimal);
            avgTenthView = findViewById(R.id.vAveTenth);
            avgHundredthView = findViewById(R.id.vAveHundredth);
            ImageView avgLabelView = findViewById(R.id.vAveLabel);
            if (avgHundredsView != null) {
                avgHundredsView.setImageBitmap(blankDigitBitmap);
                avgHundredsView.setColorFilter(filterColour);
            }
            if (avgTensView != null) {
                avgTensView.setImageBitmap(blankDigitBitmap);
                avgTensView.setColorFilter(filterColour);
            }
            if (avgOnesView != null) {
                avgOnesView.setImageBitmap(zeroDigitBitmap);
                avgOnesView.setColorFilter(filterColour);
            }
            if (avgDecimalView != null) {
                avgDecimalView.setColorFilter(filterColour);
            }
            if (avgTenthView != null) {
                avgTenthView.setImageBitmap(zeroDigitBitmap);
                avgTenthView.setColorFilter(filterColour);
            }
            if (avgHundredthView != null) {
                avgHundredthView.setImageBitmap(zeroDigitBitmap);
                avgHundredthView.setColorFilter(filterColour);
            }
            if (avgLabelView != null) {
                avgLabelView.setImageBitmap(avgLabelBitmap);
                avgLabelView.setColorFilter(filterColour);
            }
            // Set up the maxspeed imageview objects to display the maximum speed digits
            maxHundredsView = findViewById(R.id.vMaxHundred);
            maxTensView = findViewById(R.id.vMaxTen);
            maxOnesView = findViewById(R.id.vMaxOne);
            maxDecimalView = findViewById(R.id.vMaxDecimal);
            maxTenthView = findViewById(R.id.vMaxTenth);
            maxHundredthView = findViewById(R.id.vMaxHundredth);
            ImageView maxLabelView = findViewById(R.id.vMaxLabel);
            if (maxHundredsView != null) {
                maxHundredsView.setImageBitmap(blankDigitBitmap);
                maxHundredsView.setColorFilter(filterColour);
            }
            if (maxTensView != null) {
                maxTensView.setImageBitmap(blankDigitBitmap);
                maxTensView.setColorFilter(filterColour);
            }
            if (maxOnesView != null) {
                maxOnesView.setImageBitmap(zeroDigitBitmap);
                maxOnesView.setColorFilter(filterColour);
            }
            if (maxDecimalView != null) {
                maxDecimalView.setColorFilter(filterColour);
            }
            if (maxTenthView != null) {
                maxTenthView.setImageBitmap(zeroDigitBitmap);
                maxTenthView.setColorFilter(filterColour);
            }
            if (maxHundredthView != null) {
                maxHundredthView.setImageBitmap(zeroDigitBitmap);
                maxHundredthView.setColorFilter(filterColour);
            }
            if (maxLabelView != null) {
                maxLabelView.setImageBitmap(maxLabelBitmap);
                maxLabelView.setColorFilter(filterColour);
            }
            // Set up the trip distance imageview objects
            tripThousandsView = findViewById(R.id.tThousand);
            tripHundredsView = findViewById(R.id.tHundred);
            tripTensView = findViewById(R.id.tTen);
            tripOnesView = findViewById(R.id.tOne);
            tripDecimalView = findViewById(R.id.tDecimal);
            tripTenthView = findViewById(R.id.tTenth);
            tripHundredthView = findViewById(R.id.tHundredth);
            tripImageView = findViewById(R.id.tTrip);
            if (tripThousandsView != null) {
                tripThousandsView.setColorFilter(filterColour);
            }
            if (tripHundredsView != null) {
                tripHundredsView.setColorFilter(filterColour);
            }
            if (tripTensView != null) {
                tripTensView.setColorFilter(filterColour);
            }
            if (tripOnesView != null) {
                tripOnesView.setColorFilter(filterColour);
            }
            if (tripDecimalView != null) {
                tripDecimalView.setColorFilter(filterColour);
            }
            if (tripTenthView != null) {
                tripTenthView.setColorFilter(filterColour);
            }
            if (tripHundredthView != null) {
                tripHundredthView.setColorFilter(filterColour);
            }
            // Display the icon of the selected trip
            if (tripImageView != null) {
                switch (tripId) {
                    case 2:
                        tripImageView.setImageBitmap(trip2Bitmap);
                        break;
                    case 3:
                        tripImageView.setImageBitmap(trip3Bitmap);
                        break;
                    default:
                        tripImageView.setImageBitmap(tripBitmap);
                        break;
                }
                tripImageView.setColorFilter(filterColour);
            }
            // Find the satellite icon
            satView = findViewById(R.id.sat);
            ImageView batteryImage = findViewById(R.id.batteryView);
            if (satView != null) {
                satView.setImageBitmap(satInactiveBitmap);
                satView.setColorFilter(filterColour);
            }
            if (batteryImage != null) {
                batteryImage.setColorFilter(filterColour);
            }
        } catch (Exception ex) {
            Log.e(LOGTAG, "initImages Error: " + ex.getMessage());
        }
    }

    /**
     * Initialises main and optional views.
     */
    private void initViews() {
        containerView = findViewById(R.id.Container);
        if (containerView != null) {
            // Hiding the bars waits 1 s; onWindowFocusChanged posts the same runnable again 2 s
            // after focus returns.
            containerView.postDelayed(hideUiRunnable, 1000);
            // Hide the navigation bar
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        clockView = findViewById(R.id.clockImageView);
        compassLayout = findViewById(R.id.llCompassLayout);
        TouchSwipeListener swipeListener = new TouchSwipeListener(getApplicationContext(), this);
        LinearLayout speedView = findViewById(R.id.llCurrentSpeed);
        if (speedView != null) {
            speedView.setOnTouchListener(swipeListener); // so we can swipe
            // from this view as
            // well as the global
            // view.
            // Align the main speed view
            try {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Values come from the defineNumberAlignment preference: "0" aligns to the start,
                // "1" centres, and anything else (default "2") aligns to the end.
                switch (numberAlignment) {
                    case "0":
                        lp.gravity = Gravity.START;
                        break;
                    case "1":
                        // Center horizontally
                        lp.gravity = Gravity.CENTER_HORIZONTAL;
                        break;
                    default:
                        lp.gravity = Gravity.END;
                }
                // Keeps the width and height from the layout file; only the gravity changes.
                lp.height = speedView.getLayoutParams().height;
                lp.width = speedView.getLayoutParams().width;
                // Set the layout params to the speedView
                speedView.setLayoutParams(lp);
            } catch (Exception ex) {
                Log.e(LOGTAG, "initView: " + ex);
            }
        }
        initImages();
        ImageView unit = findViewById(R.id.speedUnit);
        if (unit != null) {
            // A long press on the unit icon opens the speed-unit context menu built in
            // onCreateContextMenu.
            registerForContextMenu(unit);
        }
        try {
            if (containerView != null) {
                containerView.setOnClickListener(this::onSpeedTapOpenMenu);
            }
        } catch (Exception ex) {
            // Ignored
        }
        try {
            if (speedView != null) {
                speedView.setOnClickListener(this::onHudTapOpenMenu);
            }
        } catch (Exception ex) {
            // Ignored
        }
        try {
            LinearLayout llAverageSpeed = findViewById(R.id.llAverage);
            if (llAverageSpeed != null) {
                if (showAveEnabled) {
                    llAverageSpeed.setOnLongClickListener(this::onAverageLongClick);
                } else {
                    llAverageSpeed.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception ex) {
            // Ignored
        }
        try {
            LinearLayout llMax = findViewById(R.id.llMax);
            if (llMax != null) {
                if (showMax) {
                    llMax.setOnLongClickListener(this::onMaxLongClick);
                } else {
                    llMax.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception ex) {
            // Ignored
        }
        try {
            LinearLayout tripView = findViewById(R.id.llTripCounter);
            if (tripView != null) {
                if (showTrip) {
                    tripView.setOnLongClickListener(this::onTripResetLongClick);
                    tripView.setOnClickListener(this::onTripButtonClick);
                } else {
                    tripView.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception ex) {
            // Ignored
        }
        try {
            if (resetButton != null) {
                // While paused the reset button stays active even when showPauseReset is off, so a
                // paused display can always be resumed.
                if (showPauseReset || paused) {
                    resetButton.setOnLongClickListener(this::onAllResetLongClick);
                    resetButton.setOnClickListener(this::togglePause);
                } else {
                    resetButton.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception ex) {
            // Ignored
        }
        // Turn off the button backlight in HUD mode
        try {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            if (hudMode) {
                params.buttonBrightness = 0;
                getWindow().setAttributes(params);
            }
        } catch (Exception ex) {
            Log.e(LOGTAG, "initView: " + ex);
        }
        try {
            BatteryView batteryImage = findViewById(R.id.batteryView);
            if (batteryImage != null && batteryBarIconSetting.equals("0")) {
                batteryImage.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            Log.e(LOGTAG, "initView: " + ex);
        }
        try {
            if ((compassLayout != null) && !showCompass) {
                compassLayout.setVisibility(View.GONE);
            }
            else {
                if (compassLayout != null) {
                    compassLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            Log.e(LOGTAG, "initView: " + ex);
        }
        try {
            ImageView satView = findViewById(R.id.sat);
            if (satView != null && satelliteIconSetting.equals("0")) {
                satView.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            Log.e(LOGTAG, "initView: " + ex);
        }
        // Set the correct speed unit, just to be safe. Do not save the value, though
        setSpeedUnit(speedUnit, false);
        // In lite mode the unit view keeps the visibility given by its layout.
        if ((unit != null) && !liteMode) {
            unit.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the location source settings.
     */
    private void openGpsSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } catch (Exception ex) {
            Log.e(LOGTAG, "showGpsOptions: " + ex);
        }
    }

    /**
     * Shows the disclaimer dialog that has to be accepted before the app is used.
     */
    private void showDisclaimerDialog() {
        try {
            // Build the alert dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.disclaimerTitle));
            builder.setIcon(R.drawable.ic_launcher);
            // The dialog cannot be cancelled. The only ways out are agreeing, which stores
            // hasAcceptedGDPRDisclaimer, and exiting, which finishes the activity.
            builder.setCancelable(false);
            try {
                LayoutInflater inflater = LayoutInflater.from(this);
                View layout = inflater.inflate(R.layout.importantinformation, null);
                WebView wv1 = layout.findViewById(R.id.WebView01);
                if (wv1 != null) {
                    wv1.setBackgroundColor(resources.getColor(R.color.charcoal, null));
                    wv1.loadDataWithBaseURL(null,
                            getString(R.string.locationDisclaimerPopupText), "text/html", "utf-8", null);

                }
                WebView wv2 = layout.findViewById(R.id.WebView02);
                if (wv2 != null) {
                    wv2.setBackgroundColor(resources.getColor(R.color.charcoal, null));
                    wv2.loadDataWithBaseURL(null,
                            getString(R.string.disclaimerText), "text/html", "utf-8", null);
                }
                builder.setView(layout);
            } catch (Exception ex) {
                // If the body fails to inflate, the dialog still shows its buttons, so the user
                // can still agree or exit.
                utils.ToastHelper.showToast(this, R.string.ImportantInformationOpeningError);
            }
            builder.setPositiveButton(getString(R.string.iAgree), this::onGdprAccepted);
            builder.setNegativeButton(getString(R.string.exit), this::onDisclaimerExit);
            // Show the dialog
            builder.show();
        } catch (Exception ex) {
            Log.e(LOGTAG, "showImportantInformationDialog: " + ex);
        }
    }

    /**
     * Show the web view of the what-is-new text.
     */
    private void showWhatsNewDialog() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Build the alert dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.whatsNew) + " in Version " + versionName);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setCancelable(false);
            try {
                WebView wv1 = new WebView(this);
                wv1.setBackgroundColor(resources.getColor(R.color.charcoal, null));
                wv1.loadDataWithBaseURL(null,
                        getString(R.string.whatsNewText), "text/html", "UTF-8", null);
                builder.setView(wv1);
            } catch (Exception ex) {
                utils.ToastHelper.showToast(this, R.string.WhatsNewOpeningError);
            }
            builder.setPositiveButton(getString(R.string.ok), this::onWhatsNewClosed);
            try {
                // Remember the version that was shown
                SharedPreferences.Editor editor = prefs.edit();
                // Stored when the dialog is built, not when it closes. onCreate compares this
                // value with the installed versionCode, so the dialog shows once per higher
                // version.
                editor.putLong("lastRunVersionCode", versionCode);
                editor.apply();
            } catch (Exception ex) {
                Log.e(LOGTAG, "showWhatsNewDialog: " + ex);
            }
            // Show the dialog
            builder.show();
        } catch (Exception ex) {
            Log.e(LOGTAG, "showWhatsNewDialog: " + ex);
        }
    }
    /**
     * Creates an instance of {@code LocationTracker} and launches its thread.
     */
    private void startClock() {
        try {
            // Initialise runnable for clock thread
            if (clockRunnable == null) {
                clockRunnable = new LocationTracker(this);
            }
            // Run it on a background thread
            if (clockThread == null) {
                // A Thread can be started only once, so a new one is made whenever stopClock has
                // dropped the previous one.
                clockThread = new Thread(clockRunnable);
            }
            // Resume our thread
            if (!clockThread.isAlive()) {
                clockThread.start();
            }
        } catch (Exception ex) {
            Log.e(LOGTAG, "DigiHUDActivity.startClock: error, " + ex.getMessage());
        }
    }

    /**
     * Stops the clock thread created by {@code startClock}.
     */
    private void stopClock() {
        try {
            // Stop our clock
            if ((clockThread != null) && (clockThread.isAlive())) {
                // interrupt only requests the stop and the thread is not joined, so a tick already
                // posted to the UI thread may still run after this returns.
                clockThread.interrupt(); // Stop clock objects
                // Initialise thread again. They don't start/stop more than once
                clockThread = null;
            }
            if (clockRunnable != null) {
                clockRunnable = null;
            }
        } catch (Exception ex) {
            Log.e(LOGTAG, "DigiHUDActivity.stopClock: error, " + ex.getMessage());
        }
    }

    /**
     * Handler method, called when the user presses and holds down the trip counter.
     *
     * @param aView View to which the button is attached.
     * @return {@code true} to indicate the event was handled.
     */
    @SuppressWarnings({"UnusedParameters"})
    private boolean onTripResetLongClick(View aView) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Confirmation message for the selected trip
            int resetMsg = R.string.tripResetConfirm;
            // A tripId other than 2 or 3 keeps the trip 1 message, matching the default in
            // resetTrip.
            switch (tripId) {
                case 2:
                    resetMsg = R.string.trip2ResetConfirm;
                    break;
                case 3:
                    resetMsg = R.string.trip3ResetConfirm;
                    break;
            }
            // Build the alert dialog
            builder.setTitle(R.string.tripResetTitle).setMessage(resetMsg).setCancelable(false)
                    .setIcon(R.drawable.ic_launcher)
                    .setPositiveButton(R.string.yes, this::resetTrip);
            builder.setNegativeButton(R.string.no, DigiHUDActivity::cancelTripResetPrompt);
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            Log.e(LOGTAG, "onLongClick: " + ex);
        }
        // Returning true consumes the long press, so the trip view's click listener does not also
        // switch trips.
        return true;
    }

    /**
     * Toggles the app between HUD and Normal mode.
     */
    private void toggleHudMode() {
        // switch HUD mode
        hudMode = !hudMode;
        // Lastly update settings
        initViews();
        updateValues();
    }

    /**
     * Handler method, called when the user releases the trip button.
     *
     * @param aView View to which the button is attached.
     */
    @SuppressWarnings("UnusedParameters")
    private void onTripButtonClick(View aView) {
        int messageID;
        // Cycles trip 1 → 2 → 3 → 1; any other id goes to 2. The new id is stored with the other
        // preferences in onPause.
        switch (tripId) {
            case 2:
                tripId = 3;
                messageID = R.string.trip3ShowingMessage;
                if (tripImageView != null) {
                    trip2Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.trip3);
                    tripImageView.setImageBitmap(trip3Bitmap);
                }
                break;
            case 3:
                tripId = 1;
                messageID = R.string.tripShowingMessage;
                if (tripImageView != null) {
                    tripBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.trip);
                    tripImageView.setImageBitmap(tripBitmap);
                }
                break;
            default:
                tripId = 2;
                if (tripImageView != null) {
                    trip2Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.trip2);
                    tripImageView.setImageBitmap(trip2Bitmap);
                }
                messageID = R.string.trip2ShowingMessage;
                break;
        }
        utils.ToastHelper.showToast(this, messageID);
    }

    /**
     * Horizontal swipes in either direction toggle lite mode; vertical swipes toggle HUD mode.
     */
    @Override
    public void left2right(View view) {
        // Toggle lite mode, after swipe
        toggleLiteMode();
    }

    @Override
    public void bottom2top(View view) {
        toggleHudMode();
    }

    @Override
    public void right2left(View view) {
        // Toggle lite mode, after swipe
        toggleLiteMode();
    }

    @Override
    public void top2bottom(View view) {
        toggleHudMode();
    }

    /**
     * Toggles the screen display between normal and lite modes.
     */
    private void toggleLiteMode() {
        try {
            // The new layout is chosen from the argument before the flag flips, so code in
            // initViews that reads liteMode still sees the old mode during the switch.
            switchScreenMode(!liteMode);
            liteMode = !liteMode;
            // WindowInsetsController exists from API 30 (R); older versions rely on the system-UI
            // flags set in initViews.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController insetsController = getWindow().getInsetsController();
                if (insetsController != null) {
                    insetsController.hide(WindowInsets.Type.navigationBars());
                }
            }
        } catch (Exception ex) {
            Log.e(LOGTAG, "switchLiteOrFull: " + ex);
        } catch (OutOfMemoryError e) {
            Log.e(LOGTAG, "switchLiteOrFull Error OOM: " + e.getMessage());
        }
    }

    /**
     * Handler method, called when the user confirms resetting all the trip values.
     *
     * @param dialog   The dialog box that is open.
     * @param whichBtn Value corresponding to the button pressed.
     */
    @SuppressWarnings({"UnusedParameters"})
    private void resetAllTrips(DialogInterface dialog, int whichBtn) {
        // Just re-init the variables used to store and calculate speed values
        runningDistance = 0;
        // Distance and time are cleared together so the next average starts from a clean pair. The
        // odometer and the all-time top speed are not touched.
        runningMillis = 0;
        // Reset all values
        tripDistance3 = 0;
        tripDistance2 = 0;
        tripDistance = 0;
        averageSpeed = 0;
        currentSpeed = 0;
        maxSpeed = 0;
        // Set the filter colour back to the preset value
        resetButton.setColorFilter(filterColour);
        Toast.makeText(DigiHUDActivity.this, R.string.allResetDone, Toast.LENGTH_SHORT).show();
        utils.ToastHelper.showLongToast(this, R.string.allResetDone);
    }

    /**
     * Unbinding all the child views to try to prevent the OOM
     *
     * @param view The top-most view of the layout that needs to be unbinded
     */
    private void unbindDrawables(View view) {
        // Clearing each background callback detaches the drawable from its view. The recursion
        // then empties every group, leaving the hierarchy empty, so a new setContentView or
        // finishing must follow.
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Handler method, called when the user long-presses the reset button.
     *
     * @param view View to which the handler is attached.
     * @return {@code true} to indicate the event was handled.
     */
    @SuppressWarnings({"UnusedParameters"})
    private boolean onAllResetLongClick(View view) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Build the alert dialog
            builder.setTitle(R.string.allResetConfirmTitle).setMessage(R.string.allResetConfirm)
                    .setCancelable(false).setIcon(R.drawable.ic_launcher)
                    .setPositiveButton(R.string.yes, this::resetAllTrips);
            builder.setNegativeButton(R.string.no, DigiHUDActivity::cancelAllResetPrompt);
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            Log.e(LOGTAG, "onLongClick: " + ex);
        }
        return true;
    }

    /**
     * Handler method, called when the user clicks on the reset button (pause).
     *
     * @param view View to which the button is attached.
     */
    private void togglePause(View view) {
        paused = !paused;
        // Saved at once, so the paused state survives a restart through the mPaused key.
        savePreferences();
        if (paused) {
            utils.ToastHelper.showToast(this, R.string.pausePaused);
        } else {
            utils.ToastHelper.showToast(this, R.string.pauseResumed);
        }
    }

    /**
     * Handler method, called when the user confirms resetting the average speed.
     *
     * @param dialog   The dialog box that is open.
     * @param whichBtn Value corresponding to the button pressed.
     */
    @SuppressWarnings({"UnusedParameters"})
    private void resetAverage(DialogInterface dialog, int whichBtn) {
        averageSpeed = 0;
        // Average, distance and time are cleared together; the average is derived from the other
        // two.
        runningDistance = 0;
        runningMillis = 0;
        utils.ToastHelper.showToast(this, R.string.aveResetDone);
    }

    /**
     * Handler method, called when the user forces a average speed reset.
     *
     * @param view View to which the handler is attached.
     * @return {@code true} to indicate the event was handled.
     */
    @SuppressWarnings({"UnusedParameters"})
    private boolean onAverageLongClick(View view) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Build the alert dialog
            builder.setTitle(R.string.aveResetConfirmTitle).setMessage(R.string.aveResetConfirm)
                    .setCancelable(false).setIcon(R.drawable.ic_launcher)
                    .setPositiveButton(R.string.yes, this::resetAverage);
            builder.setNegativeButton(R.string.no, DigiHUDActivity::cancelAverageResetPrompt);
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            Log.e(LOGTAG, "onLongClick: " + ex);
        }
        return true;
    }

    /**
     * Handler method, called when the user confirms resetting the VMax reading.
     *
     * @param dialog   The dialog box that is open.
     * @param whichBtn Value corresponding to the button pressed.
     */
    @SuppressWarnings({"UnusedParameters"})
    private void resetMax(DialogInterface dialog, int whichBtn) {
        // The average is capped at maxSpeed in onLocationUpdated, so after this reset it cannot
        // exceed the next recorded top speed.
        maxSpeed = 0;
        utils.ToastHelper.showToast(this, R.string.vmaxResetDone);
    }

    /**
     * Handler method, called when the user forces a vmax reset.
     *
     * @param view View to which the handler is attached.
     * @return {@code true} to indicate the event was handled.
     */
    @SuppressWarnings({"UnusedParameters"})
    private boolean onMaxLongClick(View view) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Build the alert dialog
            builder.setTitle(R.string.vmaxResetConfirmTitle).setMessage(R.string.vmaxResetConfirm)
                    .setCancelable(false).setIcon(R.drawable.ic_launcher)
                    .setPositiveButton(R.string.yes, this::resetMax);
            builder.setNegativeButton(R.string.no, DigiHUDActivity::cancelMaxResetPrompt);
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            Log.e(LOGTAG, "onLongClick: " + ex);
        }
        return true;
    }

    /**
     * Handler method, called when the user confirms resetting trip value.
     *
     * @param dialog   The dialog box that is open.
     * @param whichBtn Value corresponding to the button pressed.
     */
    @SuppressWarnings({"UnusedParameters"})
    private void resetTrip(DialogInterface dialog, int whichBtn) {
        int messageId;
        // Only the selected trip is cleared; the other two totals and the odometer keep their
        // values.
        switch (tripId) {
            case 2:
                messageId = R.string.trip2ResetDone;
                tripDistance2 = 0;
                break;
            case 3:
                messageId = R.string.trip3ResetDone;
                tripDistance3 = 0;
                break;
            default:
                messageId = R.string.tripResetDone;
                tripDistance = 0;
                break;
        }
        utils.ToastHelper.showToast(this, messageId);
    }

    /**
     * Handles result from prompt to grant a permission to draw over other apps.
     *
     * @param result Outcome of opening prompt for permission.
     */
    private void onOverlayPermissionResult(ActivityResult result) {
        // The result code from the settings screen is not used; the permission itself is checked.
        if (Settings.canDrawOverlays(this)) {
            // You have permission
            // Open the window
            overlay.NavUtils.show(this, FloatingWindow.class);
            // Must kill this activity
            finish();
        }
    }

    /**
     * Handles clicks on colour buttons and decides which colour should be selected.
     *
     * @param aView View that for the colour button opening this menu.
     */
    @SuppressWarnings({"UnusedParameters"})
    private void onColourButtonClick(View aView) {
        // Each button id maps to its slot colour, which a long press may have replaced with a
        // custom one. An unknown id leaves filterColour unchanged. The choice is saved by
        // savePreferences in onPause, not here.
        switch (aView.getId()) {
            case R.id.buttonRed:
                filterColour = redColour;
                break;
            case R.id.buttonOrange:
                filterColour = orangeColour;
                break;
            case R.id.buttonYellow:
                filterColour = yellowColour;
                break;
            case R.id.buttonGreen:
                filterColour = greenColour;
                break;
            case R.id.buttonBlue:
                filterColour = blueColour;
                break;
            case R.id.buttonCyan:
                filterColour = cyanColour;
                break;
            case R.id.buttonMagenta:
                filterColour = magentaColour;
                break;
            case R.id.buttonApple:
                filterColour = appleColour;
                break;
            case R.id.buttonGrey:
                filterColour = greyColour;
                break;
            case R.id.buttonWhite:
                filterColour = whiteColour;
                break;
        }
        // Calc the correct dim colour
        dimColour = utils.ColourUtils.darken(filterColour, 0.30f);
        // Set all inits here
        initImages();
        updateValues();
        // Dismiss our colour menu automatically here
        colourMenuDialog.dismiss();
    }

    /**
     * This switches the screen mode to the required state
     *
     * @param boolMode {@code true} for lite mode; {@code false} for full mode.
     **/
    private void switchScreenMode(boolean boolMode) {
        // Unbind the drawables in the current screen to prevent a Fatal Out Of Memory Error
        try {
            View view = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            if (view != null) {
                // Drawables are unbound before the new layout is inflated so the old bitmaps can
                // be reclaimed first. System.gc is only a request.
                unbindDrawables(view);
                System.gc();
            }
        } catch (Exception ex) {
            Log.e(LOGTAG, "ScreenMode: " + ex.getMessage());
        }

        if (boolMode) {
            // set content to the lite view
            setContentView(R.layout.lite);
        } else {
            setContentView(R.layout.layout);
        }
        // Initialise the screen as well
        initViews();
        // do updates
        updateValues();
    }

    /**
     * Handles long-press on colour buttons and opens the custom colour picker for that button.
     *
     * @param aView View that had the long click.
     * @return {@code true} to indicate the long-press was handled.
     */
    @SuppressWarnings({"UnusedParameters"})
    private boolean onColourButtonLongClick(View aView) {
        final int id = aView.getId();
        pendingColour = filterColour; // Get the colour to update
        // colourTarget 1–10 selects which slot onColourSelected overwrites, matching the
        // mCustomColour1–10 keys. An unknown id keeps filterColour as the starting colour and
        // leaves the previous target.
        switch (id) {
            case R.id.buttonRed:
                pendingColour = redColour;
                colourTarget = 1;
                break;
            case R.id.buttonOrange:
                pendingColour = orangeColour;
                colourTarget = 2;
                break;
            case R.id.buttonYellow:
                pendingColour = yellowColour;
                colourTarget = 3;
                break;
            case R.id.buttonGreen:
                pendingColour = greenColour;
                colourTarget = 4;
                break;
            case R.id.buttonBlue:
                pendingColour = blueColour;
                colourTarget = 5;
                break;
            case R.id.buttonCyan:
                pendingColour = cyanColour;
                colourTarget = 6;
                break;
            case R.id.buttonMagenta:
                pendingColour = magentaColour;
                colourTarget = 7;
                break;
            case R.id.buttonApple:
                pendingColour = appleColour;
                colourTarget = 8;
                break;
            case R.id.buttonGrey:
                pendingColour = greyColour;
                colourTarget = 9;
                break;
            case R.id.buttonWhite:
                pendingColour = whiteColour;
                colourTarget = 10;
                break;
        }
        showCustomColourPicker(pendingColour);
        // Close the colour menu
        colourMenuDialog.dismiss();
        // Event did happen
        return true;
    }

    /**
     * Handler method, called when the user chooses whether to use the device brightness.
     *
     * @param params   Attributes of the current window.
     * @param seekBar  Slider used to set the fallback brightness value.
     * @param checkBox Check box that stores whether to use the device brightness.
     * @param checked New value of the brightness override.
     */
    @SuppressWarnings("UnusedParameters")
    private void onAutoBrightnessChanged(WindowManager.LayoutParams params,
                                         SeekBar seekBar,
                                         CompoundButton checkBox,
                                         boolean checked) {
        if (checked) {
            useDeviceBrightness = true;
            final ContentResolver cr = getContentResolver();
            try {
                params.screenBrightness = Settings.System.getInt(cr,
                        Settings.System.SCREEN_BRIGHTNESS);
                getWindow().setAttributes(params);
            } catch (Settings.SettingNotFoundException e) {
                Log.e(LOGTAG, "onCheckedChanged: " + e);
            }
        } else {
            useDeviceBrightness = false;
            int progress = seekBar.getProgress();
            // Same mapping as the slider: progress 0 or 1 gives 0.1, and 10 gives 1.0.
            final float brightness = (progress < 1 ? 1f : progress) / 10f;
            try {
                this.brightness = brightness;
                params.screenBrightness = brightness;
                getWindow().setAttributes(params);
            } catch (Exception ex) {
                Log.e(LOGTAG, "onCheckedChanged: " + ex);
            }
        }
    }

    /**
     * Handler method, called when the user closes the brightness dialog.
     *
     * @param dialog Dialog to be closed.
     * @param params Properties of the current activity window.
     * @param v       View that was touched to close the brightness dialog.
     */
    @SuppressWarnings("UnusedParameters")
    private void onBrightnessCloseClicked(BrightnessDialog dialog,
                                          WindowManager.LayoutParams params,
                                          View v) {
        dialog.dismiss();
        // Reapplies the window attributes that the dialog listeners changed, so the final values
        // hold after the dialog closes.
        getWindow().setAttributes(params);
    }

    /**
     * Handler method, called when the user closes the speed warning dialog.
     *
     * @param dialog Dialog to be closed.
     * @param v      View that was touched to close the speed warning dialog.
     */
    @SuppressWarnings("UnusedParameters")
    private void onWarningCloseClicked(SpeedWarningDialog dialog,
                                       View v) {
        // Written at once under mWarningSpeed, the key restorePreferences reads, instead of
        // waiting for onPause.
        warningSpeed = dialog.getSpeed();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("mWarningSpeed", warningSpeed);
        editor.apply();
        dialog.dismiss();
    }

    /**
     * Handler method, called when the user agrees to the GDPR consent dialog.
     * Causes a whats-new dialog to open.
     *
     * @param dialog   Dialog that is closing.
     * @param whichBtn Value corresponding to the button pressed.
     */
    @SuppressWarnings({"UnusedParameters"})
    private void onGdprAccepted(DialogInterface dialog, int whichBtn) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("hasAcceptedGDPRDisclaimer", true);
            editor.apply();
            showWhatsNewDialog();
            // When the whatsNew dialog closes, run checkLocationPermission
        } catch (Exception ex) {
            Log.e(LOGTAG, "onClick: " + ex);
        }
        dialog.dismiss();
    }

    /**
     * Handler method, called when the user closes the what's-new dialog.
     *
     * @param dialog Dialog that is closing.
     * @param which  Value corresponding to the button pressed.
     */
    @SuppressWarnings({"UnusedParameters"})
    private void onWhatsNewClosed(DialogInterface dialog, int which) {
        dialog.dismiss();
        checkLocationPermission();
    }

    /**
     * Tints the colour select buttons with the current custom colours.
     *
     * @param colourPicker Dialog that has the colour options needing update.
     */
    public void tintColourButtons(ColourPickerDialog colourPicker) {
        ImageView imageRed = colourPicker.findViewById(R.id.buttonRed);
        // LightingColorFilter multiplies each channel by the slot colour and adds 1, the lowest
        // blue step, so a white button image shows in the slot colour.
        LightingColorFilter filterRed = new LightingColorFilter(redColour, 1);
        if (imageRed != null) {
            imageRed.setColorFilter(filterRed);
        }

        ImageView imageOrange = colourPicker.findViewById(R.id.buttonOrange);
        LightingColorFilter filterOrange = new LightingColorFilter(orangeColour, 1);
        if (imageOrange != null) {
            imageOrange.setColorFilter(filterOrange);
        }
        ImageView imageYellow = colourPicker.findViewById(R.id.buttonYellow);
        LightingColorFilter filterYellow = new LightingColorFilter(yellowColour, 1);
        if (imageYellow != null) {
            imageYellow.setColorFilter(filterYellow);
        }
        ImageView imageGreen = colourPicker.findViewById(R.id.buttonGreen);
        LightingColorFilter filterGreen = new LightingColorFilter(greenColour, 1);
        if (imageGreen != null) {
            imageGreen.setColorFilter(filterGreen);
        }
        ImageView imageBlue = colourPicker.findViewById(R.id.buttonBlue);
        LightingColorFilter filterBlue = new LightingColorFilter(blueColour, 1);
        if (imageBlue != null) {
            imageBlue.setColorFilter(filterBlue);
        }
        ImageView imageCyan = colourPicker.findViewById(R.id.buttonCyan);
        LightingColorFilter filterCyan = new LightingColorFilter(cyanColour, 1);
        if (imageCyan != null) {
            imageCyan.setColorFilter(filterCyan);
        }
        ImageView imageMagenta = colourPicker.findViewById(R.id.buttonMagenta);
        LightingColorFilter filterMagenta = new LightingColorFilter(magentaColour, 1);
        if (imageMagenta != null) {
            imageMagenta.setColorFilter(filterMagenta);
        }
        ImageView imageApple = colourPicker.findViewById(R.id.buttonApple);
        LightingColorFilter filterApple = new LightingColorFilter(appleColour, 1);
        if (imageApple != null) {
            imageApple.setColorFilter(filterApple);
        }
        ImageView imageGrey = colourPicker.findViewById(R.id.buttonGrey);
        LightingColorFilter filterGrey = new LightingColorFilter(greyColour, 1);
        if (imageGrey != null) {
            imageGrey.setColorFilter(filterGrey);
        }
        ImageView imageWhite = colourPicker.findViewById(R.id.buttonWhite);
        LightingColorFilter filterWhite = new LightingColorFilter(whiteColour, 1);
        if (imageWhite != null) {
            imageWhite.setColorFilter(filterWhite);
        }
    }

    /**
     * Retrieves and stores application preferences.
     */
    public void restorePreferences() {
        try {
            // Runs on every onResume and overrides the values onCreate took from the saved
            // instance state. onPause wrote these values last, so they win.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            brightness = prefs.getFloat("mBrightness", .75f);
            useDeviceBrightness = prefs.getBoolean("mUseDeviceBrightness", false);
            orientation = prefs.getInt("mOrientation", Configuration.ORIENTATION_PORTRAIT);
            rotationLocked = prefs.getBoolean("mRotationLocked", false);
            hudMode = prefs.getBoolean("mHUDMode", false); // set the hudMode
            liteMode = prefs.getBoolean("mLiteMode", false); // set the lite mode
            speedUnit = prefs.getInt("mSpeedUnit", R.string.mph);
            // warningSpeed is in metres per second, like the speeds it is compared with. The
            // default 31.29 × 2.2369 = 69.99 mph and 31.29 × 3.6 = 112.64 km/h.
            warningSpeed = prefs.getFloat("mWarningSpeed", 31.29f);
            // Get the colour filter etc.
            filterColour = prefs.getInt("mFilterColour", filterColour);
            redColour = prefs.getInt("mCustomColour1", redColour);
            orangeColour = prefs.getInt("mCustomColour2", orangeColour);
            yellowColour = prefs.getInt("mCustomColour3", yellowColour);
            greenColour = prefs.getInt("mCustomColour4", greenColour);
            blueColour = prefs.getInt("mCustomColour5", blueColour);
            cyanColour = prefs.getInt("mCustomColour6", cyanColour);
            magentaColour = prefs.getInt("mCustomColour7", magentaColour);
            appleColour = prefs.getInt("mCustomColour8", appleColour);
            greyColour = prefs.getInt("mCustomColour9", greyColour);
            whiteColour = prefs.getInt("mCustomColour10", whiteColour);
            // Get odometer details
            odometer = prefs.getFloat("mOdometerReading", odometer);
            // get the all time top speed
            allTimeMaxSpeed = prefs.getFloat("mAllTimeVMax", 0);
            // Get distance convertion factor (kilometres or miles)
            distanceFactor = prefs.getFloat("mDistanceConvFactor", 1609.344f);
            // Get this trip distance
            tripDistance = prefs.getFloat("mTripDistance", tripDistance);
            // Get trip2 distance
            tripDistance2 = prefs.getFloat("mTripDistance2", tripDistance2);
            // Get trip3 distance
            tripDistance3 = prefs.getFloat("mTripDistance3", tripDistance3);
            // Get tripID
            tripId = prefs.getInt("mTripID", tripId);
            // Get running distance
            runningDistance = prefs.getFloat("mRunningDistance", runningDistance);
            // Get current speed
            currentSpeed = prefs.getFloat("mCurrentSpeed", currentSpeed);
            // Get Average speed
            averageSpeed = prefs.getFloat("mAverageSpeed", averageSpeed);
            // get the top speed
            maxSpeed = prefs.getFloat("mVMax", maxSpeed);
            // get running time
            runningMillis = prefs.getFloat("mRunningMillis", runningMillis);
            // get last location time
            lastLocationTime = prefs.getLong("mLatestTime", lastLocationTime);
            // get paused state
            paused = prefs.getBoolean("mPaused", false);
            // get the first run time
            firstRunTime = prefs.getLong("mFirstRunDateTime", System.currentTimeMillis());
            // get preferences set on the preference Screen
            showPauseReset = prefs.getBoolean("showPauseResetPref", true);
            showClock = prefs.getBoolean("showClockPref", true);
            showTrip = prefs.getBoolean("showTripPref", true);
            // The key is spelled showCompasPref as stored; renaming it would drop existing
            // settings.
            showCompass = prefs.getBoolean("showCompasPref", true);
            showMax = prefs.getBoolean("showMaxPref", true);
            showAveEnabled = prefs.getBoolean("showAvePref", true);
            // "0" hides the satellite icon, "2" tints it with filterColour, and "1" colours it by
            // the value passed to updateGpsStatus.
            satelliteIconSetting = prefs.getString("defineSatelliteIcon", "1");
            // get how to align
            numberAlignment = prefs.getString("defineNumberAlignment", "2");
            batteryBarIconSetting = prefs.getString("defineBatteryBarIcon", "1");
            warningSound = prefs.getBoolean("mSpeedWarningPlaySound", false);
            warningEnabled = prefs.getBoolean("mSpeedWarningEnabled", warningEnabled);
            warningPersists = prefs.getBoolean("mWarningPersists", warningPersists);
            bearing = prefs.getFloat("mBearing", bearing);
            alwaysShowHundreds = prefs.getBoolean(
                    "alwaysShowThreeSpeedDigitsPref", false);
        } catch (Exception ex) {
            Log.e(LOGTAG, "restorePreferences: " + ex);
        }
    }

    /**
     * Persists user preferences.
     */
    public void savePreferences() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Keys must match restorePreferences. mAllTimeVMax keeps the larger of the current and
            // stored top speed, so resetting the top speed never lowers it. apply updates memory
            // at once and writes to disk in the background.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat("mBrightness", brightness);
            editor.putBoolean("mUseDeviceBrightness", useDeviceBrightness);
            editor.putFloat("mWarningSpeed", warningSpeed);
            editor.putBoolean("mHUDMode", hudMode);
            editor.putBoolean("mLiteMode", liteMode);
            editor.putInt("mOrientation", orientation);
            editor.putBoolean("mRotationLocked", rotationLocked);
            editor.putInt("mFilterColour", filterColour);
            editor.putInt("mCustomColour1", redColour);
            editor.putInt("mCustomColour2", orangeColour);
            editor.putInt("mCustomColour3", yellowColour);
            editor.putInt("mCustomColour4", greenColour);
            editor.putInt("mCustomColour5", blueColour);
            editor.putInt("mCustomColour6", cyanColour);
            editor.putInt("mCustomColour7", magentaColour);
            editor.putInt("mCustomColour8", appleColour);
            editor.putInt("mCustomColour9", greyColour);
            editor.putInt("mCustomColour10", whiteColour);
            // Save the odometer reading
            editor.putFloat("mOdometerReading", odometer);
            // Save the max speed
            editor.putFloat("mAllTimeVMax", Math.max(maxSpeed, allTimeMaxSpeed));
            // Save the distance factor
            editor.putFloat("mDistanceConvFactor", distanceFactor);
            // Save the top speed
            editor.putFloat("mVMax", maxSpeed);
            // Save this trip distance
            editor.putFloat("mTripDistance", tripDistance);
            // Save trip2 distance
            editor.putFloat("mTripDistance2", tripDistance2);
            // Save trip3 distance
            editor.putFloat("mTripDistance3", tripDistance3);
            // Save tripID
            editor.putInt("mTripID", tripId);
            // Save the running distance
            editor.putFloat("mRunningDistance", runningDistance);
            // Save the running millis
            editor.putFloat("mRunningMillis", runningMillis);
            // Save last location time
            editor.putLong("mLatestTime", lastLocationTime);
            // Save the average speed speed
            editor.putFloat("mAverageSpeed", averageSpeed);
            editor.putFloat("mCurrentSpeed", currentSpeed);
            // Save whether we were paused
            editor.putBoolean("mPaused", paused);
            // Save the first run time
            editor.putLong("mFirstRunDateTime", firstRunTime);
            // Save settings for speed warning
            editor.putBoolean("mSpeedWarningPlaySound", warningSound);
            editor.putBoolean("mSpeedWarningEnabled", warningEnabled);
            editor.putBoolean("mWarningPersists", warningPersists);
            editor.putInt("mSpeedUnit", speedUnit);
            editor.putFloat("mBearing", bearing);
            editor.apply();
        } catch (Exception ex) {
            Log.e(LOGTAG, "savePreferences: " + ex);
        }
    }

    /**
     * Persists the selected speed unit so that the same unit is displayed when the application
     * is restarted.
     */
    public void saveSpeedUnit() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("mSpeedUnit", speedUnit);
            editor.apply();
        } catch (Exception ex) {
            Log.e(LOGTAG, "saveSpeedUnitPreference: " + ex);
        }
    }

    /**
     * Sets the value displayed as average speed.
     */
    public void setAverageSpeed() {
        try {
            float modifiedSpeed = averageSpeed * speedFactor;
            // displaySpeed is shared scratch between the three speed setters. Each one writes it
            // first and zeroes it at the end.
            displaySpeed = modifiedSpeed;
            int speedHundreds = 0;
            int speedTens;
            int speedOnes;
            int speedTenth;
            int speedHundredth;
            if (modifiedSpeed >= 100) {
                speedHundreds = (int) (modifiedSpeed / 100);
                speedTens = (int) ((modifiedSpeed - (speedHundreds * 100)) / 10);
                speedOnes = (int) ((modifiedSpeed) % 10);
                speedTenth = (int) (((modifiedSpeed) - (speedHundreds * 100) - (speedTens * 10) - speedOnes) * 10f);
                speedHundredth = (int) ((((modifiedSpeed) - (speedHundreds * 100) - (speedTens * 10) - speedOnes)
                        * 10f - speedTenth) * 10f);
            } else {
                // Below 100 the value is split by truncation. Example: 47.386 gives tens 4, ones
                // 7, tenth (47.386 − 47) × 10 = 3.86 → 3, and hundredth (3.86 − 3) × 10 = 8.6 → 8,
                // shown as 47.38. speedHundreds stays 0 here and shows blank.
                speedTens = (int) (modifiedSpeed / 10);
                speedOnes = (int) ((modifiedSpeed) % 10);
                speedTenth = (int) (((modifiedSpeed) - (speedTens * 10) - speedOnes) * 10f);
                speedHundredth = (int) ((((modifiedSpeed) - (speedTens * 10) - speedOnes)
                        * 10f - speedTenth) * 10f);
            }
            if (avgHundredsView != null) {
                switch (speedHundreds) {
                    case 1:
                        avgHundredsView.setImageBitmap(oneDigitBitmap);
                        break;
                    case 2:
                        avgHundredsView.setImageBitmap(twoDigitBitmap);
                        break;
                    case 3:
                        avgHundredsView.setImageBitmap(threeDigitBitmap);
                        break;
                    case 4:
                        avgHundredsView.setImageBitmap(fourDigitBitmap);
                        break;
                    case 5:
                        avgHundredsView.setImageBitmap(fiveDigitBitmap);
                        break;
                    case 6:
                        avgHundredsView.setImageBitmap(sixDigitBitmap);
                        break;
                    case 7:
                        avgHundredsView.setImageBitmap(sevenDigitBitmap);
                        break;
                    case 8:
                        avgHundredsView.setImageBitmap(eightDigitBitmap);
                        break;
                    case 9:
                        avgHundredsView.setImageBitmap(nineDigitBitmap);
                        break;
                    default:
                        avgHundredsView.setImageBitmap(blankDigitBitmap);
                }
            }
            if (avgTensView != null) {
                switch (speedTens) {
                    case 1:
                        avgTensView.setImageBitmap(oneDigitBitmap);
                        break;
                    case 2:
                        avgTensView.setImageBitmap(twoDigitBitmap);
                        break;
                    case 3:
                        avgTensView.setImageBitmap(threeDigitBitmap);
                        break;
                    case 4:
                        avgTensView.setImageBitmap(fourDigitBitmap);
                        break;
                    case 5:
                        avgTensView.setImageBitmap(fiveDigitBitmap);
                        break;
                    case 6:
                        avgTensView.setImageBitmap(sixDigitBitmap);
                        break;
                    case 7:
                        avgTensView.setImageBitmap(sevenDigitBitmap);
                        break;
                    case 8:
                        avgTensView.setImageBitmap(eightDigitBitmap);
                        break;
                    case 9:
                        avgTensView.setImageBitmap(nineDigitBitmap);
                        break;
                    default:
                        // A zero tens digit is only drawn for values of 100 and above
                        if (displaySpeed >= 100) {
                            avgTensView.setImageBitmap(zeroDigitBitmap);
                        } else {
                            avgTensView.setImageBitmap(blankDigitBitmap);
                        }
                }
            }
            if (avgOnesView != null) {
                switch (speedOnes) {
                    case 1:
                        avgOnesView.setImageBitmap(oneDigitBitmap);
                        break;
                    case 2:
                        avgOnesView.setImageBitmap(twoDigitBitmap);
                        break;
                    case 3:
                        avgOnesView.setImageBitmap(threeDigitBitmap);
                        break;
                    case 4:
                        avgOnesView.setImageBitmap(fourDigitBitmap);
                        break;
                    case 5:
                        avgOnesView.setImageBitmap(fiveDigitBitmap);
                        break;
                    case 6:
                        avgOnesView.setImageBitmap(sixDigitBitmap);
                        break;
                    case 7:
                        avgOnesView.setImageBitmap(sevenDigitBitmap);
                        break;
                    case 8:
                        avgOnesView.setImageBitmap(eightDigitBitmap);
                        break;
                    case 9:
                        avgOnesView.setImageBitmap(nineDigitBitmap);
                        break;
                    default:
                        avgOnesView.setImageBitmap(zeroDigitBitmap);
                }
            }
            if (avgTenthView != null) {
                switch (speedTenth) {
                    case 1:
                        avgTenthView.setImageBitmap(oneDigitBitmap);
                        break;
                    case 2:
                        avgTenthView.setImageBitmap(twoDigitBitmap);
                        break;
                    case 3:
                        avgTenthView.setImageBitmap(threeDigitBitmap);
                        break;
                    case 4:
                        avgTenthView.setImageBitmap(fourDigitBitmap);
                        break;
                    case 5:
                        avgTenthView.setImageBitmap(fiveDigitBitmap);
                        break;
                    case 6:
                        avgTenthView.setImageBitmap(sixDigitBitmap);
                        break;
                    case 7:
                        avgTenthView.setImageBitmap(sevenDigitBitmap);
                        break;
                    case 8:
                        avgTenthView.setImageBitmap(eightDigitBitmap);
                        break;
                    case 9:
                        avgTenthView.setImageBitmap(nineDigitBitmap);
                        break;
                    default:
                        avgTenthView.setImageBitmap(zeroDigitBitmap);
                }
            }
            if (avgHundredthView != null) {
                switch (speedHundredth) {
                    case 1:
                        avgHundredthView.setImageBitmap(oneDigitBitmap);
                        break;
                    case 2:
                        avgHundredthView.setImageBitmap(twoDigitBitmap);
                        break;
                    case 3:
                        avgHundredthView.setImageBitmap(threeDigitBitmap);
                        break;
                    case 4:
                        avgHundredthView.setImageBitmap(fourDigitBitmap);
                        break;
                    case 5:
                        avgHundredthView.setImageBitmap(fiveDigitBitmap);
                        break;
                    case 6:
                        avgHundredthView.setImageBitmap(sixDigitBitmap);
                        break;
                    case 7:
                        avgHundredthView.setImageBitmap(sevenDigitBitmap);
                        break;
                    case 8:
                        avgHundredthView.setImageBitmap(eightDigitBitmap);
                        break;
                    case 9:
                        avgHundredthView.setImageBitmap(nineDigitBitmap);
                        break;
                    default:
                        avgHundredthView.setImageBitmap(zeroDigitBitmap);
                }
            }
            // Trigger warning if over the warning speed; whole units are compared
            if ((((int) displaySpeed) >= ((int) (warningSpeed * speedFactor)))
                    && (warningEnabled)) {
                // Now set the warning ON for the speedviews
                if (avgHundredsView != null) {
                    avgHundredsView.setColorFilter(warningColour);
                }
                if (avgTensView != null) {
                    avgTensView.setColorFilter(warningColour);
                }
                if (avgOnesView != null) {
                    avgOnesView.setColorFilter(warningColour);
                }
                if (avgDecimalView != null) {
                    avgDecimalView.setColorFilter(warningColour);
                }
                if (avgTenthView != null) {
                    avgTenthView.setColorFilter(warningColour);
                }
                if (avgHundredthView != null) {
                    avgHundredthView.setColorFilter(warningColour);
                }
            } else {
                // WARNING IS OFF
                if (avgHundredsView != null) {
                    avgHundredsView.setColorFilter(filterColour);
                }
                if (avgTensView != null) {
                    avgTensView.setColorFilter(filterColour);
                }
                if (avgOnesView != null) {
                    avgOnesView.setColorFilter(filterColour);
                }
                if (avgDecimalView != null) {
                    avgDecimalView.setColorFilter(filterColour);
                }
                if (avgTenthView != null) {
                    avgTenthView.setColorFilter(filterColour);
                }
                if (avgHundredthView != null) {
                    avgHundredthView.setColorFilter(filterColour);
                }
            }
            // Reset displayed speed for clean display
            displaySpeed = 0;
        } catch (Exception ex) {
            Log.e(LOGTAG, "setAverageSpeed: " + ex);
        }
    }

    /**
     * Updates the compass display.
     */
    public void updateCompass() {
        if (showCompass) {
            if (compassLayout != null) {
                try {
                    // this is so the compass don't break
                    // if it spins a full round
                    if (bearing == 360) {
                        bearing = 0;
                    }
                    // New bitmap to draw on
                    Bitmap compassBitmap = Bitmap.createBitmap(compassMaskImage.getWidth(),
                            compassImage.getHeight(), Bitmap.Config.RGB_565);
                    // Layout parameters for the compass view
                    LinearLayout.LayoutParams cLayoutParams = new LinearLayout.LayoutParams(
                            compassImage.getWidth(), compassLayout.getMeasuredHeight());
                    cLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                    float compassXOffset = bearing;
                    float adjustedXCoordinate = (float) (304 * density
                            + (compassXOffset * (density * 3.095)));
                    float compassOffsetWidth = (compassMaskImage.getWidth() / 2)
                            - adjustedXCoordinate;
                    // Set the drawing actions
                    Matrix matrix = new Matrix();
                    matrix.postScale(1.0f, 1.0f, 0, 15f * density);
                    LightingColorFilter colourFilter = new LightingColorFilter(filterColour, 1);
                    Paint paint = new Paint();
                    paint.setColorFilter(colourFilter);
                    Canvas bitmapCanvas = new Canvas(compassBitmap);
                    // Draw the bitmap with the changes
                    bitmapCanvas.drawBitmap(compassImage, compassOffsetWidth, 0, paint);
                    bitmapCanvas.drawBitmap(compassMaskImage, 0, 0, paint);
                    // Create a new ImageView where we will be putting our new bitmap onto
                    ImageView newImage = new ImageView(this);
                    // set the bitmap to the new ImageView
                    newImage.setImageBitmap(compassBitmap);
                    // remove all the views
                    compassLayout.removeAllViews();
                    // Then add all the objects to the Linear layout
                    compassLayout.addView(newImage, cLayoutParams);
                } catch (Exception | OutOfMemoryError ex) {
                    Log.e(LOGTAG, "DigiHUDActivity.setCompassHeading: 2131689552");

                }
            }
        }
    }

    /**
     * Sets the value displayed as the current/instant speed.
     */
    public void setCurrentSpeed() {
        try {
            float modifiedSpeed = currentSpeed * speedFactor;
            displaySpeed = modifiedSpeed;
            // Digits come from modulo, so values wrap: 123.7 gives 1, 2, 3 and 1234 gives 2, 3, 4.
            int speedHundreds = (int) ((modifiedSpeed % 1000) / 100);
            int speedTens = (int) ((modifiedSpeed % 100) / 10);
            int speedOnes = (int) (modifiedSpeed % 10);
            if (speedHundredsView != null) {
                switch (speedHundreds) {
                    case 1:
                        speedHundredsView.setImageBitmap(oneDigitBitmap);
                        break;
                    case 2:
                        speedHundredsView.setImageBitmap(twoDigitBitmap);
                        break;
                    case 3:
                        speedHundredsView.setImageBitmap(threeDigitBitmap);
                        break;
                    case 4:
                        speedHundredsView.setImageBitmap(fourDigitBitmap);
                        break;
                    case 5:
                        speedHundredsView.setImageBitmap(fiveDigitBitmap);
                        break;
                    case 6:
                        speedHundredsView.setImageBitmap(sixDigitBitmap);
                        break;
                    case 7:
                        speedHundredsView.setImageBitmap(sevenDigitBitmap);
                        break;
                    case 8:
                        speedHundredsView.setImageBitmap(eightDigitBitmap);
                        break;
                    case 9:
                        speedHundredsView.setImageBitmap(nineDigitBitmap);
                        break;
                    default:
                        speedHundredsView.setImageBitmap(blankDigitBitmap);
                }

                // Below 100 the hundreds view is GONE unless alwaysShowHundreds is set, so the
                // remaining digits close up.
                if (speedHundreds > 0 || alwaysShowHundreds) {
                    speedHundredsView.setVisibility(View.VISIBLE);
                } else {
                    speedHundredsView.setVisibility(View.GONE);
                }
            }
            if (speedTensView != null) {
                switch (speedTens) {
                    case 1:
                        speedTensView.setImageBitmap(oneDigitBitmap);
                        break;
                    case 2:
                        speedTensView.setImageBitmap(twoDigitBitmap);
                        break;
                    case 3:
                        speedTensView.setImageBitmap(threeDigitBitmap);
                        break;
                    case 4:
                        speedTensView.setImageBitmap(fourDigitBitmap);
                        break;
                    case 5:
                        speedTensView.setImageBitmap(fiveDigitBitmap);
                        break;
                    case 6:
                        speedTensView.setImageBitmap(sixDigitBitmap);
                        break;
                    case 7:
                        speedTensView.setImageBitmap(sevenDigitBitmap);
                        break;
                    case 8:
                        speedTensView.setImageBitmap(eightDigitBitmap);
                        break;
                    case 9:
                        speedTensView.setImageBitmap(nineDigitBitmap);
                        break;
                    default:
                        // A zero tens digit is drawn only at 100 and above. 105 reads 1 0 5, while
                        // 5 shows a blank before the 5.
                        if (displaySpeed >= 100) {
                            speedTensView.setImageBitmap(zeroDigitBitmap);
                        } else {
                            speedTensView.setImageBitmap(blankDigitBitmap);
                        }
                }
            }
            if (speedOnesView != null) {
                switch (speedOnes) {
                    case 1:
                        speedOnesView.setImageBitmap(oneDigitBitmap);
                        break;
                    case 2:
                        speedOnesView.setImageBitmap(twoDigitBitmap);
                        break;
                    case 3:
                        speedOnesView.setImageBitmap(threeDigitBitmap);
                        break;
                    case 4:
                        speedOnesView.setImageBitmap(fourDigitBitmap);
                        break;
                    case 5:
                        speedOnesView.setImageBitmap(fiveDigitBitmap);
                        break;
                    case 6:
                        speedOnesView.setImageBitmap(sixDigitBitmap);
                        break;
                    case 7:
                        speedOnesView.setImageBitmap(sevenDigitBitmap);
                        break;
                    case 8:
                        speedOnesView.setImageBitmap(eightDigitBitmap);
                        break;
                    case 9:
                        speedOnesView.setImageBitmap(nineDigitBitmap);
                        break;
                    default:
                        speedOnesView.setImageBitmap(zeroDigitBitmap);
                }
            }
            // Trigger warning if over the warning speed; whole units are compared
            if ((((int) displaySpeed) >= ((int) (warningSpeed * speedFactor)))
                    && (warningEnabled)) {
                // Different colour for Red filter colour
                if (filterColour == Color.RED) {
                    // warningColour is chosen only here. updateValues calls setAverageSpeed and
                    // setVMax after this method, so they tint with the same colour.
                    warningColour = Color.rgb(255, 168, 0); // Display orange
                } else {
                    warningColour = Color.RED; // Display red
                }
                // Now set the warning ON for the speedviews
                if (speedHundredsView != null) {
                    // Both sides of the comparison are truncated to whole units. With the default
                    // limit in mph, (int) 69.99 = 69, so a displayed 69.4 already turns the digits
                    // warningColour.
                    speedHundredsView.setColorFilter(warningColour);
                }
                if (speedTensView != null) {
                    speedTensView.setColorFilter(warningColour);
                }
                if (speedOnesView != null) {
                    speedOnesView.setColorFilter(warningColour);
                }
                // Check if we are paused or not
                if (!paused) {
                    // Beeps are spaced at least 4500 ms apart, measured from lastWarningTime.
                    if (warningEnabled && warningSound) {
                        // Play warning tone at most every 4.5 seconds
                        if (System.currentTimeMillis() >= (lastWarningTime + 4500)) {
                            // only play warning if limit is not reached or if warningPersists is set to true
                            if (warningBeepCount < 3 || warningPersists) {
                                lastWarningTime = System.currentTimeMillis(); // Reset warning time
                                warningBeepCount++;
                                try {
                                    // Each beep uses its own MediaPlayer. prepareAsync keeps the
                                    // UI thread free, start runs once the player is prepared, and
                                    // the player releases itself on completion.
                                    MediaPlayer mediaPlayer = new MediaPlayer();
                                    mediaPlayer.setDataSource(getApplicationContext(), Uri.parse("android.resource://org.belriro.android.digihud/2131623936"));
                                    mediaPlayer.setOnPreparedListener(MediaPlayer::start);
                                    mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                                    mediaPlayer.prepareAsync();
                                } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                                    Log.w(LOGTAG, Objects.requireNonNull(e.getMessage()));
                                }
                            }
                        }
                    }
                }
            } else {
                // WARNING IS OFF
                // Reset beep count once the speed is under the limit
                if (warningSound) {
                    if (warningBeepCount != 0) {
                        warningBeepCount = 0;
                    }
                }
                if (speedHundredsView != null) {
                    speedHundredsView.setColorFilter(filterColour);
                }
                if (speedTensView != null) {
                    speedTensView.setColorFilter(filterColour);
                }
                if (speedOnesView != null) {
                    speedOnesView.setColorFilter(filterColour);
                }
            }
            // Reset displayed speed for clean display
            displaySpeed = 0;
        } catch (Exception ex) {
            Log.e(LOGTAG, "setCurrentSpeed: " + ex);
        }
    }

    /**
     * Display a dialog allowing the user to select a display colour.
     */
    public void showColourMenu() {
        try {
            colourMenuDialog = new ColourPickerDialog(this);
            // Set up the on-click listeners
            View.OnClickListener colourButtonsListener = this::onColourButtonClick;
            View.OnLongClickListener colourButtonsLongListener = this::onColourButtonLongClick;
            Button cancelButton = colourMenuDialog.findViewById(R.id.cancelButton);
            View.OnClickListener cancelButtonListener = this::dismissColourMenu;
            if (cancelButton != null) {
                cancelButton.setOnClickListener(cancelButtonListener);
            }
            // Sets the correct colour to the buttons
            tintColourButtons(colourMenuDialog);
            ImageButton button = colourMenuDialog.findViewById(R.id.buttonRed);
            ImageButton button2 = colourMenuDialog.findViewById(R.id.buttonOrange);
            ImageButton button3 = colourMenuDialog.findViewById(R.id.buttonYellow);
            ImageButton button4 = colourMenuDialog.findViewById(R.id.buttonGreen);
            ImageButton button5 = colourMenuDialog.findViewById(R.id.buttonBlue);
            ImageButton button6 = colourMenuDialog.findViewById(R.id.buttonCyan);
            ImageButton button7 = colourMenuDialog.findViewById(R.id.buttonMagenta);
            ImageButton button8 = colourMenuDialog.findViewById(R.id.buttonApple);
            ImageButton button9 = colourMenuDialog.findViewById(R.id.buttonGrey);
            ImageButton button10 = colourMenuDialog.findViewById(R.id.buttonWhite);
            // Set the correct click listeners and long click listeners
            if (button != null) {
                button.setOnClickListener(colourButtonsListener);
                button.setOnLongClickListener(colourButtonsLongListener);
            }
            if (button2 != null) {
                button2.setOnClickListener(colourButtonsListener);
                button2.setOnLongClickListener(colourButtonsLongListener);
            }
            if (button3 != null) {
                button3.setOnClickListener(colourButtonsListener);
                button3.setOnLongClickListener(colourButtonsLongListener);
            }
            if (button4 != null) {
                button4.setOnClickListener(colourButtonsListener);
                button4.setOnLongClickListener(colourButtonsLongListener);
            }
            if (button5 != null) {
                button5.setOnClickListener(colourButtonsListener);
                button5.setOnLongClickListener(colourButtonsLongListener);
            }
            if (button6 != null) {
                button6.setOnClickListener(colourButtonsListener);
                button6.setOnLongClickListener(colourButtonsLongListener);
            }
            if (button7 != null) {
                button7.setOnClickListener(colourButtonsListener);
                button7.setOnLongClickListener(colourButtonsLongListener);
            }
            if (button8 != null) {
                button8.setOnClickListener(colourButtonsListener);
                button8.setOnLongClickListener(colourButtonsLongListener);
            }
            if (button9 != null) {
                button9.setOnClickListener(colourButtonsListener);
                button9.setOnLongClickListener(colourButtonsLongListener);
            }
            if (button10 != null) {
                button10.setOnClickListener(colourButtonsListener);
                button10.setOnLongClickListener(colourButtonsLongListener);
            }
            // Display the dialog
            colourMenuDialog.show();
        } catch (Exception ex) {
            Log.e(LOGTAG, "setDisplayColour: " + ex);
        }
    }

    /**
     * Builds and displays a dialog to notify the user that GPS services aren't on.
     */
    public void showGpsDisabledAlert() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.gpsDisabled).setCancelable(false)
                    .setIcon(R.drawable.ic_launcher)
                    .setPositiveButton(getResources().getString(R.string.gpsTurnOn),
                            this::onGpsTurnOnClicked);
            builder.setNegativeButton(getResources().getString(R.string.gpsCancel),
                    DigiHUDActivity::cancelGpsPrompt);
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            Log.e(LOGTAG, "createGpsDisabledAlert: " + ex);
        }
    }

    /**
     * Displays "GP5" in red on the speed digits to signal a GPS error.
     */
    public void setGpsErrorDigits() {
        try {
            if (speedHundredsView != null) {
                speedHundredsView.setImageBitmap(gActiveBitmap);
                speedHundredsView.setVisibility(View.VISIBLE);
            }
            if (speedTensView != null) {
                speedTensView.setImageBitmap(pActiveBitmap);
            }
            if (speedOnesView != null) {
                speedOnesView.setImageBitmap(fiveDigitBitmap);
            }
            // Colour the error digits red
            if (speedHundredsView != null) {
                // Drawn in red regardless of filterColour. setCurrentSpeed restores the tint (and
                // hides the hundreds below 100) once gpsError is cleared and updates resume.
                speedHundredsView.setColorFilter(Color.RED);
            }
            if (speedTensView != null) {
                speedTensView.setColorFilter(Color.RED);
            }
            if (speedOnesView != null) {
                speedOnesView.setColorFilter(Color.RED);
            }
        } catch (Exception ex) {
            Log.e(LOGTAG, "setGPSErrorDigits: " + ex);
        }
    }

    /**
     * Builds and displays a dialog offering to open the store page of the "pro" app.
     */
    public void showProDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.proDialogTitle).setMessage(R.string.proDialogText)
                    .setCancelable(false).setIcon(R.drawable.ic_pro)
                    .setPositiveButton(getResources().getString(R.string.proDialogYes),
                            this::openProStore);
            builder.setNegativeButton(getResources().getString(R.string.proDialogNo),
                    DigiHUDActivity::cancelProPrompt);
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            Log.e(LOGTAG, "createProDialog: " + ex);
        }
    }

    /**
     * Handler method, called when the GPS signal is lost.
     *
     * @param stringId id of text to display to the user.
     */
    public void onGpsLost(int stringId) {
        // Signal is lost
        // Update main display
        utils.ToastHelper.showToast(this, stringId);
        gpsError = true;
        setGpsErrorDigits();
    }

    /**
     * Handler method, called when the GPS signal is back.
     *
     * @param stringId id of text to display to the user
     */
    public void onGpsRestored(int stringId) {
        // Signal is fixed
        utils.ToastHelper.showToast(this, stringId);
        // Only clears the flag; the digits change on the next updateValues.
        gpsError = false;
    }

    /**
     * Sets the application display unit to the provided value.
     *
     * @param newSpeedUnit {@code R.string.kph} for km/h; {@code R.string.kts} for knots; any other
     *                     value for mph.
     * @param updatePref   {@code true} to persist the selected unit; {@code false} to leave the
     *                     preference unchanged.
     */
    @SuppressLint("NonConstantResourceId")
    public void setSpeedUnit(int newSpeedUnit, boolean updatePref) {
        try {
            speedUnit = newSpeedUnit;
            // The choice is persisted before the factors are set, so a failure below still keeps
            // it.
            if (updatePref) {
                saveSpeedUnit();
            }
            // speedFactor converts metres per second to the display unit; distanceFactor is metres
            // per display unit. Example: 10 m/s shows as 36 km/h, 19.44 kn or 22.37 mph. 5000 m
            // shows as 5 km, 2.70 (1852 m units) or 3.11 mi. Any unit id other than kph and kts is
            // treated as mph.
            switch (speedUnit) {
                case R.string.kph:
                    speedFactor = 3.6f;
                    distanceFactor = 1000f;
                    if (speedUnitView != null) {
                        speedUnitView.setImageBitmap(kmhBitmap);
                    }
                    break;
                case R.string.kts:
                    speedFactor = 1.9438444f;
                    distanceFactor = 1852f;
                    if (speedUnitView != null) {
                        speedUnitView.setImageBitmap(ktsBitmap);
                    }
                    break;
                default:
                    speedFactor = 2.2369f;
                    distanceFactor = 1609.344f;
                    if (speedUnitView != null) {
                        speedUnitView.setImageBitmap(mphBitmap);
                    }
                    break;
            }
            if (speedUnitView != null) {
                speedUnitView.setColorFilter(filterColour);
            }
        } catch (Exception ex) {
            Log.e(LOGTAG, "DigiHUDActivity.setSpeedUnit: error, " + ex.getMessage());
        }
    }

    /**
     * Displays a trip distance.
     *
     * @param tripDistance Distance used for trip counter.
     */
    public void setTripDistance(float tripDistance) {
        try {
            // The baseline "   0.00" is drawn first, so an exception below leaves zeros rather
            // than stale digits.
            if (tripThousandsView != null) {
                tripThousandsView.setImageBitmap(blankDigitBitmap);
            }
            if (tripHundredsView != null) {
                tripHundredsView.setImageBitmap(blankDigitBitmap);
            }
            if (tripTensView != null) {
                tripTensView.setImageBitmap(blankDigitBitmap);
            }
            if (tripOnesView != null) {
                tripOnesView.setImageBitmap(zeroDigitBitmap);
            }
            if (tripDecimalView != null) {
                tripDecimalView.setImageBitmap(decimalActiveBitmap);
            }
            if (tripTenthView != null) {
                tripTenthView.setImageBitmap(zeroDigitBitmap);
            }
            if (tripHundredthView != null) {
                tripHundredthView.setImageBitmap(zeroDigitBitmap);
            }
            // Example in km: 12345.6 m / 1000 = 12.3456, giving thousands 0, hundreds 0, tens 1,
            // ones 2 and tenth 3.
            float modifiedDistance = tripDistance / distanceFactor;
            int distanceHundreds = 0;
            int distanceTens;
            int distanceOnes;
            int distanceTenth;
            int distanceHundredth;
            int distanceThousands;
            if (modifiedDistance >= 1000) {
                distanceThousands = (int) modifiedDistance / 1000;
            } else {
                distanceThousands = 0;
            }
            distanceHundreds = (int) (modifiedDistance - (distanceThousands * 1000)) / 100;
            distanceTens = (int) ((modifiedDistance - (distanceThousands * 1000) - (distanceHundreds * 100)) / 10);
            distanceOnes = (int) (modifiedDistance
                    - (distanceThousands * 1000) - (distanceHundreds * 100) - (distanceTens * 10));
            distanceTenth = (int) (((modifiedDistance - (distanceThousands * 1000)
                    - (distanceHundreds * 100) - (distanceTens * 10)
                    - distanceOnes)) * 10f);
            distanceHundredth = (int) (((modifiedDistance - (distanceThousands * 1000)
                    - (distanceHundreds * 100) - (distanceTens * 10)
                    - distanceOnes) - distanceTenth / 10) * 100f) - distanceTenth * 10;
            if (tripThousandsView != null) {
                switch (distanceThousands) {
                    case 1:
                        tripThousandsView.setImageBitmap(oneDigitBitmap);
                        break;
                    case 2:
                        tripThousandsView.setImageBitmap(twoDigitBitmap);
                        break;
                    case 3:
                        tripThousandsView.setImageBitmap(threeDigitBitmap);
                        break;
                    case 4:
                        tripThousandsView.setImageBitmap(fourDigitBitmap);
                        break;
                    case 5:
                        tripThousandsView.setImageBitmap(fiveDigitBitmap);
                        break;
                    case 6:
                        tripThousandsView.setImageBitmap(sixDigitBitmap);
                        break;
                    case 7:
                        tripThousandsView.setImageBitmap(sevenDigitBitmap);
                        break;
                    case 8:
                        tripThousandsView.setImageBitmap(eightDigitBitmap);
                        break;
                    case 9:
                        tripThousandsView.setImageBitmap(nineDigitBitmap);
                        break;
                    default:
                        // From 10000 on, the thousands value is 10 or more and falls into this
                        // default branch, which draws 0. The counter then reads as rolled over,
                        // e.g. 12000 shows 0000.00.
                        if (modifiedDistance >= 10000) {
                            tripThousandsView.setImageBitmap(zeroDigitBitmap);
                        } else {
                            tripThousandsView.setImageBitmap(blankDigitBitmap);
                        }
                }
            }
            if (tripHundredsView != null) {
                switch (distanceHundreds) {
                    case 1:
                        tripHundredsView.setImageBitmap(oneDigitBitmap);
                        break;
                    case 2:
                        tripHundredsView.setImageBitmap(twoDigitBitmap);
                        break;
                    case 3:
                        tripHundredsView.setImageBitmap(threeDigitBitmap);
                        break;
                    case 4:
                        tripHundredsView.setImageBitmap(fourDigitBitmap);
                        break;
                    case 5:
                        tripHundredsView.setImageBitmap(fiveDigitBitmap);
                        break;
                    case 6:
                        tripHundredsView.setImageBitmap(sixDigitBitmap);
                        break;
                    case 7:
                        tripHundredsView.setImageBitmap(sevenDigitBitmap);
                        break;
                    case 8:
                        tripHundredsView.setImageBitmap(eightDigitBitmap);
                        break;
                    case 9:
                        tripHundredsView.setImageBitmap(nineDigitBitmap);
                        break;
                    default:
                        // Zeros in the hundreds and tens places are drawn only when a higher place
                        // is in use. 1005 reads 1005, while 5 reads with blanks before it.
                        if (modifiedDistance >= 1000) {
                            tripHundredsView.setImageBitmap(zeroDigitBitmap);
                        } else {
                            tripHundredsView.setImageBitmap(blankDigitBitmap);
                        }
                }
            }
            if (tripTensView != null) {
                switch (distanceTens) {
                    case 1:
                        tripTensView.setImageBitmap(oneDigitBitmap);
                        break;
                    case 2:
                        tripTensView.setImageBitmap(twoDigitBitmap);
                        break;
                    case 3:
                        tripTensView.setImageBitmap(threeDigitBitmap);
                        break;
                    case 4:
                        tripTensView.setImageBitmap(fourDigitBitmap);
                        break;
                    case 5:
                        tripTensView.setImageBitmap(fiveDigitBitmap);
                        break;
                    case 6:
                        tripTensView.setImageBitmap(sixDigitBitmap);
                        break;
                    case 7:
                        tripTensView.setImageBitmap(sevenDigitBitmap);
                        break;
                    case 8:
                        tripTensView.setImageBitmap(eightDigitBitmap);
                        break;
                    case 9:
                        tripTensView.setImageBitmap(nineDigitBitmap);
                        break;
                    default:
                        if (modifiedDistance >= 100) {
                            tripTensView.setImageBitmap(zeroDigitBitmap);
                        } else {
                            tripTensView.setImageBitmap(blankDigitBitmap);
                        }
                }
            }
            if (tripOnesView != null) {
                switch (distanceOnes) {
                    case 1:
                        tripOnesView.setImageBitmap(oneDigitBitmap);
                        break;
                    case 2:
                        tripOnesView.setImageBitmap(twoDigitBitmap);
                        break;
                    case 3:
                        tripOnesView.setImageBitmap(threeDigitBitmap);
                        break;
                    case 4:
                        tripOnesView.setImageBitmap(fourDigitBitmap);
                        break;
                    case 5:
                        tripOnesView.setImageBitmap(fiveDigitBitmap);
                        break;
                    case 6:
                        tripOnesView.setImageBitmap(sixDigitBitmap);
                        break;
                    case 7:
                        tripOnesView.setImageBitmap(sevenDigitBitmap);
                        break;
                    case 8:
                        tripOnesView.setImageBitmap(eightDigitBitmap);
                        break;
                    case 9:
                        tripOnesView.setImageBitmap(nineDigitBitmap);
                        break;
                    default:
                        tripOnesView.setImageBitmap(zeroDigitBitmap);
                }
            }
            if (tripTenthView != null) {
                switch (distanceTenth) {
                    case 1:
                        tripTenthView.setImageBitmap(oneDigitBitmap);
                        break;
                    case 2:
                        tripTenthView.setImageBitmap(twoDigitBitmap);
                        break;
                    case 3:
                        tripTenthView.setImageBitmap(threeDigitBitmap);
                        break;
                    case 4:
                        tripTenthView.setImageBitmap(fourDigitBitmap);
                        break;
                    case 5:
                        tripTenthView.setImageBitmap(fiveDigitBitmap);
                        break;
                    case 6:
                        tripTenthView.setImageBitmap(sixDigitBitmap);
                        break;
                    case 7:
                        tripTenthView.setImageBitmap(sevenDigitBitmap);
                        break;
                    case 8:
                        tripTenthView.setImageBitmap(eightDigitBitmap);
                        break;
                    case 9:
                        tripTenthView.setImageBitmap(nineDigitBitmap);
                        break;
                    default:
                        tripTenthView.setImageBitmap(zeroDigitBitmap);
                }
            }
            if (tripHundredthView != null) {
                switch (distanceHundredth) {
                    case 1:
                        tripHundredthView.setImageBitmap(oneDigitBitmap);
                        break;
                    case 2:
                        tripHundredthView.setImageBitmap(twoDigitBitmap);
                        break;
                    case 3:
                        tripHundredthView.setImageBitmap(threeDigitBitmap);
                        break;
                    case 4:
                        tripHundredthView.setImageBitmap(fourDigitBitmap);
                        break;
                    case 5:
                        tripHundredthView.setImageBitmap(fiveDigitBitmap);
                        break;
                    case 6:
                        tripHundredthView.setImageBitmap(sixDigitBitmap);
                        break;
                    case 7:
                        tripHundredthView.setImageBitmap(sevenDigitBitmap);
                        break;
                    case 8:
                        tripHundredthView.setImageBitmap(eightDigitBitmap);
                        break;
                    case 9:
                        tripHundredthView.setImageBitmap(nineDigitBitmap);
                        break;
                    default:
                        tripHundredthView.setImageBitmap(zeroDigitBitmap);
                }
            }
        } catch (Exception ex) {
            Log.e(LOGTAG, "setTripDistance: " + ex);
        }
    }

    /**
     * Sets the value displayed as top speed.
     */
    public void setVMax() {
        try {
            float modifiedSpeed = maxSpeed * speedFactor;
            displaySpeed = modifiedSpeed;
            int speedHundreds = 0;
            int speedTens;
            int speedOnes;
            int speedTenth;
            int speedHundredth;
            if (modifiedSpeed >= 100) {
                speedHundreds = (int) (modifiedSpeed / 100);
                speedTens = (int) ((modifiedSpeed - (speedHundreds * 100)) / 10);
                speedOnes = (int) ((modifiedSpeed) % 10);
                speedTenth = (int) (((modifiedSpeed) - (speedHundreds * 100) - (speedTens * 10) - speedOnes) * 10f);
                speedHundredth = (int) ((((modifiedSpeed) - (speedHundreds * 100) - (speedTens * 10) - speedOnes)
                        * 10f - speedTenth) * 10f);
            } else {
                // Same truncating split as setAverageSpeed below 100. Example: 88.999 reads 88.99.
                speedTens = (int) (modifiedSpeed / 10);
                speedOnes = (int) ((modifiedSpeed) % 10);
                speedTenth = (int) (((modifiedSpeed) - (speedTens * 10) - speedOnes) * 10f);
                speedHundredth = (int) ((((modifiedSpeed) - (speedTens * 10) - speedOnes)
                        * 10f - speedTenth) * 10f);
            }
            if (maxHundredsView != null) {
                switch (speedHundreds) {
                    case 1:
                        maxHundredsView.setImageBitmap(oneDigitBitmap);
                        break;
                    case 2:
                        maxHundredsView.setImageBitmap(twoDigitBitmap);
                        break;
                    case 3:
                        maxHundredsView.setImageBitmap(threeDigitBitmap);
                        break;
                    case 4:
                        maxHundredsView.setImageBitmap(fourDigitBitmap);
                        break;
                    case 5:
                        maxHundredsView.setImageBitmap(fiveDigitBitmap);
                        break;
                    case 6:
                        maxHundredsView.setImageBitmap(sixDigitBitmap);
                        break;
                    case 7:
                        maxHundredsView.setImageBitmap(sevenDigitBitmap);
                        break;
                    case 8:
                        maxHundredsView.setImageBitmap(eightDigitBitmap);
                        break;
                    case 9:
                        maxHundredsView.setImageBitmap(nineDigitBitmap);
                        break;
                    default:
                        maxHundredsView.setImageBitmap(blankDigitBitmap);
                }
            }
            if (maxTensView != null) {
                switch (speedTens) {
                    case 1:
                        maxTensView.setImageBitmap(oneDigitBitmap);
                        break;
                    case 2:
                        maxTensView.setImageBitmap(twoDigitBitmap);
                        break;
                    case 3:
                        maxTensView.setImageBitmap(threeDigitBitmap);
                        break;
                    case 4:
                        maxTensView.setImageBitmap(fourDigitBitmap);
                        break;
                    case 5:
                        maxTensView.setImageBitmap(fiveDigitBitmap);
                        break;
                    case 6:
                        maxTensView.setImageBitmap(sixDigitBitmap);
                        break;
                    case 7:
                        maxTensView.setImageBitmap(sevenDigitBitmap);
                        break;
                    case 8:
                        maxTensView.setImageBitmap(eightDigitBitmap);
                        break;
                    case 9:
                        maxTensView.setImageBitmap(nineDigitBitmap);
                        break;
                    default:
                        // A zero tens digit is only drawn for values of 100 and above
                        if (displaySpeed >= 100) {
                            maxTensView.setImageBitmap(zeroDigitBitmap);
                        } else {
                            maxTensView.setImageBitmap(blankDigitBitmap);
                        }
                }
            }
            if (maxOnesView != null) {
                switch (speedOnes) {
                    case 1:
                        maxOnesView.setImageBitmap(oneDigitBitmap);
                        break;
                    case 2:
                        maxOnesView.setImageBitmap(twoDigitBitmap);
                        break;
                    case 3:
                        maxOnesView.setImageBitmap(threeDigitBitmap);
                        break;
                    case 4:
                        maxOnesView.setImageBitmap(fourDigitBitmap);
                        break;
                    case 5:
                        maxOnesView.setImageBitmap(fiveDigitBitmap);
                        break;
                    case 6:
                        maxOnesView.setImageBitmap(sixDigitBitmap);
                        break;
                    case 7:
                        maxOnesView.setImageBitmap(sevenDigitBitmap);
                        break;
                    case 8:
                        maxOnesView.setImageBitmap(eightDigitBitmap);
                        break;
                    case 9:
                        maxOnesView.setImageBitmap(nineDigitBitmap);
                        break;
                    default:
                        maxOnesView.setImageBitmap(zeroDigitBitmap);
                }
            }
            if (maxTenthView != null) {
                switch (speedTenth) {
                    case 1:
                        maxTenthView.setImageBitmap(oneDigitBitmap);
                        break;
                    case 2:
                        maxTenthView.setImageBitmap(twoDigitBitmap);
                        break;
                    case 3:
                        maxTenthView.setImageBitmap(threeDigitBitmap);
                        break;
                    case 4:
                        maxTenthView.setImageBitmap(fourDigitBitmap);
                        break;
                    case 5:
                        maxTenthView.setImageBitmap(fiveDigitBitmap);
                        break;
                    case 6:
                        maxTenthView.setImageBitmap(sixDigitBitmap);
                        break;
                    case 7:
                        maxTenthView.setImageBitmap(sevenDigitBitmap);
                        break;
                    case 8:
                        maxTenthView.setImageBitmap(eightDigitBitmap);
                        break;
                    case 9:
                        maxTenthView.setImageBitmap(nineDigitBitmap);
                        break;
                    default:
                        maxTenthView.setImageBitmap(zeroDigitBitmap);
                }
            }
            if (maxHundredthView != null) {
                switch (speedHundredth) {
                    case 1:
                        maxHundredthView.setImageBitmap(oneDigitBitmap);
                        break;
                    case 2:
                        maxHundredthView.setImageBitmap(twoDigitBitmap);
                        break;
                    case 3:
                        maxHundredthView.setImageBitmap(threeDigitBitmap);
                        break;
                    case 4:
                        maxHundredthView.setImageBitmap(fourDigitBitmap);
                        break;
                    case 5:
                        maxHundredthView.setImageBitmap(fiveDigitBitmap);
                        break;
                    case 6:
                        maxHundredthView.setImageBitmap(sixDigitBitmap);
                        break;
                    case 7:
                        maxHundredthView.setImageBitmap(sevenDigitBitmap);
                        break;
                    case 8:
                        maxHundredthView.setImageBitmap(eightDigitBitmap);
                        break;
                    case 9:
                        maxHundredthView.setImageBitmap(nineDigitBitmap);
                        break;
                    default:
                        maxHundredthView.setImageBitmap(zeroDigitBitmap);
                }
            }
            // Trigger warning if over the warning speed; whole units are compared
            if ((warningEnabled) &&
                    (((int) displaySpeed) >= ((int) (warningSpeed * speedFactor)))) {
                // Now set the warning ON for the speedviews
                if (maxHundredsView != null) {
                    maxHundredsView.setColorFilter(warningColour);
                }
                if (maxTensView != null) {
                    maxTensView.setColorFilter(warningColour);
                }
                if (maxOnesView != null) {
                    maxOnesView.setColorFilter(warningColour);
                }
                if (maxDecimalView != null) {
                    maxDecimalView.setColorFilter(warningColour);
                }
                if (maxTenthView != null) {
                    maxTenthView.setColorFilter(warningColour);
                }
                if (maxHundredthView != null) {
                    maxHundredthView.setColorFilter(warningColour);
                }
            } else {
                // WARNING IS OFF
                if (maxHundredsView != null) {
                    maxHundredsView.setColorFilter(filterColour);
                }
                if (maxTensView != null) {
                    maxTensView.setColorFilter(filterColour);
                }
                if (maxOnesView != null) {
                    maxOnesView.setColorFilter(filterColour);
                }
                if (maxDecimalView != null) {
                    maxDecimalView.setColorFilter(filterColour);
                }
                if (maxTenthView != null) {
                    maxTenthView.setColorFilter(filterColour);
                }
                if (maxHundredthView != null) {
                    maxHundredthView.setColorFilter(filterColour);
                }
            }
            // Reset displayed speed for clean display
            displaySpeed = 0;
        } catch (Exception ex) {
            Log.e(LOGTAG, "setVMax: " + ex);
        }
    }

    /**
     * Shows the dialog for setting the speed above which a warning is issued.
     *
     * @param limit Speed where attention should be raised.
     */
    public void showWarningSpeedDialog(float limit) {
        try {
            SpeedWarningDialog dialog = new SpeedWarningDialog(this, limit,
                    speedUnit, speedFactor, warningSound, warningEnabled);
            CompoundButton soundButton = dialog.findViewById(R.id.warningSoundButton);
            ToggleButton enableButton = dialog.findViewById(R.id.warningEnabledButton);
            // Listen for button press events
            enableButton.setOnCheckedChangeListener((view, isChecked)
                    -> onWarningEnabledChanged(view, isChecked));
            soundButton.setOnCheckedChangeListener((view, isChecked)
                    -> onWarningSoundChanged(view, isChecked));
            // Called when the user presses the close dialog button
            final Button button = dialog.findViewById(R.id.buttonClose);
            button.setOnClickListener(v -> onWarningCloseClicked(dialog, v));
            // Display the dialog
            dialog.show();
        } catch (Exception ex) {
            utils.ToastHelper.showTextToast(this,
                    (getResources().getString(R.string.speedWarningOpeningError))
                            .replace("##", String.valueOf(warningSpeed)));
        }
    }

    /**
     * Shows the stats dialog containing odometer, trip, top speed, and average speed values.
     */
    @SuppressLint("NonConstantResourceId")
    public void showStatsDialog() {
        final NoDimDialog dialog = new NoDimDialog(this);
        dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        dialog.setTitle(R.string.statsDialogTitle);
        dialog.setContentView(R.layout.stats_dialog);
        dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_launcher);
        // Get distances
        float odometerDistance = odometer / distanceFactor;
        // 0 / 0 gives NaN, e.g. an average with no counted movement yet; such values are shown as
        // 0.00.
        if (Float.isNaN(odometerDistance)) {
            odometerDistance = 0;
        }
        float tripDistanceDistance = tripDistance / distanceFactor;
        if (Float.isNaN(tripDistanceDistance)) {
            tripDistanceDistance = 0;
        }
        float tripDistance2Distance = tripDistance2 / distanceFactor;
        if (Float.isNaN(tripDistance2Distance)) {
            tripDistance2Distance = 0;
        }
        float tripDistance3Distance = tripDistance3 / distanceFactor;
        if (Float.isNaN(tripDistance3Distance)) {
            tripDistance3Distance = 0;
        }

        // Get top speed
        float topSpeed = maxSpeed * speedFactor;
        if (Float.isNaN(topSpeed)) {
            topSpeed = 0;
        }

        // Get average speed
        float outputAverageSpeed = averageSpeed * speedFactor;
        if (Float.isNaN(outputAverageSpeed)) {
            outputAverageSpeed = 0;
        }

        final TableLayout table = dialog.findViewById(R.id.tableLayout1);
        try {
            TextView versionName = dialog.findViewById(R.id.version);
            TextView updated = dialog.findViewById(R.id.updated);
            if (versionName != null && updated != null) {
                versionName.setText(String.format(Locale.getDefault(),
                        "%s %s",
                        getResources().getString(R.string.app_name),
                        getResources().getString(R.string.versionLabel)));
                updated.setText(String.format(Locale.getDefault(),
                        "V%s (%s)", this.versionName,
                        getResources().getString(R.string.versionDate)));
            }

        } catch (Exception ex) {
            Log.e(LOGTAG, "showStatsDialog: " + ex);
        }

        String speedUnitString;
        String distanceUnitString;
        switch (speedUnit) {
            case R.string.kph:
                speedUnitString = resources.getString(R.string.kphSpeedUnit);
                distanceUnitString = resources.getString(R.string.kphDistanceUnit);
                break;
            case R.string.kts:
                speedUnitString = resources.getString(R.string.ktsSpeedUnit);
                distanceUnitString = resources.getString(R.string.ktsDistanceUnit);
                break;
            default:
                speedUnitString = resources.getString(R.string.mphSpeedUnit);
                distanceUnitString = resources.getString(R.string.mphDistanceUnit);
        }
        TextView tvOdometerValue = dialog.findViewById(R.id.odometerValue);
        // %.2f follows the device locale, so some locales show a decimal comma.
        tvOdometerValue.setText(String.format(Locale.getDefault(),
                "%.2f %s", odometerDistance, distanceUnitString));
        TextView tvTripDistanceValue = dialog.findViewById(R.id.tripValue);
        TextView tvTripDistance2Value = dialog.findViewById(R.id.trip2Value);
        TextView tvTripDistance3Value = dialog.findViewById(R.id.trip3Value);
        tvTripDistanceValue.setText(String.format(Locale.getDefault(),
                "%.2f %s", tripDistanceDistance, distanceUnitString));
        tvTripDistance2Value.setText(String.format(Locale.getDefault(),
                "%.2f %s", tripDistance2Distance, distanceUnitString));
        tvTripDistance3Value.setText(String.format(Locale.getDefault(),
                "%.2f %s", tripDistance3Distance, distanceUnitString));
        TextView tvTopSpeedValue = dialog.findViewById(R.id.vmaxValue);
        TextView tvAverageSpeedValue = dialog.findViewById(R.id.averageValue);
        tvTopSpeedValue.setText(String.format(Locale.getDefault(),
                "%.2f %s", topSpeed, speedUnitString));
        tvAverageSpeedValue.setText(String.format(Locale.getDefault(),
                "%.2f %s", outputAverageSpeed, speedUnitString));
        // On click, do the following
        table.setOnClickListener(v -> dismissStatsDialog(dialog, v));
        // Show our stats dialog
        dialog.show();
    }

    /**
     * Shows the satellite icon (indicating GPS is successfully tracking a location).
     */
    public void setSatelliteActive() {
        if (satView != null) {
            satView.setImageBitmap(satActiveBitmap);
        }
    }

    /**
     * Shows the dimmed satellite icon (indicating GPS is not tracking a location).
     */
    public void setSatelliteInactive() {
        if (satView != null) {
            satView.setImageBitmap(satInactiveBitmap);
        }
    }

    /**
     * Reloads the layout after a configuration change and reopens an open custom colour picker.
     *
     * @param newConfig New device configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // The activity is not recreated for the changes it handles itself. The layout is
            // therefore inflated again for the new configuration and refilled.
            setContentView(liteMode ? R.layout.lite : R.layout.layout);
            initViews();
            updateValues();
            // An open custom colour picker is rebuilt with the colour it currently shows, so an
            // edit in progress survives the change.
            if (customColourDialog != null && customColourDialog.dialog.isShowing()) {
                int colour = customColourDialog.getColor();
                customColourDialog.dialog.dismiss();
                showCustomColourPicker(colour);
            }
        } catch (Exception ex) {
            Log.e(LOGTAG, "onConfigurationChanged Error: " + ex.getMessage());
        } catch (OutOfMemoryError e) {
            Log.e(LOGTAG, "onConfigurationChanged Error OOM: " + e.getMessage());
        }
    }

    /**
     * Handles selection of a speed unit from the context menu.
     *
     * @param item Menu item that the user selected.
     * @return {@code true} to indicate the selection was handled.
     */
    @Override
    @SuppressLint("NonConstantResourceId")
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.kph:
                setSpeedUnit(R.string.kph, true);
                break;
            case R.id.kts:
                setSpeedUnit(R.string.kts, true);
                break;
            default:
                setSpeedUnit(R.string.mph, true);
                break;
        }
        return true;
    }

    /**
     * Creates the activity.
     * <p>
     * {@inheritDoc}
     *
     * @param savedInstanceState Dictionary of persisted values.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialise resource manager
        resources = getResources();
        // Set the correct theme
        if (resources.getBoolean(R.bool.isTablet)) {
            setTheme(R.style.TitleBar);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                setTheme(R.style.TitleBar);
            } else {
                setTheme(R.style.Fullscreen);
            }
        }
        // Restore any values stored when the activity was last closed. Used
        // during screen rotations
        if (savedInstanceState != null) {
            // Most of these values are overwritten by restorePreferences in onResume. speedFactor
            // and distanceFactor are recomputed there by setSpeedUnit.
            try {
                hudMode = savedInstanceState.getBoolean("mHUDMode", false);
                liteMode = savedInstanceState.getBoolean("mLiteMode", false);
                speedFactor = savedInstanceState.getFloat("mConvFactor", 2.2369f);
                distanceFactor = savedInstanceState.getFloat("mDistanceConvFactor", 0.0f);
                speedUnit = savedInstanceState.getInt("mSpeedUnit", R.string.mph);
                warningSpeed = savedInstanceState.getFloat("mWarningSpeed", 31.29f);
                maxSpeed = savedInstanceState.getFloat("mVMax", 0.0f);
                averageSpeed = savedInstanceState.getFloat("mAverageSpeed", 0.0f);
                currentSpeed = savedInstanceState.getFloat("mCurrentSpeed", 0.0f);
                runningMillis = savedInstanceState.getFloat("mRunningMillis", 0.0f);
                lastLocationTime = savedInstanceState.getLong("mLatestTime", System.currentTimeMillis());
                tripDistance = savedInstanceState.getFloat("mTripDistance", 0.0f);
                tripDistance2 = savedInstanceState.getFloat("mTripDistance2", 0.0f);
                tripDistance3 = savedInstanceState.getFloat("mTripDistance3", 0.0f);
                tripId = savedInstanceState.getInt("mTripID", 1);
                runningDistance = savedInstanceState.getFloat("mRunningDistance", 0.0f);
                brightness = savedInstanceState.getFloat("mBrightness", .75f);
                orientation = savedInstanceState.getInt("mOrientation", orientation);
                rotationLocked = savedInstanceState.getBoolean("mRotationLocked", false);
                useDeviceBrightness = savedInstanceState.getBoolean("mUseDeviceBrightness", false);
                paused = savedInstanceState.getBoolean("mPaused", false);
                bearing = savedInstanceState.getFloat("mBearing", 0.0f);
            } catch (Exception e) {
                Log.e(LOGTAG, "onCreate: " + e);
            }
        }
        // Retrieve the current version code from the manifest file
        try {
            packageInfo = getPackageManager().getPackageInfo("org.belriro.android.digihud", PackageManager.GET_META_DATA);
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            // Startup chain: the disclaimer until accepted, then what's-new once per higher
            // versionCode, then the location permission check. Each dialog's handler continues the
            // chain.
            if (!prefs.getBoolean("hasAcceptedGDPRDisclaimer", false)) {
                showDisclaimerDialog();
            } else {
                long lastRunVersionCode = prefs.getLong("lastRunVersionCode", 0L);
                // lastRunVersionCode defaults to 0, so without a stored value what's-new is always
                // shown.
                if (lastRunVersionCode < versionCode) { // if difference exists
                    showWhatsNewDialog();
                } else {
                    // What's New is not showing, so run the location stuff here.
                    checkLocationPermission();
                }
            }
        } catch (Exception ex) {
            Log.e(LOGTAG, "onCreate: " + ex);
        }

        // Set up our clock thread
        startClock();
    }

    /**
     * Creates the speed unit context menu.
     *
     * @param aMenu     Menu being shown.
     * @param aView     View clicked to display the menu.
     * @param aMenuInfo Meta-data for the menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu aMenu,
                                    View aView,
                                    ContextMenu.ContextMenuInfo aMenuInfo) {
        super.onCreateContextMenu(aMenu, aView, aMenuInfo);
        try {
            getMenuInflater().inflate(R.menu.speedmenu, aMenu);
            aMenu.setHeaderTitle(R.string.speedMenuTitle);
        } catch (Exception ex) {
            utils.ToastHelper.showToast(this, R.string.speedUnitOpeningError);
        }
    }

    /**
     * Creates the options menu.
     *
     * @param aMenu Menu to populate.
     * @return {@code true} to allow the menu to be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu aMenu) {
        try {
            getMenuInflater().inflate(R.menu.menu, aMenu);
        } catch (Exception ex) {
            // Ignored
        }
        return (true);
    }

    /**
     * Shuts down the speedometer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop our clock
        stopClock();
        try {
            View rootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            if (rootView != null) {
                unbindDrawables(rootView);
                System.gc(); // Call garbage collection to free up more memory manually
            }
        } catch (Exception ex) {
            Log.e(LOGTAG, "Cannot find root view to call unbindDrawables on");
        }

    }

    /**
     * Handles selection of an option from the top menu.
     *
     * @param item Menu item that the user selected.
     * @return {@code true} to indicate the button press was handled.
     */
    @Override
    @SuppressLint({"InlinedApi", "NonConstantResourceId"})
    public boolean onOptionsItemSelected(MenuItem item) {
        // Find which menu item has been selected
        switch (item.getItemId()) {
            case R.id.DisplayPreferences:
                startActivity(new Intent(this, Preferences.class));
                return (true);
            case R.id.brightness:
                // Show our current set brightness
                showBrightnessDialog(brightness);
                return (true);
            case R.id.HUDMode:
                hudMode = !hudMode;
                initViews();
                setSpeedUnit(speedUnit, false);
                return (true);
            case R.id.help:
                startActivity(new Intent(this, Help.class));
                return (true);
            case R.id.colour:
                showColourMenu();
                return (true);
            case R.id.Rotation:
                rotationLocked = !rotationLocked;
                item.setTitle(rotationLocked ? R.string.RotationMenuLockText
                        : R.string.RotationMenuUnlockText);
                resetRotation();
                return (true);
            case R.id.WindowMode:
                // Saved first, because the activity finishes once the floating window is shown.
                savePreferences();
                if (!Settings.canDrawOverlays(this)) {
                    // Request permission from the user
                    Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    // Without overlay permission the system settings screen opens, and
                    // onOverlayPermissionResult continues once it returns.
                    settingsLauncher.launch(i);
                } else {
                    // You have permission
                    // Open the window
                    overlay.NavUtils.show(this, FloatingWindow.class);
                    finish();
                }
                return (true);
            case R.id.stats:
                showStatsDialog();
                return (true);
            case R.id.kph:
                setSpeedUnit(R.string.kph, true);
                return (true);
            case R.id.kts:
                setSpeedUnit(R.string.kts, true);
                return (true);
            case R.id.mph:
                setSpeedUnit(R.string.mph, true);
                return (true);
            case R.id.warningSpeed:
                showWarningSpeedDialog(warningSpeed);
                return (true);
            case R.id.exit: // exit program
                exitApp();
                return (true);
            case R.id.pro:
                showProDialog();
                return (true);
            default:
                return (super.onOptionsItemSelected(item));
        }
    }

    /**
     * Saves the preferences when the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with restorePreferences in onResume; this is where trip, speed and colour state
        // reach storage.
        savePreferences();
    }

    /**
     * Updates the options-menu titles for locking orientation and HUD mode.
     *
     * @param menu Options-menu.
     * @return Always true to indicate that it should be displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            // Menu fields
            MenuItem item = menu.findItem(R.id.Rotation);
            // Update menu graphics based on preference settings
            if (item != null) {
                item.setTitle(rotationLocked ? R.string.RotationMenuUnlockText
                        : R.string.RotationMenuLockText);
            }
        } catch (Exception ex) {
            Log.e(LOGTAG, "onPrepareOptionsMenu: " + ex);
        }
        try {
            // Menu fields
            MenuItem item = menu.findItem(R.id.HUDMode);
            // Update menu graphics based on preference settings
            if (item != null) {
                item.setTitle(hudMode ? R.string.screenViewNormal : R.string.screenViewHUD);
            }
        } catch (Exception ex) {
            Log.e(LOGTAG, "onPrepareOptionsMenu: " + ex);
        }
        return true;
    }

    /**
     * Adds listener for a response to the prompt for location permission.
     *
     * @param requestCode  The code returned from the prompt.
     * @param permissions  The permissions requested via the prompt.
     * @param grantResults Whether each permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request code 1 is used by both permission requests in this class. A cancelled
            // request arrives with empty arrays.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)  // the request was granted.
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    restartClock();
                }
            }
        }
    }

    /**
     * Applies app preferences when the activity is shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Order matters here. Preferences load first, because showTrip, showCompass, showClock and
        // satelliteIconSetting decide which bitmaps get decoded. density is read before any
        // scaling. Bitmaps load before initViews, which paints them. setSpeedUnit runs last, after
        // initViews has found the new speedUnitView.
        restorePreferences();
        density = getResources().getDisplayMetrics().density;
        // check if the device uses the 24 hour setting
        is24Hour = DateFormat.is24HourFormat(this);
        try {
            mphBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mph);
            kmhBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.kmh);
            ktsBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.kts);
            avgLabelBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.vave);
            maxLabelBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.vmax);
            blankDigitBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.a_blank);
            zeroDigitBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.a_zero);
            oneDigitBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.a_one);
            twoDigitBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.a_two);
            threeDigitBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.a_three);
            fourDigitBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.a_four);
            fiveDigitBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.a_five);
            sixDigitBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.a_six);
            sevenDigitBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.a_seven);
            eightDigitBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.a_eight);
            nineDigitBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.a_nine);
            gActiveBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.a_g);
            pActiveBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.a_p);
            decimalActiveBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.a_decimal_active);
            if (!satelliteIconSetting.equals("0")) {
                satActiveBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sat_active);
                satInactiveBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sat_inactive);
                satMockBitmap = BitmapFactory.decodeResource(resources, R.drawable.sat_active_mock);
            }
            if (showTrip) {
                tripBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.trip);
                trip2Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.trip2);
                trip3Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.trip3);
            }
            if (showCompass) {
                compassImage = BitmapFactory.decodeResource(getResources(), R.drawable.compass);
                compassMaskImage = BitmapFactory.decodeResource(getResources(), R.drawable.compassmask);
            }
            if (showClock) {
                // Load and scale the clock images
                amBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.am);
                amBitmap = Bitmap.createScaledBitmap(amBitmap, (int) (32 * density), (int) (40 * density), false);
                pmBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pm);
                pmBitmap = Bitmap.createScaledBitmap(pmBitmap, (int) (32 * density), (int) (40 * density), false);

                // Scale the active and inactive colon separately
                colonActiveBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.a_colon_active);
                colonActiveBitmap = Bitmap.createScaledBitmap(colonActiveBitmap, (int) (12 * density), (int) (40 * density), false);
                colonInactiveBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.a_colon_inactive);
                colonInactiveBitmap = Bitmap.createScaledBitmap(colonInactiveBitmap, (int) (12 * density), (int) (40 * density), false);

                // Initialise clock digits
                scaledOneBitmap = Bitmap.createScaledBitmap(oneDigitBitmap, (int) (26.6 * density), (int) (40 * density), false);
                scaledTwoBitmap = Bitmap.createScaledBitmap(twoDigitBitmap, (int) (26.6 * density), (int) (40 * density), false);
                scaledThreeBitmap = Bitmap.createScaledBitmap(threeDigitBitmap, (int) (26.6 * density), (int) (40 * density), false);
                scaledFourBitmap = Bitmap.createScaledBitmap(fourDigitBitmap, (int) (26.6 * density), (int) (40 * density), false);
                scaledFiveBitmap = Bitmap.createScaledBitmap(fiveDigitBitmap, (int) (26.6 * density), (int) (40 * density), false);
                scaledSixBitmap = Bitmap.createScaledBitmap(sixDigitBitmap, (int) (26.6 * density), (int) (40 * density), false);
                scaledSevenBitmap = Bitmap.createScaledBitmap(sevenDigitBitmap, (int) (26.6 * density), (int) (40 * density), false);
                scaledEightBitmap = Bitmap.createScaledBitmap(eightDigitBitmap, (int) (26.6 * density), (int) (40 * density), false);
                scaledNineBitmap = Bitmap.createScaledBitmap(nineDigitBitmap, (int) (26.6 * density), (int) (40 * density), false);
                scaledZeroBitmap = Bitmap.createScaledBitmap(zeroDigitBitmap, (int) (26.6 * density), (int) (40 * density), false);
            }
            // save dim colour
            dimColour = utils.ColourUtils.darken(filterColour, 0.30f);
        } catch (OutOfMemoryError e) {
            Log.e(LOGTAG, "Resume Error OOM: " + e.getMessage());
        } catch (Exception e) {
            Log.e(LOGTAG, "onResume: " + e.getMessage());
        }
        try {
            setContentView(liteMode ? R.layout.lite : R.layout.layout);
            initViews();
            setRotation(orientation);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // Change values only when using manual brightness
            if (!useDeviceBrightness) {
                // Only a manual level overrides the window brightness; otherwise params keep the
                // brightness they already have.
                params.screenBrightness = brightness;
            }
            getWindow().setAttributes(params);
        } catch (OutOfMemoryError e) {
            Log.e(LOGTAG, "setContentView Error OOM: " + e.getMessage());
        } catch (Exception e) {
            Log.e(LOGTAG, "onResume: " + e);
        }
        setSpeedUnit(speedUnit, false);
    }

    /**
     * Saves values to view on a screen orientation change.
     * <p>
     * {@inheritDoc}
     *
     * @param outState Dictionary of user preferences.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save values for screen rotations etc
        try {
            // outState will be passed on to onCreate. This is useful for
            // orientation changes.
            outState.putBoolean("mHUDMode", hudMode);
            outState.putBoolean("mLiteMode", liteMode);
            outState.putInt("mOrientation", orientation);
            outState.putBoolean("mRotationLocked", rotationLocked);
            outState.putFloat("mConvFactor", speedFactor);
            outState.putFloat("mDistanceConvFactor", distanceFactor);
            outState.putInt("mSpeedUnit", speedUnit);
            outState.putFloat("mWarningSpeed", warningSpeed);
            outState.putFloat("mCurrentSpeed", currentSpeed);
            outState.putFloat("mAverageSpeed", averageSpeed);
            outState.putFloat("mVMax", maxSpeed);
            outState.putFloat("mRunningMillis", runningMillis);
            outState.putLong("mLatestTime", lastLocationTime);
            outState.putFloat("mTripDistance", tripDistance);
            outState.putFloat("mTripDistance2", tripDistance2);
            outState.putFloat("mTripDistance3", tripDistance3);
            outState.putInt("mTripID", tripId);
            outState.putFloat("mRunningDistance", runningDistance);
            outState.putFloat("mBrightness", brightness);
            outState.putBoolean("mUseDeviceBrightness", useDeviceBrightness);
            outState.putBoolean("mPaused", paused);
            outState.putFloat("mBearing", bearing);
            super.onSaveInstanceState(outState);
        } catch (Exception ex) {
            Log.e(LOGTAG, "onSaveInstanceState: " + ex);
        }
    }

    /**
     * Schedules hiding the system bars when the window receives focus.
     *
     * @param hasFocus True if the screen has focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (containerView != null) {
                // Re-hides the bars 2 s after focus returns, e.g. after a dialog or the menu
                // closes.
                containerView.postDelayed(hideUiRunnable, 2000);
            }
        }
    }

    /**
     * Shows the dialog to set a custom colour.
     *
     * @param initialColour Current colour of filter.
     */
    public void showCustomColourPicker(int initialColour) {
        try {
            customColourDialog = new CustomColourDialog(this, initialColour, new CustomColourDialog.ColourListener() {
                @Override
                public void onColourSelected(CustomColourDialog dialog, int colour) {
                    // The chosen colour becomes the display colour, overwrites the slot picked by
                    // colourTarget (1–10) and is saved at once.
                    filterColour = colour;
                    // Update 30% filter colour
                    dimColour = utils.ColourUtils.darken(colour, 0.30f);
                    switch (colourTarget) { // Save the Edit Colour
                        case 1:
                            redColour = colour;
                            break;
                        case 2:
                            orangeColour = colour;
                            break;
                        case 3:
                            yellowColour = colour;
                            break;
                        case 4:
                            greenColour = colour;
                            break;
                        case 5:
                            blueColour = colour;
                            break;
                        case 6:
                            cyanColour = colour;
                            break;
                        case 7:
                            magentaColour = colour;
                            break;
                        case 8:
                            appleColour = colour;
                            break;
                        case 9:
                            greyColour = colour;
                            break;
                        case 10:
                            whiteColour = colour;
                            break;
                    }
                    // Save the update colour scheme
                    savePreferences();
                    // Set all inits here
                    initImages();
                    updateValues();
                }

                @Override
                public void onColourCancelled(CustomColourDialog dialog) {
                    // Cleared on cancel so onConfigurationChanged does not reopen a picker the
                    // user dismissed.
                    customColourDialog = null;
                }
            });
            customColourDialog.show();
        } catch (Exception ex) {
            utils.ToastHelper.showToast(this, R.string.ColourPickerError);
        }
    }

    /**
     * Handler method, called when the stats dialog is touched.
     *
     * @param dialog Stats dialog.
     * @param v      View that was touched.
     */
    @SuppressWarnings({"UnusedParameters"})
    private static void dismissStatsDialog(NoDimDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Closes the activity.
     */
    private void exitApp() {
        finish();
    }

    /**
     * Locks the rotation to the current display rotation or releases the lock.
     */
    private void resetRotation() {
        setRotation(-1);
    }

    /**
     * Handler method, called when the user hits "allow" in confirmation of a request for location
     * permission.
     *
     * @param dialog Dialog box asking for permission.
     * @param which  ID of which button was pressed.
     */
    @SuppressWarnings({"UnusedParameters"})
    private void requestLocationPermission(DialogInterface dialog, int which) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
    }

    /**
     * Handler method, called when the user hits "Turn on" in response to being notified that
     * GPS services are disabled.
     *
     * @param dialog The dialog box that is open.
     * @param which  Value corresponding to the button pressed.
     */
    @SuppressWarnings({"UnusedParameters"})
    private void onGpsTurnOnClicked(DialogInterface dialog, int which) {
        openGpsSettings();
    }

    /**
     * Handler method, called when the user doesn't want GPS services running.
     *
     * @param dialog The dialog box that is open.
     * @param which  Value corresponding to the button pressed.
     */
    @SuppressWarnings({"UnusedParameters"})
    private static void cancelGpsPrompt(DialogInterface dialog, int which) {
        // Exit the menu
        dialog.cancel();
    }

    /**
     * Handler method, called when the user wants to open the store page of the pro app.
     *
     * @param dialog   The dialog box that is open.
     * @param whichBtn Value corresponding to the button pressed.
     */
    @SuppressWarnings({"UnusedParameters"})
    private void openProStore(DialogInterface dialog, int whichBtn) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                .parse(getResources().getString(R.string.proStoreURL))));
    }

    /**
     * Handler method, called when the user declines the pro app.
     *
     * @param dialog   The dialog box that is open.
     * @param whichBtn Value corresponding to the button pressed.
     */
    @SuppressWarnings({"UnusedParameters"})
    private static void cancelProPrompt(DialogInterface dialog, int whichBtn) {
        // Exit the menu
        dialog.cancel();
    }

    /**
     * Handler method, called when the user taps on the main container. Opens the options menu.
     *
     * @param view Main container view.
     */
    @SuppressWarnings("UnusedParameters")
    private void onSpeedTapOpenMenu(View view) {
        openOptionsMenu();
    }

    /**
     * Handler method, called when the user taps on the current speed view. Opens the options
     * menu.
     *
     * @param view Current speed view.
     */
    @SuppressWarnings("UnusedParameters")
    private void onHudTapOpenMenu(View view) {
        openOptionsMenu();
    }

    /**
     * Handler method, called when the user cancels resetting all the trip values.
     *
     * @param dialog   The dialog box that is open.
     * @param whichBtn Value corresponding to the button pressed.
     */
    @SuppressWarnings({"UnusedParameters"})
    private static void cancelAllResetPrompt(DialogInterface dialog, int whichBtn) {
        // Exit the menu
        dialog.cancel();
    }

    /**
     * Handler method, called when the user cancels resetting the average speed.
     *
     * @param dialog   The dialog box that is open.
     * @param whichBtn Value corresponding to the button pressed.
     */
    @SuppressWarnings({"UnusedParameters"})
    private static void cancelAverageResetPrompt(DialogInterface dialog, int whichBtn) {
        // Exit the menu
        dialog.cancel();
    }

    /**
     * Handler method, called when the user cancels resetting the VMax reading.
     *
     * @param dialog   The dialog box that is open.
     * @param whichBtn Value corresponding to the button pressed.
     */
    @SuppressWarnings({"UnusedParameters"})
    private static void cancelMaxResetPrompt(DialogInterface dialog, int whichBtn) {
        // Exit the menu
        dialog.cancel();
    }

    /**
     * Handler method, called when the user cancels resetting trip value.
     *
     * @param dialog   The dialog box that is open.
     * @param whichBtn Value corresponding to the button pressed.
     */
    @SuppressWarnings({"UnusedParameters"})
    private static void cancelTripResetPrompt(DialogInterface dialog, int whichBtn) {
        // Exit the menu
        dialog.cancel();
    }

    /**
     * Hides the colour selection options.
     *
     * @param v View that was touched to close the menu.
     */
    @SuppressWarnings({"UnusedParameters"})
    private void dismissColourMenu(View v) {
        colourMenuDialog.dismiss();
    }

    /**
     * Handler method, called when the user checks the warning button.
     *
     * @param view    Check box.
     * @param checked New value of whether a warning should be shown.
     */
    @SuppressWarnings({"UnusedParameters"})
    private void onWarningEnabledChanged(CompoundButton view, boolean checked) {
        warningEnabled = checked;
    }

    /**
     * Handler method, called when the user checks the warning sound box.
     *
     * @param view    Check box.
     * @param checked New value of whether a warning sound should be played.
     */
    @SuppressWarnings({"UnusedParameters"})
    private void onWarningSoundChanged(CompoundButton view, boolean checked) {
        warningSound = checked;
    }

    /**
     * Handler method, called when the user exits GDPR consent dialog.
     *
     * @param dialog Dialog that is closing.
     * @param which  Value corresponding to the button pressed.
     */
    @SuppressWarnings({"UnusedParameters"})
    private void onDisclaimerExit(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Entry point for receiving events from {@code LocationTracker} thread.
     * <p>
     * Ensures that updates to views are performed on the UI thread rather than in the worker
     * thread.
     * </p>
     */
    public void updateClockOnUiThread() {
        // The worker thread only posts here; the clock bitmap is built on the UI thread.
        runOnUiThread(this::updateClockAndScreen);
    }

    /**
     * Called when the GPS engine starts. Does nothing.
     */
    public void onGpsStarted() {
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
