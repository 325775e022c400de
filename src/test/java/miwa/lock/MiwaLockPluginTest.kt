/*
 * Drives the Flutter plugin under Robolectric through its method channel and three event channels.
 * Each test attaches a new plugin to the messenger and an activity binding, and records every
 * event stream in streams. The checks cover keys stored in the database, intents sent to
 * Alv2Service, broadcasts turned into events, permission answers and the settings screen it opens.
 */
package miwa.lock

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import com.zallania.alv2core.ble.Alv2Service
import com.zallania.alv2core.ble.RoomKey
import data.DbHelper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import ma.ErrorRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class MiwaLockPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val messenger = BinaryMessenger()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val activityBinding = ActivityPluginBinding(activity)
    /**
     * Events received, keyed by event-channel name; attach fills one list per stream before any
     * test runs.
     */
    private val streams = mutableMapOf<String, MutableList<Any?>>()

    @Before
    fun attach() {
        val plugin = MiwaLockPlugin()
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
        plugin.onAttachedToActivity(activityBinding)
        for (name in listOf("receive_result", "bt_request_result", "location_permission_result")) {
            val events = mutableListOf<Any?>()
            streams[name] = events
            messenger.listen("miwa_lock_plugin/$name", null, EventChannel.EventSink { events.add(it) })
        }
        // Bluetooth is on unless a test turns it off, as withBluetoothOffNothingStarts does.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    }

    private fun call(method: String, arguments: Map<String, Any?>? = null): Any? {
        // "no reply" tells a call that never answered apart from one that answered null. Only an
        // answer given before invokeMethod returns is seen, and an error becomes "error <code>".
        var reply: Any? = "no reply"
        messenger.invokeMethod("miwa_lock_plugin/methods", method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        return reply
    }

    /**
     * ext2 "00000007" becomes card id 7, and the assertions below show "02", "0102" and "03" of
     * basic coming back as staffLevel 2, staffCode 0x0102 and pos 3. The result is the new key's
     * id.
     */
    private fun addKey(room: Int, checkOut: Long): Long = call("addKey", mapOf(
        "basic" to "000001F5" + "00000000" + "02" + "0102" + "03", "ext1" to "AB".repeat(48), "ext2" to "00000007",
        "name" to "Room $room", "room" to room, "checkInMillis" to 1_000L, "checkOutMillis" to checkOut)) as Long

    @Test
    fun addedKeysAreListedLoadedByTheServiceAndDeleted() {
        // One hour ahead; key 502's check-out at 2,000 ms is long past, so only it is dropped
        // below.
        val future = System.currentTimeMillis() + 3_600_000
        val id = addKey(501, future)
        val past = addKey(502, 2_000L)
        // A basic too short to parse is refused with code -1.
        assertEquals("error -1", call("addKey", mapOf("basic" to "00")))

        val keys = call("loadKeyData") as List<*>
        // Room comes back as a Long, room2 as 0 when not set, and check-in and check-out as given.
        assertEquals(mapOf("id" to id, "keyName" to "Room 501", "checkInMillis" to 1_000L, "checkOutMillis" to future,
            "staffCode" to 0x0102, "staffLevel" to 2, "room" to 501L, "room2" to 0L, "pos" to 3), keys[0])

        // Opens the same database directly to check what the service will load: room 501 and card
        // id 7.
        val helper = DbHelper(app)
        val stored = RoomKey.loadById(helper.readableDatabase, id)!!
        assertEquals(501L, stored.roomId)
        assertEquals(listOf(7L), stored.cardIds)
        helper.close()

        call("deleteCheckOutOverKeys")
        assertEquals(listOf(id), (call("loadKeyData") as List<*>).map { (it as Map<*, *>)["id"] })
        // Key 502 was already dropped by the check-out sweep, so deleting it again answers false.
        assertEquals(false, call("deleteKey", mapOf("keyId" to past.toInt())))
        assertEquals(true, call("deleteKey", mapOf("keyId" to id.toInt())))
        addKey(503, future)
        call("deleteAllKeys")
        assertEquals(emptyList<Any>(), call("loadKeyData"))
    }

    @Test
    fun ngInfoIsWhatTheServiceStored() {
        // No error record saved yet, so the answer is null.
        assertNull(call("getNgInfo"))
        val record = ErrorRecord.load(app)
        // The 16 bytes are an int (4), four single bytes (4) and a long (8): room 501, then 10, 3,
        // 2, 80, then 5,000. Traced to the map, 10 becomes error " A", 3 lockType, 2 sp and 80
        // battery.
        record.setPayload(ByteBuffer.allocate(16).putInt(501).put(10).put(3).put(2).put(80).putLong(5_000L).array())
        record.save(app)
        assertEquals(mapOf("error" to " A", "lockType" to 3, "room" to 501L, "sp" to 2, "dateMillis" to 5_000L, "battery" to 80),
            call("getNgInfo"))
    }

    @Test
    fun startAuthReceivingAndStopStartTheServiceWithTheLicence() {
        // The key id goes into the intent as a Long, together with an RSSI threshold of -65 and
        // the licence string under "ext_serial".
        assertEquals(true, call("startAuth", mapOf("keyId" to 4)))
        val auth = shadowOf(app).nextStartedService
        assertEquals(Alv2Service.ACTION_AUTH, auth.action)
        assertEquals(4L, auth.getLongExtra(Alv2Service.EXTRA_KEY_ID, 0))
        assertEquals(-65, auth.getIntExtra(Alv2Service.EXTRA_COMMON_RSSI, 0))
        assertEquals("YOUR_ALV2_LICENSE_KEY", auth.getStringExtra("ext_serial"))

        assertEquals(true, call("startReceiving", mapOf("room" to 501)))
        assertEquals(501L, shadowOf(app).nextStartedService.getLongExtra("ext_recv_room", 0))
        call("stopService")
        assertEquals(Alv2Service.ACTION_SCAN_STOP, shadowOf(app).nextStartedService.action)
        // Each start with Bluetooth on pushed 1 on bt_request_result; stopService adds nothing.
        assertEquals(listOf<Any?>(1, 1), streams["bt_request_result"])
        // Without a keyId the call is refused with code -1.
        assertEquals("error -1", call("startAuth"))
    }

    @Test
    fun withBluetoothOffNothingStarts() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        assertEquals(false, call("startAuth", mapOf("keyId" to 4)))
        assertEquals(false, call("startReceiving", mapOf("room" to 501)))
        // With Bluetooth off each start answers false, pushes 0 and starts no service.
        assertEquals(listOf<Any?>(0, 0), streams["bt_request_result"])
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun serviceResultsAndPermissionAnswersReachTheirStreams() {
        // Types 100 and 101 are forwarded as hex text (10 as "0x0A", 300 as "0x12C"); an intent
        // without ext_notify_type is dropped.
        app.sendBroadcast(Intent(Alv2Service.ACTION_NOTIFY).putExtra("ext_notify_type", 100).putExtra("ext_result", 10))
        app.sendBroadcast(Intent(Alv2Service.ACTION_NOTIFY).putExtra("ext_notify_type", 101).putExtra("ext_result", 300))
        app.sendBroadcast(Intent(Alv2Service.ACTION_NOTIFY).putExtra("ext_result", 1))
        // Broadcasts are handled on the main looper, so it is run before the stream is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<Any?>("0x0A", "0x12C"), streams["receive_result"])

        // Request code 1 with the grant answers 1 on location_permission_result.
        activityBinding.onRequestPermissionsResult(1, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf<Any?>(1), streams["location_permission_result"])
    }

    @Test
    fun showAppSettingOpensThisAppsDetails() {
        call("showAppSetting")
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.action)
        // The data is a package: URI of this app, the form the details screen expects.
        assertEquals("package:" + app.packageName, opened.dataString)
    }
}
