/*
 * Shows three-word address suggestions for a keyword and opens a map screen for the one the user
 * taps. The host passes each new keyword to onThreeWordsSearchKeyWordChanged. Once the views
 * exist, a keyword longer than four characters (leading slashes ignored) starts a suggest request,
 * and a shorter one clears the list to its placeholder. Each reply is checked against the latest
 * keyword, so slower replies for older input are dropped. Tapping a suggestion converts it to
 * coordinates, then starts AmapActivity for points inside China or MainActivity with map extras
 * elsewhere, and caches the resulting feature.
 */
package com.garmetro.map.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONArray;
import com.garmetro.map.R;
import com.garmetro.map.activity.AmapActivity;
import com.garmetro.map.activity.main.MainActivity;
import com.garmetro.map.adapter.ThreeWordsSearchAdapter;
import com.garmetro.map.cache.PoiManager;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.three_words.SuggestThreeWordsItemEntity;
import com.garmetro.map.entity.three_words.ThreeWordsEntity;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.manager.LocationToCityManager;
import com.garmetro.map.manager.PoiEventRecordManager;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.NetworkMonitor;
import com.garmetro.map.network.SuggestApi;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.KeyboardUtil;
import com.garmetro.map.view.KeySearchResultTipsView;
import com.garmetro.map.view.ListViewWithPlaceHolderLayout;
import com.garmetro.map.view.ThreeWordsSearchEmptyView;
import com.garmetro.map.view.threewords.ThreeWordsIntroductionView;

import java.util.ArrayList;

import okhttp3.Request;

/**
 * 三词地址的搜索Fragment
 */

