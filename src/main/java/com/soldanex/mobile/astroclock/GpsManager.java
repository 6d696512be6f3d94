/*
 * Checks whether the GPS or network location provider is on and, if neither is, asks the user to
 * turn location on. It builds a dialog that cannot be cancelled, and its only button opens the
 * system location settings. The builder is prepared on the calling thread, but the dialog is
 * created and shown through runOnUiThread, so enableGPS may be called off the UI thread. The
 * activity passed in owns the dialog and receives the settings result.
 */
package com.soldanex.mobile.astroclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

public class GpsManager {
    private Activity activity;
    private LocationManager locationManager;

    public GpsManager(Activity activity, LocationManager locationManager) {
        this.activity = activity;
        this.locationManager = locationManager;
    }

    public void enableGPS(){
            boolean gpsEnabled = false;

            // If the provider query throws, the exception is printed and the provider counts as
            // disabled, so a failing manager leads to the dialog being shown.
            try{
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }catch (Exception e){
                e.printStackTrace();
            }

            boolean networkEnabled = false;

            try{
                networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }catch (Exception e){
                e.printStackTrace();
            }


            // The dialog appears only when both providers are off; one enabled provider is enough
            // to skip it.
            if(!gpsEnabled && !networkEnabled) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyDialogTheme);
                // With cancelling disabled, back presses and outside taps do not dismiss the
                // dialog, so the positive button is the way out.
                builder.setCancelable(false);

                final View gpsSwitcher = View.inflate(activity, R.layout.dialog_gps_enable, null);

                builder.setView(gpsSwitcher);

                builder.setPositiveButton(R.string.switch_on, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Request code 0 sends the return from the settings screen to the
                        // activity's onActivityResult.
                        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                    }
                });

                //show dialog in UI thread
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog dialog = builder.create();
                        dialog.show();

                        //custom button settings
                        Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                        // getButton can return null, so the styling is skipped rather than
                        // crashing.
                        if (buttonPositive != null) {
                            buttonPositive.setBackgroundResource(R.color.dialogBackground);
                            buttonPositive.setTextColor(Color.WHITE);
                            buttonPositive.setShadowLayer(20, 0, 0, Color.WHITE);
                        }
                    }
                });
            }
    }
}
