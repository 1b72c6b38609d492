/*
 * Carries the result of one download: its ID, its remote URI, whether it succeeded or failed, and,
 * for success only, the local file path. Events are built only through the two static factories,
 * since the constructor is private.
 */
package com.cylelix.quiz.core.events;

public class DownloadEvent {

    public enum DownloadEventType {
        FileDownloaded,
        FileDownloadDidFail;
    }

    private DownloadEventType eventType;
    private long downloadID;
    private String fileURI;
    private String localFileURI;

    private DownloadEvent(long downloadID, DownloadEventType eventType, String fileURI) {
        this.eventType = eventType;
        this.fileURI = fileURI;
        this.downloadID = downloadID;
    }

    public static DownloadEvent fileDownloadedEvent(long downloadID, String remoteFileURI, String filePath) {
        DownloadEvent event = new DownloadEvent(downloadID, DownloadEventType.FileDownloaded, remoteFileURI);
        // Only the success factory sets the local path; a failure event returns null from
        // getLocalFileURI.
        event.localFileURI = filePath;
        return event;
    }

    public static DownloadEvent fileDownloadDidFailEvent(long downloadID, String remoteFileURI) {
        return new DownloadEvent(downloadID, DownloadEventType.FileDownloadDidFail, remoteFileURI);
    }

    public DownloadEventType getEventType() {
        return eventType;
    }

    public String getFileURI() {
        return fileURI;
    }

    public String getLocalFileURI() {
        return localFileURI;
    }

    public long getDownloadID() {
        return downloadID;
    }
}
