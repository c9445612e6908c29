/*
 * Lists the posts a user has liked, page by page. setUserId marks the params ready and reloads
 * from page 1. An empty user id produces an empty first page without a network call.
 */
package com.garmetro.map.fragment.postlist;

import android.text.TextUtils;

import com.garmetro.map.entity.posts.PostsResultEntity;
import com.garmetro.map.entity.posts.PostsResultForLikedEntity;
import com.garmetro.map.network.api.PostApi;
import com.garmetro.map.utils.CKUtil;

/**
 * 显示用户赞过的游记列表的Fragment
 */

public final class LikedPostsFragment extends BasePostListFragment {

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
    // The key joins user id and page, so a reply for an earlier user or page no longer matches:
    // user "u1" on page 2 gives "u12".
    requestKey = userId + pageIndex;
    PostApi.getPostListForLiked(this, userId, pageIndex, new PostApi.PostResultCallback<PostsResultForLikedEntity>(requestKey) {
      @Override
      public void onSuccess(PostsResultForLikedEntity result) {
        if (isCurrent()) {
          onPageLoaded(result);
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