public final class ThreeWordsSearchFragment extends BaseFragment
    implements KeySearchResultTipsView.TipsEventListener, ListViewWithPlaceHolderLayout.ListEventListener {

  /**
   * A keyword must be strictly longer than this, after leading slashes are stripped, to be
   * searched; at this length or less the list is cleared instead.
   */
  public static final int MIN_KEYWORD_LENGTH = 4;

  /**
   * Key for the converted ThreeWordsEntity; it is put on the intent for both target activities.
   */
  public static final String SEARCH_RESULT_EXTRA = "search_result_w_3";
  /**
   * Key for the typed keyword; only the MainActivity intent carries it.
   */
  public static final String SEARCH_INPUT_EXTRA = "search_result_w_3_input";

  private KeySearchResultTipsView tipsView;
  private ListViewWithPlaceHolderLayout listLayout;
  private ThreeWordsSearchEmptyView emptyView;
  private ProgressBar progressBar;

  private ThreeWordsSearchAdapter adapter;
  /**
   * Latest non-empty keyword. It is stored even before the views exist so onCreateView can replay
   * it, and reply callbacks compare against it to detect stale results.
   */
  private String keyWord;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The keyword is replayed after binding, so a keyword handed over before the view was created
    // is searched once the list exists.
    final View view = inflater.inflate(R.layout.fragment_three_words_search, container, false);
    bindViews(view);
    bindListeners();
    onThreeWordsSearchKeyWordChanged(keyWord);
    return view;
  }

  private void bindViews(View view) {
    tipsView = (KeySearchResultTipsView) view.findViewById(R.id.threeWordsKeySearchResultTipsView);
    tipsView.setCustomMeaningVisible(true);
    tipsView.setText("三词地址", "正在搜索三词地址");

    progressBar = (ProgressBar) view.findViewById(R.id.progressbar);

    listLayout = (ListViewWithPlaceHolderLayout) view.findViewById(R.id.threeSearchListLayout);
    // The placeholder is sized to fill the list area. The cast assumes it already holds
    // RelativeLayout params after setPlaceHolderView.
    emptyView = new ThreeWordsSearchEmptyView(getContext());
    listLayout.setPlaceHolderView(emptyView);
    RelativeLayout.LayoutParams emptyViewParams = (RelativeLayout.LayoutParams) emptyView.getLayoutParams();
    emptyViewParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
    emptyViewParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
    emptyView.setLayoutParams(emptyViewParams);

    adapter = new ThreeWordsSearchAdapter(getContext());
    listLayout.getOverScrollListView().setAdapter(adapter);
  }

  private void bindListeners() {
    tipsView.setEventListener(this);
    listLayout.setEventListener(this);
    emptyView.setOnTouchListener(hideKeyboardListener);
    tipsView.setOnTouchListener(hideKeyboardListener);
  }

  /**
   * Returns false so the touch still reaches the view's normal handling after the keyboard is
   * hidden.
   */
  View.OnTouchListener hideKeyboardListener = new View.OnTouchListener() {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      KeyboardUtil.hideImmForced();
      return false;
    }
  };

  /**
   * An empty keyword is ignored and keyWord keeps its old value. With no views yet, the keyword is
   * only stored and onCreateView searches it later.
   */
  public void onThreeWordsSearchKeyWordChanged(String newKeyword) {
    if (TextUtils.isEmpty(newKeyword)) {
      return;
    }
    keyWord = newKeyword;
    if (listLayout == null) {
      return;
    }
    // The spinner from an earlier request is hidden first, so it does not stay up when this call
    // returns early.
    setProgressVisible(View.GONE);

    // 去掉前面的/
    while (newKeyword.startsWith("/")) {
      newKeyword = newKeyword.substring(1);
    }

    // The stripped text only decides this length check; the request below sends keyWord with its
    // slashes. Example: "/abcd" strips to 4 characters and clears the list, while "abcde" has 5
    // and is searched.
    if (newKeyword.length() > MIN_KEYWORD_LENGTH) { // 输入超过4个字搜索
      // Without a network only a toast is shown, and the previous results stay on screen.
      if (!NetworkMonitor.getInstance().isNetworkOK()) {
        CKUtil.showCenterShortToast(getContext(), getResources().getString(R.string.no_network_error_msg));
        return;
      }
    } else { // 删成4个字或少于4个字 直接显示placeholder
      clearResults();
      return;
    }

    setProgressVisible(View.VISIBLE);
    final String currentKeyWord = keyWord;
    // The callback is built with the keyword so that isCurrent can match its tag against keyWord
    // when the reply arrives.
    SuggestApi.getW3Suggest(this, currentKeyWord, new ResultCallback<CKHTTPJsonResponse>(currentKeyWord) {
      @Override
      public void onError(Request request, Exception e) {
        // If the user has typed something else since, this reply is ignored and does not touch the
        // spinner or the list.
        if (!isCurrent()) {
          return;
        }
        setProgressVisible(View.GONE);
        clearResults();
        CKUtil.showCenterShortToast(getContext(), getResources().getString(R.string.request_fail_msg));
        CKUtil.logExceptionStacktrace("ResultCallback", e);
      }

      @Override
      public void onResponse(CKHTTPJsonResponse response) {
        if (!isCurrent()) {
          return;
        }
        setProgressVisible(View.GONE);
        if (response.isRespOK()) {
          try {
            // The adapter gets the keyword echoed in the reply's "input" field, not the local
            // keyWord.
            String keyword = response.data.getString("input");
            JSONArray suggestJsonArray = response.data.getJSONArray("items");
            ArrayList<SuggestThreeWordsItemEntity> suggests = new ArrayList<>(suggestJsonArray.size());
            for (int i = 0; i < suggestJsonArray.size(); i++ ) {
              suggests.add(suggestJsonArray.getObject(i, SuggestThreeWordsItemEntity.class));
            }
            adapter.resetData(suggests, keyword);
          } catch (Exception e) {
            clearResults();
            CKUtil.showCenterShortToast(getContext(), getResources().getString(R.string.request_fail_msg));
            CKUtil.logExceptionStacktrace("ResultCallback", e);
          }
          updateEmptyState();
        } else {
          clearResults();
          CKUtil.showCenterShortToast(getContext(), getResources().getString(R.string.request_fail_msg));
        }
      }

      // A null tag counts as stale.
      private boolean isCurrent() {
        return tag != null && tag.equals(keyWord);
      }
    });
  }

  /**
   * Resets the adapter to no items and an empty keyword, then shows the placeholder.
   */
  private void clearResults() {
    adapter.resetData(new ArrayList<SuggestThreeWordsItemEntity>(0), "");
    updateEmptyState();
  }

  /**
   * The placeholder view is shown exactly when the adapter has no items.
   */
  private void updateEmptyState() {
    boolean isEmpty = adapter.isEmpty();
    listLayout.updateView(isEmpty);
  }

  private void setProgressVisible(int visibility) {
    // A request can be started or answered before bindViews has run, so a missing progress bar is
    // skipped.
    if (progressBar == null) {
      return;
    }
    progressBar.setVisibility(visibility);
  }

  @Override
  public void onHelpClicked() {
    if (getContext() != null) {
      ChatManager.getInstance().startAssistantChat(getContext(), ChatManager.ChatFrom.W3);
    }
  }

  @Override
  public void onQuestionBntClicked() {
    ThreeWordsIntroductionView.showIntroduction();
  }

  @Override
  public void onListScrolled() {
    KeyboardUtil.hideImmForced();
  }

  @Override
  public void onListItemClicked(Object itemData) {
    // The keyboard is hidden for every tap, even when the tapped item is not a suggestion.
    KeyboardUtil.hideImmForced();
    if (!(itemData instanceof SuggestThreeWordsItemEntity)) {
      return;
    }
    if (!NetworkMonitor.getInstance().isNetworkOK()) {
      CKUtil.showCenterShortToast(getContext(), getResources().getString(R.string.no_network_error_msg));
      return;
    }
    setProgressVisible(View.VISIBLE);
    SuggestThreeWordsItemEntity entity = (SuggestThreeWordsItemEntity) itemData;
    // This callback has no staleness check, so every reply for any tapped item opens a screen.
    SuggestApi.convertWordToCoordinate(this, entity.id, new ResultCallback<CKHTTPJsonResponse>() {
      @Override
      public void onError(Request request, Exception e) {
        CKUtil.logExceptionStacktrace("ResultCallback", e);
        CKUtil.showCenterShortToast(getContext(), getResources().getString(R.string.request_fail_msg));
        setProgressVisible(View.GONE); // 请求失败也需要取消等待状态
      }

      @Override
      public void onResponse(CKHTTPJsonResponse response) {
        setProgressVisible(View.GONE);
        if (response.isRespOK()) {
          ThreeWordsEntity w3Entity = response.data.toJavaObject(ThreeWordsEntity.class);
          if (w3Entity == null) {
            CKUtil.showCenterShortToast(getContext(), getResources().getString(R.string.request_fail_msg));
            return;
          }
          // The list holds one feature, and the MainActivity intent targets it with index 0.
          FeatureEntity featureEntity = FeatureEntity.CustomLocationPoiEntity(w3Entity.lat, w3Entity.lng, w3Entity.citycode);
          ArrayList<FeatureEntity> resultList = new ArrayList<>(1);
          resultList.add(featureEntity);

          final LocationToCityManager cityManager = LocationToCityManager.getInstance();
          Intent intent = null;
          // A point inside China opens AmapActivity, which receives only SEARCH_RESULT_EXTRA.
          // Other points reorder an existing MainActivity to the front and pass the feature list,
          // source and keyword.
          if (cityManager.isInChina(featureEntity.getLatLng())) {  // 如果是中国的三词地址 进入高德界面
            intent = new Intent(getContext(), AmapActivity.class);
          } else {
            intent = new Intent(getContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("search_result_feature_array", resultList);
            intent.putExtra("search_result_target_index", 0);
            intent.putExtra("search_result_source", PoiEventRecordManager.PoiSource.W3);
            intent.putExtra("key_intent_target", MainActivity.INTENT_TARGET.MAP);
            intent.putExtra(SEARCH_INPUT_EXTRA, keyWord);
          }
          intent.putExtra(SEARCH_RESULT_EXTRA, w3Entity);
          startActivity(intent);
          // The feature is cached after the activity is started.
          PoiManager.getInstance().cacheFeatureEntity(resultList.toArray(new FeatureEntity[0]));
        } else {
          CKUtil.showCenterShortToast(getContext(), getResources().getString(R.string.request_fail_msg));
        }
      }
    });
  }
}
