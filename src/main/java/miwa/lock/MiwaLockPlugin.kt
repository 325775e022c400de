/*
 * Connects a Flutter app to a native lock service: Dart calls arrive on one method channel and are
 * sent to private helpers that store, list and delete keys in a local database through DbHelper,
 * or ask the alv2 starter to unlock, receive a key or stop. Four event channels push results back;
 * each sink field is set when Dart starts listening and cleared when it cancels, so every push is
 * dropped while nobody listens. Service outcomes come back as broadcasts caught by a receiver that
 * exists only while an activity is attached. That activity also supplies the context for database,
 * permission and settings calls, so those paths need onAttachedToActivity to have run first.
 */
package miwa.lock

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import util.ByteUtil
import com.zallania.alv2core.ble.RoomKey
import com.zallania.alv2core.ble.Alv2ServiceStarter
import data.DbHelper
import ma.CardKey
import ma.ErrorRecord
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener
import java.util.Calendar
import java.util.Locale

/**
 * One object plays all four plugin roles, so channel calls, activity lifecycle callbacks and
 * permission results reach the same instance and share its sink and activity fields.
 */
class MiwaLockPlugin: FlutterPlugin, MethodCallHandler, ActivityAware, RequestPermissionsResultListener {
  companion object {
    /**
     * Passed unchanged to the Alv2ServiceStarter constructor when the engine attaches.
     */
    private const val appId = "YOUR_ALV2_LICENSE_KEY"
    private const val tag = "MiwaLockPlugin"

    /**
     * These names must match the strings used on the Dart side exactly, or the calls and streams
     * never connect.
     */
    private const val channelName = "miwa_lock_plugin/methods"
    /**
     * Carries the hex-formatted result codes produced by handleResultCode.
     */
    private const val eventChannelResultReceive = "miwa_lock_plugin/receive_result"
    /**
     * Carries 0, 1 or 3 from checkBluetoothEnabled for off, on or no adapter.
     */
    private const val eventChannelBtRequest = "miwa_lock_plugin/bt_request_result"
    /**
     * Carries 0 for a missing or denied coarse location permission and 1 for a granted request.
     */
    private const val eventChannelLocationPermission = "miwa_lock_plugin/location_permission_result"
    private const val eventChannelLogs = "miwa_lock_plugin/analytics_logs"
  }

