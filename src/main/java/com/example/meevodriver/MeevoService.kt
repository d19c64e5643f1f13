/*
 * Keeps a web page loaded in a small window drawn over other apps, reloads it every 5 seconds, and
 * while a driver id is set posts each location fix to a server. In-app broadcasts switch one
 * shared LayoutParams object between three layouts: a hidden 10x10 window while the app is in the
 * foreground, a draggable 180dp button while it is in the background, and a full-screen alarm with
 * a looping sound. onCreate builds the window and registers the receiver, onStartCommand promotes
 * the service to the foreground, and onDestroy tears all of it down. The receiver, touch handler,
 * location callbacks and refresh timer all run on the main thread, and only the upload threads
 * also read driverId.
 */
package com.example.meevodriver

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.graphics.PixelFormat
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The service is its own LocationListener, so the same object is passed to requestLocationUpdates
 * and later to removeUpdates.
 */
class MeevoService : Service(), LocationListener {

    private lateinit var windowManager: WindowManager
    private var overlayView: View? = null
    private var webView: WebView? = null
    /**
     * A single instance is shared by the three layouts and the drag handler. The mode switches use
     * it only inside overlayView?.let, and a failed setup nulls overlayView, so it is never read
     * before it is assigned.
     */
    private lateinit var params: WindowManager.LayoutParams
    private lateinit var locationManager: LocationManager
    /**
     * Only APP_STATUS broadcasts change this flag. It starts false, so alarms are shown until the
     * app first reports that it is in the foreground.
     */
    private var isAppInForeground = false 
    private var mediaPlayer: MediaPlayer? = null
    
    /**
     * These hold the window position and the raw touch point taken at ACTION_DOWN. Each move is
     * applied as an offset from them, so errors do not build up across moves.
     */
    private var dragStartX = 0; private var dragStartY = 0
    private var startInputDownX = 0f; private var startInputDownY = 0f
    private var isDragging = false
    private var isGpsRunning = false
    private var driverId = "0"

    private val CHANNEL_ID = "MEEVO_SERVICE_CHANNEL"

    private val refreshHandler = Handler(Looper.getMainLooper())
    /**
     * The runnable reschedules itself even after a failed reload, so it repeats every 5000 ms
     * until onDestroy removes it. Cookies are flushed before each reload so they are written to
     * storage.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            try {
                if (webView != null) {
                    CookieManager.getInstance().flush()
                    webView?.reload()
                }
            } catch (e: Exception) { Log.e("MeevoService", "Autorefresh failed", e) }
            refreshHandler.postDelayed(this, 5000)
        }
    }

    private val overlayReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "com.example.meevodriver.SHOW_OVERLAY" -> {
                    // When the app is already in the foreground, the alarm broadcast is ignored.
                    if (!isAppInForeground) { showFullAlarmOverlay(); playAlarmSound() }
                }
                "com.example.meevodriver.APP_STATUS" -> {
                    isAppInForeground = intent.getBooleanExtra("isForeground", false)
                    // Going to the background shows the mini button. This also replaces an alarm
                    // layout, but a sound that is already playing keeps looping.
                    if (isAppInForeground) { setInvisibleOverlay(); stopAlarmSound() }
                    else { showMiniOverlay() }
                }
                "com.example.meevodriver.SET_DRIVER_ID" -> {
                    driverId = intent.getStringExtra("driver_id") ?: "0"
                    // "0" means no driver is set. GPS is requested at most once, because
                    // isGpsRunning is set only after an update request succeeds.
                    if (driverId != "0" && !isGpsRunning) setupGPS()
                }
                "com.example.meevodriver.STOP_ALARM" -> stopAlarmSound()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        setupOverlayView()

        val filter = IntentFilter().apply {
            addAction("com.example.meevodriver.SHOW_OVERLAY")
            addAction("com.example.meevodriver.APP_STATUS")
            addAction("com.example.meevodriver.SET_DRIVER_ID")
            addAction("com.example.meevodriver.STOP_ALARM")
        }
        // Because the receiver is not exported, other apps cannot deliver these actions.
        ContextCompat.registerReceiver(this, overlayReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * The result is truncated. For example, with a density of 2.0, dpToPx(180) is 360.
     */
    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    private fun setupOverlayView() {
        try {
            val inflater = LayoutInflater.from(this)
            overlayView = inflater.inflate(R.layout.overlay_layout, null)
            webView = overlayView?.findViewById(R.id.overlayWebView)
            val button = overlayView?.findViewById<TextView>(R.id.btnOpenApp)

            // From Android O on, overlays must use TYPE_APPLICATION_OVERLAY. Older versions fall
            // back to TYPE_PHONE.
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                      else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE

            // The window starts at 10x10 px, placed 20dp and 100dp from the top-left.
            // NOT_FOCUSABLE leaves key input with the app underneath, and NOT_TOUCH_MODAL passes
            // touches outside the window through to it.
            params = WindowManager.LayoutParams(
                10, 10, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT
            ).apply { gravity = Gravity.TOP or Gravity.START; x = dpToPx(20); y = dpToPx(100) }

            // Dragging moves the overlay; a tap without dragging opens the app
            button?.setOnTouchListener { _, event ->
                when (event.action) {
                    // Returning true on ACTION_DOWN is what makes the following MOVE and UP events
                    // reach this listener.
                    MotionEvent.ACTION_DOWN -> { isDragging = false; dragStartX = params.x; dragStartY = params.y; startInputDownX = event.rawX; startInputDownY = event.rawY; true }
                    MotionEvent.ACTION_MOVE -> {
                        // Movement has a 10 px slop. For example, a 6 px move is ignored, but a 12
                        // px move sets isDragging, which stays true until the next DOWN. After
                        // that, a start x of 40 with rawX going from 100 to 130 places the window
                        // at x=70.
                        if (Math.abs(event.rawX - startInputDownX) > 10f || Math.abs(event.rawY - startInputDownY) > 10f) isDragging = true
                        if (isDragging) { params.x = dragStartX + (event.rawX - startInputDownX).toInt(); params.y = dragStartY + (event.rawY - startInputDownY).toInt(); windowManager.updateViewLayout(overlayView, params) }
                        true
                    }
                    MotionEvent.ACTION_UP -> { if (!isDragging) openMainActivity(); true }
                    else -> false
                }
            }

            // Nobody touches this WebView, so media playback must not require a user gesture for
            // the page to play audio.
            webView?.settings?.apply { javaScriptEnabled = true; domStorageEnabled = true; mediaPlaybackRequiresUserGesture = false }
            CookieManager.getInstance().setAcceptCookie(true)
            // Page script can reach a WebAppInterface instance created with this service, under
            // the name AndroidBridge.
            webView?.addJavascriptInterface(WebAppInterface(this), "AndroidBridge")
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to a browser.
            webView?.webViewClient = WebViewClient()
            webView?.loadUrl("https://dispatch.example/meevoapp/driver.php")
            
            // If addView throws, the refresh timer is never started and the catch nulls
            // overlayView, which turns every later mode switch into a no-op.
            windowManager.addView(overlayView, params)
            refreshHandler.postDelayed(refreshRunnable, 5000)
        } catch (e: Exception) { overlayView = null; Log.e("MeevoService", "Overlay setup failed", e) }
    }

