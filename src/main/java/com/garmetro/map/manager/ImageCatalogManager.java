/*
 * Tracks paging and scroll state for each image catalog and fetches feed pages for whichever
 * catalog is current. A static map holds one ImageCatalogPageStatusEntity per catalog id, and
 * currentPageStatus is the map entry for currentCatalogId; setCurrentCatalogId sets both together.
 * A current catalog must exist, set through setCurrentCatalogId or getCurrentCatalogId, before
 * refreshPageAndOffset or refreshScrollY run, because they dereference currentPageStatus directly.
 * requestSurfImages delegates to ImagesManager. Its callback ignores replies that arrive after the
 * current catalog has changed; otherwise it replaces or appends page data and then notifies the
 * listener.
 */
package com.garmetro.map.manager;

import android.text.TextUtils;

import com.garmetro.map.entity.images.ImageCatalogEntity;
import com.garmetro.map.entity.images.ImageCatalogPageStatusEntity;
import com.garmetro.map.entity.images.ImagesResultEntity;
import com.garmetro.map.manager.ImagesManager.ImagesRequestListener;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Request;

public final class ImageCatalogManager {

    private static ImageCatalogManager instance;
    /** 缺点是：app配置修改后，需要处理历史cache数据 */
    private static HashMap<String, ImageCatalogPageStatusEntity> pageStatusMap;
    /**
     * Same object as the pageStatusMap entry for currentCatalogId, so writes through this field
     * also update the cached state.
     */
    ImageCatalogPageStatusEntity currentPageStatus;
    String currentCatalogId;
    private CatalogChangedListener catalogChangedListener;

    public static ImageCatalogManager getInstance() {
        if (instance == null) {
            instance = new ImageCatalogManager();
            // Created together with the first instance and sized to the configured catalog count,
            // so every instance method can assume the map is non-null.
            pageStatusMap = new HashMap<>(AppConfig.getImageCatalogs().size());
        }
        return instance;
    }

    /** app配置修改后，处理历史cache数据 */
    public final void checkCacheByAppConfigChanged() {
        boolean hasCatalog;
        // Iterates a copy of the keys because entries are removed inside the loop; removing while
        // iterating keySet directly would throw ConcurrentModificationException.
        for (String cacheCatalogId : new ArrayList<>(pageStatusMap.keySet())) {
            hasCatalog = false;
            for (ImageCatalogEntity catalog : AppConfig.getImageCatalogs()) {
                if (cacheCatalogId.equals(catalog.catalog_id)) {
                    hasCatalog = true;
                    break;
                }
            }
            // A cached catalog that no longer appears in the configuration is dropped. If it was
            // current, the first configured catalog becomes current, which requires the
            // configuration to hold at least one catalog.
            if (!hasCatalog) {
                pageStatusMap.remove(cacheCatalogId);
                if (cacheCatalogId.equals(this.currentCatalogId)) {
                    String newCatalogId = AppConfig.getImageCatalogs().get(0).catalog_id;
                    this.setCurrentCatalogId(newCatalogId);
                }
            }
        }
    }

    /**
     * Linear scan over the configured catalogs; catalogId is the receiver of equals, so it must be
     * non-null.
     */
    private static boolean hasCatalogId(String catalogId) {
        for (ImageCatalogEntity catalog:AppConfig.getImageCatalogs()) {
            if (catalogId.equals(catalog.catalog_id)) {
                return true;
            }
        }
        return false;
    }

    public final void setCurrentCatalogIdChangedListener(CatalogChangedListener catalogChangedListener) {
        this.catalogChangedListener = catalogChangedListener;
    }

    public final void setCurrentCatalogId(String catalogId) {
        // Reselecting the current id returns early, so the listener is notified only on a real
        // change.
        if (this.currentCatalogId != null && this.currentCatalogId.equals(catalogId)) {
            return;
        }
        this.currentCatalogId = catalogId;
        // Returning to a catalog reuses its saved state, keeping its scroll position and loaded
        // pages; otherwise a fresh entity is created and cached.
        this.currentPageStatus = this.getPageStatus(this.currentCatalogId);
        if (this.currentPageStatus == null) {
            this.currentPageStatus = new ImageCatalogPageStatusEntity(catalogId);
            pageStatusMap.put(catalogId, this.currentPageStatus);
        }
        if (this.catalogChangedListener != null) {
            this.catalogChangedListener.currentCatalogIdChanged(catalogId);
        }
    }

