/*
 * Runs a foreground Bluetooth LE service that does one of three sessions, chosen by the start
 * intent's action: unlocking a lock with a stored room key, receiving a key from a device, or
 * writing an RSSI threshold to a device. onStartCommand reads the intent extras, stores one of the
 * three StateCallback handlers in sessionCallback and starts a scan. parseAdvertisement then
 * filters devices by the rules of that mode. onReady, incoming messages and acknowledgements are
 * all forwarded to sessionCallback. Outcomes collect in resultCode, which starts at 254, and
 * onShutdown broadcasts them with ACTION_NOTIFY.
 */
package com.zallania.alv2core.ble;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import util.ByteUtil;
import la.StateCallback;
import ma.AccessRecord;
import ma.CardKey;
import data.DbHelper;
import ma.ErrorRecord;
import ma.ServiceStore;
import ma.ReaderSession;
import na.R;

public class Alv2Service extends BaseBleService {

	/**
	 * Start action for the unlock session, which uses authCallback and needs EXTRA_KEY_ID.
	 */
	public static final String ACTION_AUTH = "action_auth";

	/**
	 * Start action for the key-receive session, which uses recvCallback and filters for the room
	 * given in "ext_recv_room".
	 */
	public static final String ACTION_RECV = "action_recv";

	/**
	 * Sent by the foreground notification to stop a scan; the outcome is reported as 252.
	 */
	public static final String ACTION_SCAN_STOP = "action_scan_stop";
	public static final String ACTION_SET_RSSI = "action_set_rssi";

	/**
	 * Action of every result broadcast that sendResultBroadcast, sendKeyIdBroadcast and the
	 * broadcast helpers send.
	 */
	public static final String ACTION_NOTIFY = "com.zallania.miwasppservice.action_notify";

	/** intent extra (type int)*/
	public static final String EXTRA_NOTIFY_TYPE = "ext_notify_type";
	/** intent extra (type int) */
	public static final String EXTRA_PID = "ext_pid";
	/** intent extra (type int) */
	public static final String EXTRA_RESULT = "ext_result";

	/** 結果通知(type値): 解錠試行 */
	public static final int VTYPE_PASS = 100;
	/** 結果通知(type値): 鍵受信 */
	public static final int VTYPE_KEY_RES = 101;
	/** 結果通知(type値): RSSI設定 */
	public static final int VTYPE_SET_RES = 102;
	/** 結果通知(type値): 鍵受信時の認証成功 */
	public static final int VTYPE_MNT_RES = 111;

	/** intent extra (type long) */
	public static final String EXTRA_UNLOCK_ROOM = "ext_unlock_room";
	/** intent extra (type long) */
	public static final String EXTRA_KEY_ID = "ext_key_id";

	/** スキャンのタイムアウト時間 (type int) */
	public static final String EXTRA_MAX = "ext_scan_timeout";

	/** RSSI閾値 (type int) */
	public static final String EXTRA_ROOM_RSSI = "ext_rssi_th";
	/** 共通RSSI閾値 (type int) */
	public static final String EXTRA_COMMON_RSSI = "ext_common_rssi_th";
	/** 設定するRSSI閾値 (type byte) */
	public static final String EXTRA_SET_RSSI = "ext_set_rssi";

	/**
	 * Used only to format dates in log output.
	 */
	@SuppressLint("SimpleDateFormat")
	private static DateFormat dateFormat = new SimpleDateFormat("yy/MM/dd HH:mm");

	/**
	 * Holds one of authCallback, recvCallback or rssiCallback. parseAdvertisement and onShutdown
	 * compare it by identity to tell which mode is running.
	 */
	private StateCallback sessionCallback;

	private RoomKey room;
	private ServiceStore serviceStore;

	/**
	 * First received package (220 bytes), set in onCardResult. onKeyCardResult and onAuthRes
	 * refuse to go on while it is null.
	 */
	private byte[] cardData;
	/**
	 * Second received package (120 bytes), set in onKeyCardResult.
	 */
	private byte[] verifyData;

	/**
	 * Outcome reported by onShutdown. 0 means success, 249–254 are set by this service, and other
	 * values are result or error bytes from the device.
	 */
	private int resultCode;

	/**
	 * Room id requested in receive mode (-1 if the extra is absent). checkRoomKey and
	 * parseAdvertisement compare against it.
	 */
	private long recvRoomId;

