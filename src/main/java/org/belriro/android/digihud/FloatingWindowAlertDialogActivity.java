/*
 * Shows a dialog that cannot be dismissed by tapping outside it, saying GPS is disabled. Turn on
 * opens the system location settings, and both buttons close this activity and show the
 * FloatingWindow overlay again. If building the dialog fails, a toast reports the error.
 */
package org.belriro.android.digihud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import utils.ToastHelper;
import overlay.NavUtils;

public class FloatingWindowAlertDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.gpsDisabled)
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.gpsTurnOn), (dialog, id) ->
                        onTurnOnClicked(dialog, id));
            builder.setNegativeButton(getResources().getString(R.string.gpsCancel), (dialog, id) ->
                    onCancelClicked(dialog, id));
            AlertDialog alert = builder.create();
            alert.show();


        } catch (Exception e) {
            ToastHelper.showToast(this,R.string.gpsSettingOpeningError);
        }
    }


    /**
     * Closes the dialog screen and brings the overlay back even though GPS stays off.
     */
    private void onCancelClicked(DialogInterface dialog, int id) {
        finish();
        NavUtils.show(this,
                FloatingWindow.class);
    }

    private void onTurnOnClicked(DialogInterface dialog, int id) {

        openLocationSettings();
    }




    /**
     * The overlay is shown again only after the settings screen starts; if that start throws, the
     * activity stays open.
     */
    private void openLocationSettings(){
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
            finish();
            NavUtils.show(this,
                    FloatingWindow.class);
        } catch (Exception e) {
        }
    }


}
