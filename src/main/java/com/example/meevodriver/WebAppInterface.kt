/*
 * Passes calls from WebView JavaScript on to the rest of the app. Each method wraps its arguments
 * in an Intent with a fixed action and sends it as a broadcast, so receivers registered for that
 * action do the work. The class keeps no state between calls.
 */
package com.example.meevodriver

import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface

class WebAppInterface(private val context: Context) {

    /**
     * เรียกจาก JavaScript เพื่อสั่งเสียง Alarm
     */
    @JavascriptInterface
    fun triggerOrderAlarm(message: String) {
        // ส่ง Broadcast ภายในแอปเพื่อให้แสดง Overlay พร้อมข้อความ
        val intent = Intent("com.example.meevodriver.SHOW_OVERLAY")
        // setPackage limits delivery to components inside this app's own package.
        intent.setPackage(context.packageName)
        intent.putExtra("message", message)
        context.sendBroadcast(intent)
    }

    /**
     * เรียกจาก JavaScript เพื่อหยุดเสียง Alarm
     */
    @JavascriptInterface
    fun stopOrderAlarm() {
        // The stop broadcast carries no extras; the action alone is the signal.
        val intent = Intent("com.example.meevodriver.STOP_ALARM")
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
    }

    /**
     * เรียกจาก JavaScript เพื่อส่ง "ข้อมูลคนขับ" (Driver ID, Name, Plate)
     * ออกไปเป็น Broadcast ภายในแอป
     */
    @JavascriptInterface
    fun updateDriverInfo(name: String, plate: String, driverId: String) {
        val intent = Intent("com.example.meevodriver.SET_DRIVER_ID")
        intent.setPackage(context.packageName)
        intent.putExtra("name", name)
        intent.putExtra("plate", plate)
        // The three extras travel under separate keys, so a receiver must read these exact key
        // names.
        intent.putExtra("driver_id", driverId)
        context.sendBroadcast(intent)
    }
}