	private byte rssiValue;
	private int rssiThreshold;
	private int commonRssiThreshold;

	/**
	 * Row id returned by saveKeyAndGetId. It is broadcast with the receive result.
	 */
	private long storedKeyId;

	/**
	 * Controls whether a cached key record is loaded on connect and saved after a first successful
	 * unlock.
	 */
	private boolean useKeyCache;

	/**
	 * 認証を実行する通信ハンドラ
	 */
	private StateCallback authCallback = new StateCallback() {

		// Current step of the unlock session. Only KEY_SAVE and KEY_ATT_DATA change what onTxEnd
		// does.
		private AuthStep state;

		@Override
		public void onAuditRequest(byte[] bytes, int length) {

			// The audit response carries 0 when recordAccess stored the record and 1 when it
			// failed.
			boolean opened = recordAccess(bytes);
			state = AuthStep.AUDIT_RES;
			sendAuditResponse(opened);
		}

		@Override
		public void onAuthRes(byte[] value, int length) {
			// The response holds the two-byte command followed by a result byte at value[2]. An
			// error response adds the error code at value[4] and 16 error bytes from offset 4.
			if (length < 3) {
				log("onAuthRes:lengthError");
				disconnectOrStop();
			}
			else if (value[2] == 0) {
				// SUCSESS
				log("onAuthRes: Success:00");
				serviceStore.setAuthCount(serviceStore.getAuthCount() + 1);
				lastDeviceId = targetDevice.deviceId;
				lastScanDate = new Date();

				// The first successful unlock of a type-2 device with caching on and no cached key
				// asks the device to keep the key until the room's end date. The ack then reaches
				// onTxEnd with KEY_SAVE, which saves keyRecord and disconnects.
				if (CardKey.CardType.fromCode(targetDevice.adType) == 2 && useKeyCache &&
						keyRecord == null) {
					resultCode = value[2];
					state = AuthStep.KEY_SAVE;
					requestKeySet(room.getEndDate());
				}
				else {
					resultCode = value[2];
					disconnectOrStop();
				}
			}
			else if (value[2] == 1 &&
					20 <= length) {
				// ERROR
				log(String.format("onAuthRes: res=%02x", value[4]));
				// error[4:20]
				serviceStore.setAuthCount(serviceStore.getAuthCount() + 1);
				// The byte is sign-extended, so a code above 0x7f becomes a negative resultCode.
				resultCode = value[4];
				storeErrorInfo(value);
				disconnectOrStop();
			}
			else {
				log("onAuthRes:lengthError");
				disconnectOrStop();
			}
		}

		@Override
		public void onConnect() {

			String addr = getDeviceAddress();
			log("CONNECTED MAC=" + addr);

			// Cleared on each connection, so a record loaded for an earlier device is never sent
			// to this one.
			keyRecord = null;

			if (addr != null && useKeyCache) {
				keyRecord = loadKeyRecord(addr);
			}
			// A cached key skips key exchange: the device answers requestKeyLoad through
			// onKeyLoadResult.
			if (keyRecord != null) {
				state = AuthStep.KEY_LOAD_REQ;
				requestKeyLoad(keyRecord.getDate());
			}
			else {
				state = AuthStep.KEY_EX_REQ;
				if (!startKeyExchange()) {
					disconnectOrStop();
				}
			}
		}

		@Override
		public void onKeyExResult(byte[] value, int length) {
			if (handleKeyExchange(value, length)) {
				// Type-250 devices get the ATT data first. Their ack moves the session to
				// KEY_ATT_DATA handling in onTxEnd, which then sends the key data.
				if (CardKey.CardType.fromCode(targetDevice.adType) == 250) {

					state = AuthStep.KEY_ATT_DATA;
					sendAttData();
				}
				else {
					state = AuthStep.KEY_DATA;
					sendKeyData();
				}
			}
			else {
				log("鍵交換失敗");
				disconnectOrStop();
			}
		}

		@Override
		public void onKeyLoadResult(byte[] value, int length) {
			if (handleKeyRecordResponse(value, length)) {
				if (CardKey.CardType.fromCode(targetDevice.adType) == 250) {

					state = AuthStep.KEY_ATT_DATA;
					sendAttData();
				}
				else {
					state = AuthStep.KEY_DATA;
					sendKeyData();
				}
			}
			else {
				// A rejected cached key falls back to a full key exchange, and onKeyExResult
				// carries on from there.
				keyRecord = null;
				state = AuthStep.KEY_EX_REQ;
				startKeyExchange();
			}
		}

		@Override
		public void onTxEnd() {

			log("onTxEnd");

			switch (state) {
			case KEY_SAVE:
				cancel();
				break;

			case KEY_ATT_DATA:
				state = AuthStep.KEY_DATA;
				sendKeyData();
				break;

			default:
				break;
			}
		}

		// Saves keyRecord only if it is set by the time the key-save write is acknowledged.
		protected void cancel() {
			if (keyRecord != null) {
				saveKeyRecord(keyRecord);
			}

			disconnectOrStop();
		}
	};