    /**
     * The window stays attached at 10x10 rather than being removed, so the page stays loaded and
     * keeps refreshing while the app is in the foreground.
     */
    private fun setInvisibleOverlay() {
        overlayView?.let { view ->
            view.findViewById<View>(R.id.overlayRoot)?.setBackgroundColor(Color.TRANSPARENT)
            view.findViewById<TextView>(R.id.btnOpenApp)?.visibility = View.GONE
            params.width = 10; params.height = 10
            // Resetting the flags also drops FLAG_KEEP_SCREEN_ON, which the alarm layout sets.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            windowManager.updateViewLayout(view, params)
        }
        keepWebViewAlive()
    }

    private fun showMiniOverlay() {
        overlayView?.let { view ->
            view.findViewById<View>(R.id.overlayRoot)?.setBackgroundColor(Color.TRANSPARENT)
            view.findViewById<TextView>(R.id.btnOpenApp)?.let { btn ->
                btn.text = "MeeVo Driver\nAvaa tästä"
                btn.visibility = View.VISIBLE
                btn.setBackgroundResource(R.drawable.button_rounded_border)
                btn.setTextColor(Color.WHITE)
            }
            // The width is fixed and the height wraps the button. The position is whatever the
            // last drag or alarm left.
            params.width = dpToPx(180); params.height = WindowManager.LayoutParams.WRAP_CONTENT
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            windowManager.updateViewLayout(view, params)
        }
        keepWebViewAlive()
    }

    private fun showFullAlarmOverlay() {
        overlayView?.let { view ->
            view.findViewById<View>(R.id.overlayRoot)?.setBackgroundColor(0xB3000000.toInt())
            view.findViewById<TextView>(R.id.btnOpenApp)?.let { btn ->
                btn.text = "SINULLE TULI KYYTI!\nPAINA TÄSTÄ JA AVAA MEEVO"
                btn.visibility = View.VISIBLE
                btn.setBackgroundColor(0xFFFFCC00.toInt())
                btn.setTextColor(Color.BLACK)
                btn.textSize = 18f
            }
            // x and y are reset so the alarm covers the whole screen, and they stay at 0 for later
            // mini overlays.
            params.width = WindowManager.LayoutParams.MATCH_PARENT; params.height = WindowManager.LayoutParams.MATCH_PARENT; params.x = 0; params.y = 0
            // Leaving out FLAG_NOT_FOCUSABLE lets the alarm window take focus, and
            // FLAG_KEEP_SCREEN_ON keeps the display on while the alarm is shown.
            params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            windowManager.updateViewLayout(view, params)
        }
        keepWebViewAlive()
    }