    public final String getCurrentCatalogId() {
        // Lazily defaults to the first configured catalog, which also initializes
        // currentPageStatus and notifies the listener.
        if (this.currentCatalogId == null) {
            String newCatalogId = AppConfig.getImageCatalogs().get(0).catalog_id;
            this.setCurrentCatalogId(newCatalogId);
        }
        return this.currentCatalogId;
    }

    private ImageCatalogPageStatusEntity getCurrentPageStatus() {
        return this.getPageStatus(this.currentCatalogId);
    }

    public final ImageCatalogPageStatusEntity getPageStatus(String catalogId) {
        // Null or empty ids return null without touching the map.
        if (TextUtils.isEmpty(catalogId)) {
            return null;
        }
        return pageStatusMap.get(catalogId);
    }

    public final void refreshPageAndOffset(int currentFirstItem, int currentItemOffset) {
        ImageCatalogPageStatusEntity pageStatus = this.currentPageStatus;
        // Writes into the shared entity, so the position survives switching to another catalog and
        // back.
        pageStatus.currentFirstItem = currentFirstItem;
        pageStatus.currentItemOffset = currentItemOffset;
    }

    public final void refreshScrollY(int scrollY) {
        ImageCatalogPageStatusEntity pageStatus = this.currentPageStatus;
        pageStatus.scrollY = scrollY;
    }

    public final void requestSurfImages(final int page, final boolean isInitReq, final ImagesRequestListener listener) {
        // Besides yielding the id, this ensures currentPageStatus is set before it is read below.
        String catalogId = this.getCurrentCatalogId();
        if (TextUtils.isEmpty(catalogId)) {
            listener.onFail();
            return;
        }
        ImageCatalogPageStatusEntity statusEntity = this.currentPageStatus;
        // Page 1 always goes through, as a refresh; a later page at or below lastRequestPage is
        // refused. With lastRequestPage 3, page 2 fails at once, while page 1 and page 4 are
        // requested.
        if (page > 1 && page <= statusEntity.lastRequestPage) {
            listener.onFail();
            return;
        }
        final String requestCatalogId = catalogId;
        ImagesManager.requestSurfImages(catalogId, page, isInitReq,
                new ResultCallback<CKHTTPJsonResponse>(requestCatalogId) {
                    // 请求期间切换了分类时，丢弃结果
                    private boolean isStale() {
                        // Stale when the tag is null or differs from the catalog that is current
                        // when the callback runs.
                        return this.tag == null || !this.tag.equals(ImageCatalogManager.this.currentCatalogId);
                    }

                    @Override
                    public final void onError(Request request, Exception e) {
                        // Stale failures are dropped without calling the listener or logging.
                        if (this.isStale()) {
                            return;
                        }
                        listener.onFail();
                        CKUtil.logExceptionStacktrace("ResultCallback", e);
                    }

                    @Override
                    public final void onResponse(CKHTTPJsonResponse response) {
                        if (this.isStale()) {
                            return;
                        }
                        if (response.isRespOK()) {
                            ImagesResultEntity resultEntity = ImagesManager.parseImagesResponse(response);
                            // A first page replaces all stored data for the catalog; later pages
                            // go through refreshData on the same entity.
                            if (resultEntity.page == 1) {
                                ImageCatalogManager.this.currentPageStatus.replaceAll(resultEntity);
                            } else {
                                ImageCatalogManager.this.currentPageStatus.refreshData(resultEntity);
                            }
                            listener.onSuccess(resultEntity);
                        } else {
                            listener.onFail();
                        }
                    }
                });
    }

    /**
     * Single listener slot: the setter replaces any previous listener.
     */
    public interface CatalogChangedListener {
        void currentCatalogIdChanged(String currentCatalogId);
    }
}
