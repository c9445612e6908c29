/*
 * Main-thread step of album scanning: hands the decoded text to onScanResult tagged "album"; empty
 * text there shows the empty-result dialog.
 */
package com.garmetro.map.activity.qrcode;

final class ScanAlbumResultTask implements Runnable {
    final ScanAlbumTask scanAlbumTask;
    final String code;

    ScanAlbumResultTask(ScanAlbumTask scanAlbumTask, String code) {
        this.scanAlbumTask = scanAlbumTask;
        this.code = code;
    }

    @Override
    public void run() {
        scanAlbumTask.activity.onScanResult(this.code, "album");
    }
}
