/*
 * Runs a BLE client as an Android service, from scan to message exchange. It scans advertisements,
 * connects to the first matching device, discovers its service, enables notifications and then
 * exchanges messages split into frames of at most 20 bytes, in either a V2 or a V3 framing layout
 * chosen from the advertisement. One ConnectionState field drives the work, and the GATT
 * callbacks, onLeScan and a 20 ms timer task all lock the service while they read it, advance it,
 * retry or disconnect. Outgoing data goes sendPacket, then sendFragment, then
 * onCharacteristicWrite chaining fragments until TX_END, and handleResponse closes it on an ACK.
 * Incoming data goes onNotifyReceived, then recvBuffer, then RX_END and an ack write, and
 * onMessageReceived delivers it after decryption with a sessionKey set by handleKeyExchange or
 * handleKeyRecordResponse. Subclasses hook in through onMessageReceived, onReady, onAckReceived
 * and onShutdown.
 */
package com.zallania.alv2core.ble;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.uecc.UEccUtility;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import data.ConnectionStats;
import data.DbHelper;
import data.KeyInfo;
import data.LogEntry;
import util.ByteUtil;

/**
 * GATT通信サービスの基底クラス
 */
public class BaseBleService extends Service implements BluetoothAdapter.LeScanCallback {
    /**
     * Only the few direct logcat calls use this tag; every other message goes through log() into
     * logList.
     */
    protected static final String TAG = BaseBleService.class.getSimpleName();

    /**
     * The V2 service, notify and write UUIDs: onServicesDiscovered uses this set unless
     * targetDevice.v3, and parseAdvertisement accepts either service UUID. The TX characteristic
     * becomes notifyCharacteristic (device to phone) and RX becomes writeCharacteristic (phone to
     * device).
     */
    private static final UUID SERVICE_UUID_V2 = UUID.fromString("");
    private static final UUID TX_CHAR_UUID_V2 = UUID.fromString("");
    private static final UUID RX_CHAR_UUID_V2 = UUID.fromString("");

    /**
     * The V3 counterpart of the set above, selected when the advertisement carried V3 manufacturer
     * data.
     */
    private static final UUID SERVICE_UUID_V3 = UUID.fromString("");
    private static final UUID TX_CHAR_UUID_V3 = UUID.fromString("");
    private static final UUID RX_CHAR_UUID_V3 = UUID.fromString("");

    /**
     * checkCccdDescriptor looks this descriptor up on notifyCharacteristic, and
     * enableNotifications writes the enable value to it.
     */
    private static final UUID CCCD_UUID = UUID.fromString("");

    /** 直前に接続した相手 */
    protected static long lastDeviceId = -1;

    /**
     * onLeScan reads this with lastDeviceId to drop a device seen within the last 10 seconds; the
     * epoch-zero start means the first scan is never suppressed. Both fields are static, so every
     * instance of the service in the process shares them.
     */
    protected static Date lastScanDate = new Date(0);

    /** 最後に動作した日付。タイムアウト監視で使用する */
    protected Date lastActivityTime;

    /**
     * Only handleKeyExchange and handleKeyRecordResponse set this true, at the same time as
     * sessionKey. sendPacket refuses packet type 3 without it, and sending a type 1 packet or
     * calling startKeyExchange clears it.
     */
    protected boolean secureEnabled;

    /**
     * Read only by sendCommand to pick between write types; data fragments always go out without
     * response. checkCccdDescriptor resets it to false on each discovery.
     */
    protected boolean writeWithResponse;

    /** ECDH鍵交換用のインスタンス */
    protected UEccUtility eccUtility = new UEccUtility();

    /** 暗号化時使用する共通鍵 */
    protected byte[] sessionKey;

    /**
     * isBleAvailable fills these lazily and caches them. startScan and stopScan call
     * bluetoothAdapter directly, so isBleAvailable must have succeeded before a scan is started.
     */
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The active GATT client: set in onLeScan from connectGatt, reset from the connect callback,
     * closed and cleared on disconnect. sendFragment returns early while it is null.
     */
    private BluetoothGatt gatt;

    /** 送信リトライをカウントする */
    protected int retryCount;

    /** 最終書き込み結果を受信した時刻 */
    protected Date lastWriteTime;

    /** 状態管理 */
    protected ConnectionState state;

    /** 受信データ組み立て用Seq */
    private int lastRecvSeq;

    /** 受信データバッファ */
    private byte[] recvBuffer;

    /** 受信データサイズ */
    private int recvLength;

    /**
     * Set from the first fragment, and only in IDLE or RX. The RX_END path decrypts when it is 3
     * and otherwise hands it on unchanged.
     */
    private byte recvType;

    /** 送信データバッファ */
    private byte[] sendBuffer;

    /** 送信データタイプ */
    private byte sendType;

    /** 送信データのフラグメントシーケンス */
    private int sendSeq;

    /** 送信フラグメント受信のタイムアウト時間(ms) */
    private int txTimeout;

    /** ECDHの秘密鍵 */
    private byte[] ecdhPrivateKey;

    /**
     * The characteristic notifications arrive on; onNotifyReceived handles each value.
     * disconnectGatt clears it after turning notifications off.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;

    /**
     * The target of every frame and command write; the write-type flag is set on it again before
     * each write.
     */
    private BluetoothGattCharacteristic writeCharacteristic;

    /** 対象デバイス情報 */
    protected ScanDevice targetDevice;

    /**
     * The CCCD of notifyCharacteristic; when it is null, checkCccdDescriptor rediscovers instead
     * of enabling notifications.
     */
    private BluetoothGattDescriptor cccdDescriptor;

    /**
     * Created by startScanTimer and ticking every 20 ms; cancelled in onDestroy or by the
     * WAIT_STOP timeout from its own thread.
     */
    private Timer timer;

    /** 暗号化処理時のCipherインスタンス */
    private Cipher cipher;

    /**
     * Created in onCreate and handed to ConnectionStats; every log() call appends here, and this
     * class never removes entries.
     */
    protected ArrayList<LogEntry> logList;

    /**
     * The stored key compared by handleKeyRecordResponse, which needs it non-null. requestKeySet
     * replaces it with the current sessionKey, and saveKeyRecord persists a record.
     */
    protected KeyInfo keyRecord;

    /**
     * Obtained in onCreate; this class bumps its connect count on each connection, its error count
     * on each NAK (21) and its NG count on response 5.
     */
    protected ConnectionStats connectionStats;

    /**
     * Created in onCreate, so it is bound to the looper of the thread that runs onCreate.
     */
    protected Handler handler;

    /** 接続対象から除外するアドレス */
    protected String[] filterAddresses;

    /**
     * Set just before each fragment write and cleared when onCharacteristicWrite handles it in TX.
     * The timer's paced path (ackTimeout != 0) sends the next fragment only while it is false.
     */
    private boolean writePending;

    /** スキャン時間(ms) */
    private int scanTimeout;

    /** 切断するまでの時間(ms) */
    private int disconnectDelay;

    /**
     * startScan resets this to 0.
     */
    protected int scanCount;

    /** 擬似ack通知の時間(ms) */
    protected int ackTimeout;

    /**
     * Size of recvBuffer. V2 validation keeps the announced length and every fragment's end offset
     * within 282. V3 validation uses 282 - 26 = 256.
     */
    private static final int MAX_BUFFER_SIZE = 282;

    /** V3フレームのシーケンス番号 */
    private int frameSeq = 0;

    /**
     * Supplies a fresh 16-byte IV for each encrypted packet in sendPacket.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * フレームの妥当性を検証する
     * @param value フレームのデータ
     * @return OKの場合true
     */
    private boolean validateFrame(byte[] value) {
        // Null or empty values are rejected before any index is read. The dispatch reads
        // targetDevice, which onLeScan sets before connecting.
        if (value == null || value.length < 1) {
            return false;
        }
        if (targetDevice.v3) {
            return validateFrameV3(value);
        }
        return validateFrameV2(value);
    }