	/**
	 * 鍵を受信するための通信ハンドラ
	 */
	private StateCallback recvCallback = new StateCallback() {

		@Override
		public void onConnect() {
			// Receive mode always starts with a key exchange. The card packets arrive afterwards
			// through dispatchRecvCommand.
			String addr = getDeviceAddress();

			log("CONNECTED-PC:" + addr);
			startKeyExchange();
		}

		@Override
		public void onKeyCardResult(byte[] value, int length) {
			// 第二パッケージ 120byte
			if (120 <= length - 2) {
				verifyData = new byte[120];
				System.arraycopy(value, 2, verifyData, 0, verifyData.length);
			}

			// Command 513 must come before 514, so both packages are present before the room
			// check.
			if (cardData == null || verifyData == null) {
				log("不正な順序でコマンドを受信");
				disconnectOrStop();
				return;
			}
			// When the key's room matches recvRoomId, the stored card data is echoed back.
			// Otherwise command 5 is sent with no payload, and checkRoomKey has already set
			// resultCode to 254.
			if (checkRoomKey(cardData, verifyData)) {
				sendVerifyData();
			}
			else {
				sendCommand((short) 5, null);
				disconnectOrStop();
			}
		}

		@Override
		public void onCardResult(byte[] value, int length) {
			// 第一パッケージ 220byte
			if (220 <= length - 2) {
				cardData = new byte[220];
				System.arraycopy(value, 2, cardData, 0, cardData.length);
				serviceStore.setCardData(cardData);
				serviceStore.save(Alv2Service.this);
			}
		}

		@Override
		public void onAuthRes(byte[] value, int length) {
			// A result is only accepted after both packages arrived.
			if (cardData == null || verifyData == null) {
				log("onAuthRes 不正な順序でコマンドを受診");
				disconnectOrStop();
				return;
			}

			if (length < 3) {
				log("onAuthRes 不正なコマンドを受診");
				disconnectOrStop();
			}
			else if (value[2] != 0) {
				log(String.format("onAuthRes ERROR:res=%02x", value[2]));
				resultCode = value[2];
				disconnectOrStop();
			}
			else {
				log("onAuthRes Success:00");
				storedKeyId = saveKeyAndGetId(serviceStore.getCardData(), verifyData);
				// A key that was not saved (-1) ends the session with no outcome (254).
				if (storedKeyId < 0) {
					disconnectOrStop();
					return;
				}
				resultCode = 0;
				// The intermediate success is broadcast right away. The key id broadcast follows
				// in onShutdown once requestDisconnect(500) ends the session.
				broadcastMntResult(VTYPE_MNT_RES, 0);
				requestDisconnect(500);
			}
		}

		@Override
		public void onKeyExResult(byte[] value, int length) {
			// On success nothing is sent; the session waits for the device's card packages.
			if (!handleKeyExchange(value, length)) {
				log("鍵交換失敗");
				disconnectOrStop();
			}
		}
	};

	/**
	 * RSSI設定を実行する通信ハンドラ
	 */
	private StateCallback rssiCallback = new StateCallback() {

		// SET_RSSI marks that the next acknowledged write is the threshold, which ends the
		// session.
		private RssiStep state;

		@Override
		public void onConnect() {

			String addr = getDeviceAddress();

			log("CONNECTED-PC:" + addr);
			state = RssiStep.KEY_EX_REQ;
			startKeyExchange();
		}

		@Override
		public void onKeyExResult(byte[] value, int length) {

			if (handleKeyExchange(value, length)) {

				state = RssiStep.SET_RSSI;
				sendRssiThreshold(rssiValue);
			}
			else {
				log("鍵交換失敗");
				disconnectOrStop();
			}
		}

		@Override
		public void onTxEnd() {

			switch (state) {
			case SET_RSSI:
				cancel();
				break;

			default:
				break;
			}
		}

		// Reached only after the threshold write is acknowledged, so 0 is reported as success.
		protected void cancel() {
			resultCode = 0;
			log("RSSI設定完了");
			disconnectOrStop();
		}
	};

