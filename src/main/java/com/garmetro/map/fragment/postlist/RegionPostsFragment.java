/*
 * Lists the posts for a place, page by page, and passes the place details from the reply to a
 * listener. setRequestParams stores six query values and reloads from page 1. Each request's key
 * is built from all of those values plus the page, and a reply is used only while its key still
 * matches the latest request.
 */
package com.garmetro.map.fragment.postlist;

import com.garmetro.map.entity.posts.RegionPostsResultEntity;
import com.garmetro.map.network.api.PostApi;
import com.garmetro.map.utils.CKUtil;

/**
 * 显示地点Item游记列表的Fragment，能提供更多的地点信息及更多回调函数
 */

public final class RegionPostsFragment extends BasePostListFragment {

  /**
   * Key of the latest request, compared by isCurrent with the key a reply was created with.
   */
  private String regionRequestKey;

  private String from;
  private String area;
  private String city;
  private String postId;
  private String assetId;
  private String sort;

  /**
   * Place details from the most recent successful reply on any page, or null before the first
   * reply.
   */
  private RegionPostsResultEntity.RegionEntity region;
  private RegionDataListener dataListener;

  /**
   * Any call reloads from page 1, even if the values are unchanged.
   */
  public void setRequestParams(String from, String area, String city,
                               String postId, String assetId, String sort) {
    this.from = from;
    this.area = area;
    this.city = city;
    this.postId = postId;
    this.assetId = assetId;
    this.sort = sort;
    hasRequestParams = true;
    refresh();
  }

  public void setEventListener(RegionDataListener listener) {
    this.dataListener = listener;
  }

  @Override
  void requestData() {
    // Params are joined in the same order as the request arguments, then the page. A null value
    // appears as "null" in the key.
    regionRequestKey = from + area + city + sort + postId + assetId + pageIndex;
    PostApi.getRegionPostList(this, from, area, city, sort, postId, assetId, pageIndex,
        new PostApi.PostResultCallback<RegionPostsResultEntity>(regionRequestKey) {
          @Override
          public void onSuccess(RegionPostsResultEntity result) {
            if (isCurrent()) {
              // The list is updated before region is stored. The listener hears about the place
              // only when page 1 arrives, not on load-more pages.
              onPageLoaded(result);
              region = result.region;
              if (dataListener != null && pageIndex == FIRST_PAGE) {
                dataListener.onDataInit(region);
              }
            }
          }

          @Override
          public void onFail(Exception e) {
            if (isCurrent()) {
              CKUtil.logExceptionStacktrace("PostResultCallback", e);
              onLoadFailed();
              // The listener is told about failures on every page, load-more included.
              if (dataListener != null) {
                dataListener.onRequestFail();
              }
            }
          }

          // A null key on the callback counts as stale.
          private boolean isCurrent() {
            return extra != null && extra.equals(regionRequestKey);
          }
        });
  }

  public RegionPostsResultEntity.RegionEntity getRegionEntity() {
    return region;
  }

  public interface RegionDataListener {
    void onDataInit(RegionPostsResultEntity.RegionEntity region);
    void onRequestFail();
  }
}
