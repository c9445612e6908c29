/*
 * Uploads a post draft as a chain of asynchronous stages. First, each asset image is decoded and
 * downscaled with Fresco and re-encoded as JPEG. Once every asset has bytes, a prepare request
 * returns post and asset ids, object paths and OSS endpoints. Every asset is then put to OSS with
 * a server callback, and when all puts succeed a commit request is sent. Results arriving on
 * background threads are posted to a main-looper Handler, so progress, isStop, assetBytes and
 * tasks are only changed on that one thread. Each stage first checks isStop, so after the first
 * success, failure or 60-second timeout nothing more reaches the listener.
 */
package com.garmetro.map.network.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.entity.posts.DraftAssetEntity;
import com.garmetro.map.entity.posts.PostDraftEntity;
import com.garmetro.map.manager.OssClientManager;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.manager.config.PostDraftManager;
import com.garmetro.map.network.BaseRequest;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeoutException;

import okhttp3.Request;

/**
 * 帖子上传任务: 压缩图片, 预备请求, 上传图片到 OSS, 通知服务器上传完成
 */
public final class PostUploadTask
{
    /**
     * 压缩后的图片高度
     */
    private static final int MAX_EDGE_PX = 960;

    /**
     * 上传超时时间, 60秒
     */
    private static final long TIMEOUT_MS = 1000 * 60;

    /**
     * Sent as the OSS callbackBody. After a successful put, OSS fills the ${...} placeholders with
     * its own variables (bucket, object, etag, size, mimeType, imageInfo.*) and with the x: custom
     * variables from buildCallbackVars, then posts this form body to the callback URL.
     */
    private static final String CALLBACK_BODY = "asset_id=${x:asset_id}&post_id=${x:post_id}" +
            "&bucket=${bucket}&object=${object}&etag=${etag}&size=${size}&mimeType=${mimeType}" +
            "&imageInfo.height=${imageInfo.height}&imageInfo.width=${imageInfo.width}" +
            "&imageInfo.format=${imageInfo.format}";

    public static final String TAG = PostUploadTask.class.getSimpleName();

    /**
     * Every method is called on the main thread through handler. Success or failure is delivered
     * at most once per run, and progress is not reported once the task has stopped.
     */
    public interface UploadListener
    {
        /**
         * 信息流发送成功
         *
         * @param result Post上传结果
         */
        void onPostUploadSuccess(final CKHTTPJsonResponse result);

        /**
         * 信息流发送失败
         */
        void onPostUploadFailure(Exception client);

        /**
         * 进度变化
         *
         * @param newProgress 新进度 [0-100]
         */
        void onPostUploadProgressChange(int newProgress);
    }

    /**
     * 需要上传的数据及状态信息
     */
    final PostDraftEntity postDraft;

    /**
     * Cleared by release after the final callback, so reportProgress checks it for null. onSuccess
     * and onFailure rely on isStop instead.
     */
    UploadListener listener;

    /**
     * Bound to the main looper. Every SDK and network callback re-posts its work here, which
     * serializes all state changes without locks.
     */
    Handler handler;

    /**
     * 当前任务是否运行结束
     */
    boolean isStop = false;

    /**
     * 当前任务上传进度[0-100]
     */
    int progress = 0;

    /**
     * Holds the timeout runnable, not a worker. It is kept so that release can remove it from
     * handler once the task ends first.
     */
    Runnable executor;

    /**
     * 已经压缩完毕的 asset 数据
     */
    HashMap<String, byte[]> assetBytes;

    /**
     * Holds in-flight OSS puts keyed by their request. Entries are removed when a put finishes, so
     * cancelAll only cancels puts still running.
     */
    HashMap<PutObjectRequest, OSSAsyncTask> tasks;