	/**
	 * bt_max carries the device address, or "" when no device was chosen. unlock_room and
	 * unlock_roomType carry the device id and advertised type.
	 */
	private void sendResultBroadcast(String bt_max, int vtype, int res, long unlock_room, int unlock_roomType) {

		log(String.format("sendBroadcast res=%02x", res));
		Intent intent = new Intent(ACTION_NOTIFY);
		intent.putExtra(EXTRA_NOTIFY_TYPE, vtype);
		intent.putExtra(EXTRA_RESULT, res);
		intent.putExtra(EXTRA_UNLOCK_ROOM, unlock_room);
		intent.putExtra("ext_unlock_room_type", unlock_roomType);
		intent.putExtra("ext_bt_max", bt_max);
		intent.putExtra(EXTRA_PID, android.os.Process.myPid());
		sendBroadcast(intent);
	}

	private void sendKeyIdBroadcast(int res, long keyId) {

		log(String.format("sendBroadcastRecvKeyId res=%02x", res));
		Intent intent = new Intent(ACTION_NOTIFY);
		intent.putExtra(EXTRA_NOTIFY_TYPE, VTYPE_KEY_RES);
		intent.putExtra(EXTRA_RESULT, res);
		intent.putExtra(EXTRA_KEY_ID, keyId);
		intent.putExtra(EXTRA_PID, android.os.Process.myPid());
		sendBroadcast(intent);
	}

	/**
	 * Tapping the notification sends ACTION_SCAN_STOP back to this service. FLAG_IMMUTABLE is
	 * added from API 31, where a PendingIntent must declare its mutability. The notification uses
	 * the low-importance "default" channel and id 1000.
	 */
	private void showForegroundNotification() {
		Intent intent = new Intent(this, Alv2Service.class);
		intent.setAction(ACTION_SCAN_STOP);
		PendingIntent pendingIntent = PendingIntent.getService(this, 100, intent,
				(31 <= Build.VERSION.SDK_INT) ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT);

		Notification.Builder builder = new Notification.Builder(this);
		builder.setSmallIcon(android.R.drawable.ic_menu_search);
		builder.setContentTitle(getNotificationTitle());
		builder.setContentText(getNotificationText());
		builder.setContentIntent(pendingIntent);

		NotificationChannel channel = new NotificationChannel(
				"default",
				getNotificationTitle(),
				NotificationManager.IMPORTANCE_LOW);
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.createNotificationChannel(channel);
		builder.setChannelId("default");
		startForeground(1000, builder.build());
	}

	private enum AuthStep {
		KEY_LOAD_REQ,
		KEY_EX_REQ,
		KEY_ATT_DATA,
		KEY_DATA,
		AUDIT_RES,
		KEY_SAVE
	}

	private enum RssiStep {
		KEY_EX_REQ,
		SET_RSSI,
	}

	/**
	 * Builds a CardKey from both packages and accepts it only when its room id equals recvRoomId.
	 * On a mismatch, resultCode becomes 254.
	 */
	public boolean checkRoomKey(byte[] cardData, byte[] verifyData) {
		CardKey key = new CardKey(cardData, verifyData);
		if (key.getRoomId() != recvRoomId) {
			resultCode = 254;
			return false;
		}
		return true;
	}

