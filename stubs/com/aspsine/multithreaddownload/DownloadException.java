// Stand-in for aspsine MultiThreadDownload (com.aspsine.multithreaddownload), which Maven Central does
// not serve: why a download failed.
package com.aspsine.multithreaddownload;

public class DownloadException extends Exception {
    public DownloadException(String message) {
        super(message);
    }

    public DownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
