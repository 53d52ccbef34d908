package com.belvolix.cloud.activity;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * QR code capture screen that DeviceTypeActivity hands to IntentIntegrator. The scanned text (the
 * device serial) is returned to DeviceTypeActivity by the library.
 */
public class ScanDeviceActivity extends CaptureActivity {
}