    /**
     * V2 layout: a first frame is seq 0, msgType, a 2-byte total length, then up to 16 data bytes;
     * later frames are a seq byte and up to 19 bytes. Length and bounds failures also answer with
     * command 21 and payload {5}, after which onNotifyReceived disconnects.
     */
    private boolean validateFrameV2(byte[] value) {
        // フレームの最小サイズチェック
        byte seq = value[0];
        // A first frame needs its 4 header bytes, and any other frame needs at least the seq byte
        // plus one data byte.
        if ((seq == 0 && value.length < 4) || value.length < 2) {
            log("invalid frame");
            return false;
        }

        if (seq == 0) {
            byte msgType = value[1];

            int len = ByteUtil.readValue(value, 2, 2);
            if (MAX_BUFFER_SIZE < len) {
                // to large
                log("data too large");
                sendCommand((short) 21, new byte[]{5});
                return false;
            }
            // Type 3 payloads need at least 32 bytes, a 16-byte IV plus one 16-byte block. The
            // RX_END path also requires the total to be a multiple of 16.
            if (msgType == 3 && len < 16 + 16) {
                // 最低IV＋ADの長さ
                log("enc data too short");
                sendCommand((short) 21, new byte[]{5});
                return false;
            }
            if (len == 0) {
                // nodata
                log("data too short");
                sendCommand((short) 21, new byte[]{5});
                return false;
            }
            // Only type 0 (unfragmented) must fit entirely in this frame: for example, length 10
            // needs value.length of at least 14.
            if (msgType == 0 && value.length - 4 < len) {
                // フレーム長とデータ長のチェック
                log("frame length error");
                return false;
            }
        } else {
            // 後続フレームはmax長のチェック
            int dataIndex = (seq - 1) * 19 + 16;
            // Example: seq 3 gives (3-1)*19+16 = 54, and a 20-byte frame fills 54..72, which is
            // allowed because 73 <= 282. A seq byte of 0x80 or above is negative, which makes
            // dataIndex negative, and it is rejected.
            if (dataIndex < 0 || MAX_BUFFER_SIZE < dataIndex + (value.length - 1)) {
                log("recv buffer over");
                sendCommand((short) 21, new byte[]{5});
                return false;
            }
        }
        return true;
    }

    /**
     * V3 adds a leading frameSeq byte and a zero byte after msgType. A first frame is 6 header
     * bytes plus up to 14 data bytes, and later frames are frameSeq, seq and up to 18 bytes;
     * frameSeq is not checked here.
     */
    private boolean validateFrameV3(byte[] value) {
        // フレームの最小サイズチェック 1:seq, 2:msgType, 3:zero, 4:length, 6:data
        byte seq = value[1];
        if ((seq == 0 && value.length < 6) || value.length < 3) {
            log("[ALV3]invalid frame");
            return false;
        }

        if (seq == 0) {
            byte msgType = value[2];
            // 3:zeroを経て 4:length, 6:data になる
            int len = ByteUtil.readValue(value, 4, 2);
            // The V3 payload limit is 282 - 26 = 256 bytes.
            if (MAX_BUFFER_SIZE - 26 < len) {
                // to large
                log("[ALV3]data too large");
                sendCommand((short) 21, new byte[]{5});
                return false;
            }
            if (msgType == 3 && len < 16 + 16) {
                // 最低IV＋ADの長さ
                log("[ALV3]enc data too short");
                sendCommand((short) 21, new byte[]{5});
                return false;
            }
            if (len == 0) {
                // nodata
                log("[ALV3]data too short");
                sendCommand((short) 21, new byte[]{5});
                return false;
            }
            if (msgType == 0 && value.length - 6 < len) {
                // フレーム長とデータ長のチェック
                log("[ALV3]frame length error");
                return false;
            }
        } else {
            // 後続フレームはmax長のチェック
            int dataIndex = (seq - 1) * 18 + 14;
            // Example: seq 2 gives 18+14 = 32, and a 20-byte frame carries 18 bytes ending at 50,
            // within 256. Negative seq bytes fail the dataIndex < 0 test as in V2.
            if (dataIndex < 0 || MAX_BUFFER_SIZE - 26 < dataIndex + (value.length - 2)) {
                log("[ALV3]recv buffer over");
                sendCommand((short) 21, new byte[]{5});
                return false;
            }
        }
        return true;
    }

    /**
     * 送信バッファから要求されたフレームを送信
     */
    private void sendFragment() {
        // Exceptions from building or writing a frame are logged and not thrown, so the timer task
        // and the GATT callbacks that call this keep running.
        if (gatt == null) {
            return;
        }
        try {
            if (targetDevice.v3) {
                sendFrameV3();
            } else {
                sendFrameV2();
            }
        } catch (Exception e) {
            log(Log.getStackTraceString(e));
        }
    }

    /**
     * GATTキャッシュを非公開APIでリフレッシュする
     * @param gatt GATTインターフェース
     * @return リフレッシュに成功した場合true
     */
    private boolean refreshGattCache(BluetoothGatt gatt) {
        // Uses reflection to look up a public no-argument refresh method on the runtime
        // BluetoothGatt class. Any exception (absent, inaccessible, failed invoke) leaves the
        // result false. Callers use it before rediscovery so the next service lookup does not
        // reuse cached results.
        boolean bRes = false;
        try {
            Method m = gatt.getClass().getMethod("refresh");
            if (m != null) {
                bRes = (boolean) m.invoke(gatt);
                log("refresh GATT DB:" + bRes);
            }
        } catch (Exception e) {
            Log.e(TAG, "An exception occured while refreshing device");
        }
        return bRes;
    }

    /**
     * sendSeq is post-incremented, so afterwards it holds the index of the next fragment;
     * onCharacteristicWrite and the timer use it to find the next offset. Example with a 50-byte
     * buffer: frame 0 carries bytes 0-15 in 20 bytes, frame 1 carries 16-34, and frame 2 carries
     * 35-49 in a 16-byte write.
     */
    private void sendFrameV2() {
        int seq = sendSeq++;
        byte[] res;
        if (seq == 0) {
            int c = Math.min(sendBuffer.length, 16);
            // 0:seq, 1:msgType, 2,3:len
            res = new byte[4 + c];
            res[0] = 0;
            res[1] = sendType;
            // The length field holds the whole buffer's size, not this frame's; the receiver
            // compares reassembled bytes against it to detect the end.
            ByteUtil.writeValue(res, 2, sendBuffer.length, 2);
            System.arraycopy(sendBuffer, 0, res, 4, c);
        } else {
            int pos = (seq - 1) * 19 + 16;
            int c = Math.min(sendBuffer.length - pos, 19);
            res = new byte[1 + c];
            // 0: seq
            res[0] = (byte) seq;
            System.arraycopy(sendBuffer, pos, res, 1, c);
        }
        log("write:" + seq + ":" + ByteUtil.toHex(res));
        // Marked before the write so the paced timer path cannot send another fragment until the
        // write callback runs.
        writePending = true;
        writeCharacteristic.setValue(res);
        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        gatt.writeCharacteristic(writeCharacteristic);
    }

    /**
     * Same scheme as V2 with a 2-byte header on later frames; every fragment of one message
     * carries the same frameSeq. Example with a 50-byte buffer: frame 0 carries bytes 0-13, frame
     * 1 carries 14-31, and frame 2 carries 32-49, each write being 20 bytes.
     */
    private void sendFrameV3() {
        int seq = sendSeq++;
        byte[] res;
        if (seq == 0) {
            int c = Math.min(sendBuffer.length, 14);
            // 0:frameSeq, 1:seq, 2:msgType, 3:zero, 4,5:len
            res = new byte[6 + c];
            // The cast turns frameSeq values 128..255 into negative bytes, so the byte on the wire
            // runs 0..255.
            res[0] = (byte) frameSeq;
            res[1] = 0;
            res[2] = sendType;
            res[3] = 0;
            ByteUtil.writeValue(res, 4, sendBuffer.length, 2);
            System.arraycopy(sendBuffer, 0, res, 6, c);
        } else {
            int pos = (seq - 1) * 18 + 14;
            int c = Math.min(sendBuffer.length - pos, 18);
            res = new byte[2 + c];
            // 0: frameSeq, 1:seq
            res[0] = (byte) frameSeq;
            res[1] = (byte) seq;
            System.arraycopy(sendBuffer, pos, res, 2, c);
        }
        log("write:" + seq + ":" + ByteUtil.toHex(res));
        writePending = true;
        writeCharacteristic.setValue(res);
        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        gatt.writeCharacteristic(writeCharacteristic);
    }

