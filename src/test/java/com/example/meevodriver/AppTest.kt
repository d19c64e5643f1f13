/*
 * Robolectric tests that start the app through MeevoStart.launch and check, from outside, what
 * MainActivity and MeevoService do together: the page each one loads, the foreground notification,
 * the overlay window's size and button, its touch handling, its timed reloads and its teardown.
 * Each test shares the Robolectric application and advances the main looper by hand, so that the
 * APP_STATUS broadcasts, the posted reloads and the touch results are in place before it asserts.
 */
package com.example.meevodriver

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.LocationManager
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.TextView
import com.example.meevodriver.MeevoStart.launch
import com.example.meevodriver.MeevoStart.overlayOf
import com.example.meevodriver.MeevoStart.pageOf
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import java.util.concurrent.TimeUnit

/** Jobs 1, 2, 6, 7 and 8: the app as it starts and joins itself. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Shadows on this application record the permissions granted and the services and activities
     * started from it.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Used both for the activity's page and for the overlay's WebView, since both must load the
     * same URL with the same settings and bridge.
     */
    private fun assertPage(webView: WebView) {
        assertEquals("https://dispatch.example/meevoapp/driver.php", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidBridge") is WebAppInterface)
    }

    /**
     * launch grants location and overlay permission first, so onResume starts the service. In the
     * foreground the overlay is expected to be 10 × 10 px.
     */
    @Test fun startShowsThePageAndStartsTheForegroundServiceWithItsOverlay() {
        val (activity, service) = launch()
        assertPage(pageOf(activity.get()))
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("MeeVo Driver", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Päivystys aktiivinen", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("MEEVO_SERVICE_CHANNEL", notification.channelId)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, service.get().foregroundServiceType)
        // overlayOf gives null when no window has the overlayRoot id, and the !! then fails the
        // test.
        val overlay = overlayOf(service.get())!!
        assertEquals(10, overlay.layoutParams.width)
        assertEquals(10, overlay.layoutParams.height)
        assertPage(overlay.findViewById(R.id.overlayWebView)!!)
    }

    /**
     * No permissions are granted here, so onCreate asks for both location permissions with request
     * code 1.
     */
    @Test fun startAsksForMissingPermissionsAndStartsNoServiceWithoutThem() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), asked)
        // onResume found no location permission, so it started nothing.
        assertNull(shadowOf(app).nextStartedService)

        // Only fine location is granted, because hasLocation checks only that permission. The
        // grantResults passed to the callback are never read: MainActivity checks the permission
        // again.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(1, asked.toTypedArray(), intArrayOf(0, 0))
        // Location is granted but overlays are not, so askOverlayPermission opens the settings
        // screen.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        // pause().resume() runs onResume again, which still starts no service without the overlay
        // permission.
        controller.pause().resume()
        assertNull(shadowOf(app).nextStartedService)

        ShadowSettings.setCanDrawOverlays(true)
        controller.pause().resume()
        assertEquals(MeevoService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    /** Launches the app and sends it to the background: the overlay, its button and the activity. */
    private fun inBackground(): Triple<View, TextView, ActivityController<MainActivity>> {
        // Pausing broadcasts isForeground false, and idling the looper delivers it before the
        // overlay is returned.
        val (activity, service) = launch()
        val overlay = overlayOf(service.get())!!
        activity.pause()
        ShadowLooper.idleMainLooper()
        return Triple(overlay, overlay.findViewById(R.id.btnOpenApp)!!, activity)
    }

    /**
     * In the background the button shows and the window grows to 180 px wide. resume() sends
     * isForeground true, which hides the button and brings the window back to 10 × 10.
     */
    @Test fun appStatusShrinksTheOverlayInTheForegroundAndShowsTheMiniButtonInTheBackground() {
        val (overlay, button, activity) = inBackground()
        assertEquals("MeeVo Driver\nAvaa tästä", button.text.toString())
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals(180, overlay.layoutParams.width)

        activity.resume()
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, button.visibility)
        assertEquals(10, overlay.layoutParams.width)
        assertEquals(10, overlay.layoutParams.height)
    }

    /**
     * Each pair is an action and its x. y is always 2 × x, so a move from 50 to 80 gives dx 30 and
     * dy 60.
     */
    private fun touch(view: View, vararg moves: Pair<Int, Float>) = moves.forEach { (action, x) ->
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 2 * x, 0))
    }

    /**
     * A drag of 30 px moves the window by (30, 60) and opens nothing.
     */
    @Test fun overlayButtonOpensTheAppOnATapAndMovesTheWindowOnADrag() {
        val (overlay, button) = inBackground()
        val params = overlay.layoutParams as WindowManager.LayoutParams
        val x = params.x; val y = params.y

        touch(button, MotionEvent.ACTION_DOWN to 50f, MotionEvent.ACTION_MOVE to 80f, MotionEvent.ACTION_UP to 80f)
        assertEquals(x + 30, params.x)
        assertEquals(y + 60, params.y)
        assertNull(shadowOf(app).nextStartedActivity)

        // A move of 10 px or less is still a tap.
        touch(button, MotionEvent.ACTION_DOWN to 50f, MotionEvent.ACTION_MOVE to 55f, MotionEvent.ACTION_UP to 55f)
        // The 5 px move leaves the window where it was. Starting an activity from outside an
        // activity needs FLAG_ACTIVITY_NEW_TASK. The tap itself hides the button and shrinks the
        // window, with no looper idle in between.
        assertEquals(x + 30, params.x)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP, opened.flags)
        assertEquals(View.GONE, button.visibility)
        assertEquals(10, params.width)
    }

    /**
     * The first reload comes at 5 s, not at 4 s, and the second at 10 s. None come in the 10 s
     * after destroy, so stopping the service also drops the pending reload.
     */
    @Test fun overlayPageReloadsEveryFiveSecondsUntilTheServiceStops() {
        val (_, service) = launch()
        val overlayPage = shadowOf(overlayOf(service.get())!!.findViewById<WebView>(R.id.overlayWebView)!!)
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        assertEquals(0, overlayPage.reloadInvocations)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(1, overlayPage.reloadInvocations)
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals(2, overlayPage.reloadInvocations)
        service.destroy()
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        assertEquals(2, overlayPage.reloadInvocations)
    }

    /**
     * The driver id "42" starts one GPS request. destroy must remove the overlay window,
     * unregister every receiver and end those updates.
     */
    @Test fun serviceStopRemovesTheOverlayItsReceiverAndTheLocationUpdates() {
        val (_, service) = launch()
        app.sendBroadcast(Intent("com.example.meevodriver.SET_DRIVER_ID").putExtra("driver_id", "42"))
        ShadowLooper.idleMainLooper()
        val gps = { shadowOf(app.getSystemService(LocationManager::class.java)).getLocationRequests(LocationManager.GPS_PROVIDER) }
        assertEquals(1, gps().size)
        service.destroy()
        assertNull(overlayOf(service.get()))
        assertTrue(shadowOf(app).registeredReceivers.isEmpty())
        assertTrue(gps().isEmpty())
    }
}
