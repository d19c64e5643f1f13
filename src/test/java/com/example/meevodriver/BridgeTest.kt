package com.example.meevodriver

import android.Manifest
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.SystemClock
import android.view.WindowManager
import android.widget.TextView
import com.example.meevodriver.MeevoStart.launch
import com.example.meevodriver.MeevoStart.overlayOf
import com.example.meevodriver.MeevoStart.pageOf
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.DispatchServer
import java.util.concurrent.TimeUnit

/** Jobs 3, 4 and 5: the page's calls into the "AndroidBridge" that the app registers. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The default URIs for the three ringtone types, in the order of alarm_sound values 0 to 2, as
     * data sources to compare with each player's.
     */
    private val sounds = listOf(RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_RINGTONE)
        .map { DataSource.toDataSource(app, RingtoneManager.getDefaultUri(it)) }
    private val players = mutableListOf<MediaPlayer>()
    private val service by lazy { launched.second.get() }
    private val launched by lazy { launch() }
    /**
     * The same WebAppInterface object that the activity's page has under "AndroidBridge".
     */
    private val bridge by lazy { shadowOf(pageOf(launched.first.get())).getJavascriptInterface("AndroidBridge") as WebAppInterface }
    private val locationManager by lazy { app.getSystemService(LocationManager::class.java) }

    /**
     * Registers a duration of 1000 ms and no preparation delay for each sound, so that
     * ShadowMediaPlayer can prepare and play those sources.
     */
    @Before fun deviceSounds() {
        sounds.forEach { ShadowMediaPlayer.addMediaInfo(it, ShadowMediaPlayer.MediaInfo(1000, 0)) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }

    /**
     * Pause then resume broadcasts foreground true, while pause alone broadcasts false.
     */
    private fun appInForeground(foreground: Boolean) {
        if (foreground) launched.first.pause().resume() else launched.first.pause()
        ShadowLooper.idleMainLooper()
    }

    private fun page(call: WebAppInterface.() -> Unit) { bridge.call(); ShadowLooper.idleMainLooper() }

    /**
     * The alarm is triggered twice, and players.single() checks that the second call starts no
     * second sound.
     */
    @Test fun orderAlarmInTheBackgroundCoversTheScreenAndLoopsOneSound() {
        appInForeground(false)
        page { triggerOrderAlarm("Uusi kyyti") }
        page { triggerOrderAlarm("Uusi kyyti") }
        val overlay = overlayOf(service)!!
        val params = overlay.layoutParams as WindowManager.LayoutParams
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width)
        assertTrue(params.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(0xB3000000.toInt(), (overlay.background as ColorDrawable).color)
        val button = overlay.findViewById<TextView>(R.id.btnOpenApp)!!
        assertEquals("SINULLE TULI KYYTI!\nPAINA TÄSTÄ JA AVAA MEEVO", button.text.toString())
        assertEquals(0xFFFFCC00.toInt(), (button.background as ColorDrawable).color)
        val player = players.single()
        assertTrue(player.isPlaying && player.isLooping)
    }

    @Test fun orderAlarmInTheForegroundChangesNothing() {
        appInForeground(true)
        page { triggerOrderAlarm("Uusi kyyti") }
        assertEquals(10, overlayOf(service)!!.layoutParams.width)
        assertTrue(players.isEmpty())
    }

    /**
     * commit() writes the settings before the alarm reads them. With sound 1, sounds[1] (the alarm
     * tone) should play at 41 / 100 = 0.41. Stopping after each round makes the next round create
     * a new player.
     */
    @Test fun alarmSoundFollowsTheSettings() {
        appInForeground(false)
        for (sound in 0..2) {
            app.getSharedPreferences("MeeVoPrefs", Context.MODE_PRIVATE).edit().putInt("alarm_sound", sound).putInt("alarm_volume", 40 + sound).commit()
            page { triggerOrderAlarm("Uusi kyyti") }
            page { stopOrderAlarm() }
            assertEquals(sounds[sound], shadowOf(players.last()).dataSource)
            assertEquals((40 + sound) / 100f, shadowOf(players.last()).leftVolume, 0.0001f)
        }
    }

    @Test fun stopOrderAlarmStopsAndReleasesTheSound() {
        appInForeground(false)
        page { triggerOrderAlarm("Uusi kyyti") }
        page { stopOrderAlarm() }
        // END is the state a MediaPlayer reaches after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
    }

    @Test fun driverIdStartsLocationUpdatesFromTheEnabledProvidersWithFineLocation() {
        val requests = { provider: String -> shadowOf(locationManager).getLocationRequests(provider) }
        // Naming launched runs launch, which grants fine location, so the deny has to come after
        // it.
        launched
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // There is no request without fine location, nor with GPS disabled, nor with driver id "0"
        // even with GPS on. Only "42" with both gives one request, at 5000 ms and 2 m.
        page { updateDriverInfo("Matti", "ABC-123", "42") }
        assertTrue(requests(LocationManager.GPS_PROVIDER).isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        page { updateDriverInfo("Matti", "ABC-123", "42") }
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        page { updateDriverInfo("Matti", "ABC-123", "0") }
        assertTrue(requests(LocationManager.GPS_PROVIDER).isEmpty())

        page { updateDriverInfo("Matti", "ABC-123", "42") }
        assertEquals(5000L, requests(LocationManager.GPS_PROVIDER).single().intervalMillis)
        assertEquals(2f, requests(LocationManager.GPS_PROVIDER).single().minUpdateDistanceMeters)
        // Robolectric's network provider is disabled.
        assertTrue(requests(LocationManager.NETWORK_PROVIDER).isEmpty())
    }

    /**
     * Advances the clock 6 s, more than the 5000 ms interval, then reports a fix stamped with the
     * current time.
     */
    private fun fix(lat: Double, lng: Double) {
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        ShadowLooper.idleMainLooper()
    }

    /**
     * Touching server starts it. poll waits because HttpsServer handles the POST on its own
     * thread. After the id goes back to "0", a new fix should send nothing within 2 s.
     */
    @Test fun driverLocationReachesTheDispatchServer() {
        DispatchServer.server
        page { updateDriverInfo("Matti", "ABC-123", "42") }
        fix(60.1699, 24.9384)
        assertEquals(DispatchServer.Fix("42", 60.1699, 24.9384), DispatchServer.locations.poll(10, TimeUnit.SECONDS))
        page { updateDriverInfo("Matti", "ABC-123", "0") }
        fix(61.4978, 23.761)
        assertNull(DispatchServer.locations.poll(2, TimeUnit.SECONDS))
    }
}