    /**
     * Every layout change calls this so a paused WebView resumes. resumeTimers applies to all
     * WebViews in the process.
     */
    private fun keepWebViewAlive() {
        try { webView?.resumeTimers(); webView?.onResume() } catch (e: Exception) { Log.e("MeevoService", "Failed to resume WebView", e) }
    }

    private fun openMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        // A service context needs NEW_TASK to start an activity. SINGLE_TOP reuses the activity
        // instance if it is already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
        // The overlay shrinks and the sound stops right away, without waiting for the app's
        // APP_STATUS broadcast.
        setInvisibleOverlay()
        stopAlarmSound()
    }

    private fun playAlarmSound() {
        // This returns early while a sound is looping, so repeated alarm broadcasts do not stack
        // players.
        if (mediaPlayer?.isPlaying == true) return
        val prefs = getSharedPreferences("MeeVoPrefs", Context.MODE_PRIVATE)
        // A value of 1 selects the default alarm sound and 2 the ringtone. Any other value,
        // including the default 0, selects the notification sound.
        val soundType = prefs.getInt("alarm_sound", 0)
        val volumePercent = prefs.getInt("alarm_volume", 100)
        // The volume is scaled within the current stream volume. For example, 50 becomes 0.5 and
        // the default of 100 becomes 1.0.
        val volumeScalar = volumePercent / 100f
        val soundUri = when (soundType) {
            1 -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            2 -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            else -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        }
        val player = MediaPlayer()
        try {
            mediaPlayer = player.apply {
                setDataSource(applicationContext, soundUri)
                // USAGE_ALARM routes playback through the alarm stream.
                setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
                setVolume(volumeScalar, volumeScalar)
                isLooping = true
                prepare(); start()
            }
        } catch (e: Exception) { Log.e("MeevoService", "Alarm sound failed", e); player.release() }
    }

    private fun stopAlarmSound() {
        // Nulling the field after release lets the next playAlarmSound build a fresh player.
        try { mediaPlayer?.apply { if (isPlaying) stop(); release() }; mediaPlayer = null } catch (e: Exception) { }
    }

    private fun setupGPS() {
        // Without fine location permission nothing is requested and isGpsRunning stays false, so
        // the next SET_DRIVER_ID tries again.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                // Each enabled provider is registered with a minimum of 5000 ms and 2 m between
                // updates. isGpsRunning becomes true if either registration succeeds.
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) { locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000L, 2f, this); isGpsRunning = true }
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) { locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 2f, this); isGpsRunning = true }
            } catch (e: Exception) { }
        }
    }

    /**
     * Updates keep arriving after driverId returns to "0", but they are not sent.
     */
    override fun onLocationChanged(location: Location) { if (driverId != "0") sendLocationToServer(location.latitude, location.longitude) }

    private fun sendLocationToServer(lat: Double, lng: Double) {
        // Each fix gets its own thread because network calls on the main thread throw
        // NetworkOnMainThreadException.
        Thread {
            try {
                val url = URL("https://dispatch.example/meevoapp/api.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"; conn.doOutput = true
                // The body is form-encoded and only driverId is URL-encoded. For example, driver
                // 12 produces action=update_location&driver_id=12&lat=1.5&lng=2.25.
                val data = "action=update_location&driver_id=${URLEncoder.encode(driverId, "UTF-8")}&lat=$lat&lng=$lng"
                OutputStreamWriter(conn.outputStream).use { it.write(data) }
                // Reading responseCode makes the request complete before disconnect is called.
                conn.responseCode; conn.disconnect()
            } catch (e: Exception) { }
        }.start()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = createNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q on, the service must be typed as a location foreground service to use
            // location while it runs. Reusing id 1 means repeated starts update the same
            // notification.
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(1, notification)
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    private fun createNotification(): android.app.Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does nothing, so calling this on every start
            // is harmless. IMPORTANCE_LOW keeps the ongoing notification silent.
            val channel = NotificationChannel(CHANNEL_ID, "MeeVo Service", NotificationManager.IMPORTANCE_LOW)
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
        return NotificationCompat.Builder(this, CHANNEL_ID).setContentTitle("MeeVo Driver").setContentText("Päivystys aktiivinen").setSmallIcon(android.R.drawable.ic_menu_mylocation).setOngoing(true).build()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopAlarmSound()
        refreshHandler.removeCallbacks(refreshRunnable)
        locationManager.removeUpdates(this)
        // unregisterReceiver throws if the receiver is not registered, so the call is wrapped.
        try { unregisterReceiver(overlayReceiver) } catch (e: Exception) { }
        overlayView?.let { windowManager.removeView(it) }
    }

    /**
     * Binding is not supported, so callers can only start the service.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
