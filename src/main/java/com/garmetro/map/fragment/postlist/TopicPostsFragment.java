/*
 * Lists the posts under a topic, page by page, and passes the topic details from the reply to a
 * listener. requestData builds a key from post id, topic name, sort and page. A reply is used only
 * while that key still matches the latest request, so replies for changed params or pages are
 * dropped.
 */
package com.garmetro.map.fragment.postlist;

import com.garmetro.map.entity.posts.TopicEntity;
import com.garmetro.map.entity.posts.TopicPostsResultEntity;
import com.garmetro.map.network.api.PostApi;
import com.garmetro.map.utils.CKUtil;

/**
 * 显示话题游记列表 + 话题信息的Fragment
 */

public final class TopicPostsFragment extends BasePostListFragment {

  /**
   * Key of the latest request; isCurrent compares replies against it.
   */
  private String topicRequestKey;

  private String postId;
  private String topicName;
  private String sort;

  /**
   * Topic from the most recent successful reply on any page, or null before the first reply.
   */
  private TopicEntity topic;
  private TopicDataListener dataListener;

  /**
   * Any change of params marks them ready and reloads from page 1.
   */
  public void setRequestParams(String postId, String topicName, String sort) {
    this.postId = postId;
    this.topicName = topicName;
    this.sort = sort;
    hasRequestParams = true;
    refresh();
  }

  public void setEventListener(TopicDataListener listener) {
    this.dataListener = listener;
  }

  @Override
  void requestData() {
    // The key is the post id, topic name and sort, then the page. A null value appears as "null".
    topicRequestKey = postId + topicName + sort + pageIndex;
    PostApi.getTopicPostList(this, postId, topicName, sort, pageIndex,
        new PostApi.PostResultCallback<TopicPostsResultEntity>(topicRequestKey) {
          @Override
          public void onSuccess(TopicPostsResultEntity result) {
            if (isCurrent()) {
              onPageLoaded(result);
              topic = result.topic;
              // The listener gets the topic only for page 1, after the list has been filled.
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
              // The listener is told about failures on every page, load-more included.
              if (dataListener != null) {
                dataListener.onRequestFail();
              }
            }
          }

          // A null key on the callback counts as stale.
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
