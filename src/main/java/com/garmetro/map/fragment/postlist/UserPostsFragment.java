/*
 * Lists the posts a user has published, page by page. setUserId marks the params ready and reloads
 * from page 1. Replies also carry the uploader and a liked-post flag, which go to the first-page
 * listener.
 */
package com.garmetro.map.fragment.postlist;

import android.text.TextUtils;

import com.garmetro.map.entity.posts.PostsResultEntity;
import com.garmetro.map.entity.posts.PostsResultForUserEntity;
import com.garmetro.map.network.api.PostApi;
import com.garmetro.map.utils.CKUtil;

/**
 * 显示用户发表的游记列表的Fragment
 */

public final class UserPostsFragment extends BasePostListFragment {

  private String userId;

  public void setUserId(String userId) {
    this.userId = userId;
    hasRequestParams = true;
    refresh();
  }

  @Override
  void requestData() {
    if (TextUtils.isEmpty(userId)) {
      onPageLoaded(PostsResultEntity.emptyResultEntity());
      return;
    }
    // User id followed by page number, so a reply for an earlier user or page is ignored.
    requestKey = userId + pageIndex;
    PostApi.getPostListForUser(this, userId, pageIndex, new PostApi.PostResultCallback<PostsResultForUserEntity>(requestKey) {
      @Override
      public void onSuccess(PostsResultForUserEntity result) {
        if (isCurrent()) {
          // True only when this page has no posts and the user has liked posts, e.g. empty posts
          // with has_liked_post true. onDataLoaded passes it on only for page 1.
          boolean hasLikedPosts = (result.posts == null || result.posts.isEmpty()) && result.has_liked_post;
          onDataLoaded(result, hasLikedPosts, result.user);
        }
      }

      @Override
      public void onFail(Exception e) {
        if (isCurrent()) {
          CKUtil.logExceptionStacktrace("PostResultCallback", e);
          onLoadFailed();
        }
      }

      private boolean isCurrent() {
        return extra != null && extra.equals(requestKey);
      }
    });
  }
}
