// Stand-in for aspsine MultiThreadDownload (com.aspsine.multithreaddownload), which Maven Central does
// not serve: runs downloads over HTTP on a small thread pool, resuming a partial file with a
// Range request, and tells each task's CallBack on the main thread. Pause keeps the partial file,
// cancel and delete remove it.
package com.aspsine.multithreaddownload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager {
    private static DownloadManager instance;

    private final Map<String, Task> tasks = new HashMap<>();
    private final Map<String, DownloadInfo> infos = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService executor;

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public void init(Context context, DownloadConfiguration configuration) {
        int threads = configuration == null ? 3 : Math.max(1, configuration.getMaxThreadNum());
        executor = Executors.newFixedThreadPool(threads);
    }

    private synchronized ExecutorService executor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(3);
        }
        return executor;
    }

    public synchronized void download(DownloadRequest request, String tag, CallBack callBack) {
        if (!canDownload(tag)) {
            return;
        }
        DownloadInfo info = infos.get(tag);
        if (info == null) {
            info = new DownloadInfo();
            infos.put(tag, info);
        }
        Task task = new Task(request, tag, info, callBack);
        tasks.put(tag, task);
        post(callBack, new Runnable() {
            @Override
            public void run() {
                task.callBack.onStarted();
            }
        });
        executor().execute(task);
    }

    /** False while a download with this tag is running. */
    public synchronized boolean canDownload(String tag) {
        Task task = tasks.get(tag);
        return task == null || task.finished;
    }

    public synchronized DownloadInfo getDownloadInfo(String tag) {
        return infos.get(tag);
    }

    public synchronized void pause(String tag) {
        Task task = tasks.get(tag);
        if (task != null && !task.finished) {
            task.stop = Task.PAUSE;
        }
    }

    public synchronized void cancel(String tag) {
        Task task = tasks.get(tag);
        if (task != null && !task.finished) {
            task.stop = Task.CANCEL;
        } else if (task != null) {
            task.file().delete();
            infos.remove(tag);
        }
    }

    public synchronized void delete(String tag) {
        Task task = tasks.get(tag);
        if (task != null) {
            if (!task.finished) {
                task.stop = Task.CANCEL;
            } else {
                task.file().delete();
            }
            tasks.remove(tag);
        }
        infos.remove(tag);
    }

    public synchronized void pauseAll() {
        for (String tag : new ArrayList<>(tasks.keySet())) {
            pause(tag);
        }
    }

    public synchronized void cancelAll() {
        for (String tag : new ArrayList<>(tasks.keySet())) {
            cancel(tag);
        }
    }

    private void post(CallBack callBack, Runnable r) {
        if (callBack != null) {
            mainHandler.post(r);
        }
    }

    private synchronized void finish(Task task) {
        task.finished = true;
        if (task.stop == Task.CANCEL) {
            infos.remove(task.tag);
        }
    }

    private final class Task implements Runnable {
        static final int RUN = 0;
        static final int PAUSE = 1;
        static final int CANCEL = 2;

        final DownloadRequest request;
        final String tag;
        final DownloadInfo info;
        final CallBack callBack;
        volatile int stop = RUN;
        volatile boolean finished;

        Task(DownloadRequest request, String tag, DownloadInfo info, CallBack callBack) {
            this.request = request;
            this.tag = tag;
            this.info = info;
            this.callBack = callBack;
        }

        File file() {
            return new File(request.getFolder(), String.valueOf(request.getName()));
        }

        @Override
        public void run() {
            post(callBack, new Runnable() {
                @Override
                public void run() {
                    callBack.onConnecting();
                }
            });
            HttpURLConnection connection = null;
            try {
                File file = file();
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                long done = file.exists() ? file.length() : 0;
                boolean ended = false;
                connection = (HttpURLConnection) new URL(request.getUri()).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                if (done > 0) {
                    connection.setRequestProperty("Range", "bytes=" + done + "-");
                }
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new DownloadException("HTTP " + code);
                }
                final boolean ranged = code == HttpURLConnection.HTTP_PARTIAL;
                if (!ranged) {
                    done = 0;
                }
                long contentLength = connection.getContentLengthLong();
                final long total = contentLength < 0 ? -1 : done + contentLength;
                info.setLength(total);
                info.setFinished(done);
                post(callBack, new Runnable() {
                    @Override
                    public void run() {
                        callBack.onConnected(total, ranged);
                    }
                });
                try (InputStream in = connection.getInputStream();
                     FileOutputStream out = new FileOutputStream(file, ranged)) {
                    byte[] buffer = new byte[8192];
                    while (stop == RUN) {
                        int n = in.read(buffer);
                        if (n == -1) {
                            ended = true;
                            break;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        info.setFinished(done);
                        final long finishedNow = done;
                        final int percent = total > 0 ? (int) (finishedNow * 100 / total) : 0;
                        post(callBack, new Runnable() {
                            @Override
                            public void run() {
                                callBack.onProgress(finishedNow, total, percent);
                            }
                        });
                    }
                }
                // A file whose last byte is in is complete, even if a pause came in meanwhile.
                final int how = ended || (total > 0 && done >= total) ? RUN : stop;
                if (how == CANCEL) {
                    file.delete();
                }
                finish(this);
                post(callBack, new Runnable() {
                    @Override
                    public void run() {
                        if (how == PAUSE) {
                            callBack.onDownloadPaused();
                        } else if (how == CANCEL) {
                            callBack.onDownloadCanceled();
                        } else {
                            callBack.onCompleted();
                        }
                    }
                });
            } catch (Exception e) {
                finish(this);
                final DownloadException error = e instanceof DownloadException ? (DownloadException) e
                        : new DownloadException(String.valueOf(e.getMessage()), e);
                post(callBack, new Runnable() {
                    @Override
                    public void run() {
                        callBack.onFailed(error);
                    }
                });
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