    /**
     * 构造 PostUpload 对象
     *
     * @param draft  上传的数据
     * @param listen 上传监听者
     */
    public PostUploadTask(final PostDraftEntity draft, final UploadListener listen)
    {
        postDraft = draft;
        listener = listen;
        // Both maps are sized to the asset count, which is also the completion count checked in
        // CompressDone.
        tasks = new HashMap<>(postDraft.assets.size());
        assetBytes = new HashMap<>(postDraft.assets.size());
        // Uses the main looper explicitly, so the task can be constructed on any thread.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * 开始上传任务
     */
    public final void startUpload()
    {
        progress = 0;
        // Reports 0 before any work starts. This runs before the timeout is armed.
        reportProgress(progress);

        // On timeout the failure is reported first, which sets isStop, and only then is
        // outstanding work cancelled. Any late callbacks from the cancelled work are therefore
        // ignored.
        executor = new Runnable()
        {
            @Override
            public void run()
            {
                new StringBuilder("Timeout: ").append(threadTag());
                onFailure(new TimeoutException("Post upload time out " + TIMEOUT_MS + " ms"));
                cancelAll();
            }
        };

        // Drops every pending runnable on this handler, including a timeout or queued results from
        // an earlier start. This keeps a restart from being failed or fed by stale callbacks.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(executor, TIMEOUT_MS);

        // With an empty asset list no decode starts and no CompressDone ever runs, so the only
        // outcome is the timeout failure after 60 seconds.
        compressAssets();
    }

    /**
     * 压缩所有需要发送的 asset 图片数据
     */
    private void compressAssets()
    {
        // Cleared so the completion count in CompressDone starts from zero on each start.
        assetBytes.clear();
        for (DraftAssetEntity entity : postDraft.assets)
        {
            // Each asset gets its own AssetTask, and the decodes run concurrently, so their
            // results arrive in no fixed order.
            new AssetTask().decodeAsset(entity);
        }
    }

    /**
     * 发布任务状态改变, 监医下上传进度
     *
     * @param newProgress 新进度[0-100]
     */
    void reportProgress(int newProgress)
    {
        new StringBuilder("onProgressChanged: ").append(newProgress).append(" isTaskFinished: ").append(isStop);

        // In the commit path, 100 is reported before onSuccess sets isStop, so the final value
        // still reaches the listener.
        if (listener != null && !isStop)
        {
            listener.onPostUploadProgressChange(newProgress);
        }
    }

    /**
     * 当前任务失败 (如果任务已经停止, 则忽略)
     *
     * @param exception 失败的异常原因
     */
    private void onFailure(Exception exception)
    {
        new StringBuilder("onTaskFailure: ").append(exception);

        // Only the first terminal outcome counts. For example, a late OSS failure after a timeout
        // is dropped here.
        if (isStop)
        {
            return;
        }

        // isStop is set before the listener is called, so any stage or callback triggered
        // afterwards returns early.
        isStop = true;
        listener.onPostUploadFailure(exception);
        // Cancels the pending timeout and detaches the listener. It does not cancel running work;
        // the failure paths call cancelAll for that.
        release();
    }

    /**
     * 当前任务成功 (如果任务已经停止, 则忽略)
     *
     * @param result 上传成功的数据
     */
    private void onSuccess(CKHTTPJsonResponse result)
    {
        new StringBuilder("onTaskSuccess: ").append(result);

        if (isStop)
        {
            return;
        }

        // Runs before isStop is set and before the listener is told, so the analytics event is
        // recorded even if the listener throws.
        reportUploadEvent();
        isStop = true;
        listener.onPostUploadSuccess(result);

        release();

        Analytics.onEvent("funnel_post_upload_success");
    }

    /**
     * Takes its attributes from PostDraftManager's current draft and the account info, not from
     * this task's fields.
     */
    static void reportUploadEvent()
    {
        HashMap<String, String> attributes = new HashMap<>(7);
        PostDraftEntity draft = PostDraftManager.getInstance().getPostDraft();

        attributes.put("sex", AccountManager.getInstance().getAccountInfo().getSexName());
        attributes.put("img_count", String.valueOf(draft.assets.size()));

        /**
         * 绑定了 POI 的图片数量
         */
        int poiCount = 0;
        int imageHasLocation = 0;
        // Both counters stay 0 unless the draft reports that its assets carry a location.
        if (draft.hasAssetsLocation())
        {
            for (final DraftAssetEntity asset : draft.assets)
            {
                if (asset.hasBoundPoi())
                {
                    poiCount += 1;
                }
                if (asset.latLng != null)
                {
                    imageHasLocation += 1;
                }
            }
        }
        attributes.put("poi_count", String.valueOf(poiCount));
        attributes.put("img_loc_count", String.valueOf(imageHasLocation));

        /**
         * 描述字符数量
         */
        attributes.put("desc_char_count", String.valueOf((draft.desc.length() / 125 + 1) * 125));

        /**
         * 绑定话题数量
         */
        final int topicCount = draft.hasBoundTopics() ? draft.topics.size() : 0;
        attributes.put("topic_count", String.valueOf(topicCount));

        /**
         * 是否绑定位置 [y,n]
         */
        attributes.put("post_bind_loc", draft.hasPostLocation() ? "y" : "n");

        // desc_char_count is the description length rounded up to the next multiple of 125,
        // strictly above the length. For example, 0 gives 125, 124 gives 125, 125 gives 250 and
        // 300 gives 375.
        Analytics.onEvent("post_uploaded", attributes);
    }

    /**
     * 准备发送数据请求(如果任务已经停止, 则忽略)
     */
    private void requestPrepare()
    {
        new StringBuilder("postPrepare: ").append(isStop);
        if (isStop)
        {
            return;
        }

        // Built after compression, so each asset's size, width and height describe the compressed
        // JPEG, not the source file.
        final JSONObject parameter = buildPostJson();
        BaseRequest.post(this, AppConstants.POST_PREPARE_URL, parameter, new PrepareCallback(postDraft.create_ts));
    }

    /**
     * 上传所有图片到阿里云(如果任务已经停止, 则忽略)
     */
    private void uploadToOss()
    {
        if (isStop)
        {
            return;
        }
        final List<DraftAssetEntity> assets = postDraft.assets;
        // Only the first endpoint is used. It comes from applyPrepareResponse, and get(0) throws
        // if the prepare response listed none.
        final PostDraftEntity.OssEndpoint endpoint = postDraft.ossEndpoints.get(0);
        final OSSClient client = OssClientManager.getInstance().getOSSClientForPost(endpoint.endpoint);

        /**
         * 计算所有图片的总大小
         */
        long totalSize = 0;
        // Sums the compressed sizes that ProgressCallback uses as the denominator. An asset
        // without bytes counts as 0.
        for (final DraftAssetEntity asset : assets)
        {
            final byte[] data = assetBytes.get(asset.asset_local_path);
            totalSize += (data == null ? 0 : data.length);
        }
        // A one-element array lets every ProgressCallback share and update one running total. It
        // is only written on the main thread.
        final long[] uploadedSize = {0};

        // Shared by all UploadCallbacks and keyed by asset_id. If two assets share an id the set
        // never reaches the asset count, so the commit is never sent and the timeout fires.
        final HashSet<String> uploadedAssetIds = new HashSet<>();

        for (final DraftAssetEntity asset : assets)
        {
            final byte[] bytes = assetBytes.get(asset.asset_local_path);
            // The object key is the full_path returned by prepare, and the commit request later
            // sends the same key.
            final PutObjectRequest request = new PutObjectRequest(endpoint.bucket, asset.full_path,
                    bytes);

            /**
             * 编码后的数据无用需要清除掉, 减少内存占用
             */
            assetBytes.remove(asset.asset_local_path);

            HashMap<String, String> callbackParam = buildCallbackParams();
            request.setCallbackParam(callbackParam);

            HashMap<String, String> callbackVars = buildCallbackVars(asset.asset_id, postDraft.post_id);
            request.setCallbackVars(callbackVars);

            request.setProgressCallback(new ProgressCallback(uploadedSize, totalSize));
            // Returns at once; completion and progress are reported on SDK threads, which is why
            // each callback re-posts to handler.
            OSSAsyncTask<PutObjectResult> task = client.asyncPutObject(request, new UploadCallback
                    (uploadedAssetIds, asset, assets));
            // Recorded so that cancelAll can abort this put if another stage fails or the timeout
            // fires.
            tasks.put(request, task);
        }
    }

    /**
     * 通知服务器已经上传
     */
    private void notifyUploaded()
    {
        if (isStop)
        {
            return;
        }

        // Lists every asset with the bucket and path it was uploaded to, from the same first
        // endpoint used in uploadToOss.
        final JSONObject parameter = buildCommitJson();
        CommitCallback callback = new CommitCallback();
        BaseRequest.post(this, AppConstants.POST_UPLOADED_URL, parameter, callback);
    }

    /**
     * 释放当前任务资源
     */
    void release()
    {
        if (executor != null)
        {
            // Stops the timeout from firing after the task has already ended.
            handler.removeCallbacks(executor);
            executor = null;
        }
        listener = null;
    }

    /**
     * 取消全部任务
     */
    private void cancelAll()
    {
        if (tasks != null)
        {
            // Only puts still in the map are cancelled, since finished or failed ones were removed
            // by their runnables.
            for (OSSAsyncTask task : tasks.values())
            {
                task.cancel();
            }
        }

        BaseRequest.cancelRequests(this);
    }

    /**
     * Built fresh for each request. callbackUrl is where OSS posts the filled-in CALLBACK_BODY
     * after a successful put.
     */
    private static HashMap<String, String> buildCallbackParams()
    {
        HashMap<String, String> callbackParam = new HashMap<>(4);
        // 回调地址
        callbackParam.put("callbackUrl", AppConstants.POST_OSS_CALLBACK_URL);
        // 回调内容
        callbackParam.put("callbackBody", CALLBACK_BODY);
        return callbackParam;
    }

    /**
     * OSS only accepts custom callback variables whose names start with x:, and these names match
     * the ${x:...} placeholders in CALLBACK_BODY.
     */
    private static HashMap<String, String> buildCallbackVars(final String assetId, final String
            postId)
    {
        HashMap<String, String> callbackVars = new HashMap<>(2);
        // 用户自定义参数, 以 x: 开头
        callbackVars.put("x:asset_id", assetId);
        callbackVars.put("x:post_id", postId);
        return callbackVars;
    }

    /**
     * Produces {"post": {..., "assets": [...], "topics": [...]}}. Assets are listed in
     * postDraft.assets order, which applyPrepareResponse depends on to map the returned ids back
     * by position.
     */
    JSONObject buildPostJson()
    {
        JSONObject parameter = new JSONObject();
        JSONArray assetsJson = new JSONArray();
        for (DraftAssetEntity asset : postDraft.assets)
        {
            JSONObject assetJson = new JSONObject();
            assetJson.put("type", asset.type);
            // Optional location fields are left out rather than sent as null. loc is included
            // whenever latLng is set.
            if (asset.bind_loc != null)
            {
                assetJson.put("bind_loc", JSON.toJSON(asset.bind_loc));
            }
            if (asset.latLng != null)
            {
                assetJson.put("loc", asset.loc);
            }
            assetJson.put("size", asset.size);
            assetJson.put("width", asset.width);
            assetJson.put("height", asset.height);
            assetsJson.add(assetJson);
        }
        JSONObject postJson = new JSONObject();

        // Sends an empty string when no post id has been assigned yet, for example on a first
        // attempt.
        postJson.put("post_id", TextUtils.isEmpty(postDraft.post_id) ? "" : postDraft.post_id);
        postJson.put("desc", postDraft.desc);
        postJson.put("create_ts", postDraft.create_ts);
        postJson.put("ck_id", postDraft.ck_id);
        postJson.put("device_id", postDraft.device_id);
        postJson.put("upload_loc", postDraft.upload_loc);

        if (postDraft.bind_loc != null)
        {
            postJson.put("bind_loc", JSON.toJSON(postDraft.bind_loc));
        }

        // A null topic list becomes an empty array. The cast relies on fastjson turning a
        // collection into a JSONArray.
        final JSONArray topics = postDraft.topics == null ? new JSONArray() : (JSONArray) JSON
                .toJSON(postDraft.topics);

        postJson.put("assets", assetsJson);
        postJson.put("topics", topics);

        parameter.put("post", postJson);
        return parameter;
    }

    /**
     * Produces {"post": {"post_id", "assets": [{"asset_id", "bucket", "full_path"}]}}.
     */
    private JSONObject buildCommitJson()
    {
        // postDraft is final and assigned in the constructor, so this is only null if a null draft
        // was passed in.
        if (postDraft == null)
        {
            return null;
        }
        List<DraftAssetEntity> assets = postDraft.assets;
        final String bucket = postDraft.ossEndpoints.get(0).bucket;
        JSONArray assetsJson = new JSONArray();
        for (final DraftAssetEntity asset : assets)
        {
            JSONObject assetJson = new JSONObject();
            assetJson.put("asset_id", asset.asset_id);
            assetJson.put("bucket", bucket);
            assetJson.put("full_path", asset.full_path);
            assetsJson.add(assetJson);
        }
        JSONObject postJson = new JSONObject();
        postJson.put("post_id", postDraft.post_id);
        postJson.put("assets", assetsJson);

        JSONObject parameter = new JSONObject();
        parameter.put("post", postJson);

        return parameter;
    }

    private static String threadTag()
    {
        return " [T: " + Thread.currentThread().getId() + "] ";
    }

    /**
     * Starts an asynchronous Fresco decode for a single asset and hands the result to
     * onAssetCompressed.
     */
    final class AssetTask
    {
        DraftAssetEntity asset;

        final void decodeAsset(DraftAssetEntity _asset)
        {
            asset = _asset;

            // 压缩, 裁剪图片
            int w = asset.width;
            int h = asset.height;
            final int cropHeight = MAX_EDGE_PX;
            // Keeps the aspect ratio at a height of 960. For example, 4000x3000 gives 1.333 * 960
            // = 1280, so the target is 1280x960. A zero dimension falls back to 960x960. Fresco
            // treats these as a downsampling target, which is why the real size is read back from
            // the bitmap.
            final int cropWidth = (w == 0 || h == 0) ? MAX_EDGE_PX : (int) (1.0 * w / h *
                    MAX_EDGE_PX);
            final Uri uri = Uri.parse("file://" + asset.asset_local_path);
            final ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setResizeOptions(new ResizeOptions(cropWidth, cropHeight)).build();
            final Context context = CKMapApplication.getContext();
            final DataSource<CloseableReference<CloseableImage>> dataSource = Fresco
                    .getImagePipeline().fetchDecodedImage(request, context);
            // CallerThreadExecutor runs the subscriber on whatever thread delivers the result, so
            // DecodeSubscriber runs off the main thread and must not touch shared state directly.
            dataSource.subscribe(new DecodeSubscriber(asset), CallerThreadExecutor.getInstance());
        }

        final class DecodeSubscriber extends BaseBitmapDataSubscriber
        {
            final DraftAssetEntity asset;

            DecodeSubscriber(DraftAssetEntity _asset)
            {
                asset = _asset;
            }

            @Override
            public final void onNewResultImpl(Bitmap bitmap)
            {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Re-encodes at JPEG quality 100. The result can be larger than the source file,
                // so the size is measured afterwards.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                byte[] bytes = stream.toByteArray();
                // Overwrites the asset's dimensions and byte size with those of the compressed
                // image. buildPostJson then sends these values.
                asset.width = bitmap.getWidth();
                asset.height = bitmap.getHeight();
                asset.size = bytes.length;

                onAssetCompressed(asset, bytes);
            }

            @Override
            public final void onFailureImpl(DataSource<CloseableReference<CloseableImage>>
                                                    closeableReferenceDataSource)
            {
                // A decode failure is passed on as null bytes, which makes CompressDone fail the
                // whole task.
                onAssetCompressed(asset, null);
            }
        }
    }

    private void onAssetCompressed(DraftAssetEntity asset, byte[] bytes)
    {
        // Moves the result onto the main thread, where assetBytes and progress are changed.
        handler.post(new CompressDone(bytes, asset));
    }

    final class CompressDone implements Runnable
    {
        final byte[] compressedBytes;
        final DraftAssetEntity asset;

        CompressDone(byte[] bytes, DraftAssetEntity _asset)
        {
            compressedBytes = bytes;
            asset = _asset;
        }

        @Override
        public final void run()
        {
            if (isStop)
            {
                return;
            }

            if (compressedBytes == null)
            {
                onFailure(new Exception("Failed to compress asset."));
            }
            else
            {
                // 压缩图片占上传进度的 2%
                ++progress;
                // Each compressed asset adds 2 to progress. For example, 9 assets reach 18 before
                // the prepare request.
                ++progress;
                reportProgress(progress);

                // Keyed by local path. Two assets with the same path share one entry, so the count
                // below never reaches the asset total and the task waits for the timeout.
                assetBytes.put(asset.asset_local_path, compressedBytes);
                // Whichever asset finishes last triggers the prepare request, and it does so only
                // once.
                if (assetBytes.size() == postDraft.assets.size())
                {
                    requestPrepare();
                }
            }
        }
    }

    final class PrepareCallback extends ResultCallback<CKHTTPJsonResponse>
    {
        PrepareCallback(Object tag)
        {
            super(tag);
        }

        @Override
        public final void onError(Request request, final Exception e)
        {
            // okhttp callbacks arrive on a network thread, so both outcomes are re-posted to
            // handler.
            handler.post(new ErrorRunnable(e));
        }

        @Override
        public final void onResponse(CKHTTPJsonResponse response)
        {
            handler.post(new SuccessRunnable(response));
        }

        final class SuccessRunnable implements Runnable
        {
            final CKHTTPJsonResponse response;

            SuccessRunnable(CKHTTPJsonResponse _data)
            {
                response = _data;
            }

            @Override
            public final void run()
            {
                if (response.isRespOK())
                {
                    // 获取post和asset的预备id完成, 占上传进度的 10%
                    progress += 10;
                    reportProgress(progress);

                    // 应用数据到PostDraftEntity
                    applyPrepareResponse(response.data);

                    // 上传图片到OSS
                    uploadToOss();
                }
                else
                {
                    // A non-OK response fails the task with the server's message, then aborts any
                    // outstanding work.
                    onFailure(new Exception(response.msg));
                    cancelAll();
                }
            }
        }

        final class ErrorRunnable implements Runnable
        {
            final Exception exception;

            ErrorRunnable(Exception e)
            {
                exception = e;
            }

            @Override
            public final void run()
            {
                CKUtil.logExceptionStacktrace("ResultCallback", exception);

                onFailure(exception);
                cancelAll();
            }
        }
    }

    private void applyPrepareResponse(final JSONObject data)
    {
        // Expects {"post": {"post_id", "assets": [{"asset_id", "full_path"}]}, "endpoints":
        // [{"endpoint", "bucket"}]}.
        JSONObject postId = data.getJSONObject("post");
        postDraft.post_id = postId.getString("post_id");

        JSONArray ids = postId.getJSONArray("assets");
        List<DraftAssetEntity> assets = postDraft.assets;
        // Ids are matched to assets by position. Returning more entries than assets makes get(i)
        // throw, and returning fewer leaves the remaining assets with their old ids.
        for (int i = 0; i < ids.size(); i++)
        {
            JSONObject id = ids.getJSONObject(i);
            DraftAssetEntity asset = assets.get(i);
            asset.asset_id = id.getString("asset_id");
            asset.full_path = id.getString("full_path");
        }

        JSONArray eps = data.getJSONArray("endpoints");
        List<PostDraftEntity.OssEndpoint> endpoints = new ArrayList<>(eps.size());
        // The double cast is needed because fastjson's JSONArray is a List of Object. The elements
        // are JSONObject when parsed from JSON objects.
        for (JSONObject point : (Iterable<JSONObject>) (Iterable) eps)
        {
            endpoints.add(new PostDraftEntity.OssEndpoint(point.getString("endpoint"), point
                    .getString("bucket")));
        }
        // Replaces any earlier endpoints. uploadToOss reads index 0 of this list.
        postDraft.ossEndpoints = endpoints;
    }

    final class ProgressCallback implements OSSProgressCallback<PutObjectRequest>
    {
        final long[] uploadedBytes;

        final long totalBytes;

        ProgressCallback(long[] uploadedBytes, long totalBytes)
        {
            this.uploadedBytes = uploadedBytes;
            this.totalBytes = totalBytes;
        }

        @Override
        public final void onProgress(PutObjectRequest request, long currentSize, long totalSize)
        {
            // Only the final callback of each put is used, where currentSize equals totalSize, so
            // progress moves once per finished image.
            if (currentSize == totalSize)
            {
                // Here totalSize is that single request's size, not the shared total held in
                // totalBytes.
                handler.post(new ProgressRunnable(totalSize));
            }
        }

        final class ProgressRunnable implements Runnable
        {
            final long delta;

            ProgressRunnable(long size)
            {
                delta = size;
            }

            @Override
            public final void run()
            {
                uploadedBytes[0] += delta;
                // Closes part of the remaining gap to 90 using the cumulative uploaded fraction.
                // With progress 14 and images of 100 and 200 bytes (300 total), the first adds
                // (90-14)*100/300 = 25, giving 39. The second adds (90-39)*300/300 = 51, giving
                // 90.
                progress += (int) ((90 - progress) * uploadedBytes[0] * 1.0 / totalBytes);
                reportProgress(progress);
            }
        }
    }

    final class UploadCallback implements OSSCompletedCallback<PutObjectRequest,
            PutObjectResult>
    {
        /**
         * Raw types hold the shared id set and the full asset list that every callback compares
         * against.
         */
        final HashSet uploadedAssetIds;
        final DraftAssetEntity asset;
        final List assets;

        UploadCallback(HashSet ids, DraftAssetEntity _asset, List _assets)
        {
            uploadedAssetIds = ids;
            asset = _asset;
            assets = _assets;
        }

        @Override
        public final void onSuccess(PutObjectRequest request, PutObjectResult result)
        {
            // OSS completion callbacks arrive on SDK threads, so both outcomes are re-posted to
            // handler.
            handler.post(new SuccessRunnable(request));
        }

        @Override
        public final void onFailure(PutObjectRequest request, final ClientException
                clientException, final ServiceException serviceException)
        {
            handler.post(new FailureRunnable(clientException, serviceException, request));
        }

        final class SuccessRunnable implements Runnable
        {
            final PutObjectRequest request;

            SuccessRunnable(PutObjectRequest _request)
            {
                request = _request;
            }

            @Override
            public final void run()
            {
                // Records this asset as uploaded and forgets its task, so cancelAll skips it.
                uploadedAssetIds.add(asset.asset_id);
                tasks.remove(request);

                // The last successful put sets progress to exactly 90, whatever ProgressRunnable
                // computed, then starts the commit. notifyUploaded does nothing if the task has
                // already stopped.
                if (uploadedAssetIds.size() == assets.size())
                {
                    progress = 90;
                    reportProgress(progress);
                    notifyUploaded();
                }
            }
        }

        final class FailureRunnable implements Runnable
        {
            final ClientException clientException;
            final ServiceException serviceException;
            final PutObjectRequest request;

            FailureRunnable(ClientException cle, ServiceException sle, PutObjectRequest _request)
            {
                clientException = cle;
                serviceException = sle;
                request = _request;
            }

            @Override
            public final void run()
            {
                new StringBuilder("Upload asset failure, Client Exception: ").append(clientException)
                        .append(" ServiceException: ").append(serviceException);
                // 移除这个上传失败的任务
                tasks.remove(request);

                // 传递失败异常给上层
                Exception exception = clientException != null ? clientException :
                        (serviceException != null ? serviceException : new Exception("Failed to" +
                                " upload to oss."));
                // The outer class is named explicitly because this callback's own
                // onFailure(PutObjectRequest, ...) would otherwise shadow it. A client exception
                // takes precedence over a service exception, and a generic one is used if both are
                // null.
                PostUploadTask.this.onFailure(exception);
                // One failed put aborts all the other puts still in flight.
                cancelAll();
            }
        }
    }

    final class CommitCallback extends ResultCallback<CKHTTPJsonResponse>
    {

        CommitCallback()
        {
            super();
        }

        @Override
        public final void onError(Request request, final Exception e)
        {
            handler.post(new ErrorRunnable(e));
        }

        @Override
        public final void onResponse(CKHTTPJsonResponse result)
        {
            // The commit response arrives on a network thread and is handled on the main thread.
            handler.post(new ResponseRunnable(result));
        }

        final class ResponseRunnable implements Runnable
        {
            final CKHTTPJsonResponse result;

            ResponseRunnable(CKHTTPJsonResponse _result)
            {
                result = _result;
            }

            @Override
            public final void run()
            {
                new StringBuilder("postUploaded  onResponse isRespOK:").append(result.isRespOK());
                // An OK response sets 100 and reports it before onSuccess, so the final value
                // passes the isStop check in reportProgress.
                if (result.isRespOK())
                {
                    // 通知服务器上传完毕, 占总进度的 10%
                    progress = 100;
                    reportProgress(progress);

                    onSuccess(result);
                }
                else
                {
                    // 返回服务器的错误,
                    onFailure(new Exception(result.msg));
                }
            }
        }

        final class ErrorRunnable implements Runnable
        {
            final Exception exception;

            ErrorRunnable(Exception e)
            {
                exception = e;
            }

            @Override
            public final void run()
            {
                // The stack trace is logged before the task fails with the original exception.
                CKUtil.logExceptionStacktrace("ResultCallback", exception);
                onFailure(exception);
            }
        }
    }

}
