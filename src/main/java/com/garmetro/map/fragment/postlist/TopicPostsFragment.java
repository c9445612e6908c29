package com.garmetro.map.fragment.postlist;

import com.garmetro.map.entity.posts.TopicEntity;
import com.garmetro.map.entity.posts.TopicPostsResultEntity;
import com.garmetro.map.network.api.PostApi;
import com.garmetro.map.utils.CKUtil;

/**
 * 显示话题游记列表 + 话题信息的Fragment
 */

public final class TopicPostsFragment extends BasePostListFragment {

  private String topicRequestKey;

  private String countryCode;
  private String provinceCode;
  private String cityCode;

  private TopicEntity topic;
  private TopicDataListener dataListener;

  /**
   * Any change of codes marks params ready and reloads from page 1.
   */
  public void setRequestParams(String countryCode, String provinceCode, String cityCode) {
    this.countryCode = countryCode;
    this.provinceCode = provinceCode;
    this.cityCode = cityCode;
    hasRequestParams = true;
    refresh();
  }

  /**
   * Separate from the base OnFirstPageListener, which this class never feeds because it calls
   * onPageLoaded.
   */
  public void setEventListener(TopicDataListener listener) {
    this.dataListener = listener;
  }

  @Override
  void requestData() {
    // The key is the three codes followed by the page. A null code appears as "null".
    topicRequestKey = countryCode + provinceCode + cityCode + pageIndex;
    PostApi.getTopicPostList(this, countryCode, provinceCode, cityCode, pageIndex,
        new PostApi.PostResultCallback<TopicPostsResultEntity>(topicRequestKey) {
          @Override
          public void onSuccess(TopicPostsResultEntity result) {
            if (isCurrent()) {
              // The list is filled first. The listener gets the topic only for page 1, judged by
              // pageIndex when the reply arrives.
              onPageLoaded(result);
              topic = result.topic;
              if (dataListener != null && pageIndex == FIRST_PAGE) {
                dataListener.onDataInit(topic);
              }
            }
          }

          @Override
          public void onFail(Exception e) {
            if (isCurrent()) {
              CKUtil.logExceptionStacktrace("PostResultCallback", e);
              onLoadFailed();
              // The listener is told of every failure, including failures on later pages.
              if (dataListener != null) {
                dataListener.onRequestFail();
              }
            }
          }

          private boolean isCurrent() {
            return extra != null && extra.equals(topicRequestKey);
          }
        });
  }

  public TopicEntity getTopicEntity() {
    return topic;
  }

  public interface TopicDataListener {
    void onDataInit(TopicEntity topic);
    void onRequestFail();
  }
}
