package com.valrotec.playlist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.github.mjdev.libaums.UsbMassStorageDevice;

/**
 * Launcher. It opens Home in pen-drive mode when a USB mass-storage device is attached, else in
 * phone mode.
 */
public class Start extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, Home.class);
        // Pen mode is decided once, here. It is true when at least one USB mass-storage device is
        // listed.
        intent.putExtra("pen", UsbMassStorageDevice.getMassStorageDevices(this).length > 0);
        startActivity(intent);
        // Finishes so that Back from Home does not return to this launcher.
        finish();
    }
}
