package com.example.meevodriver

import android.Manifest
import android.app.Notification
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.Shadows.shadowOf
import stubs.DispatchServer
import kotlin.system.exitProcess

/**
 * The app's start here, where Robolectric stands in for Android. It does the host's part and no
 * more: grants the permissions that MainActivity asks for, launches MainActivity through its
 * lifecycle, then creates and starts the MeevoService that the activity asked to start. The
 * dispatch stand-in in stubs/ is up while it runs. Run: mvn test-compile exec:exec
 */
object MeevoStart {

    fun launch(): Pair<ActivityController<MainActivity>, ServiceController<MeevoService>> {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        ShadowSettings.setCanDrawOverlays(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val service = Robolectric.buildService(MeevoService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        return activity to service
    }

    fun pageOf(activity: MainActivity) = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    /** The overlay window's root, among the windows that the window manager holds. */
    fun overlayOf(service: MeevoService) = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views.singleOrNull { it.id == R.id.overlayRoot }

    @RunWith(RobolectricTestRunner::class)
    class Run {
        @Test fun start() {
            val (activity, service) = launch()
            println("MainActivity shows ${shadowOf(pageOf(activity.get())).lastLoadedUrl}")
            val notification = shadowOf(service.get()).lastForegroundNotification
            println("MeevoService notification: ${notification.extras.getString(Notification.EXTRA_TITLE)} / ${notification.extras.getString(Notification.EXTRA_TEXT)} (channel ${notification.channelId})")
            val size = overlayOf(service.get())!!.layoutParams
            println("overlay window: ${size.width}x${size.height} px")
        }
    }

    @JvmStatic fun main(args: Array<String>) {
        DispatchServer.server
        val result = JUnitCore.runClasses(Run::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
