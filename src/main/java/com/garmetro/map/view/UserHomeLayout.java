/*
 * Builds the user panel: a header with avatar and name that reflects whether an account is logged
 * in, plus rows that open the about, recommend and feedback screens or log out.
 * updateUserAccountUI draws the header once at construction. It runs again when AccountManager
 * reports a login or logout, which reaches this view only between onAttachedToWindow and
 * onDetachedFromWindow. Tapping the avatar or the name row starts a WeChat login when WeChat is
 * available, otherwise it shows a toast.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garmetro.map.R;
import com.garmetro.map.activity.AboutUsActivity;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.activity.FeedBackActivity;
import com.garmetro.map.activity.RecommendActivity;
import com.garmetro.map.manager.AccountListener;
import com.garmetro.map.manager.WeChatManager;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.manager.account.BaseLoginHandler;
import com.garmetro.map.utils.CKUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

public class UserHomeLayout extends FrameLayout implements View.OnClickListener, AccountListener{


    private SimpleDraweeView headPic;
    private TextAwesome userName,wechatIcon,aboutUs,supportUs,recommendToFriend,feedback,logout;
    private CirclePointView redPoint;
    private LinearLayout usernameLayout;

    public UserHomeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fresco has to be initialized before a SimpleDraweeView is inflated, so this runs ahead
        // of init; it is repeated for every instance built.
        Fresco.initialize(getContext());
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is tied to attachment and undone in onDetachedFromWindow, so account events
        // arrive only while attached and adds and removes stay paired.
        AccountManager.getInstance().addEventListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AccountManager.getInstance().removeEventListener(this);
    }

    private void init(){
        inflate(getContext(), R.layout.login_layout, this);
        usernameLayout =(LinearLayout)findViewById(R.id.ll_username);
        headPic= (SimpleDraweeView)findViewById(R.id.head_pic);
        userName= (TextAwesome)findViewById(R.id.user_name);
        wechatIcon= (TextAwesome)findViewById(R.id.icon_wexin);
        aboutUs=(TextAwesome)findViewById(R.id.about_us);
        supportUs=(TextAwesome)findViewById(R.id.support_us);
        recommendToFriend=(TextAwesome)findViewById(R.id.recommend_to_friend);
        feedback=(TextAwesome)findViewById(R.id.feedback);
        redPoint = (CirclePointView)findViewById(R.id.iv_red_point);
        logout=(TextAwesome)findViewById(R.id.logout);
        // Runs before the menu icons are set, so the header matches the current login state from
        // the start, fade-in included.
        updateUserAccountUI();
        ActionBarIcons aboutusIcon  = ActionBarIcons.getDrawableAwesome(R.string.fa_question_circle_o, 0xff67beb6, 20);
        ActionBarIcons. setBoundAndShow(aboutUs, aboutusIcon);
        ActionBarIcons supportusIcon  = ActionBarIcons.getDrawableAwesome(R.string.fa_heart_o, 0xff67beb6, 20);
        ActionBarIcons. setBoundAndShow(supportUs, supportusIcon);
        ActionBarIcons recommendtofrendIcon  = ActionBarIcons.getDrawableAwesome(R.string.fa_thumbs_o_up, 0xff67beb6, 20);
        ActionBarIcons. setBoundAndShow(recommendToFriend, recommendtofrendIcon );
        ActionBarIcons feedbackIcon  = ActionBarIcons.getDrawableAwesome(R.string.fa_comment_o, 0xff67beb6, 20);
        ActionBarIcons. setBoundAndShow(feedback, feedbackIcon);
        // All seven views share this object as their listener, and onClick tells them apart by
        // view id.
        headPic.setOnClickListener(this);
        aboutUs.setOnClickListener(this);
        supportUs.setOnClickListener(this);
        recommendToFriend.setOnClickListener(this);
        feedback.setOnClickListener(this);
        logout.setOnClickListener(this);
        usernameLayout.setOnClickListener(this);

        // The red point is visible only while canUpgradeAppVersion returns true at construction
        // time.
        if (CKUtil.canUpgradeAppVersion()) {
            redPoint.setVisibility(VISIBLE);
        } else {
            redPoint.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // The name row and the avatar lead to the same login attempt.
            case R.id.ll_username:
                onLoginClicked();
                break;
            case R.id.head_pic:
                onLoginClicked();
                break;
            case R.id.about_us:
                Intent intent=new Intent(getContext(), AboutUsActivity.class);
                getContext().startActivity(intent);
                break;
            case R.id.recommend_to_friend:
                Intent intent1=new Intent(getContext(), RecommendActivity.class);
                getContext().startActivity(intent1);
                break;
            case R.id.feedback:
                Intent intentfeedback=new Intent(getContext(), FeedBackActivity.class);
                getContext().startActivity(intentfeedback);
                break;
            case R.id.logout:
                // The header is not redrawn here; it changes only through onAccountLoggedOut.
                AccountManager.getInstance().logout();
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every touch that reaches this layout unhandled by a child, so
        // taps on empty areas stop here instead of passing to views behind the panel.
        return true;
    }

    private void onLoginClicked() {
        // Logs in with the Normal purpose only when WeChat is available; otherwise a short toast
        // is shown through the application context rather than this view's context.
        if (WeChatManager.isWechatAvailable()) {
            AccountManager.getInstance().loginWithWechat(BaseLoginHandler.LoginPurpose.Normal, true);
        } else {
            Toast.makeText(CKMapApplication.getContext(), "无法登陆微信", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAccountLoggedIn(BaseLoginHandler.LoginPurpose loginPurpose) {
        // Both callbacks ignore their arguments and redraw the header from AccountManager's
        // current state.
        updateUserAccountUI();
    }

    @Override
    public void onAccountLoggedOut(){
        updateUserAccountUI();
    }

    private void startHeadIconAnimation() {
        // Fades the avatar from transparent to opaque over 2000 ms and keeps the final frame;
        // because it always starts at 0 alpha, a call while the avatar is visible makes it flash
        // out and back.
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f) ;
        animation.setDuration(2000);
        animation.setFillAfter(true) ;
        headPic.startAnimation(animation);
    }

    /**
     * When logged in, shows the avatar and nickname from WeChat user info, shows logout and hides
     * the WeChat icon. Otherwise it loads a bundled image and hides logout, and isWechatAvailable
     * picks the label and whether the icon shows. Every call replays the fade-in.
     */
    private void updateUserAccountUI() {
        if (AccountManager.getInstance().isLoggedIn()) {
            // The avatar string is loaded by Fresco as a URI; this branch relies on getAccountInfo
            // being non-null whenever isLoggedIn is true.
            AbstractDraweeController draweeController =
                    Fresco.newDraweeControllerBuilder()
                            .setUri(AccountManager.getInstance().getAccountInfo().avatar)
                            .build();
            headPic.setController(draweeController);
            userName.setText(AccountManager.getInstance().getAccountInfo().nickname);
            logout.setVisibility(View.VISIBLE);
            wechatIcon.setVisibility(View.GONE);
        } else {
            Uri uri = Uri.parse("res://com.garmetro.map/" + R.drawable.like_avatar_placeholder);
            final AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setUri(uri)
                    .build();
            headPic.setController(controller);
            logout.setVisibility(View.GONE);
            if(!WeChatManager.isWechatAvailable()){
                wechatIcon.setVisibility(View.GONE);
                userName.setText("稀客");
            }else{
                wechatIcon.setVisibility(View.VISIBLE);
                userName.setText("微信登录");
            }
        }
        startHeadIconAnimation();
    }

    @Override
    public void onAccountRefreshInfo() {
    }

    @Override
    public void onAccountFailedToRefreshInfo(String error) {
    }

    @Override
    public void onAccountFailedToLogIn(String error) {

    }
}
