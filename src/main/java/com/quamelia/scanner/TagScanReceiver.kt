package com.quamelia.scanner

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the broadcasts of the PendingIntent scan started by [TagScanner]: a scan failure goes
 * to [TagScanner.onScanError], a batch of results to [TagStore.add].
 */
class TagScanReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.hasExtra(BluetoothLeScanner.EXTRA_ERROR_CODE)) {
            TagScanner.onScanError(context, intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0))
            return
        }
        @Suppress("DEPRECATION")
        val results = intent.getParcelableArrayListExtra<ScanResult>(
            BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT
        ) ?: return
        TagStore.add(context, results)
    }
}
