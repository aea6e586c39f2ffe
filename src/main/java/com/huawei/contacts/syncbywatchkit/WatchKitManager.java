/*
 * Runs the watch side of contact sync with a phone over a peer-to-peer link. Frames arrive at a
 * binder listener as [serviceId, commandId, TLV payload]. They are routed to a permission
 * handshake, a config-data handler, a sync-switch handler, or a chunked file download. For a file
 * download, the watch grants a rotating file id, pulls the file in chunks of at most 20480 bytes,
 * reports the result, then imports vCards or deletes contacts listed in a CSV. Outgoing replies
 * are TLV-encoded and posted to a main-looper handler. Contact database work runs on one
 * background thread, and file unpacking and cleanup run on a second one. Completion and timeout
 * messages on the main looper go to a FinishServiceCallback. Settings persist in a
 * device-protected SharedPreferences file, and initClient must run before frames or onCreate can
 * do contact work.
 */
package com.huawei.contacts.syncbywatchkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;

import com.huawei.contacts.hwsdk.SystemPropertiesF;
import com.huawei.contacts.sync.DataHelper;
import com.huawei.contacts.sync.utils.DataLabelUtils;
import com.huawei.contacts.sync.utils.HwLog;
import com.huawei.contacts.syncbywatchkit.tlv.HexUtil;
import com.huawei.contacts.syncbywatchkit.tlv.TlvException;
import com.huawei.contacts.syncbywatchkit.tlv.TlvObjectHelper;
import com.huawei.contacts.syncbywatchkit.tlv.TlvProtocol;
import com.huawei.contacts.syncbywatchkit.tlv.TlvTransformUtil;
import com.huawei.contacts.syncbywatchkit.transfer.WatchKitSimpleHandler;
import com.huawei.contacts.syncbywatchkit.utils.ConfigDataHelper;
import com.huawei.contacts.syncbywatchkit.utils.ContactsDataHelper;
import com.huawei.contacts.syncbywatchkit.utils.FileInfo;
import com.huawei.contacts.syncbywatchkit.utils.FileUtil;
import com.huawei.contacts.syncbywatchkit.utils.PhoneDispatchFile;
import com.huawei.contacts.syncbywatchkit.utils.SwitchStatusUtils;
import com.huawei.contacts.syncbywatchkit.utils.SyncSwitcher;
import com.huawei.contacts.syncbywatchkit.utils.TlvParser;
import com.huawei.contacts.synctodevice.KvManagerSingleton;
import com.huawei.contacts.synctodevice.utils.HandlerThreadUtil;
import com.huawei.watch.kit.hiwear.HiWear;
import com.huawei.watch.kit.hiwear.p2p.P2pClient;
import com.huawei.watch.kit.transfer.IWearableServiceFrameDataListener;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class WatchKitManager {
    private static final String HEALTH_DATA_SYNC = "HEALTH_DATA_SYNC";

    /**
     * Two minutes in milliseconds (2 * 60 * 1000 = 120000), the delay before SYNC_TIMEOUT_MSG
     * fires after the apply notification is sent.
     */
    private static final int TIMEOUT_TIME = 2 * 60 * 1000;

    private static final int SYNC_COMPLETED_MSG = 1;

    private static final int SYNC_TIMEOUT_MSG = 2;

    private static final String KEY_PHONE_HAS_PERMISSION = "key_phone_has_permission";

    private static final String KEY_IS_COMMAND_SENDING = "key_is_command_sending";

    private static final String KEY_SEND_COMMAND_COUNT = "key_send_command_count";

    private static final String SYNC_MODE = "sync_mode";

    private static final String HICALL_STATUS = "hicall_status";

    private static final String CONTACTS_CONFIG = "contacts_config";

    /**
     * Public so other code can read or write the same key; resetPolicy sets it back to 0.
     */
    public static final String KEY_DDS_INIT_STATUS = "key_dds_init_status";

    /**
     * Volatile so the double-checked locking in getInstance sees a fully built object.
     */
    private static volatile WatchKitManager instance = null;

    /**
     * Shared by every instance; all outgoing frames are built and sent on the main looper through
     * this handler.
     */
    private static WatchKitSimpleHandler sWatchKitSimpleHandler = new WatchKitSimpleHandler(
            new Handler(Looper.getMainLooper()));

    /**
     * Last FileInfo created by onReceivedFileReq; it is reused when the chosen id is already a key
     * of the map.
     */
    private FileInfo mFileInfo;

    private Context mContext;

    private DataHelper mDataHelper;

    private FinishServiceCallback mFinishServiceCallback;

    private Handler mMainHandler;

    private Handler mWorkHandler;

    private Handler mReplyHandler;

    private HandlerThread mHandlerThread;

    private HandlerThread mReplyThread;

    /**
     * Null until registerWearableClient runs; sends are silently skipped while it is null.
     */
    private P2pClient mWearableClient = null;

    /**
     * Last file id handed out; onReceivedFileReq advances it through 21..39 and then wraps to 20,
     * so every issued id lies in 20..39, the range the download handlers accept.
     */
    private byte mFileId = 20;

    /**
     * File id to download state; created in initClient and emptied after each completed file
     * reply.
     */
    private Map<Byte, FileInfo> mFileMap;

    /**
     * Set by initClient even when registration returns early.
     */
    private boolean isRegistered = false;

    /**
     * Loaded lazily by resetPolicy, markSyncMode, getSyncMode or the frame listener; onCreate and
     * handlePermissionMessage read it without loading it, so one of those must run first.
     */
    private SharedPreferences mSharedPreferences;

    private WatchKitManager(Context context) {
        // Main-looper handler that turns the two message codes into callback calls; both cases do
        // nothing when no callback has been set.
        this.mMainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SYNC_COMPLETED_MSG:
                        if (WatchKitManager.this.mFinishServiceCallback != null) {
                            WatchKitManager.this.mFinishServiceCallback.finishJobService();
                        }
                        break;
                    case SYNC_TIMEOUT_MSG:
                        if (WatchKitManager.this.mFinishServiceCallback != null) {
                            HwLog.i(HEALTH_DATA_SYNC,
                                    "send 5.3.4 notification timeout unApplyForResourceUse");
                            WatchKitManager.this.mFinishServiceCallback.unApplyForResourceUse();
                        }
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
        this.mContext = context;
        // Two separate threads (both named HEALTH_DATA_SYNC): the work thread runs contact
        // database changes, the reply thread runs file decompression, CSV handling and
        // stashed-file cleanup, so one kind of work does not queue behind the other.
        this.mHandlerThread = new HandlerThread(HEALTH_DATA_SYNC);
        this.mHandlerThread.start();
        this.mWorkHandler = new Handler(this.mHandlerThread.getLooper());
        this.mReplyThread = new HandlerThread(HEALTH_DATA_SYNC);
        this.mReplyThread.start();
        this.mReplyHandler = new Handler(this.mReplyThread.getLooper());
    }

    /**
     * Restores every stored sync setting to its default and commits synchronously before
     * cancelling any pending timeout, so a later onCreate sees "no permission" and starts the
     * handshake again.
     */
    public void resetPolicy() {
        this.mSharedPreferences = this.mContext.createDeviceProtectedStorageContext()
                .getSharedPreferences("contact_sync_preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = this.mSharedPreferences.edit();
        editor.putBoolean(KEY_PHONE_HAS_PERMISSION, false);
        editor.putBoolean(KEY_IS_COMMAND_SENDING, false);
        editor.putInt(KEY_SEND_COMMAND_COUNT, 0);
        editor.putInt(SYNC_MODE, -1);
        editor.putString(HICALL_STATUS, "");
        editor.putString(CONTACTS_CONFIG, "");
        editor.putInt(KEY_DDS_INIT_STATUS, 0);
        editor.commit();
        cancelTimeoutTask();
    }

    /**
     * Double-checked locking; only the context passed on the first call is kept, and later calls
     * ignore their argument.
     */
    public static WatchKitManager getInstance(Context context) {
        if (instance == null) {
            synchronized (WatchKitManager.class) {
                if (instance == null) {
                    instance = new WatchKitManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Without stored permission it wipes local state and asks the phone for permission; with
     * permission it imports vCard files already stashed on disk. The wipe steps go to two
     * different threads, so their order relative to each other is not fixed.
     */
    public void onCreate() {
        boolean isHasPermission = mSharedPreferences.getBoolean(KEY_PHONE_HAS_PERMISSION, false);
        if (HwLog.IS_HWFLOW) {
            HwLog.i(HEALTH_DATA_SYNC, "isHasPermission:" + isHasPermission);
        }
        if (!isHasPermission) {
            mReplyHandler.post(() -> {
                if (SystemPropertiesF.IS_WATCH_DEVICE) {
                    if (HwLog.IS_HWFLOW) {
                        HwLog.i(HEALTH_DATA_SYNC,
                                "delete all received vCard files for initialize.");
                    }
                    FileUtil.clearOldStashedVcardFiles();
                }
            });
            mWorkHandler.post(new Runnable() {
                @Override
                public void run() {
                    // mDataHelper is set only by initClient, so without that call the contacts are
                    // not deleted.
                    if (mDataHelper != null && SystemPropertiesF.IS_WATCH_DEVICE) {
                        if (HwLog.IS_HWFLOW) {
                            HwLog.i(HEALTH_DATA_SYNC, "delete all contacts for initialize.");
                        }
                        mDataHelper.deleteAllContacts();
                    }
                }
            });
            // Also starts the two-minute timeout, which is cancelled when the permission reply
            // arrives.
            sendDataApplyNotification();
        } else {
            handleStashedVcardFiles();
        }
    }

    /**
     * Parses stashed vCards on the work thread and then queues exactly one SYNC_COMPLETED_MSG; any
     * completion still pending is removed first so the callback does not fire twice.
     */
    void handleStashedVcardFiles() {
        mWorkHandler.post(() -> {
            HwLog.i(HEALTH_DATA_SYNC, "handle Stashed vCard Files enter.");
            ContactsDataHelper.handleVcardParse(mContext, mDataHelper);
            HwLog.i(HEALTH_DATA_SYNC, "handle Stashed vCard Files finish.");
            mMainHandler.removeMessages(SYNC_COMPLETED_MSG);
            Message msg = mMainHandler.obtainMessage();
            msg.what = SYNC_COMPLETED_MSG;
            mMainHandler.sendMessage(msg);
        });

    }

    /**
     * Reloads the preferences each time and commits synchronously, so the frame listener sees the
     * new mode on its next frame.
     */
    public void markSyncMode(int syncMode) {
        this.mSharedPreferences = this.mContext.createDeviceProtectedStorageContext()
                .getSharedPreferences("contact_sync_preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = this.mSharedPreferences.edit();
        editor.putInt(SYNC_MODE, syncMode);
        editor.commit();
    }

    /**
     * Returns -1 when no mode has been stored, while the frame listener treats a missing value as
     * 0.
     */
    public int getSyncMode() {
        this.mSharedPreferences = this.mContext.createDeviceProtectedStorageContext()
                .getSharedPreferences("contact_sync_preference", Context.MODE_PRIVATE);
        return this.mSharedPreferences.getInt(SYNC_MODE, -1);
    }

    /**
     * Only status 1 means on; any other value, such as 0 or 2, is stored as off and ends the
     * running job at once. The raw status is also written to the key-value store under
     * "contactsSwitch" on the HandlerThreadUtil thread, initialising that store first if needed.
     */
    public void updateContactsSyncSwitchStatus(int status) {
        boolean isOpen =
                status == 1 ? true : false;
        SwitchStatusUtils.saveSwitchStatus(isOpen, mContext);
        checkIsSync(isOpen);

        HandlerThreadUtil.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (!KvManagerSingleton.getInstance().isInit()) {
                    KvManagerSingleton.getInstance().init(mContext);
                }
                HandlerThreadUtil.getInstance().sendQuitMessage();
                String value = String.valueOf(status);
                KvManagerSingleton.getInstance().insertData("contactsSwitch", value);
            }
        });
    }

    /**
     * Ends the job only when the switch is off; an open switch leaves the job running.
     */
    private void checkIsSync(boolean isOpen) {
        if (!isOpen) {
            HwLog.i(HEALTH_DATA_SYNC,
                    "Contacts synchronization switch is not turned on, do not synchronize.");
            finishSyncJobService();
        }
    }

    public void setCallBack(FinishServiceCallback finishServiceCallback) {
        this.mFinishServiceCallback = finishServiceCallback;
    }

    /**
     * Posts the apply-notification frame and then arms the timeout; if mWearableClient is null
     * nothing is sent, but the timeout still starts.
     */
    public void sendDataApplyNotification() {
        HwLog.i(HEALTH_DATA_SYNC, "sendDataToPhone 5.3.4 notification");
        sendDataToPhone(
                TlvObjectHelper.getDataApplyNotification((byte) 1),
                mWearableClient);
        startTimeoutTask();
    }

    /**
     * If no reply cancels it within TIMEOUT_TIME, the main handler calls unApplyForResourceUse on
     * the callback.
     */
    private void startTimeoutTask() {
        if (mMainHandler != null) {
            HwLog.i(HEALTH_DATA_SYNC, "start timeout task for 5.3.4 notification");
            Message msg = Message.obtain(mMainHandler);
            msg.what = SYNC_TIMEOUT_MSG;
            mMainHandler.sendMessageDelayed(msg, TIMEOUT_TIME);
        }
    }

    private void cancelTimeoutTask() {
        if (mMainHandler.hasMessages(SYNC_TIMEOUT_MSG)) {
            HwLog.i(HEALTH_DATA_SYNC, "cancel 5.3.4 Timeout task");
            mMainHandler.removeMessages(SYNC_TIMEOUT_MSG);
        }
    }

    /**
     * Order matters: the listener is registered first, then the DataHelper used by all contact
     * changes and the file map used by downloads are created. A frame that arrives between these
     * steps can find them still null.
     */
    public void initClient() {
        if (HwLog.IS_HWFLOW) {
            HwLog.i(HEALTH_DATA_SYNC, "onClientReady() enter");
        }
        registerWearableClient();
        isRegistered = true;
        mDataHelper = new DataHelper(mContext);
        mDataHelper.setDeviceLocalSync(true);
        mFileMap = new HashMap<Byte, FileInfo>(16);
    }

    public void registerWearableClient() {
        if (HwLog.IS_HWFLOW) {
            HwLog.i(HEALTH_DATA_SYNC, "register wearable client");
        }
        mWearableClient = HiWear.getP2pClient(mContext);

        final String packageName = getPackageName();
        // These three service ids are the ones onReceiveDataInternal routes: 40 for file transfer,
        // 3 for config and permission, 1 for the sync switch.
        int[] ids = getPackageRegisterServiceId();

        if (packageName == null) {
            return;
        }

        mWearableClient.registerFrameListenerWithServiceId(mListener, packageName, ids);
    }

    /**
     * Maps a null package name to "", so the caller's null check never stops registration.
     */
    private String getPackageName() {
        return Optional.ofNullable(mContext.getPackageName()).orElse("");
    }

    public boolean getRegisterStatus() {
        return isRegistered;
    }

    /**
     * 返回业务id
     *
     * @return int[]
     */
    private int[] getPackageRegisterServiceId() {
        return new int[] {40, 3, 1};
    }

    /**
     * Routes a frame by serviceId (byte 0) and commandId (byte 1). Each handler gets the payload
     * with those two bytes removed; for example [40, 6, x, y] hands [x, y] to onFileDataToDevice.
     * Unknown pairs are only logged.
     */
    private void onReceiveDataInternal(byte[] fram, byte serviceId) {
        byte cmdId = fram[1];
        if (HwLog.IS_HWFLOW) {
            HwLog.i(HEALTH_DATA_SYNC,
                    "onReceiveData serviceId : " + serviceId + ", commandId : " + cmdId);
        }
        if (serviceId == 40) {
            if (cmdId == 2) {
                Optional<PhoneDispatchFile> dispFileOp =
                        TlvParser.parseDispFile(removeServiceIdandCommandId(fram));
                if (dispFileOp.isPresent()) {
                    PhoneDispatchFile dispFile = dispFileOp.get();
                    // The device state is computed from the announced size before any id is
                    // granted, so a refusal still gets a reply naming an id.
                    onReceivedFileReq(dispFile, getDeviceState(dispFile.getFileSize()),
                            (byte) dispFile.getFileType(), mFileMap, mWearableClient);
                }
            } else if (cmdId == 4) {
                onTransParamsResponse(TlvParser.parseParamResponse(removeServiceIdandCommandId(fram)),
                        mFileMap, mWearableClient);
            } else if (cmdId == 6) {
                onFileDataToDevice(removeServiceIdandCommandId(fram), mFileMap, mWearableClient);
            } else {
                HwLog.w(HEALTH_DATA_SYNC, "no operation.");
            }
        } else if (serviceId == 3) {
            if (cmdId == 3) {
                byte[] data = removeServiceIdandCommandId(fram);
                if (HwLog.IS_HWFLOW) {
                    HwLog.i(HEALTH_DATA_SYNC, "5.3.3 data length" + data.length);
                }
                onReceivedConfigData(TlvParser.parseConfigData(data));
            } else if (cmdId == 4) {
                // The timeout is cancelled after the permission result is stored, whatever that
                // result is.
                handlePermissionMessage(removeServiceIdandCommandId(fram));
                cancelTimeoutTask();
            } else {
                HwLog.w(HEALTH_DATA_SYNC, "invalid service id");
            }
        } else if (serviceId == 1) {
            parseContactsSyncSwitchResults(cmdId, fram);
        } else {
            HwLog.w(HEALTH_DATA_SYNC, "no operation.");
        }
    }

    /**
     * Only command 57 on service 1 is handled, and the switch is updated only when the parsed
     * record reports itself as the contacts sync switch.
     */
    private void parseContactsSyncSwitchResults(byte cmdId, byte[] fram) {
        if (cmdId == 57) {
            byte[] data = removeServiceIdandCommandId(fram);
            if (HwLog.IS_HWFLOW) {
                HwLog.i(HEALTH_DATA_SYNC, "5.1.57 data length" + data.length);
            }
            SyncSwitcher syncSwitcher = TlvParser.parseContactsSyncSwitch(data);
            if (syncSwitcher.isContactsSyncSwitch()) {
                HwLog.i(HEALTH_DATA_SYNC, "get 5.1.57 data" + syncSwitcher.toString());
                updateContactsSyncSwitchStatus(syncSwitcher.getStatus());
            }
        } else {
            HwLog.w(HEALTH_DATA_SYNC, "invalid service id, commandId=" + cmdId);
        }
    }

    /**
     * Retries by rescheduling the job while the stored count is at most 2. Counts 0, 1 and 2 each
     * become 1, 2 and 3 and reschedule, so there are at most three retries. At count 3 the count
     * is reset to 0 and the job ends. A granted permission resets the count and stores sync mode
     * 0.
     */
    private void handlePermissionMessage(byte[] data) {
        boolean hasPermission = TlvParser.parseGetPermission(data);
        if (HwLog.IS_HWFLOW) {
            HwLog.i(HEALTH_DATA_SYNC, "hasPermission:" + hasPermission);
        }
        int sendCommandCount = mSharedPreferences.getInt(KEY_SEND_COMMAND_COUNT, 0);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        if (!hasPermission) {
            if (sendCommandCount <= 2) {
                editor.putBoolean(KEY_PHONE_HAS_PERMISSION, false);
                editor.putInt(KEY_SEND_COMMAND_COUNT, ++sendCommandCount);
                editor.commit();
                ContactWatchServiceImpl.scheduleJob(mContext);
            } else {
                HwLog.i(HEALTH_DATA_SYNC, "retry more than 3, now need finish Job.");
                editor.putBoolean(KEY_PHONE_HAS_PERMISSION, false);
                editor.putInt(KEY_SEND_COMMAND_COUNT, 0);
                editor.commit();
                finishSyncJobService();
            }
        } else {
            editor.putBoolean(KEY_PHONE_HAS_PERMISSION, hasPermission);
            editor.putInt(KEY_SEND_COMMAND_COUNT, 0);
            editor.putInt(SYNC_MODE, 0);
            editor.commit();
        }
    }

    /**
     * Only logs when no callback is set, so calling it before setCallBack ends nothing.
     */
    private void finishSyncJobService() {
        if (mFinishServiceCallback == null) {
            HwLog.w(HEALTH_DATA_SYNC,
                    "current mFinishServiceCallback is null, can't finish job service.");
            return;
        }
        mFinishServiceCallback.finishJobService();
    }

    /**
     * Binder callback for incoming frames. It loads the preferences if needed, drops every frame
     * while sync mode is 1, and rejects null frames or frames shorter than 2 bytes, because byte 1
     * is read as the command id. It always returns an empty array.
     */
    private IWearableServiceFrameDataListener mListener =
            new IWearableServiceFrameDataListener.Stub() {
                @Override
                public byte[] onReceiveFrameData(byte[] bytes) {
                    if (mSharedPreferences == null) {
                        mSharedPreferences = mContext.createDeviceProtectedStorageContext()
                                .getSharedPreferences("contact_sync_preference",
                                        Context.MODE_PRIVATE);
                    }
                    int syncMode =
                            mSharedPreferences.getInt(SYNC_MODE, 0);
                    // sync mode 1 means dds
                    if (syncMode == 1) {
                        HwLog.i(HEALTH_DATA_SYNC,
                                "current sync mode is dds, no need handle receive frame data.");
                        return new byte[0];
                    }
                    if (bytes == null) {
                        HwLog.e(HEALTH_DATA_SYNC, "onReceiveData the bytes is null.");
                        return new byte[0];
                    }
                    if (bytes.length < 2) {
                        HwLog.i(HEALTH_DATA_SYNC, "the length of the array is not as expected.");
                        return new byte[0];
                    }
                    byte serviceId = bytes[0];
                    onReceiveDataInternal(bytes, serviceId);
                    return new byte[0];
                }
            };

    /**
     * Returns 140004 when the file does not fit and 100000 otherwise; onReceivedFileReq starts the
     * transfer only on 100000.
     */
    private int getDeviceState(long fileLength) {
        if (!isAllowReceiveFile(fileLength)) {
            HwLog.w(HEALTH_DATA_SYNC, "getDeviceState():device space not enough");
            return 140004;
        }
        return 100000;
    }

    /**
     * The file is accepted only when the free space is strictly greater than its size plus a 20 MB
     * reserve. For example, a 5 MB file needs more than 25 MB (26214400 bytes) free. If the data
     * directory path cannot be resolved, free space counts as 0 and every file is refused.
     */
    private boolean isAllowReceiveFile(long length) {
        // 数据库可以空间大小为20M
        final long freeSizeReservation = 20 * 1024 * 1024;
        long requiredCacheSize = length + freeSizeReservation;
        String path = null;
        try {
            path = this.mContext.getDataDir().getCanonicalPath();
        } catch (IOException e) {
            HwLog.e(HEALTH_DATA_SYNC, "isHaveStorageSize() IO error");
        }
        long freestorage = getStorageFreeSize(path);
        return requiredCacheSize < freestorage;
    }

    /**
     * Free space is available blocks times block size; an empty or null path, or a path StatFs
     * rejects, gives 0.
     */
    private long getStorageFreeSize(String path) {
        if (TextUtils.isEmpty(path)) {
            return 0L;
        }

        long freeSize = 0L;
        try {
            StatFs stat = new StatFs(path);
            long blockSize = stat.getBlockSizeLong();
            long availableSize = stat.getAvailableBlocksLong();

            freeSize = availableSize * blockSize;
        } catch (IllegalArgumentException e) {
            HwLog.e(HEALTH_DATA_SYNC, "getStorageFreeSize() Illegal Argument error:");
        }
        return freeSize;
    }

    /**
     * The send runs later on the main looper, so it always returns true no matter what happens. A
     * missing TlvProtocol annotation or a commandId of -1 throws on that thread, not to the
     * caller. The frame is built by prepending commandId and then serviceId, giving [serviceId,
     * commandId, TLV…], the same layout used for incoming frames.
     */
    private static <T> boolean sendDataToPhone(final T object, final P2pClient wearableClient) {
        sWatchKitSimpleHandler.post(new Runnable() {
            @Override
            public void run() {
                TlvProtocol tlvProtocol = object.getClass().getAnnotation(TlvProtocol.class);
                if (tlvProtocol == null) {
                    throw new IllegalArgumentException(
                            "A send Object must have TlvProtocol annotation");
                }
                byte commandId = tlvProtocol.commandId();
                byte serviceId = tlvProtocol.serviceId();
                if (commandId == -1) {
                    throw new IllegalArgumentException("send request must have an command id");
                }
                byte[] sendBytes = null;
                try {
                    sendBytes = addByteToHead(
                            addByteToHead(TlvTransformUtil.toTlv(object), commandId), serviceId);
                } catch (TlvException e) {
                    HwLog.e(HEALTH_DATA_SYNC, "TlvException");
                }
                if (wearableClient != null) {
                    if (HwLog.IS_HWFLOW) {
                        HwLog.i(HEALTH_DATA_SYNC,
                                "sendDataToPhone : " + HexUtil.byteToHex(sendBytes));
                    }
                    wearableClient.sendCompleteDataNoReply(sendBytes);
                }
            }
        });
        return true;
    }

    /**
     * Strips the two header bytes; null, or an input of two bytes or fewer, gives an empty array,
     * so a frame with a header and no payload reaches its parser as empty.
     */
    private byte[] removeServiceIdandCommandId(byte[] data) {
        byte[] responseBytes;
        if (data == null || data.length <= 2) {
            HwLog.w(HEALTH_DATA_SYNC, "removeCommandId bytes is invalid");
            return new byte[0];
        }
        responseBytes = new byte[data.length - 2];
        System.arraycopy(data, 2, responseBytes, 0, data.length - 2);
        return responseBytes;
    }

    /**
     * Returns a new array one longer with headByte at index 0; for example 5 and [7, 8] give [5,
     * 7, 8]. A null input gives an empty array.
     */
    private static byte[] addByteToHead(byte[] responseBytes, byte headByte) {
        if (responseBytes == null) {
            HwLog.w(HEALTH_DATA_SYNC, "addByteToHead responseBytes is null");
            return new byte[0];
        }
        byte[] headedBytes = new byte[responseBytes.length + 1];
        headedBytes[0] = headByte;
        System.arraycopy(responseBytes, 0, headedBytes, 1, responseBytes.length);
        return headedBytes;
    }

    /**
     * 处理收到的配置信息
     *
     */
    private void onReceivedConfigData(final Map<Integer, String> result) {
        if (HwLog.IS_HWFLOW) {
            HwLog.i(HEALTH_DATA_SYNC, "onReceivedHiCallData enter");
        }

        if (result == null) {
            return;
        }
        // Applied on the work thread so config changes to contacts run in the same order as other
        // database work.
        mWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                ConfigDataHelper.handleConfigSync(mContext, result, mDataHelper);
            }
        });
    }

    /**
     * Accepts only file types 8 and 9; anything else returns with no reply. The id is advanced
     * before the name is checked, so a rejected name still uses up an id. On 100000 it replies
     * with the parameters response followed by the transfer-parameters report. On any other state
     * it sends only the response, with that state, and the map entry stays in place.
     */
    private void onReceivedFileReq(PhoneDispatchFile dispFile, int deviceState, byte fileType,
            Map<Byte, FileInfo> fileInfoMap, P2pClient wearableClient) {
        if (HwLog.IS_HWFLOW) {
            HwLog.i(HEALTH_DATA_SYNC, "onReceivedFileReq enter");
        }
        byte currentFileId = -1;
        if (fileType == 9
                || fileType == 8) {
            // For example, with mFileId at 20 the next ids are 21, 22 … 39, and once mFileId
            // reaches 39 the next request gets 20.
            if (mFileId < 39) {
                currentFileId = ++mFileId;
            } else {
                currentFileId = 20;
                mFileId = 20;
            }
        } else {
            HwLog.w(HEALTH_DATA_SYNC, "onReceivedFileReq invalid file id");
            return;
        }

        if (!isPlainFileName(dispFile.getFileName())) {
            HwLog.w(HEALTH_DATA_SYNC, "onReceivedFileReq invalid file name");
            return;
        }

        if (!fileInfoMap.containsKey(currentFileId)) {
            mFileInfo = new FileInfo(currentFileId, dispFile.getFileName(), dispFile.getFileType(),
                    0L, dispFile.getFileSize());
        }
        fileInfoMap.put(currentFileId, mFileInfo);
        if (deviceState == 100000) {
            sendDataToPhone(
                    TlvObjectHelper.getTransParamsResponse(dispFile.getFileName(),
                            (byte) dispFile.getFileType(), currentFileId, deviceState),
                    wearableClient);

            onReceivedFileNeg(currentFileId, wearableClient);
        } else {
            sendDataToPhone(
                    TlvObjectHelper.getTransParamsResponse(dispFile.getFileName(),
                            (byte) dispFile.getFileType(), currentFileId, deviceState),
                    wearableClient);
            // not send notification for spaceNotEngh
        }
    }

    /**
     * Rejects null, "." and "..", and any name that is not its own last path segment. For example,
     * "a/b.vcf" becomes "b.vcf" in File.getName, so it is refused. This keeps received files
     * inside the directory that FileUtil writes to.
     */
    private static boolean isPlainFileName(String fileName) {
        if (fileName == null || ".".equals(fileName) || "..".equals(fileName)) {
            return false;
        }
        return fileName.equals(new File(fileName).getName());
    }

    /**
     * Announces a 20480-byte transfer unit, a 20480-byte maximum per request and 0 bytes already
     * received, so each download starts from offset 0.
     */
    private static void onReceivedFileNeg(byte fileId, P2pClient wearableClient) {
        if (HwLog.IS_HWFLOW) {
            HwLog.i(HEALTH_DATA_SYNC, "onReceivedFileNeg enter");
        }
        int transferUnitSize = 20480;
        int maxApplyDataSize = 20480;
        int receivedFileSize = 0;

        sendDataToPhone(
                TlvObjectHelper.getTransParamsReport(fileId, transferUnitSize, maxApplyDataSize,
                        receivedFileSize),
                wearableClient);
    }

    /**
     * Requests the next chunk from the stored offset, capped at 20480 bytes, and moves the offset
     * forward as soon as the request is sent. For example, a 50000-byte file is requested as
     * 0+20480, 20480+20480 and then 40960+9520, after which the offset equals the size.
     */
    private void startRequestData(byte fileId, Map<Byte, FileInfo> fileInfoMap,
            P2pClient wearableClient) {
        if (fileInfoMap.containsKey(fileId)) {
            if (HwLog.IS_HWFLOW) {
                HwLog.i(HEALTH_DATA_SYNC, "startRequestData fileId = " + fileId);
            }
            FileInfo fileInfo = fileInfoMap.get(fileId);
            if (fileInfo == null) {
                return;
            }
            long needPullLen = fileInfo.getFileSize() - fileInfo.getAppFileOffSet();
            if (needPullLen > 20480L) {
                needPullLen = 20480L;
            }

            sendDataToPhone(TlvObjectHelper.getFileDataRequest(fileId,
                    (int) fileInfo.getAppFileOffSet(), (int) needPullLen, null), wearableClient);
            fileInfo.setAppFileOffSet(needPullLen + fileInfo.getAppFileOffSet());
        }
    }

    private void onTransParamsResponse(byte id, Map<Byte, FileInfo> fileInfoMap,
            P2pClient wearableClient) {
        // 20..39 is the only range onReceivedFileReq ever hands out.
        if (id >= 20 && id < 40) {
            startRequestData(id, fileInfoMap, wearableClient);
        } else {
            HwLog.w(HEALTH_DATA_SYNC, "onTransParamsResponse invalid file id");
        }
    }

    /**
     * The payload layout is byte 0 file id, byte 1 a flag, bytes 2–5 the chunk offset, and bytes 6
     * on the chunk data. A payload shorter than 6 bytes maps to id -1 and is rejected. While the
     * requested offset is below the file size, another chunk is requested only when the flag is 0.
     * Once the offset reaches the size, the chunk is checked for completion.
     */
    private void onFileDataToDevice(byte[] bytes, Map<Byte, FileInfo> fileInfoMap,
            P2pClient wearableClient) {
        byte id = bytes.length < 6 ? -1 : bytes[0];
        if (id >= 20 && id < 40) {
            byte[] fileContent = new byte[bytes.length - 6];
            byte[] dataOffset = new byte[4];
            System.arraycopy(bytes, 6, fileContent, 0, bytes.length - 6);
            System.arraycopy(bytes, 2, dataOffset, 0, 4);
            FileInfo fileInfo = fileInfoMap.get(id);
            if (fileInfo == null) {
                return;
            }
            // Every chunk is written under the file's name and a cache copy of it gets the medium
            // data label, both before deciding whether more chunks are needed.
            FileUtil.saveFileByBytes(mContext, fileContent, fileInfo.getFileName());
            // 保存一份缓存在cache用来打标
            String cacheFilePath =
                    FileUtil.buildCacheFileDirForLabel(mContext) + File.separator
                            + fileInfo.getFileName();
            DataLabelUtils.setMediumLevelDataLabel(mContext, cacheFilePath);
            long dataOffsetL = HexUtil.bytesToLong(dataOffset);
            if (fileInfo.getAppFileOffSet() < fileInfo.getFileSize()) {
                if (HwLog.IS_HWFLOW) {
                    HwLog.i(HEALTH_DATA_SYNC,
                            "onFileDataToDevice getAppFileOffSet:" + fileInfo.getAppFileOffSet()
                                    + "getFileSize:" + fileInfo.getFileSize());
                }
                if (bytes[1] == 0) {
                    startRequestData(fileInfo.getFileId(), fileInfoMap, wearableClient);
                }
            } else {
                if (HwLog.IS_HWFLOW) {
                    HwLog.i(HEALTH_DATA_SYNC, "onFileDataToDevice else offset:" + dataOffsetL);
                }
                handleFileReceivedResult(fileContent, dataOffsetL, id, wearableClient);
            }
        } else {
            HwLog.w(HEALTH_DATA_SYNC, "onTransParamsResponse invalid file id");
        }
    }

    /**
     * The file counts as complete only when the last chunk's offset plus its length equals the
     * announced size. For example, 40960 + 9520 = 50000. Any other sum sends no result and leaves
     * the entry in the map.
     */
    private void handleFileReceivedResult(byte[] fileContent, long dataOffset, byte id,
            P2pClient wearableClient) {
        if (mFileMap == null) {
            return;
        }
        FileInfo fileInfo = mFileMap.get(id);
        if (fileInfo == null) {
            return;
        }
        if (dataOffset + fileContent.length == fileInfo.getFileSize()) {
            if (id >= 20 && id < 40) {
                replyFileReceivedResult(fileInfo.getFileName(), fileInfo.getFileId(),
                        fileInfo.getFileType(), wearableClient);
            } else {
                HwLog.w(HEALTH_DATA_SYNC, "file id invalid");
            }
        }
    }

    /**
     * Runs on the reply thread. For type 8, it decompresses, reports 1 or 0, imports only on
     * success, and then deletes the cached file. For the other accepted type (9), it processes the
     * CSV, reports 1 or 0, and schedules the delete pass regardless of the result. Either way it
     * empties the whole file map, which drops every other download in progress.
     */
    private void replyFileReceivedResult(final String fileName, final byte fileId,
            final int fileType, final P2pClient wearableClient) {
        mReplyHandler.post(new Runnable() {
            @Override
            public void run() {
                if (fileType == 8) {
                    byte result = 0;
                    if (ContactsDataHelper.handleDecompress(fileName)) {
                        result = 1;
                    }

                    sendDataToPhone(
                            TlvObjectHelper.getFileTransReceivedReport(fileId, result),
                            wearableClient);
                    if (result != 0) {
                        if (HwLog.IS_HWFLOW) {
                            HwLog.i(HEALTH_DATA_SYNC,
                                    "do insert or update contacts fileId = " + fileId);
                        }
                        parseFile(fileName, fileType);
                    } else {
                        if (HwLog.IS_HWFLOW) {
                            HwLog.e(HEALTH_DATA_SYNC, "unzip fail");
                        }
                    }
                    String filePath = FileUtil.buildCacheFileDir() + File.separator + fileName;
                    FileUtil.deleteFile(new File(filePath));
                } else {
                    if (HwLog.IS_HWFLOW) {
                        HwLog.i(HEALTH_DATA_SYNC,
                                "do delete contacts fileId = " + fileId);
                    }
                    byte result = 0;
                    if (ContactsDataHelper.handleCsv(fileName)) {
                        result = 1;
                    }

                    sendDataToPhone(
                            TlvObjectHelper.getFileTransReceivedReport(fileId, result),
                            wearableClient);

                    parseFile(fileName, fileType);
                    String cacheFilePath = FileUtil.buildCacheFileDirForLabel(mContext)
                            + File.separator + fileName;
                    DataLabelUtils.setMediumLevelDataLabel(mContext, cacheFilePath);
                }
                mFileMap.clear();
            }
        });
    }

    /**
     * Runs the import or delete on the work thread and then queues a single completion message,
     * removing any pending one first.
     */
    private void parseFile(final String fileName, final int fileType) {
        mWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                handleFileAsync(fileName, fileType, mDataHelper);
                mMainHandler.removeMessages(SYNC_COMPLETED_MSG);
                Message msg = mMainHandler.obtainMessage();
                msg.what = SYNC_COMPLETED_MSG;
                mMainHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Type 8 imports all stashed vCard files, not only the one named. Any other type deletes the
     * contacts listed in the named CSV file and then removes that file from the cache directory.
     */
    private void handleFileAsync(final String fileName, final int fileType, DataHelper dataHelper) {
        if (fileType == 8) {
            ContactsDataHelper.handleVcardParse(mContext, dataHelper);
            if (HwLog.IS_HWFLOW) {
                HwLog.i(HEALTH_DATA_SYNC, "do insert or update contacts end");
            }
        } else {
            ContactsDataHelper.deleteFromCsvFile(fileName, dataHelper);
            String filePath = FileUtil.buildCacheFileDir() + File.separator + fileName;
            FileUtil.deleteFile(new File(filePath));
            if (HwLog.IS_HWFLOW) {
                HwLog.i(HEALTH_DATA_SYNC, "do delete contacts end");
            }
        }
    }

}
