// Stand-in for aspsine MultiThreadDownload (com.aspsine.multithreaddownload), which Maven Central does
// not serve: what is known of a download: bytes done and its length.
package com.aspsine.multithreaddownload;

public class DownloadInfo {
    private volatile long finished;
    private volatile long length;

    public long getFinished() {
        return finished;
    }

    public void setFinished(long finished) {
        this.finished = finished;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }
}
