/*
 * Stand-in for the watch's wearable service (the system app that carries frames over the
 * Bluetooth link) together with the paired phone at its far end; neither exists on this host.
 * Frames are [service id][command id][TLV body]. The phone answers the watch as the contacts
 * transfer protocol requires: the permission result to a data apply notification (03 04), the
 * config (03 03), a file dispatch (28 02) for each file handed to it, the parameters response
 * (28 04) to the watch's report, the chunks (28 06) the watch asks for (28 05), and the next file
 * after the watch's transfer result (28 07); it sends the contacts sync switch (01 39) when it is
 * set. Frames go both ways on one link thread, in order.
 * ServiceProxy reaches it through getInstance(); a test or run plays the phone through the
 * public calls below.
 */
package com.huawei.watch.kit.hiwear;

import android.os.RemoteException;
import android.util.Log;

import com.huawei.watch.kit.transfer.IWearableService;
import com.huawei.watch.kit.transfer.IWearableServiceFrameDataListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class WearableService extends IWearableService.Stub {
    /** The wearable service's own SDK version, reported to clients that set their target. */
    public static final int SERVICE_VERSION = 50001301;

    /** File types of a dispatch: a zip of vCards, and a CSV of the UIDs of deleted contacts. */
    public static final int FILE_TYPE_VCARD_ZIP = 8;

    public static final int FILE_TYPE_DELETE_CSV = 9;

    private static final String TAG = "WearableService";

    private static final String DESCRIPTOR = "com.huawei.watch.kit.transfer.IWearableService";

    private static final int OK = 100000;

    private static final int NO_PERMISSION = 100001;

    private static WearableService sInstance;

    private final ExecutorService mLink = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "wearable-link");
        thread.setDaemon(true);
        return thread;
    });

    private final Map<Integer, IWearableServiceFrameDataListener> mListeners = new ConcurrentHashMap<>();

    private final Map<String, Integer> mResults = new ConcurrentHashMap<>();

    private final Deque<PhoneFile> mOutbox = new ArrayDeque<>();

    private volatile boolean mGrantsPermission = true;

    private boolean mGranted;

    private byte[] mConfig;

    private PhoneFile mSending;

    private WearableService() {
        attachInterface(this, DESCRIPTOR);
    }

    public static synchronized WearableService getInstance() {
        if (sInstance == null) {
            sInstance = new WearableService();
        }
        return sInstance;
    }

    @Override
    public android.os.IBinder asBinder() {
        return this;
    }

    @Override
    public void registerFrameListenerWithServiceId(IWearableServiceFrameDataListener listener, String packageName,
            int[] serviceIds) {
        for (int id : serviceIds) {
            mListeners.put(id, listener);
        }
    }

    @Override
    public void sendCompleteDataNoReply(byte[] content) {
        byte[] frame = content.clone();
        mLink.execute(() -> onWatchFrame(frame));
    }

    @Override
    public int setTargetVersion(int versionCode) {
        return SERVICE_VERSION;
    }

    /** Whether the phone grants the watch's next data apply notification. */
    public void setGrantsPermission(boolean grants) {
        mGrantsPermission = grants;
    }

    /** The phone's HiCall status, profiles (a JSON array of vCards) and contacts config, sent once granted. */
    public void sendConfig(String hiCallStatus, String profiles, String contactsConfig) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        putTlv(body, 1, hiCallStatus.getBytes(StandardCharsets.UTF_8));
        putTlv(body, 2, profiles.getBytes(StandardCharsets.UTF_8));
        putTlv(body, 3, contactsConfig.getBytes(StandardCharsets.UTF_8));
        mLink.execute(() -> {
            mConfig = frame(3, 3, body.toByteArray());
            if (mGranted) {
                deliver(mConfig);
            }
        });
    }

    /** The phone zips the vCards, one entry each, and sends the zip once granted. */
    public void sendContacts(String zipName, String... vcards) {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (int i = 0; i < vcards.length; i++) {
                out.putNextEntry(new ZipEntry("contacts/" + i + ".vcf"));
                out.write(vcards[i].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        sendFile(zipName, zip.toByteArray(), FILE_TYPE_VCARD_ZIP);
    }

    /** The phone lists the UIDs of deleted contacts in a CSV and sends it once granted. */
    public void sendDeletedUids(String csvName, String... uids) {
        sendFile(csvName, String.join(",", uids).getBytes(StandardCharsets.UTF_8), FILE_TYPE_DELETE_CSV);
    }

    public void sendFile(String name, byte[] content, int fileType) {
        PhoneFile file = new PhoneFile(name, content.clone(), fileType);
        mLink.execute(() -> {
            mResults.remove(name);
            mOutbox.add(file);
            dispatchNext();
        });
    }

    /** The contacts sync switch (type 1) set on the phone: 1 on, 0 off. */
    public void sendSwitch(int type, int status) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        putTlv(body, 1, ByteBuffer.allocate(4).putInt(type).array());
        putTlv(body, 2, new byte[] {(byte) status});
        mLink.execute(() -> deliver(frame(1, 57, body.toByteArray())));
    }

    /** The watch's result for the file last sent under this name: 1 valid, 0 not, null while pending. */
    public Integer getResult(String name) {
        return mResults.get(name);
    }

    private void onWatchFrame(byte[] frame) {
        if (frame.length < 2) {
            return;
        }
        Map<Integer, byte[]> items = parseTlv(frame, 2);
        int service = frame[0] & 0xFF;
        int command = frame[1] & 0xFF;
        if (service == 3 && command == 4) {
            onDataApplyNotification();
        } else if (service == 40 && command == 2) {
            onParamsResponse(items);
        } else if (service == 40 && command == 4) {
            onParamsReport(items);
        } else if (service == 40 && command == 5) {
            onDataApply(items);
        } else if (service == 40 && command == 7) {
            onTransferResult(items);
        } else {
            Log.w(TAG, "phone ignores frame " + service + "." + command);
        }
    }

    private void onDataApplyNotification() {
        mGranted = mGrantsPermission;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        putTlv(body, 0x7F, ByteBuffer.allocate(4).putInt(mGranted ? OK : NO_PERMISSION).array());
        deliver(frame(3, 4, body.toByteArray()));
        if (mGranted) {
            if (mConfig != null) {
                deliver(mConfig);
            }
            dispatchNext();
        }
    }

    private void dispatchNext() {
        if (!mGranted || mSending != null || mOutbox.isEmpty()) {
            return;
        }
        mSending = mOutbox.poll();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        putTlv(body, 1, mSending.mName.getBytes(StandardCharsets.UTF_8));
        putTlv(body, 2, ByteBuffer.allocate(4).putInt(mSending.mContent.length).array());
        putTlv(body, 3, new byte[] {(byte) mSending.mType});
        deliver(frame(40, 2, body.toByteArray()));
    }

    private void onParamsResponse(Map<Integer, byte[]> items) {
        if (mSending == null) {
            return;
        }
        if (toInt(items.get(0x7F)) != OK) {
            // The watch cannot take the file (no space): the phone gives it up and goes on.
            finishSending(0);
            return;
        }
        mSending.mId = toInt(items.get(4));
    }

    private void onParamsReport(Map<Integer, byte[]> items) {
        int id = toInt(items.get(1));
        if (mSending == null || mSending.mId != id) {
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        putTlv(body, 0x7F, ByteBuffer.allocate(4).putInt(OK).array());
        putTlv(body, 1, new byte[] {(byte) id});
        deliver(frame(40, 4, body.toByteArray()));
    }

    private void onDataApply(Map<Integer, byte[]> items) {
        int id = toInt(items.get(1));
        if (mSending == null || mSending.mId != id) {
            return;
        }
        byte[] content = mSending.mContent;
        int offset = Math.min(toInt(items.get(2)), content.length);
        int end = Math.min(offset + toInt(items.get(3)), content.length);
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        chunk.write(40);
        chunk.write(6);
        chunk.write(id);
        chunk.write(0);
        chunk.write(ByteBuffer.allocate(4).putInt(offset).array(), 0, 4);
        chunk.write(content, offset, end - offset);
        deliver(chunk.toByteArray());
    }

    private void onTransferResult(Map<Integer, byte[]> items) {
        if (mSending != null && mSending.mId == toInt(items.get(1))) {
            finishSending(toInt(items.get(2)));
        }
    }

    private void finishSending(int result) {
        mResults.put(mSending.mName, result);
        mSending = null;
        dispatchNext();
    }

    private void deliver(byte[] frame) {
        IWearableServiceFrameDataListener listener = mListeners.get(frame[0] & 0xFF);
        if (listener == null) {
            Log.w(TAG, "no listener on the watch for service " + (frame[0] & 0xFF));
            return;
        }
        try {
            listener.onReceiveFrameData(frame);
        } catch (RemoteException | RuntimeException e) {
            Log.e(TAG, "watch failed on frame " + (frame[0] & 0xFF) + "." + (frame[1] & 0xFF), e);
        }
    }

    private static byte[] frame(int service, int command, byte[] body) {
        byte[] frame = new byte[body.length + 2];
        frame[0] = (byte) service;
        frame[1] = (byte) command;
        System.arraycopy(body, 0, frame, 2, body.length);
        return frame;
    }

    /** Tag byte, length in base 128 (most significant first, 0x80 on all but the last), value. */
    private static void putTlv(ByteArrayOutputStream out, int tag, byte[] value) {
        out.write(tag);
        int shift = 28;
        while (shift > 0 && (value.length >>> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(((value.length >>> shift) & 0x7F) | 0x80);
        }
        out.write(value.length & 0x7F);
        out.write(value, 0, value.length);
    }

    private static Map<Integer, byte[]> parseTlv(byte[] bytes, int from) {
        Map<Integer, byte[]> items = new HashMap<>();
        int pos = from;
        while (pos + 1 < bytes.length) {
            int tag = bytes[pos++] & 0xFF;
            int length = 0;
            int next;
            do {
                next = bytes[pos++] & 0xFF;
                length = (length << 7) | (next & 0x7F);
            } while ((next & 0x80) != 0 && pos < bytes.length);
            int end = Math.min(pos + length, bytes.length);
            items.put(tag, Arrays.copyOfRange(bytes, pos, end));
            pos = end;
        }
        return items;
    }

    private static int toInt(byte[] value) {
        int result = 0;
        if (value != null) {
            for (byte b : value) {
                result = (result << 8) | (b & 0xFF);
            }
        }
        return result;
    }

    private static final class PhoneFile {
        private final String mName;

        private final byte[] mContent;

        private final int mType;

        private int mId = -1;

        private PhoneFile(String name, byte[] content, int type) {
            mName = name;
            mContent = content;
            mType = type;
        }
    }
}
