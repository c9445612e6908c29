/*
 * Collects a contact detail and a suggestion from the user and submits both as app feedback.
 * onInternalCreate inflates the layout, binds the six views and then attaches listeners, so the
 * listeners always see bound fields. Two text watchers keep the counter under each field in step
 * with what is typed. The send button checks that both fields hold non-blank text before calling
 * submitFeedback. The FeedbackApi callback closes the screen on success and keeps it open on
 * failure, so the typed text stays for another attempt.
 */
package com.garmetro.map.activity;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.R;
import com.garmetro.map.network.FeedbackApi;
import com.garmetro.map.network.RichCallback;

/**
 * 意见反馈
 */

public class FeedBackActivity extends BaseStatelessActivity {

    private TextView tvBack, tvSend;
    /**
     * Counters shown as "typed/limit"; only the text watchers write them, so they change on the
     * first edit of each field.
     */
    TextView tvContactLength, tvSuggestionLength;
    EditText etContactWay, etSuggestion;

    @Override
    protected void onInternalCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before setContentView, which is why this call comes
        // first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题
        setContentView(R.layout.activity_feed_back);
        // bindViews must run before setListeners, since setListeners dereferences every view
        // field.
        bindViews();
        setListeners();
    }

    @Override
    protected void onInternalDestroy() {
    }

    private void bindViews(){
        tvBack = (TextView) findViewById(R.id.tv_back);
        tvSend = (TextView) findViewById(R.id.tv_send);
        tvContactLength = (TextView) findViewById(R.id.tv_contact_length);
        tvSuggestionLength = (TextView) findViewById(R.id.tv_suggestion_length);
        etContactWay = (EditText) findViewById(R.id.et_contact_way);
        etSuggestion = (EditText) findViewById(R.id.et_suggestion);
        etContactWay.requestFocus(); // 输入框获得焦点
    }

    private void setListeners(){
        // 返回键
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 发送
        tvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //等同于判断contactWay与suggestion均有输入
                if (!etContactWay.getText().toString().trim().isEmpty()
                        && !etSuggestion.getText().toString().trim().isEmpty()){
                    // Both fields are trimmed for this check only, so input made only of spaces
                    // counts as empty; e.g. a contact of "   " shows the toast instead of
                    // submitting.
                    submitFeedback();
                }else {
                    Toast.makeText(FeedBackActivity.this, getResources().getString(R.string.text_toast_empty_feedback), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // 游客反馈联系方式监听
        etContactWay.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // 输入过程中，实时计算字数
            @Override
            public void afterTextChanged(Editable s) {
                // Counts raw characters including spaces, so typing "ab c" shows "4/30"; the
                // watcher only reports the count and does not cut the text.
                tvContactLength.setText(s.length()+"/30");
            }
        });

        // 建议输入框监听
        etSuggestion.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // 输入过程中，实时计算字数
            @Override
            public void afterTextChanged(Editable s) {
                // Same counting as the contact field, shown against 300; e.g. a 12-character
                // suggestion shows "12/300".
                tvSuggestionLength.setText(s.length()+"/300");
            }
        });
    }

    /**
     * 提交
     */
    private void submitFeedback(){
        // The untrimmed text of both fields is sent, with the suggestion passed before the contact
        // way.
        FeedbackApi.reportAppFeedback(etSuggestion.getText().toString(), etContactWay.getText().toString(), new RichCallback() {
            @Override
            public void success(@Nullable JSONObject response) {
            }

            @Override
            public void complete(boolean isOk, @Nullable JSONObject response) {
                // The outcome is decided here rather than in success, which is left empty, so this
                // one place chooses between the success and failure toasts.
                if (isOk){
                    // 客户端toast告之 上报成功
                    Toast.makeText(FeedBackActivity.this, "反馈成功", Toast.LENGTH_SHORT).show();
                    // Finishing only on success keeps the form filled after a failure.
                    finish();
                } else {
                    // 客户端toast告之 上报失败
                    Toast.makeText(FeedBackActivity.this, "反馈失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
