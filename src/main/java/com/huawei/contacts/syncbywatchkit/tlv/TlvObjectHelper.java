package com.huawei.contacts.syncbywatchkit.tlv;

import com.huawei.contacts.syncbywatchkit.tlv.protocol.FileDataApplyNotification;
import com.huawei.contacts.syncbywatchkit.tlv.protocol.FileDataApplyWatchRequest;
import com.huawei.contacts.syncbywatchkit.tlv.protocol.FileTransParamsWatchReport;
import com.huawei.contacts.syncbywatchkit.tlv.protocol.FileTransParamsWatchResponse;
import com.huawei.contacts.syncbywatchkit.tlv.protocol.FileTransResultWatchReport;

/**
 * Helper class for different tlv object
 *
 */
public class TlvObjectHelper {
    /**
     * This constant and the three below are the same in every report built by
     * getTransParamsReport.
     */
    private static final String FILE_PROTOCOL_VERSION = "AW1.0.0";

    /**
     * Passed as the app wait timeout of each report.
     */
    private static final int READ_TIMEOUT = 30;

    /**
     * Passed as the write interval of each report.
     */
    private static final int WRITE_INTERVAL_VALUE = 0;

    /**
     * Passed as the transfer encrypt status of each report.
     */
    private static final int TRANSFER_ENCRYPT_STATUS = 1;

    /**
     * Get the file transfer param response tlv
     *
     * @param fileName file name
     * @param fileType file type
     * @param fileId file id
     * @param errorCode error code
     * @return FileTransParamsWatchResponse object
     */
    public static FileTransParamsWatchResponse getTransParamsResponse(
            String fileName, byte fileType, byte fileId, int errorCode) {
        // The arguments go straight to the setters, and nothing is checked here.
        FileTransParamsWatchResponse response = new FileTransParamsWatchResponse();
        response.setFileName(fileName);
        response.setFileType(fileType);
        response.setFileId(fileId);
        response.setErrorCode(errorCode);
        return response;
    }

    /**
     * Get the file transfer param report tlv
     *
     * @param fileId file id
     * @param transferUnitSize transfer unit size
     * @param maxApplyDataSize max apply data size
     * @param receivedFileSize received file size
     * @return FileTransParamsWatchReport object
     */
    public static FileTransParamsWatchReport getTransParamsReport(
            byte fileId, int transferUnitSize, int maxApplyDataSize, int receivedFileSize) {
        // Only the file id and the three sizes vary, and the transfer bitmap is always reported as
        // disabled (0).
        FileTransParamsWatchReport report = new FileTransParamsWatchReport();
        report.setFileId(fileId);
        report.setFileProtocolVersion(FILE_PROTOCOL_VERSION);
        report.setAppWaitTimeout(READ_TIMEOUT);
        report.setTransferBitmapEnable(0);
        report.setTransferUnitSize(transferUnitSize);
        report.setMaxApplyDataSize(maxApplyDataSize);
        report.setInterval(WRITE_INTERVAL_VALUE);
        report.setReceivedFileSize(receivedFileSize);
        report.setTransferEncryptStatus(TRANSFER_ENCRYPT_STATUS);
        return report;
    }

    /**
     * Get the file data apply request tlv
     *
     * @param fileId contacts file id
     * @param applyOffset apply offset
     * @param applyLength apply file length
     * @param applyBitMap apply bit map
     * @return FileDataApplyWatchRequest object
     */
    public static FileDataApplyWatchRequest getFileDataRequest(
            byte fileId, int applyOffset, int applyLength, byte[] applyBitMap) {
        // The arguments go straight to the setters, with no range check on the offset or length.
        FileDataApplyWatchRequest request = new FileDataApplyWatchRequest();
        request.setFileId(fileId);
        request.setApplyOffset(applyOffset);
        request.setApplyFileLength(applyLength);
        request.setApplyFileBitmap(applyBitMap);
        return request;
    }

    /**
     * Get the file transfer result report object
     *
     * @param fileId file id
     * @param fileValidityResult file validate result
     * @return FileTransResultWatchReport object
     */
    public static FileTransResultWatchReport getFileTransReceivedReport(
            byte fileId, byte fileValidityResult) {
        // The report carries only the file id and the validity result.
        FileTransResultWatchReport report = new FileTransResultWatchReport();
        report.setFileId(fileId);
        report.setFileValidityResult(fileValidityResult);
        return report;
    }

    /**
     * Get the contacts sync notification
     *
     * @param syncContacts sync contacts flag
     * @return FileDataApplyNotification object
     */
    public static FileDataApplyNotification getDataApplyNotification(byte syncContacts) {
        // The notification carries only the sync contacts flag.
        FileDataApplyNotification notification = new FileDataApplyNotification();
        notification.setSyncContacts(syncContacts);
        return notification;
    }
}
