/*
 * Downloads a URL-built request straight into destDir/fileName. The synchronous invoke and the
 * asynchronous invokeAsyn both write through saveResponseToFile and yield the file's absolute
 * path. The asynchronous path rejects any status other than 200 and reports cancel, failure or
 * success through the shared client manager. During the copy it posts a progress fraction to the
 * callback on the main-thread Handler after every read.
 */
package com.garmetro.map.thirdPart.okhttp.request;

import com.garmetro.map.thirdPart.okhttp.OkHttpClientManager;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.thirdPart.okhttp.exception.CustomNetworkException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class FileDownloadRequest extends UrlRequest {

    private String destDir;
    private String fileName;

    public FileDownloadRequest(String url, Object tag,
                                  Map<String, String> params, Map<String, String> headers,
                                  String fileName, String destDir) {

        super(url, tag, params, headers);

        this.fileName = fileName;
        this.destDir = destDir;
    }

    @Override
    public <T> T invoke(Class<T> clazz) throws IOException {

        Response response = client.newCall(request).execute();
        // clazz is not consulted: the result is the path String, no status is checked, and no
        // progress is posted because the callback is null.
        return (T) saveResponseToFile(response, null);
    }

    @Override
    public final void invokeAsyn(final ResultCallback callback) {
        prepareRequest(callback);

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {

                // Cancellation also surfaces as a failure; isCanceled sends it to onCancel instead
                // of onError.
                if (call.isCanceled())
                    clientManager.sendCancelResultCallback(request, e, callback);
                else
                    clientManager.sendFailResultCallback(request, e, callback);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                try {
                    // Only 200 counts as success, so for example 206 or 204 fails with
                    // FailedStatusException; the body is closed first to free the connection.
                    if (response.code() != 200) {
                        response.body().close();
                        clientManager.sendFailResultCallback(response.request(), new CustomNetworkException.FailedStatusException(response.code()), callback);
                        return;
                    }
                    // This runs on OkHttp's background thread; the success value handed to the
                    // callback is the absolute file path.
                    String filepath = saveResponseToFile(response, callback);
                    clientManager.sendSuccessResultCallback(filepath, callback);
                } catch (IOException e) {
                    e.printStackTrace();
                    OkHttpClientManager.getInstance().sendFailResultCallback(response.request(), e, callback);
                }
            }
        });
    }

    String saveResponseToFile(Response response, final ResultCallback callback) throws IOException {

        byte[] buffer = new byte[2048];
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;

        try {

            inputStream = response.body().byteStream();


            // contentLength is -1 when the server sends no length, which makes every progress
            // fraction negative.
            final long totalLen = response.body().contentLength();
            long currentLen = 0;

            File fileDir = new File(destDir);
            // The result of mkdirs is not checked; if the directory is still missing,
            // FileOutputStream throws FileNotFoundException, an IOException.
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }

            File file = new File(fileDir, fileName);
            // An existing file with the same name is overwritten.
            fileOutputStream = new FileOutputStream(file);

            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                currentLen += len;
                fileOutputStream.write(buffer, 0, len);

                // Progress Runnables and the later success post share one main-thread Handler and
                // run in posting order. With totalLen 10000, the first 2048-byte read reports
                // 0.2048, and all progress arrives before onResponse.
                final long finalCurrentLen = currentLen;

                if (callback != null) {
                    clientManager.getDelivery().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.inProgress(finalCurrentLen * 1.0f / totalLen);
                        }
                    });
                }
            }
            fileOutputStream.flush();

            return file.getAbsolutePath();

        } finally {
            // Both streams are closed on success and on failure, and errors from closing are
            // dropped.
            try {
                if (inputStream != null) inputStream.close();
                if (fileOutputStream != null) fileOutputStream.close();
            } catch (IOException e) {
            }
        }
    }
}