	/**
	 * The helper is closed in finally, even when loading throws. onStartCommand treats a null
	 * result as a missing key (251).
	 */
	public CardKey loadRoomKey(long roomId) {
		DbHelper helper = new DbHelper(this);
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			return RoomKey.loadById(db, roomId);
		} finally {
			helper.close();
		}
	}

	/**
	 * The first two bytes form a big-endian command, so bytes 0x02 0x01 give 513. Each known
	 * command is handed to the current session callback.
	 */
	protected void dispatchRecvCommand(byte[] value, int length) {

		// invalid data
		if (value.length < 2 || length < 2) {
			log("データ異常");
			disconnectOrStop();
			return;
		}
		// confirm command
		ByteBuffer buffer = ByteBuffer.wrap(value, 0, length);
		short cmd = buffer.getShort();

		switch (cmd) {
		case 513:
			log("受信:キー情報通知");
			sessionCallback.onCardResult(value, length);
			break;

		case 514:
			log("受信:キー付属情報通知");
			sessionCallback.onKeyCardResult(value, length);
			break;

		case 515:
			log("受信:オーディット書込み要求");
			sessionCallback.onAuditRequest(value, length);
			break;

		case 517:
			// Logs value[2], the result byte that follows the command, when it was received.
			log("受信:有効判定結果通知:" + (buffer.hasRemaining() ? buffer.get() : ""));
			sessionCallback.onAuthRes(value, length);
			break;

		default:
			log("受信:未対応のコマンド:");
			break;
		}
	}

	/**
	 * The first byte selects the handler: 2 for a key-exchange result, 5 for a key-load result.
	 * Other values are ignored.
	 */
	protected void dispatchFrame(byte[] value, int length) {

		switch (value[0]) {
		case 2:
			sessionCallback.onKeyExResult(value, length);
			break;

		case 5:
			sessionCallback.onKeyLoadResult(value, length);
			break;

		default:
			break;
		}
	}

	/**
	 * 受信したオーディットデータを解析し、保存する
	 *
	 * @param value 受信データ
	 * @return オーディットデータの保存の可否
	 */
	public boolean recordAccess(byte[] value) {
		// オーディットデータ(8)
		ReaderSession session = new ReaderSession(this);
		// The 8 audit bytes start at offset 4. Any exception in parsing or saving returns false,
		// which makes the audit response report failure; the session is closed in every case.
		try {
			session.open();

			byte[] temp = new byte[8];
			System.arraycopy(value, 4, temp, 0, temp.length);
			AccessRecord record = new AccessRecord(temp);
			log(String.format(Locale.US, "date=%s roomType=%d, room=%d, batt=%d",
					dateFormat.format(record.getDate()), record.getRoomType(), record.getRoomId(), record.getBattery()));

			record.setSessionKey(session.readKey());
			session.save(record);
		}
		catch (Exception e) {
			log(Log.getStackTraceString(e));
			return false;
		}
		finally {
			session.close();
		}
		return true;
	}

	/**
	 * A key with room id 0 gets a fixed end date of 2099-12-31 23:59 GMT and is saved after
	 * createTable. Any other key is saved only when no stored key has room id 0; otherwise -1 is
	 * returned. The helper closes in finally.
	 */
	public long saveKeyAndGetId(byte[] keyData, byte[] encData) {

		CardKey key = new CardKey(keyData, encData);
		DbHelper helper = new DbHelper(this);
		try {
			SQLiteDatabase db = helper.getWritableDatabase();

			if (key.getRoomId() == 0L) {
				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				cal.clear();
				cal.set(2099, Calendar.DECEMBER, 31, 23, 59);
				key.setEndDate(cal.getTime());
				CardKey.createTable(db);
				return key.save(db);
			}

			boolean uniqueKey = true;
			List<CardKey> keys = CardKey.loadAll(db);
			for (CardKey k : keys) {
				if (k.getRoomId() == 0L) {
					uniqueKey = false;
					break;
				}
			}
			if (!uniqueKey) {
				return -1;
			}
			return key.save(db);
		} finally {
			helper.close();
		}
	}

	/**
	 * 受信したエラー情報(16byte)を保存する
	 *
	 * @param value 受信データ
	 */
	public void storeErrorInfo(byte[] value) {
		byte[] temp = new byte[16];
		System.arraycopy(value, 4, temp, 0, temp.length);
		ErrorRecord record = ErrorRecord.load(this);
		record.setPayload(temp);
		record.save(this);
		log(String.format(Locale.US, "error:%02x roomType=%d spNo=%d batt=%d date=%s, room=%d",
				record.getErrorCode(), record.getRoomType(), record.getSpNo(), record.getBattery(), dateFormat.format(record.getDate()), record.getRoomId()));
	}

	/**
	 * Three bytes: command 516 followed by 0 for a saved audit record or 1 for a failure.
	 */
	public void sendAuditResponse(boolean res) {

		ByteBuffer buffer = ByteBuffer.allocate(3);

		buffer.putShort((short) 516);
		buffer.put((byte) ((res) ? 0 : 1));

		log("送信:オーディット応答");
		sendPacket(buffer.array(), (byte) 3, 200);
	}

	@Override
	protected ScanDevice parseAdvertisement(byte[] value, int rssi) {

		ScanDevice device = super.parseAdvertisement(value, rssi);
		if (device != null) {
			String msg = String.format(Locale.ROOT, "ADV:roomType=%d, room=%d, rssi_offset=%d, recvRssi=%d", device.adType, device.deviceId, device.mode, rssi);
			Log.d(BaseBleService.TAG, msg);
			log(msg);

			log(String.format(Locale.US, "rssiTh:%d, commonRssiTh:%d", rssiThreshold, commonRssiThreshold));
			// Receive mode accepts only type 255 advertisements for the requested room. Example:
			// threshold -70 and an offset (mode byte) of 5 need rssi >= -65.
			if (sessionCallback == recvCallback) {
				// Example: a threshold of -70 and a mode byte of 5 accept rssi -65 but not -66.
				if (rssiThreshold + device.mode <= rssi && CardKey.CardType.fromCode(device.adType) == 255 &&
						(device.deviceId == recvRoomId)) {
					return device;
				}
			}
			else if (sessionCallback == rssiCallback) {
				// RSSI mode takes any device whose type is not 255 and whose signal passes the
				// threshold plus offset.
				if (rssiThreshold + device.mode <= rssi &&
						CardKey.CardType.fromCode(device.adType) != 255) {
					return device;
				}
			}
			else {
				int cardType = CardKey.CardType.fromCode(device.adType);
				// In unlock mode, devices other than types 2 and 250 match on signal alone. Type
				// 255 is never taken, and type 0 uses commonRssiThreshold. Example: -65 with mode
				// 3 needs rssi ≥ -62.
				if (cardType != 2 && device.adType != 250) {
					if (device.adType != 255) {
						int th = rssiThreshold;
						if (device.adType == 0) {
							th = commonRssiThreshold;
						}

						if (th + device.mode <= rssi) {
							scanCount = 2;
							return device;
						}
					}
					return null;
				}

				// Types 2 and 250 must also match the room. A type-250 device must carry the
				// room's nonzero id. Any other type passes when the room id is 0, equals the
				// device id, or one of the card ids equals it.
				if (rssiThreshold + device.mode <= rssi) {
					boolean hit = false;

					if (device.adType == 250) {
						if (room.getRoomId() != 0L && room.getRoomId() == device.deviceId) {
							hit = true;
						}
					}
					else if (room.getRoomId() != 0L && room.getRoomId() != device.deviceId) {
						// 部屋IDが一致しない場合はカードIDと照合する
						for (long cardId : room.getCardIds()) {
							if (cardId == device.deviceId) {
								hit = true;
								break;
							}
						}
					}
					else {
						hit = true;
					}
					if (hit) {
						scanCount = 2;
						return device;
					}
					else {
						// scanCount 1 records a device that was strong enough but belonged to
						// another room. onShutdown turns that into result 250.
						scanCount = 1;
					}
				}
			}
		}
		return null;
	}

	/**
	 * The packet is 138 bytes: command (2), key, room id (4), five card ids (20), start and end
	 * times (16), flags (2), name (30) and error block (16). This fills the buffer exactly when
	 * the key is 48 bytes.
	 */
	public void sendAttData() {

		ByteBuffer buffer = ByteBuffer.allocate(138);

		buffer.putShort((short) 514);
		buffer.put(room.getKey());
		buffer.putInt((int) room.getRoomId());
		// Up to five card ids are sent, each narrowed to int. Missing ids, or a null list, are
		// sent as 0.
		buffer.putInt((int) ((room.getCardIds() != null && room.getCardIds().size() >= 1) ? room.getCardIds().get(0) : 0));
		buffer.putInt((int) ((room.getCardIds() != null && room.getCardIds().size() >= 2) ? room.getCardIds().get(1) : 0));
		buffer.putInt((int) ((room.getCardIds() != null && room.getCardIds().size() >= 3) ? room.getCardIds().get(2) : 0));
		buffer.putInt((int) ((room.getCardIds() != null && room.getCardIds().size() >= 4) ? room.getCardIds().get(3) : 0));
		buffer.putInt((int) ((room.getCardIds() != null && room.getCardIds().size() >= 5) ? room.getCardIds().get(4) : 0));
		buffer.putLong(room.getStartDate().getTime());
		buffer.putLong(room.getEndDate().getTime());
		buffer.putShort((short) room.getFlags());

		byte[] bNAME;
		bNAME = room.getName().getBytes(Charset.forName("UTF-8"));

		// The UTF-8 name is cut to 30 bytes, which can split a multi-byte character, or
		// zero-padded to 30.
		if (30 <= bNAME.length) {
			buffer.put(bNAME, 0, 30);
		}
		else {
			buffer.put(bNAME);
			buffer.put(new byte[30 - bNAME.length]);
		}

		ErrorRecord error = ErrorRecord.load(this);
		// The error block holds room id (4), four single bytes and a time (8). It is all zeros
		// when no error code is stored.
		if (error != null && error.getErrorCode() != 0) {
			buffer.putInt((int) error.getRoomId());
			buffer.put((byte) error.getErrorCode());
			buffer.put((byte) error.getRoomType());
			buffer.put((byte) error.getSpNo());
			buffer.put((byte) error.getBattery());
			buffer.putLong(error.getDate().getTime());
		}
		else {
			buffer.putInt(0);
			buffer.put((byte) 0);
			buffer.put((byte) 0);
			buffer.put((byte) 0);
			buffer.put((byte) 0);
			buffer.putLong(0L);
		}

		log("送信:ATTデータ");
		sendPacket(buffer.array(), (byte) 3, 2000);
	}

	public void sendKeyData() {

		// 222 bytes are the command plus 220 bytes, so the four segments must total 220 bytes.
		ByteBuffer buffer = ByteBuffer.allocate(222);

		buffer.putShort((short) 513);

		buffer.put(room.getSegment1());
		buffer.put(room.getSegment2());
		buffer.put(room.getSegment3());
		buffer.put(room.getSegment4());

		log("送信:カードデータ");
		sendPacket(buffer.array(), (byte) 3, 1500);
	}

	public void sendVerifyData() {

		// Echoes back the 220-byte first package stored by onCardResult.
		ByteBuffer buffer = ByteBuffer.allocate(222);
		buffer.putShort((short) 513);
		buffer.put(serviceStore.getCardData());

		log("送信:カードデータVERIFY");
		sendPacket(buffer.array(), (byte) 3, 2000);
	}

	/**
	 * Sends command 769 followed by the threshold byte. It returns true in every case.
	 */
	public boolean sendRssiThreshold(byte rssi) {

		ByteBuffer buffer = ByteBuffer.allocate(3);

		buffer.putShort((short) 769);
		buffer.put(rssi);

		log("送信:RSSI閾値");
		sendPacket(buffer.array(), (byte) 3, 200);
		return true;
	}

	@Override
	protected void onMessageReceived(byte command, byte[] value, int length) {

		log(String.format("受信:%02x:%s", command, ByteUtil.toHex(value, 0, length)));

		// Command 0 goes to the base response handling, 1 to dispatchFrame and 2 to
		// dispatchRecvCommand. Other commands are only logged.
		switch (command) {
		case 0:
			handleResponse(value, length);
			break;
		case 1:
			dispatchFrame(value, length);
			break;
		case 2:
			dispatchRecvCommand(value, length);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onShutdown() {

		// An untouched 254 means "no result". In receive mode, it becomes 249 when no device was
		// chosen.
		if (sessionCallback == recvCallback) {
			if (resultCode == 254 && targetDevice == null) {
				resultCode = 249;
			}
			sendKeyIdBroadcast(resultCode, storedKeyId);
		}
		else if (sessionCallback == rssiCallback) {
			// In RSSI mode, an untouched 254 becomes 249 whether or not a device was found.
			if (resultCode == 254) {
				resultCode = 249;
			}
			broadcastNotifyResult(VTYPE_SET_RES, resultCode);
		}
		else {
			if (targetDevice != null) {
				sendResultBroadcast(targetDevice.address, VTYPE_PASS, resultCode, targetDevice.deviceId, targetDevice.adType);
			}
			else {
				// In unlock mode with no chosen device, an untouched 254 becomes 249 when nothing
				// was seen (scanCount 0) or 250 when only other rooms' devices were seen
				// (scanCount 1).
				if (resultCode == 254) {
					if (scanCount == 0) {
						resultCode = 249;
					}
					else if (scanCount == 1) {
						resultCode = 250;
					}
				}
				sendResultBroadcast("", VTYPE_PASS, resultCode, 0L, 0);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		serviceStore = ServiceStore.load(this);
		// 254 is the default outcome, which onShutdown rewrites or reports.
		resultCode = 254;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent, as with a restarted service, ends at once.
		if (intent == null) {
			disconnectOrStop();
			return START_NOT_STICKY;
		}

		String serial = intent.getStringExtra("ext_serial");
		if (!SerialValidator.isValid(serial)) {
			disconnectOrStop();
			return START_NOT_STICKY;
		}

		// A stop request is ignored while the service is already waiting to disconnect or stop.
		// Otherwise the scan ends with result 252.
		if (ACTION_SCAN_STOP.equals(intent.getAction())) {
			if (state != ConnectionState.WAIT_DISC &&
					state != ConnectionState.WAIT_STOP) {
				stopScan();
				resultCode = 252;
				disconnectOrStop();
			}
			return START_NOT_STICKY;
		}

		showForegroundNotification();

		// Stays at 1000 only when the action matches none of the three sessions.
		int scanTimeoutMills = 1000;

		if (ACTION_AUTH.equals(intent.getAction())) {
			if (state == ConnectionState.DISC) {
				// A missing key id reads as -1, and loading then yields no key (251).
				long keyId = intent.getLongExtra(EXTRA_KEY_ID, -1l);
				room = (RoomKey) loadRoomKey(keyId);
				if (room == null) {
					log("鍵データがありません");
					resultCode = 251;
					disconnectOrStop();
					return START_NOT_STICKY;
				}

				sessionCallback = authCallback;
				rssiThreshold = intent.getIntExtra(EXTRA_ROOM_RSSI, -70);
				commonRssiThreshold = intent.getIntExtra(EXTRA_COMMON_RSSI, -65);
				scanTimeoutMills = intent.getIntExtra(EXTRA_MAX, 10000);
				useKeyCache = intent.getBooleanExtra("ext_key_cache", true);
				filterAddresses = intent.getStringArrayExtra("ext_filter_mac");
				// Unlock mode sets ackTimeout to 0 and receive mode to 60. RSSI mode leaves the
				// current value.
				ackTimeout = 0;
				log(String.format(Locale.US, "scan_auth room=%d", room.getRoomId()));
			}
		}
		else if (ACTION_RECV.equals(intent.getAction())) {
			if (state == ConnectionState.DISC) {
				sessionCallback = recvCallback;
				rssiThreshold = intent.getIntExtra(EXTRA_ROOM_RSSI, -70);
				scanTimeoutMills = intent.getIntExtra(EXTRA_MAX, 10000);
				recvRoomId = intent.getLongExtra("ext_recv_room", -1l);
				ackTimeout = 60;
				log(String.format(Locale.US, "scan_recv room=%d", recvRoomId));
			}
		}
		else if (ACTION_SET_RSSI.equals(intent.getAction())) {
			if (state == ConnectionState.DISC) {
				sessionCallback = rssiCallback;
				rssiThreshold = intent.getIntExtra(EXTRA_ROOM_RSSI, -70);
				commonRssiThreshold = intent.getIntExtra(EXTRA_COMMON_RSSI, -65);
				scanTimeoutMills = intent.getIntExtra(EXTRA_MAX, 10000);
				rssiValue = intent.getByteExtra(EXTRA_SET_RSSI, (byte) 0);
			}
		}
		// A scan starts only while disconnected. A start command during a session only refreshes
		// the notification; no BLE means result 253.
		if (state == ConnectionState.DISC) {
			if (!isBleAvailable()) {
				resultCode = 253;
				disconnectOrStop();
			}
			else if (!startScan(scanTimeoutMills)) {
				log("スキャンの開始に失敗しました");
				disconnectOrStop();
			}
		}
		return START_NOT_STICKY;
	}

	protected String getNotificationText() {

		return getString(R.string.notification_text);
	}

	protected String getNotificationTitle() {

		return getString(R.string.notification_title);
	}

	@Override
	protected void onReady() {

		// sessionCallback must be set in onStartCommand before any connection completes.
		sessionCallback.onConnect();
	}

	/**
	 * Acknowledged writes drive the step machines in authCallback and rssiCallback.
	 */
	@Override
	protected void onAckReceived() {

		sessionCallback.onTxEnd();
	}
}
