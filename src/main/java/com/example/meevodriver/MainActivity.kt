package com.example.meevodriver

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.ContextCompat

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same page and bridge as the service's overlay WebView.
        val webView = WebView(this)
        webView.settings.apply { javaScriptEnabled = true; domStorageEnabled = true }
        webView.addJavascriptInterface(WebAppInterface(this), "AndroidBridge")
        webView.webViewClient = WebViewClient()
        webView.loadUrl("https://dispatch.example/meevoapp/driver.php")
        setContentView(webView)
        // Android 12+ asks for fine and coarse location together. The overlay permission is asked
        // for once location is granted, in onRequestPermissionsResult or right here.
        if (!hasLocation()) requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 1)
        else askOverlayPermission()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (hasLocation()) askOverlayPermission()
    }

    override fun onResume() {
        super.onResume()
        sendAppStatus(true)
        // Android 14 refuses a location-type foreground service without the location permission,
        // and the overlay window needs the overlay permission.
        if (hasLocation() && Settings.canDrawOverlays(this)) {
            ContextCompat.startForegroundService(this, Intent(this, MeevoService::class.java))
        }
    }

    override fun onPause() {
        super.onPause()
        sendAppStatus(false)
    }

    private fun hasLocation() = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun askOverlayPermission() {
        if (!Settings.canDrawOverlays(this)) startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
    }

    private fun sendAppStatus(isForeground: Boolean) {
        val intent = Intent("com.example.meevodriver.APP_STATUS")
        intent.setPackage(packageName)
        intent.putExtra("isForeground", isForeground)
        sendBroadcast(intent)
    }
}
