/*
 * Background step of album scanning: decodes the code in the image file with CodeUtils.parseCode,
 * then posts the text to the UI thread through ScanAlbumResultTask.
 */
package com.garmetro.map.activity.qrcode;

import com.king.zxing.util.CodeUtils;

final class ScanAlbumTask implements Runnable {
    final QRCodeScanActivity activity;
    final String imagePath;

    ScanAlbumTask(QRCodeScanActivity activity, String imagePath) {
        this.activity = activity;
        this.imagePath = imagePath;
    }

    @Override
    public void run() {
        final String qrCode = CodeUtils.parseCode(this.imagePath);
        this.activity.runOnUiThread(new ScanAlbumResultTask(ScanAlbumTask.this, qrCode));
    }
}