  /**
   * Created in onAttachedToEngine before the method handler is set, so no call can reach it
   * uninitialized through the channel.
   */
  private lateinit var alv2: Alv2ServiceStarter
  private lateinit var methodChannel : MethodChannel
  private var btRequestChannel: EventChannel? = null
  private var receiveChannel: EventChannel? = null
  private var locationPermissionChannel: EventChannel? = null
  private var analyticsChannel: EventChannel? = null
  /**
   * Set by registerActivity and cleared by unregisterActivity; helpers that dereference it with !!
   * assume an activity is attached.
   */
  private var activity: Activity? = null
  /**
   * Each sink is null whenever Dart is not listening on its stream; every emit uses ?. so events
   * are dropped, not queued.
   */
  private var resultSink: EventChannel.EventSink? = null
  private var btRequestSink: EventChannel.EventSink? = null
  private var locationPermissionSink: EventChannel.EventSink? = null
  private var analyticsSink: EventChannel.EventSink? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    alv2 = Alv2ServiceStarter(flutterPluginBinding.applicationContext, appId)
    methodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, channelName)
    methodChannel.setMethodCallHandler(this)

    setupBtRequestChannel(flutterPluginBinding)
    setupLocationPermissionChannel(flutterPluginBinding)
    setupReceiveChannel(flutterPluginBinding)
    setupAnalyticsChannel(flutterPluginBinding)
  }

  /**
   * Sends exactly one reply per call: error code "-1" when a required argument is missing,
   * notImplemented for unknown names, success otherwise. Integer arguments are read as Int and
   * widened to Long before reaching the helpers.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "startAuth" -> {
        val keyId = call.argument<Int>("keyId")
        if (keyId == null) {
          result.error("-1", "Key ID is missing", null)
        }
        else {
          // False only when the Bluetooth or location checks fail; true means the unlock request
          // was issued or its exception went to analytics, not that the lock opened.
          val startResult = startAuth(keyId.toLong())
          result.success(startResult)
        }
      }
      "addKey" -> {
        val keyBasic = call.argument<String>("basic")
        val keyExt1 = call.argument<String>("ext1")
        val keyExt2 = call.argument<String>("ext2")
        val keyName = call.argument<String>("name")
        val roomNumber = call.argument<Int>("room")
        // Check-in and check-out are epoch milliseconds, turned into Date values by insertKey.
        val checkInDate = call.argument<Long>("checkInMillis")
        val checkOutDate = call.argument<Long>("checkOutMillis")

        // All seven arguments are required; any missing one rejects the whole call before the
        // database is touched.
        if (keyBasic == null || keyExt1 == null || keyExt2 == null || keyName == null ||
          roomNumber == null || checkInDate == null || checkOutDate == null) {
          result.error("-1", "Wrong input", null)
        }
        else {
          // Replies with the Long returned by CardKey.save.
          val id = insertKey(keyBasic, keyExt1, keyExt2, keyName, roomNumber.toLong(), checkInDate, checkOutDate)
          result.success(id)
        }
      }
      "loadKeyData" -> {
        // An empty list can mean no stored keys or a load failure; the failure shows up only on
        // the analytics stream.
        val loadResult = loadKeyData()
        result.success(loadResult)
      }
      "deleteAllKeys" -> {
        deleteAllKeys()
        result.success(null)
      }
      "deleteKey" -> {
        val keyId = call.argument<Int>("keyId")
        if (keyId == null) {
          result.error("-1", "Key ID is missing", null)
        }
        else {
          val deleteResult = deleteKey(keyId.toLong())
          result.success(deleteResult)
        }
      }
      "startReceiving" -> {
        val roomNumber = call.argument<Int>("room")
        if (roomNumber == null) {
          result.error("-1", "Room number is missing", null)
        }
        else {
          val receiveResult = startReceiving(roomNumber.toLong())
          result.success(receiveResult)
        }
      }
      "showAppSetting" -> {
        openAppSettings()
        result.success(null)
      }
      "getNgInfo" -> {
        // Null when no error is recorded.
        val ngInfo = getNgInfo()
        result.success(ngInfo)
      }
      "stopService" -> {
        stopService()
        result.success(null)
      }
      "deleteCheckOutOverKeys" -> {
        deleteCheckOutOverKeys()
        result.success(null)
      }
      else -> {
        result.notImplemented()
      }
    }
  }

  /**
   * Config-change detach and reattach run the same unregister and register pair as a full detach,
   * so the receiver and activity reference are rebuilt for each new activity instance.
   */
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    registerActivity(binding)
  }

  override fun onDetachedFromActivity() {
    unregisterActivity()
  }

  override fun onDetachedFromActivityForConfigChanges() {
    unregisterActivity()
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    registerActivity(binding)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    methodChannel.setMethodCallHandler(null)
  }

  /**
   * The request code is not consulted; only the first permission name decides. A coarse location
   * result sends 1 or 0 on the location stream and returns true to claim the result, while
   * anything else returns false so other listeners can handle it.
   */
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
    if (permissions.isEmpty()) {
      return false
    }

    when (permissions[0]) {
      Manifest.permission.ACCESS_COARSE_LOCATION -> {
        val isSuccess = grantResults[0] == PackageManager.PERMISSION_GRANTED
        locationPermissionSink?.success(if (isSuccess) 1 else 0)
        return true
      }
    }

    return false
  }

  /**
   * checkPermissions also pushes Bluetooth and location status to their streams, so Dart can learn
   * why false came back. Exceptions from unlock are caught and reported, and the method still
   * returns true.
   */
  private fun startAuth(keyId: Long): Boolean {
    if (!checkPermissions()) {
      analyticsSink?.success(mapOf("event" to "start auth error", "error" to "do not have enough permissions"))
      return false
    }

    try {
      analyticsSink?.success(mapOf("event" to "start auth"))
      // No value from this call is returned to Dart; only whether it threw is observed.
      alv2.unlock(keyId, -70, -65, 10000)
    }
    catch (error: Throwable) {
      analyticsSink?.success(mapOf("event" to "start auth error", "error" to error.toString(), "errorMessage" to error.message))
    }

    return true
  }

  /**
   * Same check, report and return pattern as startAuth, with receiveKey as the service call.
   */
  private fun startReceiving(room: Long): Boolean {
    if (!checkPermissions()) {
      analyticsSink?.success(mapOf("event" to "start receiving error", "error" to "do not have enough permissions"))
      return false
    }

    try {
      analyticsSink?.success(mapOf("event" to "start receiving"))
      alv2.receiveKey(room, -70, 10000)
    }
    catch (error: Throwable) {
      analyticsSink?.success(mapOf("event" to "start receiving error", "error" to error.toString(), "errorMessage" to error.message))
    }

    return true
  }

  /**
   * Hex strings become byte arrays before the CardKey is built. calendar.time creates a new Date
   * on each read, so reusing one calendar for the end date leaves the start date unchanged.
   * Exceptions are not caught here and propagate to onMethodCall; the helper is closed in finally
   * either way.
   */
  private fun insertKey(basic: String, ext1: String, ext2: String, name: String, room: Long, checkIn: Long, checkOut: Long): Long {
    val basicBuffer = ByteUtil.hexToByte(basic)
    val ext1Buffer = ByteUtil.hexToByte(ext1)
    val ext2Buffer = ByteUtil.hexToByte(ext2)

    val calendar = Calendar.getInstance()
    calendar.clear()

    val helper = DbHelper(activity)

    return try {
      val key = CardKey(basicBuffer, ext1Buffer, ext2Buffer)
      key.setName(name)

      key.setRoomId(room)
      calendar.setTimeInMillis(checkIn)
      key.setStartDate(calendar.time)
      calendar.setTimeInMillis(checkOut)
      key.setEndDate(calendar.time)

      key.save(helper.writableDatabase)
    } finally {
      helper.close()
    }
  }

  /**
   * Stops at the first failing check, so when Bluetooth is off or missing the location permission
   * is not examined and no location event is sent. A null result (no adapter) and false are
   * treated alike.
   */
  private fun checkPermissions(): Boolean {
    val isEnabled = checkBluetoothEnabled() ?: return false
    if (!isEnabled) {
      return false
    }

    if (!hasLocationPermission()) {
      return false
    }

    return true
  }

  /**
   * Returns a tri-state and mirrors it on the Bluetooth stream: null with 3 when the device has no
   * adapter, true with 1 when it is on, false with 0 when it is off.
   */
  private fun checkBluetoothEnabled(): Boolean? {
    val btAdapter = BluetoothAdapter.getDefaultAdapter()
    if (btAdapter == null) {
      Log.d(tag, "Bluetooth adapter is missing")
      btRequestSink?.success(3)
      return null
    }

    if (btAdapter.isEnabled) {
      Log.d(tag, "Bluetooth adapter enabled")
      btRequestSink?.success(1)
      return true
    }

    btRequestSink?.success(0)
    return false
  }

  /**
   * Checks this package's grant through the package manager. A denial pushes 0 on the location
   * stream; a grant pushes nothing here, since only onRequestPermissionsResult sends 1.
   */
  private fun hasLocationPermission(): Boolean {
    val packageManager = activity!!.packageManager
    val permission = packageManager.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, activity!!.packageName)

    if (permission == PackageManager.PERMISSION_GRANTED) {
      return true
    }

    locationPermissionSink?.success(0)
    return false
  }

  /**
   * Each database helper in this class is opened per call and closed in finally, so no connection
   * outlives a method call.
   */
  private fun deleteAllKeys() {
    val helper = DbHelper(activity)

    try {
      CardKey.deleteAll(helper.writableDatabase)
    }
    finally {
      helper.close()
    }
  }

  /**
   * The deletion criteria live in CardKey.deleteCheckOutOver; this wrapper only supplies a
   * writable database.
   */
  private fun deleteCheckOutOverKeys() {
    val helper = DbHelper(activity)

    try {
      CardKey.deleteCheckOutOver(helper.writableDatabase)
    }
    finally {
      helper.close()
    }
  }

  /**
   * A null from RoomKey.loadById means no row with that id and yields false, which onMethodCall
   * returns as a success value, not an error. isSuccess is declared outside try so the result
   * survives the finally block.
   */
  private fun deleteKey(id: Long): Boolean {
    val helper = DbHelper(activity)
    var isSuccess = false

    try {
      val db = helper.writableDatabase
      val key = RoomKey.loadById(db, id)

      if (key != null) {
        key.delete(db)
        Log.d(tag, "Key with ID $id has been deleted")
        isSuccess = true
      }
      else {
        Log.d(tag, "Cannot delete key with ID $id")
      }
    }
    finally {
      helper.close()
    }

    return isSuccess
  }

  /**
   * An error code of 0 counts as no recorded error and yields null. Otherwise the code becomes
   * uppercase hex space-padded to width 2, so 10 gives " A" and 171 gives "AB"; the date is sent
   * as epoch milliseconds and the other fields are copied as read.
   */
  private fun getNgInfo(): HashMap<String, Any>? {
    val errRecord = ErrorRecord.load(activity)
    if (errRecord.errorCode == 0) {
      return null
    }

    val data = hashMapOf<String, Any>(
      "error" to String.format(Locale.US, "%2X", errRecord.errorCode),
      "lockType" to errRecord.roomType,
      "room" to errRecord.roomId,
      "sp" to errRecord.spNo,
      "dateMillis" to errRecord.date.time,
      "battery" to errRecord.battery
    )

    return data
  }

  /**
   * Formats as 0x plus at least two uppercase hex digits, so 0 gives "0x00" and 255 gives "0xFF";
   * a negative value such as the -1 default prints as its 32-bit two's complement, "0xFFFFFFFF".
   */
  private fun handleResultCode(code: Int) {
    try {
      analyticsSink?.success(mapOf("event" to "handle result code", "data" to mapOf("code" to code)))
      val convertedCode = String.format(Locale.US, "0x%02X", code)

      resultSink?.success(convertedCode)
      Log.d(tag, "Result code: $convertedCode")
    }
    catch (error: Throwable) {
      analyticsSink?.success(mapOf("event" to "handle result code error", "error" to error.toString(), "errorMessage" to error.message))
    }
  }

  /**
   * One receiver instance is registered in registerActivity and unregistered in
   * unregisterActivity; it forwards every matching broadcast to handleServiceResult.
   */
  private val notifyReceiver: BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent) {
      handleServiceResult(intent)
    }
  }

  /**
   * Missing extras read as -1. Type 100 only forwards the code, type 101 also logs the key id on
   * success, and any other type produces only the analytics event and log lines.
   */
  private fun handleServiceResult(intent: Intent) {
    try {
      analyticsSink?.success(mapOf("event" to "service result"))
      val notifyType = intent.getIntExtra("ext_notify_type", -1)

      Log.d(tag, String.format(Locale.US, "Result Type = %d", notifyType))
      val result = intent.getIntExtra("ext_result", -1)

      Log.d(tag, String.format(Locale.US, "Result Code = %02x", result))
      // Notification type 101 carries the id of a received key
      when(notifyType) {
        100 -> {
          handleResultCode(result)
        }
        101 -> {
          if (result == 0) {
            // Defaults to 0 when the extra is absent; the id is only logged and never sent to
            // Dart.
            val keyId = intent.getLongExtra("ext_key_id", 0)
            Log.d(tag, "Received key with id = $keyId")
          }

          handleResultCode(result)
        }
      }
    }
    catch (error: Throwable) {
      analyticsSink?.success(mapOf("event" to "service result error", "error" to error.toString(), "errorMessage" to error.message))
    }
  }

  /**
   * Every setup function follows this pattern: onListen stores the sink and onCancel nulls it, so
   * a later listen from Dart replaces the earlier sink.
   */
  private fun setupAnalyticsChannel(binding: FlutterPlugin.FlutterPluginBinding) {
    analyticsChannel = EventChannel(binding.binaryMessenger, eventChannelLogs).apply {
      setStreamHandler(object : StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
          analyticsSink = events
        }

        override fun onCancel(arguments: Any?) {
          analyticsSink = null
        }
      })
    }
  }

  private fun setupBtRequestChannel(binding: FlutterPlugin.FlutterPluginBinding) {
    btRequestChannel = EventChannel(binding.binaryMessenger, eventChannelBtRequest).apply {
      setStreamHandler(object : StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
          btRequestSink = events
        }

        override fun onCancel(arguments: Any?) {
          btRequestSink = null
        }
      })
    }
  }

  private fun setupLocationPermissionChannel(binding: FlutterPlugin.FlutterPluginBinding) {
    locationPermissionChannel = EventChannel(binding.binaryMessenger, eventChannelLocationPermission).apply {
      setStreamHandler(object : StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
          locationPermissionSink = events
        }

        override fun onCancel(arguments: Any?) {
          locationPermissionSink = null
        }
      })
    }
  }

  private fun setupReceiveChannel(binding: FlutterPlugin.FlutterPluginBinding) {
    receiveChannel = EventChannel(binding.binaryMessenger, eventChannelResultReceive).apply {
      setStreamHandler(object : StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
          resultSink = events
        }

        override fun onCancel(arguments: Any?) {
          resultSink = null
        }
      })
    }
  }

  /**
   * Builds one map per stored key from plain values the standard message codec can send, with Date
   * fields turned into epoch milliseconds. The inner finally closes the helper even on failure.
   * The outer catch turns any error, including one from opening the database, into an empty list
   * plus an analytics event.
   */
  private fun loadKeyData(): List<Map<String, *>> {
    try {
      analyticsSink?.success(mapOf("event" to "load key data"))
      val helper = DbHelper(activity)

      try {
        val keyList = CardKey.loadAll(helper.readableDatabase)
        val mapList = arrayListOf<HashMap<String, *>>()

        for (key in keyList) {
          val map = hashMapOf(
            "id" to key.id(),
            "keyName" to key.name,
            "checkInMillis" to key.startDate.time,
            "checkOutMillis" to key.endDate.time,
            "staffCode" to key.staffCode(),
            "staffLevel" to key.staffLevel(),
            "room" to key.roomId,
            "room2" to key.room2(),
            "pos" to key.pos()
          )

          mapList.add(map)
        }
        analyticsSink?.success(mapOf("event" to "load key data", "keys" to mapList))
        return mapList
      } finally {
        helper.close()
      }
    }
    catch (error: Throwable) {
      analyticsSink?.success(mapOf("event" to "load key data error", "error" to error.toString(), "errorMessage" to error.message))
      return emptyList()
    }
  }

  /**
   * RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. Adding the permission
   * listener lets onRequestPermissionsResult receive results for this activity.
   */
  private fun registerActivity(binding: ActivityPluginBinding) {
    activity = binding.activity

    ContextCompat.registerReceiver(
      activity!!,
      notifyReceiver,
      IntentFilter("com.zallania.miwasppservice.action_notify"),
      ContextCompat.RECEIVER_NOT_EXPORTED
    )

    binding.addRequestPermissionsResultListener(this)
  }

  /**
   * Must follow a registerActivity call, since unregistering a receiver that is not registered
   * throws IllegalArgumentException.
   */
  private fun unregisterActivity() {
    activity!!.unregisterReceiver(notifyReceiver)
    activity = null
  }

  /**
   * Opens this app's system details screen, where the user can change its permissions after a
   * denial.
   */
  private fun openAppSettings() {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
    intent.setData(Uri.parse("package:" + activity!!.packageName))
    ContextCompat.startActivity(activity!!, intent, null)
  }

  /**
   * Errors from stop are caught and reported only on analytics; Dart always receives a null
   * success.
   */
  private fun stopService() {
    try {
      analyticsSink?.success(mapOf("event" to "stop service"))
      alv2.stop()
    }
    catch (error: Throwable) {
      analyticsSink?.success(mapOf("event" to "stop service error", "error" to error.toString(), "errorMessage" to error.message))
    }
  }
}