    /**
     * 対象デバイスを検出したことを通知する
     * @param rssi 受信強度
     */
    private void broadcastMntNotify(int rssi) {
        // Called from parseAdvertisement once a matching device is found; it sends notify type 1
        // along with the signal strength and this process's id.
        Intent intent = new Intent("com.zallania.miwasppservice.action_mnt_notify");
        intent.putExtra("ext_notify_type", 1);
        intent.putExtra("", rssi);
        intent.putExtra("", android.os.Process.myPid());
        sendBroadcast(intent);
    }

    /**
     * Entries stay in memory only; nothing is written to logcat here.
     */
    protected void log(String msg) {
        LogEntry logEntry = new LogEntry(new Date(), msg);
        logList.add(logEntry);
    }

    /**
     * AES128の暗号化/復号化
     *
     * @param encrypt 暗号化する場合はtrue
     * @param key 鍵
     * @param iv 初期化ベクトル
     * @param pt 暗号化/復号対象データ
     * @return 処理結果。失敗した場合はnull
     */
    @SuppressLint("TrulyRandom")
    public byte[] aesProcess(boolean encrypt, byte[] key, byte[] iv, byte[] pt) {
        // Reuses the one Cipher made in onCreate and re-initialises it for each call, so mode, key
        // and IV never carry over between calls. Any exception, such as a bad key length or a
        // decryption error, is logged and turned into null.
        try {
            SecretKeySpec sks = new SecretKeySpec(key, "AES");
            IvParameterSpec ivp = new IvParameterSpec(iv);
            if (encrypt) {
                cipher.init(Cipher.ENCRYPT_MODE, sks, ivp);
                return cipher.doFinal(pt);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, sks, ivp);
                return cipher.doFinal(pt);
            }
        } catch (Exception e) {
            log(Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * With no link (DISC or SCAN) the service stops right away. Otherwise disconnectGatt moves to
     * WAIT_STOP, and the service stops either from the disconnect callback or after the timer's
     * 4-second WAIT_STOP limit.
     */
    public void disconnectOrStop() {
        if (state == ConnectionState.DISC || state == ConnectionState.SCAN) {
            stopSelf();
        } else {
            disconnectGatt();
        }
    }

    /**
     * lastActivityTime starts the 4-second WAIT_STOP clock. notifyCharacteristic is nulled after
     * notifications are turned off, so the disconnect callback does not turn them off again.
     * Exceptions are swallowed so teardown carries on.
     */
    public void disconnectGatt() {
        lastActivityTime = new Date();
        setState(ConnectionState.WAIT_STOP);
        if (gatt != null) {
            try {
                if (notifyCharacteristic != null) {
                    gatt.setCharacteristicNotification(notifyCharacteristic, false);
                    notifyCharacteristic = null;
                }
                gatt.disconnect();
            } catch (Exception e) {
                // 無視する
            }
        }
    }

    /**
     * Defers the disconnect: the timer calls disconnectGatt once delay ms have passed since this
     * call, checked every 20 ms, so a 500 ms delay acts after about 500-520 ms.
     */
    public void requestDisconnect(int delay) {
        lastActivityTime = new Date();
        disconnectDelay = delay;
        setState(ConnectionState.WAIT_DISC);
    }

    /**
     * Built by parseAdvertisement from manufacturer data: adType is the unsigned first payload
     * byte, then a 4-byte deviceId, then the mode byte. onLeScan adds the address afterwards.
     */
    public static class ScanDevice {
        /** mac address */
        public String address;

        public int adType;

        /** 当該デバイスのID。アドバタイズデータに埋め込まれたもの */
        public long deviceId;

        public byte mode;

        /** V3デバイスの場合true */
        public boolean v3 = false;
    }

    /**
     * Walks the AD structures of the record, where each is a length byte c followed by c bytes
     * that begin with a type byte. A result needs a V2 or V3 service UUID structure plus a
     * manufacturer data structure. V3 data is accepted only after the V3 UUID has appeared earlier
     * in the same record.
     */
    protected ScanDevice parseAdvertisement(byte[] scanRecord, int rssi) {
        ScanDevice res = null;

        int seg = 0;
        int segUuid = 0;
        // V3のサービスUUIDを検出した場合true
        boolean v3Uuid = false;
        // At the top of the loop seg points at a length byte; after reading c it points at the
        // type byte, so seg += c lands on the next length byte.
        while (seg < scanRecord.length) {
            byte c = scanRecord[seg++];
            if (c == 0) {
                // 区切り文字の場合はエンド
                break;
            } else {
                byte t = scanRecord[seg];
                // c == 17 is one type byte plus 16 UUID bytes. Type 0x07 is the complete list of
                // 128-bit service UUIDs, and the seg + c bound keeps the 16-byte read inside the
                // record.
                if ((t == 0x07) && (c == 17) && (seg + c <= scanRecord.length)) {
                    // サービスUUID
                    ByteBuffer bytes = ByteBuffer.allocate(16);
                    bytes.order(ByteOrder.LITTLE_ENDIAN);
                    bytes.put(scanRecord, seg + 1, 16);
                    // The advertisement carries the UUID in little-endian order, so bytes 8-15
                    // give the most significant half and bytes 0-7 the least.
                    UUID uid = new UUID(bytes.getLong(8), bytes.getLong(0));
                    if (uid.equals(SERVICE_UUID_V2) || uid.equals(SERVICE_UUID_V3)) {
                        segUuid = 1;
                    }
                    v3Uuid |= uid.equals(SERVICE_UUID_V3);
                    // Skips the type byte and the 16 UUID bytes, which leaves seg on the next
                    // length byte.
                    seg += 1 + 16;

                } else if ((scanRecord[seg] == (byte) 0xFF) && (c == 7) && (seg + c <= scanRecord.length)) {
                    // V2のメーカー固有データ
                    seg++;
                    // V2 manufacturer data (type 0xFF, c == 7) has no company id: the type byte,
                    // adType, 4 id bytes and mode make up exactly the 7 bytes counted by c.
                    res = new ScanDevice();
                    res.adType = ByteUtil.toUnsigned(scanRecord[seg++]);
                    res.deviceId = ByteUtil.readValue(scanRecord, seg, 4);
                    seg += 4;
                    res.mode = scanRecord[seg++];

                } else if ((scanRecord[seg] == (byte) 0xFF) && (c == 9) && (seg + c <= scanRecord.length) && v3Uuid) {
                    // V3のメーカー固有データ
                    ByteBuffer bytes = ByteBuffer.allocate(2);
                    bytes.order(ByteOrder.LITTLE_ENDIAN);
                    // Reads the 2-byte company identifier that follows the type byte, as
                    // little-endian.
                    bytes.put(scanRecord, seg + 1, 2);
                    String cid = String.format("", bytes.getShort(0));
                    // On a match, seg += 3 passes the type byte and the identifier, and the next 6
                    // bytes complete c == 9. On a mismatch the whole structure is skipped.
                    if (cid.equals("0543")) {
                        seg += 3;
                        res = new ScanDevice();
                        res.adType = ByteUtil.toUnsigned(scanRecord[seg++]);
                        res.deviceId = ByteUtil.readValue(scanRecord, seg, 4);
                        seg += 4;
                        res.mode = scanRecord[seg++];
                        res.v3 = true;
                    } else {
                        seg += c;
                    }

                } else {
                    // Any other structure is skipped whole.
                    seg += c;
                }
            }
        }
        // Manufacturer data without a listed service UUID, or a UUID without data, yields null and
        // sends no broadcast.
        if (segUuid != 0 && res != null) {
            broadcastMntNotify(rssi);
            return res;
        }
        return null;
    }

    /**
     * requestKeySet uses this address for the key record; it returns null while no client is
     * connected.
     */
    protected String getDeviceAddress() {
        if (gatt != null && gatt.getDevice() != null) {
            return gatt.getDevice().getAddress();
        }
        return null;
    }

    /**
     * Bluetooth、ロケーションが有効か否か
     *
     * @return 有効な場合true
     */
    public boolean isBleAvailable() {
        // The manager and adapter are cached after the first success. The check fails when the
        // adapter is off or when neither the GPS nor the network location provider is enabled.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                log("Unable to initialize BluetoothManager.");
                return false;
            }
        }

        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                log("Unable to obtain a BluetoothAdapter.");
                return false;
            }
        }
        if (!bluetoothAdapter.isEnabled()) {
            log("bluetooth adapter is off");
            return false;
        }

        // 位置情報が有効か否か
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * The helper is closed in finally even if the lookup throws. The result is whatever
     * KeyInfo.find returns for the address.
     */
    protected KeyInfo loadKeyRecord(String address) {
        SQLiteOpenHelper helper = new DbHelper(BaseBleService.this);
        try {
            SQLiteDatabase db = helper.getReadableDatabase();

            return KeyInfo.find(db, address);

        } finally {
            helper.close();
        }

    }

    /**
     * ECDHで共通鍵を生成する
     *
     * @param msg   受信メッセージ
     * @param msgLength 受信メッセージの長さ
     * @return 処理成功の場合true
     */
    public boolean handleKeyExchange(byte[] msg, int msgLength) {
        log("");

        // 最低サイズチェック 1バイトの識別IDと40バイトの公開鍵
        if (41 <= msgLength) {
            // Expected message: one id byte, then a 40-byte public key; bytes beyond 41 are
            // ignored. ecdhPrivateKey must come from startKeyExchange on this connection.
            byte[] publicKey = new byte[40];
            byte[] secret = new byte[20];

            ByteBuffer bb = ByteBuffer.wrap(msg, 0, 41);
            bb.get(); // skip ID
            bb.get(publicKey);

            // Only when eccUtility.b returns true are the first 16 of the 20 bytes in secret
            // copied into sessionKey. That is the only path here that enables encryption with a
            // freshly derived key.
            if (eccUtility.b(publicKey, ecdhPrivateKey, secret)) {
                log("ecdh secret established");
                sessionKey = new byte[16];
                System.arraycopy(secret, 0, sessionKey, 0, sessionKey.length);
                secureEnabled = true;
                return true;
            } else {
                log("ecdh failed!");
                secureEnabled = false;
                return false;
            }
        } else {
            log("invalid format");
            return false;
        }
    }

    /**
     * 鍵ロード要求に対する応答を処理する
     *
     * @param msg   受信メッセージ
     * @param msgLength 受信メッセージの長さ
     * @return 処理成功の場合true
     */
    public boolean handleKeyRecordResponse(byte[] msg, int msgLength) {
        // Reply layout: msg[1] is a status (0 means success), readInt at offset 2 is the stored
        // time in seconds, and readInt at offset 6 is a key checksum. keyRecord must already be
        // loaded, because its date and key are compared.
        if (1 + 8 <= msgLength) {
            log("受信:鍵ロード応答:" + msg[1]);
            if (msg[1] == 0) {
                // 成功時のみ処理する
                long storeSec = keyRecord.getDate().getTime() / 1000L;
                long recvSec = ByteUtil.readInt(msg, 2);
                log(String.format(Locale.US, "s/n store:%d-recv:%d", storeSec, recvSec));
                boolean res = recvSec == storeSec;

                // The checksum is the sum of the key's unsigned bytes: a 16-byte key of all 0x10
                // sums to 256. Both this sum and the seconds value must match before the stored
                // key becomes sessionKey.
                int storeSum = 0;
                byte[] ssk = keyRecord.getKey();
                for (byte c : ssk) {
                    storeSum += ByteUtil.toUnsigned(c);
                }
                int recvSum = ByteUtil.readInt(msg, 6);
                log(String.format(Locale.US, "sum store:%d-recv:%d", storeSum, recvSum));

                res = res && storeSum == recvSum;
                if (res) {
                    secureEnabled = true;
                    sessionKey = keyRecord.getKey();
                    return true;
                } else {
                    log("");
                }
            }
            return false;
        } else {
            log("invalid format");
            return false;
        }
    }

    /**
     * 送信データ通知を受信する
     */
    public void onNotifyReceived(byte[] value) {
        // Any invalid frame ends the whole link, not just this message.
        if (!validateFrame(value)) {
            disconnectOrStop();
            return;
        }

        // V2 puts seq in byte 0; V3 puts frameSeq in byte 0 and seq in byte 1, so its header
        // starts 2 bytes long.
        byte seq = value[0];
        int headerSize = 1;
        if (targetDevice.v3) {
            // 0:frameSeq, 1:seq
            seq = value[1];
            headerSize = 2;
        }

        // For a first frame the header grows by msgType, the V3 zero byte and the 2-byte length,
        // so it ends at 4 (V2) or 6 (V3), matching sendFrameV2 and sendFrameV3.
        if (seq == 0) {
            // 先頭シーケンスの場合はヘッダを読み込む
            int msgType = value[headerSize];
            headerSize++;

            if (targetDevice.v3) {
                headerSize++; // v3:msgTypeの後に0x00が挿入される
            }
            int length = ByteUtil.readValue(value, headerSize, 2);
            headerSize += 2;

            // Type 0 is delivered at once in any state and bypasses recvBuffer and the state
            // machine. validateFrame has already checked that length bytes are present, and any
            // trailing bytes are ignored.
            if (msgType == 0) {
                // 分割受信処理しない
                byte[] msg = new byte[length];
                System.arraycopy(value, headerSize, msg, 0, length);
                onMessageReceived((byte) 0, msg, length);
                return;
            }

            // In other states a stray first frame does not overwrite the type and length of a
            // message in progress.
            if (state == ConnectionState.IDLE || state == ConnectionState.RX) {
                // 先頭シーケンスの型、送信通知されたデータサイズを保持する
                recvType = (byte) msgType;
                recvLength = length;
            }
        }

        // 後続シーケンスの場合は書き込み位置を求める
        int dataIndex = 0;
        // The offsets mirror the senders: fragment n starts at (n-1)*19+16 in V2 or (n-1)*18+14 in
        // V3, so V2 seq 2 starts at 35.
        if (seq != 0) {
            dataIndex = (seq - 1) * 19 + 16;
            if (targetDevice.v3) {
                dataIndex = (seq - 1) * 18 + 14;
            }
        }

        switch (state) {
            // A repeated fragment (seq <= lastRecvSeq, including a resent first frame) is copied
            // again at its own offset and otherwise ignored. A gap answers with command 21 and no
            // payload and keeps lastRecvSeq, so the sender can rewind.
            case RX:
                {
                    // 前に受信したシーケンスの場合は無視する
                    int copyLen = value.length - headerSize;
                    System.arraycopy(value, headerSize, recvBuffer, dataIndex, copyLen);
                    if (seq <= lastRecvSeq) {
                        Log.d(TAG, "same seq RX");
                        break;
                    }
                    if (lastRecvSeq + 1 < seq) {
                        // シーケンスが飛んだ場合はエラーを返す
                        log("RX seq error");
                        lastActivityTime = new Date();
                        sendCommand((short) 21, new byte[]{});
                        break;
                    }
                    // Example, V2 with recvLength 50: seq 0 holds 16 bytes, seq 1 ends at 35, and
                    // seq 2 holds 15 bytes ending at 50, which is not below 50. The state moves to
                    // RX_END and command 6 (ack) is written; its write callback then delivers the
                    // message.
                    if ((dataIndex + copyLen) < recvLength) {
                        // 未受信データが有る場合
                        lastActivityTime = new Date();
                        lastRecvSeq = seq;
                    } else {
                        lastRecvSeq = seq;
                        lastActivityTime = new Date();
                        setState(ConnectionState.RX_END);
                        sendCommand((short) 6, null);
                    }
                    break;
                }
            // Only a first frame may start reception. If it already holds everything (length up to
            // 16 in V2 or 14 in V3) it goes straight to RX_END; otherwise it enters RX with
            // retryCount reset for the timer's RX retries. A later fragment arriving in IDLE is
            // answered with a NAK.
            case IDLE:
                {
                    // 受信データ書き込み
                    int copyLen = value.length - headerSize;
                    System.arraycopy(value, headerSize, recvBuffer, dataIndex, copyLen);
                    if (seq == 0) {
                        if ((dataIndex + copyLen) < recvLength) {
                            // 未受信データが有る場合
                            lastRecvSeq = 0;
                            retryCount = 0;
                            lastActivityTime = new Date();
                            setState(ConnectionState.RX);
                        } else {
                            // データ受信完了
                            lastActivityTime = new Date();
                            setState(ConnectionState.RX_END);
                            sendCommand((short) 6, null);
                        }
                    } else {
                        log("invalid sequence");
                        sendCommand((short) 21, new byte[]{});
                    }
                    break;
                }
            // Data arriving while a send is in progress or queued aborts that send: the state goes
            // back to IDLE and a NAK is returned. Data in any other state is ignored.
            case TX:
                log("DATA on TX");
                setState(ConnectionState.IDLE);
                sendCommand((short) 21, new byte[]{});
                break;
            case TX_END:
                log("DATA on TX_END");
                setState(ConnectionState.IDLE);
                sendCommand((short) 21, new byte[]{});
                break;
            case WAIT_TX:
                log("DATA on WAIT_TX");
                setState(ConnectionState.IDLE);
                sendCommand((short) 21, new byte[]{});
                break;
            default:
                break;
        }
    }

    /**
     * コマンド応答を処理する
     * @param msg メッセージ
     */
    protected void handleResponse(byte[] msg, int len) {
        // msg starts with a 2-byte response code at offset 0. For 21 (NAK), msg[2] is a reason and
        // msg[3] is the fragment index to resend from. Code 5 counts as NG and disconnects in any
        // state.
        short resBufPos = 0;
        short res = (short) ByteUtil.readValue(msg, resBufPos, 2);
        resBufPos += 2;

        if (res == 5) {
            log("");
            // 復旧はしない
            connectionStats.setNgCount(connectionStats.getNgCount() + 1);
            disconnectOrStop();
            return;
        }

        switch (state) {
            case TX:
                {
                    // In TX a NAK with reason 2 only rewinds sendSeq, and the write callback or
                    // the paced timer continues from there. A requested index above
                    // getFragmentCount is refused with 21 {5} and a disconnect: a 50-byte V2
                    // buffer has ceil(34/19) = 2 later fragments, so index 3 is refused.
                    if (res == 21) {
                        connectionStats.setErrorCount(connectionStats.getErrorCount() + 1);
                        log("");
                        if (msg[resBufPos] == 2) {
                            if (getFragmentCount() < msg[resBufPos + 1]) {
                                // リトライ不可とする
                                sendCommand((short) 21, new byte[]{5});
                                disconnectOrStop();
                                break;
                            }
                            sendSeq = msg[resBufPos + 1];
                            log("sendSequence->:" + sendSeq);
                        } else {
                            disconnectOrStop();
                        }
                    }
                    break;
                }
            case TX_END:
                {
                    // IDLE is set before onAckReceived, so an override can call sendPacket right
                    // away; sendPacket returns unless the state is IDLE. In V3, frameSeq then
                    // advances and wraps from 255 to 0.
                    if (res == 6) {
                        lastActivityTime = new Date();
                        setState(ConnectionState.IDLE);

                        onAckReceived();

                        if (targetDevice.v3) {
                            // v3ではACK受信ごとにフレームシーケンスを進める
                            if (frameSeq == 255) {
                                frameSeq = 0;
                            } else {
                                frameSeq++;
                            }
                        }
                    } else if (res == 21) {
                        // In TX_END no write callback is pending to continue the chain, so after
                        // rewinding, the state goes back to TX and the fragment is sent
                        // immediately.
                        connectionStats.setErrorCount(connectionStats.getErrorCount() + 1);
                        log("");
                        if (msg[resBufPos] == 2) {
                            if (getFragmentCount() < msg[resBufPos + 1]) {
                                // リトライ不可とする
                                sendCommand((short) 21, new byte[]{5});
                                disconnectOrStop();
                                break;
                            }
                            sendSeq = msg[resBufPos + 1];
                            log("sendSequence->:" + sendSeq);
                            lastActivityTime = new Date();
                            setState(ConnectionState.TX);
                            sendFragment();
                        } else {
                            disconnectOrStop();
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * The default only logs. The parameters shadow the fields, hence this.recvLength. Overrides
     * receive type 0 for unfragmented frames, 2 for decrypted type 3 data, and recvType otherwise.
     */
    protected void onMessageReceived(byte recvType, byte[] msg, int recvLength) {
        log("recv end:" + ByteUtil.toHexRange(recvBuffer, 0, this.recvLength));
    }

    /**
     * Called once the CCCD write succeeds with the state already IDLE; this is the first point at
     * which sendPacket is accepted.
     */
    protected void onReady() {
    }

    /**
     * ACKを受信したときに呼び出される
     */
    protected void onAckReceived() {

    }

    /**
     * 送信シーケンスの数を返す
     * @return 送信シーケンス数
     */
    private int getFragmentCount() {
        // Counts the fragments after the first, which is also the highest valid seq. A V3 50-byte
        // buffer gives ceil(36/18) = 2, and a buffer that fits in the first frame gives 0.
        if (targetDevice.v3) {
            if (sendBuffer.length <= 14) {
                return 0;
            }
            return (int) Math.ceil((sendBuffer.length - 14) / 18.0);
        } else {
            if (sendBuffer.length <= 16) {
                return 0;
            }
            return (int) Math.ceil((sendBuffer.length - 16) / 19.0);
        }
    }

    /**
     * Does an upsert keyed by address: an existing record is updated, otherwise a new one is
     * inserted. The helper is closed in finally.
     */
    protected void saveKeyRecord(KeyInfo keyRecord) {
        SQLiteOpenHelper helper = new DbHelper(BaseBleService.this);
        try {
            SQLiteDatabase db = helper.getWritableDatabase();

            KeyInfo keyInfo = KeyInfo.find(db, keyRecord.getAddress());
            if (keyInfo != null) {
                keyRecord.update(db);
            } else {
                keyRecord.insert(db);
            }
            log("SAVE:" + keyRecord.getAddress());
        } finally {
            helper.close();
        }
    }

    private void checkCccdDescriptor() {
        // The buffers are reallocated on each discovery. recvBuffer must be MAX_BUFFER_SIZE long
        // because validation bounds write offsets by that size; sendBuffer is replaced by the next
        // sendPacket.
        recvBuffer = new byte[MAX_BUFFER_SIZE];
        sendBuffer = new byte[256];

        cccdDescriptor = notifyCharacteristic.getDescriptor(CCCD_UUID);
        writeWithResponse = false; // 基本的にnoResponseにする

        // A missing CCCD triggers a cache refresh and rediscovery, which comes back here through
        // onServicesDiscovered, up to 10 times. retryCount is reset in the found branch so the
        // CCCD write retries start from zero.
        if (cccdDescriptor != null) {
            // 通知を有効化する
            retryCount = 0;
            lastActivityTime = new Date();
            enableNotifications();
        } else {
            // サービス検索をリトライする
            if (retryCount++ < 10) {
                if (refreshGattCache(gatt)) {
                    gatt.discoverServices();
                } else {
                    log("gatt refresh error");
                    disconnectOrStop();
                }
            } else {
                log("discover retry over");
                disconnectOrStop();
            }
        }
    }

    @Override
    @SuppressLint("TrulyRandom")
    public void onCreate() {
        // Starting in DISC lets startScan proceed. lastWriteTime set to now means a sendPacket
        // within 80 ms of creation is queued in WAIT_TX.
        super.onCreate();
        try {
            handler = new Handler();
            cipher = Cipher.getInstance("");
            logList = new ArrayList<>();
            connectionStats = ConnectionStats.getInstance(this);
            connectionStats.setLogList(logList);
            state = ConnectionState.DISC;
            lastActivityTime = new Date();
            retryCount = 0;
            lastWriteTime = new Date();
            ackTimeout = 0;
        } catch (Exception e) {
            log(Log.getStackTraceString(e));
        }
    }

    @Override
    public void onDestroy() {
        // The scan is stopped and a disconnect requested before the client is closed. onShutdown
        // runs while the timer may still tick, and the timer is cancelled last.
        super.onDestroy();
        log("onDestroy");
        stopForeground(true);
        stopScan();
        disconnectGatt();
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        onShutdown();
        if (timer != null) {
            try {
                timer.cancel();
            } catch (Exception e) {
                // 無視する
            }
        }
    }

    protected void onShutdown() {

    }

    /**
     * スキャン処理を開始する
     * @param scanTimeout タイムアウト時間
     */
    public boolean startScan(int scanTimeout) {
        // Works only from DISC; in any other state it returns true without restarting. The null
        // filter means every advertisement reaches onLeScan, and the timer is started only when
        // the scan actually began.
        if (state != ConnectionState.DISC) {
            return true;
        }
        log("スキャン開始");
        this.scanTimeout = scanTimeout;
        scanCount = 0;
        lastActivityTime = new Date();
        setState(ConnectionState.SCAN);
        if (bluetoothAdapter.startLeScan(null, this)) {
            startScanTimer();
            return true;
        } else {
            setState(ConnectionState.DISC);
            log("初期化異常：停止しました");
            return false;
        }
    }

    /**
     * Logs the result as hex, then broadcasts the notify type and result with this process's id.
     */
    protected void broadcastNotifyResult(int notifyType, int result) {
        log(String.format(Locale.US, "sendBroadcast type=%d res=%02x", notifyType, result));
        Intent intent = new Intent("com.zallania.miwasppservice.action_notify");
        intent.putExtra("ext_notify_type", notifyType);
        intent.putExtra("ext_result", result);
        intent.putExtra("", android.os.Process.myPid());
        sendBroadcast(intent);
    }

    /**
     * パケット通信を開始する
     * @param data データ
     * @param packetType パケット種別
     * @param ackTimeout ACK待ちのタイムアウト時間(ms)
     */
    public void sendPacket(byte[] data, byte packetType, int ackTimeout) {
        // Requests outside IDLE are dropped silently. Type 1 is sent plain and clears
        // secureEnabled, type 3 is encrypted, and any other value is sent plain as type 2.
        log(String.format("", ByteUtil.toHex(data)));
        if (state != ConnectionState.IDLE) {
            return;
        }
        if (packetType == 1) {
            sendType = 1;
            sendBuffer = data;
            secureEnabled = false;
        } else if (packetType == 3) {
            if (!secureEnabled) {
                // 鍵が共有されていない場合は切断する
                log("");
                disconnectOrStop();
                return;
            }
            sendType = 3;
            // 初期化ベクトル生成
            byte[] iv = new byte[16];
            // Each encrypted packet gets a new random IV. The buffer sent is the 16-byte IV
            // followed by the ciphertext, the same layout the RX_END path splits apart.
            random.nextBytes(iv);

            byte[] enc = aesProcess(true, sessionKey, iv, data);
            byte[] sendData = new byte[iv.length + enc.length];
            System.arraycopy(iv, 0, sendData, 0, iv.length);
            System.arraycopy(enc, 0, sendData, iv.length, enc.length);
            sendBuffer = sendData;
        } else {
            sendType = 2;
            sendBuffer = data;
        }
        retryCount = 0;
        sendSeq = 0;
        // The parameter only sets how long TX_END waits for an ACK. The field ackTimeout, which
        // paces fragments in TX, is separate and not changed here.
        txTimeout = ackTimeout;
        Date cur = new Date();
        // Sends start at least 80 ms after the last completed write. If the last write finished 50
        // ms ago, the state becomes WAIT_TX, and a timer tick sends once the gap passes 80 ms.
        if (80L < cur.getTime() - lastWriteTime.getTime()) {
            lastActivityTime = cur;
            setState(ConnectionState.TX);
            sendFragment();
        } else {
            lastActivityTime = cur;
            setState(ConnectionState.WAIT_TX);
        }
    }

    /**
     * eccUtility.a fills the two buffers, and the private one is kept for handleKeyExchange. The
     * request is id byte 1 plus the 40-byte public key (41 bytes), sent plain with a 200 ms ACK
     * wait.
     */
    public boolean startKeyExchange() {
        byte[] publicKey = new byte[40];
        ecdhPrivateKey = new byte[20];
        secureEnabled = false;
        if (!eccUtility.a(publicKey, ecdhPrivateKey)) {
            log("make key NG");
            return false;
        }
        ByteBuffer bf = ByteBuffer.allocate(41);
        bf.put((byte) 1);
        bf.put(publicKey);
        log("送信:鍵交換要求");
        sendPacket(bf.array(), (byte) 1, 200);
        return true;
    }

    /**
     * Sends 5 bytes: id 4, then the date in seconds, low 32 bits, big-endian; for example
     * 0x01020304 seconds becomes 01 02 03 04. The reply is handled by handleKeyRecordResponse
     * against keyRecord.
     */
    public void requestKeyLoad(Date date) {
        ByteBuffer bf = ByteBuffer.allocate(5);
        bf.put((byte) 4);
        long l = date.getTime() / 1000L;
        bf.put(new byte[]{(byte) (l >> 24), (byte) (l >> 16), (byte) (l >> 8), (byte) l});
        log("送信:鍵ロード要求");
        sendPacket(bf.array(), (byte) 1, 200);
    }

    /**
     * Replaces keyRecord with the current sessionKey, the connected address and the date, but does
     * not save it to the database. It sends id 3 plus the same seconds value that
     * handleKeyRecordResponse later compares.
     */
    public void requestKeySet(Date date) {
        String address = getDeviceAddress();
        keyRecord = new KeyInfo();
        keyRecord.setAddress(address);
        keyRecord.setKey(sessionKey);
        keyRecord.setDate(date);
        ByteBuffer bf = ByteBuffer.allocate(5);
        bf.put((byte) 3);
        long l = keyRecord.getDate().getTime() / 1000L;
        bf.put(new byte[]{(byte) (l >> 24), (byte) (l >> 16), (byte) (l >> 8), (byte) l});
        log("送信:鍵セーブ通知");
        sendPacket(bf.array(), (byte) 1, 200);
    }

    /**
     * Uses the same action as broadcastMntNotify, with the caller's type and result; the connect
     * callback sends type 2 with result 0.
     */
    protected void broadcastMntResult(int notifyType, int result) {
        log(String.format(Locale.US, "sendMentBroadcast type=%d res=%02x", notifyType, result));
        Intent intent = new Intent("com.zallania.miwasppservice.action_mnt_notify");
        intent.putExtra("ext_notify_type", notifyType);
        intent.putExtra("ext_result", result);
        intent.putExtra("", android.os.Process.myPid());
        sendBroadcast(intent);
    }

    /**
     * A command is laid out like a first data frame with msgType 0: V2 is 2 zero bytes, V3 is
     * frameSeq plus 3 zeros, then a size of 2 + data length, the command and the data. V2 cmd 21
     * with {5} becomes 00 00 00 03 00 15 05 (ByteBuffer writes big-endian). Command writes neither
     * set writePending nor wait out the 80 ms gap.
     */
    public void sendCommand(short cmd, byte[] data) {
        int dataLen = 0;
        if (data != null) {
            dataLen = data.length;
        }
        ByteBuffer bb;
        if (targetDevice.v3) {
            bb = ByteBuffer.allocate(6 + 2 + dataLen);
        } else {
            bb = ByteBuffer.allocate(2 + 2 + 2 + dataLen);
        }
        if (targetDevice.v3) {
            // フレームシーケンスと3バイトの0x00
            bb.put((byte) frameSeq);
            bb.put((byte) 0);
            bb.put((byte) 0);
            bb.put((byte) 0);
        } else {
            // 2バイトのダミー
            bb.put((byte) 0);
            bb.put((byte) 0);
        }

        // データサイズ
        bb.putShort((short) (2 + dataLen));
        // コマンドと戻り値
        bb.putShort(cmd);
        if (data != null) {
            // データ
            bb.put(data);
        }
        writeCharacteristic.setValue(bb.array());
        if (writeWithResponse) {
            log("writeRes(CMD):" + ByteUtil.toHex(bb.array()));
            writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else {
            log("write(CMD):" + ByteUtil.toHex(bb.array()));
            writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }
        gatt.writeCharacteristic(writeCharacteristic);
    }

    /**
     * タイマーを起動する
     */
    public void startScanTimer() {
        // Ticks every 20 ms from now, each time under the service lock, and compares elapsed time
        // against the current state's limit. Most states measure from lastActivityTime, which is
        // why every transition refreshes it; WAIT_TX measures from lastWriteTime.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer and the GATT callbacks take turns on this service's state.
                synchronized (BaseBleService.this) {
                    // 定期的にステートをチェックしてタイムアウト監視を行う
                    Date date = new Date();
                    switch (state) {
                        case SCAN:
                            // stopScan sets DISC first, so the disconnectOrStop that follows stops
                            // the service.
                            if (scanTimeout < date.getTime() - lastActivityTime.getTime()) {
                                log("scan timeout");
                                stopScan();
                                disconnectOrStop();
                            }
                            break;
                        case WAIT_CONNECT:
                            if (7000L < date.getTime() - lastActivityTime.getTime()) {
                                log("connect timeout");
                                disconnectOrStop();
                            }
                            break;
                        case INIT_GATT:
                            // The elapsed test comes first, so retryCount is only consumed once
                            // 2.5 s have passed; discovery is retried every 2.5 s up to 10 times,
                            // then the link is dropped.
                            if (2500L < date.getTime() - lastActivityTime.getTime() && retryCount++ < 10) {
                                log("DISCOVER RETRY:" + retryCount);
                                lastActivityTime = new Date();
                                gatt.discoverServices();
                            } else if (2500L < date.getTime() - lastActivityTime.getTime()) {
                                log("discover retry over");
                                disconnectOrStop();
                            }
                            break;
                        case WAIT_UPDATE_CCCD:
                            if (2000L < date.getTime() - lastActivityTime.getTime()) {
                                log("update cccd failed");
                                disconnectOrStop();
                            }
                            break;
                        case RX:
                            // After 300 ms with no fragment a NAK with no payload is sent, at most
                            // 10 times, 300 ms apart, since lastActivityTime is reset. Each
                            // arriving fragment also refreshes the clock.
                            if (300L < date.getTime() - lastActivityTime.getTime()) {
                                lastActivityTime = new Date();
                                if (retryCount++ < 10) {
                                    log("RX timeout RETRY:" + retryCount);
                                    sendCommand((short) 21, new byte[]{});
                                } else {
                                    log("rx retry over");
                                    disconnectOrStop();
                                }
                            }
                            break;
                        case TX:
                            // ackTimeout設定時は、書き込み完了後一定時間で次のシーケンスを送信する
                            if (ackTimeout != 0 &&
                                    ackTimeout < date.getTime() - lastActivityTime.getTime() && !writePending) {
                                // When ackTimeout is non-zero the write callback does not chain
                                // fragments. This path sends the next one ackTimeout ms after the
                                // last write completed, provided no write is pending and sendSeq's
                                // offset is still inside the buffer.
                                int pos = (sendSeq - 1) * 19 + 16;
                                if (targetDevice.v3) {
                                    pos = (sendSeq - 1) * 18 + 14;
                                }
                                if (pos < sendBuffer.length) {
                                    sendFragment();
                                }
                            }
                            break;
                        case TX_END:
                            // If no ACK arrives within txTimeout (200 ms for the key messages),
                            // the whole packet is resent from seq 0, up to 10 times.
                            if (txTimeout < date.getTime() - lastActivityTime.getTime()) {
                                if (retryCount++ < 10) {
                                    log("TX RETRY:" + retryCount);
                                    // リトライ
                                    lastActivityTime = new Date();
                                    sendSeq = 0;
                                    setState(ConnectionState.TX);
                                    sendFragment();
                                } else {
                                    log("ack timeout");
                                    disconnectOrStop();
                                }
                            }
                            break;
                        case WAIT_TX:
                            // Started by sendPacket when the previous write was too recent; it
                            // sends once 80 ms have passed since that write.
                            if (80L < date.getTime() - lastWriteTime.getTime()) {
                                sendSeq = 0;
                                lastActivityTime = new Date();
                                setState(ConnectionState.TX);
                                sendFragment();
                            }
                            break;
                        case WAIT_DISC:
                            if (disconnectDelay < date.getTime() - lastActivityTime.getTime()) {
                                log("wait disc timeout");
                                disconnectGatt();
                            }
                            break;
                        case WAIT_STOP:
                            // If no disconnect callback arrives within 4 s, the timer cancels
                            // itself from its own thread and stops the service.
                            if (4000L < date.getTime() - lastActivityTime.getTime()) {
                                log("disconnect timeout");
                                timer.cancel();
                                stopSelf();
                            }
                            break;
                        default:
                            // Covers DISC, IDLE and RX_END: 4 s without activity ends the link, so
                            // an IDLE connection lasts only while packets keep refreshing
                            // lastActivityTime.
                            if (4000L < date.getTime() - lastActivityTime.getTime()) {
                                log("sv timeout");
                                disconnectOrStop();
                            }
                            break;
                    }
                }
            }
        }, new Date(), 20L);
    }

    @Override
    synchronized public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Takes the same lock as the timer and GATT callbacks. Null records are dropped, and
        // records are logged even when no scan is active.
        if (scanRecord == null) return;
        log("" + ByteUtil.toHex(scanRecord));
        if (state != ConnectionState.SCAN)
            return;
        ScanDevice target = parseAdvertisement(scanRecord, rssi);
        if (target == null) {
            return;
        }
        // Drops a device whose id matches lastDeviceId if less than 10 s have passed since
        // lastScanDate.
        if ((new Date()).getTime() - lastScanDate.getTime() < 1000 * 10L && lastDeviceId == target.deviceId) {
            // 直前と同じIDのものを10秒以内に受信したら無視する
            return;
        }

        // Addresses in filterAddresses are compared by exact string match.
        target.address = device.getAddress();
        boolean bFilter = false;
        if (filterAddresses != null) {
            for (String excludeAddress : filterAddresses) {
                if (target.address.equals(excludeAddress)) {
                    log("filter cancel");
                    bFilter = true;
                    break;
                }
            }
        }
        if (bFilter) {
            return;
        }
        // The state leaves SCAN before the scan is stopped, so any further scan callbacks return
        // at the state check. The autoConnect argument of false requests a direct connection.
        lastActivityTime = new Date();
        setState(ConnectionState.WAIT_CONNECT);
        bluetoothAdapter.stopLeScan(this);
        targetDevice = target;
        connectionStats.setConnectDate(new Date());
        // Kept so that a connect timeout disconnects the client and onDestroy closes it.
        gatt = device.connectGatt(this, false, createGattCallback());
    }

    /**
     * Each callback locks the service, so GATT events never interleave with a timer tick or with
     * onLeScan.
     */
    private BluetoothGattCallback createGattCallback() {
        return new BluetoothGattCallback() {
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
                synchronized (BaseBleService.this) {
                    // Every notification goes through onNotifyReceived, which validates it and
                    // assembles fragments.
                    log("notify:" + ByteUtil.toHex(characteristic.getValue()));
                    onNotifyReceived(characteristic.getValue());
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                synchronized (BaseBleService.this) {
                    // Every completed write, whether fragment or command, updates this time, which
                    // sendPacket and WAIT_TX use for the 80 ms gap.
                    lastWriteTime = new Date();
                    switch (state) {
                        case TX:
                            {
                                // After a failed write sendSeq is stepped back, so the offset
                                // below points at the same fragment again and it is resent.
                                if (status != BluetoothGatt.GATT_SUCCESS) {
                                    log("データ送信失敗：RETRY");
                                    sendSeq--;
                                }
                                // V2 example with a 50-byte buffer: after fragment 1, sendSeq is 2
                                // and the offset is 35, so fragment 2 follows. After fragment 2
                                // the offset is 54, which is past the end, so the state becomes
                                // TX_END. A failed fragment 0 gives offset -3, which still resends
                                // seq 0.
                                int pos = (sendSeq - 1) * 19 + 16;
                                if (targetDevice.v3) {
                                    pos = (sendSeq - 1) * 18 + 14;
                                }
                                if (pos < sendBuffer.length) {
                                    lastActivityTime = new Date();
                                    writePending = false;
                                    if (ackTimeout == 0) {
                                        sendFragment();
                                    }
                                    break;
                                }
                                writePending = false;
                                lastActivityTime = new Date();
                                setState(ConnectionState.TX_END);
                                break;
                            }
                        case RX_END:
                            // This write is the ack sent on entering RX_END. IDLE is set before
                            // delivery so onMessageReceived may call sendPacket.
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                lastActivityTime = new Date();
                                setState(ConnectionState.IDLE);
                                if (recvType == 3) {
                                    // 暗号文のサイズを確認する
                                    if (recvLength - 32 < 0 || recvLength % 16 != 0) {
                                        log("暗号文:受信データ異常");
                                        break;
                                    }
                                    byte[] iv = new byte[16];
                                    byte[] enc = new byte[recvLength - 16];
                                    System.arraycopy(recvBuffer, 0, iv, 0, iv.length);
                                    System.arraycopy(recvBuffer, 16, enc, 0, enc.length);
                                    log(String.format("", ByteUtil.toHexRange(recvBuffer, 0, recvLength)));
                                    // Decrypted data is delivered as type 2 with its own length.
                                    byte[] msg = aesProcess(false, sessionKey, iv, enc);
                                    if (msg != null) {
                                        onMessageReceived((byte) 2, msg, msg.length);
                                    } else {
                                        log("暗号文:復号化失敗");
                                    }
                                } else {
                                    onMessageReceived(recvType, recvBuffer, recvLength);
                                }
                            } else {
                                log("");
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newStatus) {
                synchronized (BaseBleService.this) {
                    // Connecting while in WAIT_CONNECT starts discovery. A connection in any other
                    // state, such as after a connect timeout, is closed and the service stops. A
                    // disconnect in any state sets DISC, closes the client and stops the service.
                    super.onConnectionStateChange(gatt, status, newStatus);
                    log(String.format("getBtGattCallback: status=%02x, newStatus=%02x", status, newStatus));
                    try {
                        if (newStatus == BluetoothProfile.STATE_CONNECTED) {
                            log("");
                            connectionStats.setConnectCount(connectionStats.getConnectCount() + 1);
                            if (state == ConnectionState.WAIT_CONNECT) {
                                retryCount = 0;
                                lastActivityTime = new Date();
                                // The client from the callback becomes the active one that later
                                // writes use.
                                BaseBleService.this.gatt = gatt;
                                setState(ConnectionState.INIT_GATT);
                                log("Discover SV");
                                broadcastMntResult(2, 0);
                                gatt.discoverServices();
                            } else {
                                gatt.close();
                                stopSelf();
                            }
                        } else if (newStatus == BluetoothProfile.STATE_DISCONNECTED) {
                            log("");
                            setState(ConnectionState.DISC);
                            if (notifyCharacteristic != null) {
                                gatt.setCharacteristicNotification(notifyCharacteristic, false);
                            }
                            gatt.close();
                            BaseBleService.this.gatt = null;
                            stopSelf();
                        }
                    } catch (Exception e) {
                        log(Log.getStackTraceString(e));
                    }
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                synchronized (BaseBleService.this) {
                    // Only WAIT_UPDATE_CCCD reacts here. On failure the cache is refreshed and the
                    // CCCD write retried up to 10 times; enableNotifications does not refresh
                    // lastActivityTime, so the timer's 2 s limit covers all the retries together.
                    if (state == ConnectionState.WAIT_UPDATE_CCCD) {
                        // cccdの変更完了待ち
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            // 通知の有効化完了
                            setState(ConnectionState.IDLE);
                            onReady();
                        } else {
                            if (retryCount++ < 10) {
                                refreshGattCache(gatt);
                                enableNotifications();
                            } else {
                                log("update cccd retry over");
                                disconnectOrStop();
                            }
                        }
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                synchronized (BaseBleService.this) {
                    // The UUID set follows targetDevice.v3 from the advertisement. A failed status
                    // is only logged and left to the INIT_GATT timer retry; a missing service or
                    // characteristic refreshes the cache and disconnects.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        UUID sId = SERVICE_UUID_V2;
                        UUID txId = TX_CHAR_UUID_V2;
                        UUID rxId = RX_CHAR_UUID_V2;
                        if (targetDevice.v3) {
                            sId = SERVICE_UUID_V3;
                            txId = TX_CHAR_UUID_V3;
                            rxId = RX_CHAR_UUID_V3;
                        }

                        final BluetoothGattService service = gatt.getService(sId);
                        if (service != null) {
                            log("サービス検索完了");
                            notifyCharacteristic = service.getCharacteristic(txId);
                            writeCharacteristic = service.getCharacteristic(rxId);
                            if (notifyCharacteristic != null && writeCharacteristic != null) {
                                checkCccdDescriptor();
                            } else {
                                log("TX-RX Characteristics無し");
                                refreshGattCache(gatt);
                                disconnectOrStop();
                            }
                        } else {
                            log("ACMEサービスなし");
                            refreshGattCache(gatt);
                            disconnectOrStop();
                        }
                    } else {
                        log("discover失敗");
                    }
                }
            }
        };
    }

    /**
     * Notifications are enabled locally and then the CCCD is written. The state is set before the
     * descriptor write so onDescriptorWrite finds WAIT_UPDATE_CCCD.
     */
    public void enableNotifications() {
        log("updateCccd");
        gatt.setCharacteristicNotification(notifyCharacteristic, true);
        setState(ConnectionState.WAIT_UPDATE_CCCD);
        cccdDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(cccdDescriptor);
    }

    /**
     * Logs a transition only when the state actually changes. Callers that run under the service
     * lock keep it consistent with the timer.
     */
    public void setState(ConnectionState newState) {
        if (state != newState) {
            log("STATUS:" + state + "" + newState);
            state = newState;
        }
    }

    /**
     * Has no effect outside SCAN; otherwise sets DISC and stops the adapter scan.
     */
    public void stopScan() {
        if (state == ConnectionState.SCAN) {
            setState(ConnectionState.DISC);
            bluetoothAdapter.stopLeScan(BaseBleService.this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service runs only when started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Tells the system not to recreate the service after it has been killed.
        return Service.START_NOT_STICKY;
    }

    /**
     * Typical path: DISC, SCAN, WAIT_CONNECT, INIT_GATT, WAIT_UPDATE_CCCD, then IDLE. From IDLE,
     * sending goes through TX (or WAIT_TX first) to TX_END, and receiving goes through RX to
     * RX_END, both returning to IDLE; teardown goes through WAIT_DISC to WAIT_STOP.
     */
    enum ConnectionState {
        /** 未接続 */
        DISC,
        /** スキャン */
        SCAN,
        /** 接続待ち */
        WAIT_CONNECT,
        /** 初期化中 */
        INIT_GATT,
        /**
         * Waits for the CCCD write; the timer allows 2 s in total.
         */
        WAIT_UPDATE_CCCD,
        /** 送受信要求待ち */
        IDLE,
        /**
         * Fragments are being written; ACK or NAK handling may rewind sendSeq.
         */
        TX,
        /**
         * A multi-fragment message is being received into recvBuffer.
         */
        RX,
        /**
         * The ack command has been written, and its write callback delivers the message.
         */
        RX_END,
        /**
         * All fragments are written, and the state waits up to txTimeout for response 6.
         */
        TX_END,
        /**
         * A packet is queued until 80 ms have passed since the last write.
         */
        WAIT_TX,
        /**
         * A disconnect has been requested, with up to 4 s allowed for the callback.
         */
        WAIT_STOP,
        /**
         * Waits disconnectDelay ms before the timer calls disconnectGatt.
         */
        WAIT_DISC
    }
}
