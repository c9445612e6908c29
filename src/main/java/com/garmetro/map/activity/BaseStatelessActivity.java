/*
 * Gates every subclass screen on CKMapApplication.isDebugBuild. When it is true, the activity
 * listens for assistant message events and hands creation and destruction to onInternalCreate and
 * onInternalDestroy; otherwise it restarts the task at WelcomeActivity and finishes. It shows an
 * AssistantNotificationView banner on the decor view for the latest unread chat message on resume
 * and on "received_new_assistant_msg", and removes it on "DismissInAppNoti". After a user-forced
 * orientation, a sensor listener hands rotation back once the device is physically turned to
 * match. Back presses are swallowed while a transit launch or the three-words introduction is
 * showing.
 */
package com.garmetro.map.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.garmetro.map.manager.AppPreferences;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.AssistantNotificationView;
import com.garmetro.map.view.LaunchMPTransitView;
import com.garmetro.map.view.threewords.ThreeWordsIntroductionView;

import io.rong.imlib.model.Message;

public abstract class BaseStatelessActivity extends BaseActivity {

    private static Drawable createWhiteBackgroundDrawable() {
        return new ColorDrawable(Color.WHITE);
    }

    /**
     * Set once at the start of onCreate and read again in onDestroy, so teardown follows the same
     * path creation took.
     */
    private boolean isAppInitialized;

    @Deprecated
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        isAppInitialized = CKMapApplication.isDebugBuild;
        BaseStatelessActivity.this.getClass().getName();
        StringBuilder sb = new StringBuilder();
        sb.append("onCreate: ").append(isAppInitialized);

        if (isAppInitialized) {
            // The background is set before super.onCreate, while the window has no content yet.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }

        super.onCreate(savedInstanceState);

        if (isAppInitialized) {
            // Registered before onInternalCreate, so events raised during subclass setup already
            // reach the banner logic; onDestroy removes them only when this branch ran.
            EventPublisher.addObserver(observer, "DismissInAppNoti");
            EventPublisher.addObserver(observer, "received_new_assistant_msg");

            // do initialization
            onInternalCreate(savedInstanceState);
        } else {
            BaseStatelessActivity.this.getClass().getName();
            Intent intent = new Intent(this, WelcomeActivity.class);
            // NEW_TASK with CLEAR_TASK removes every activity in the current task, so the back
            // stack restarts from WelcomeActivity. onInternalCreate never runs for this instance.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    protected abstract void onInternalCreate(Bundle savedInstanceState);

    @Override
    public void onResume() {
        super.onResume();
        // Shown without the slide-in animation. If the banner already shows this message's id,
        // nothing changes.
        Message latestUnreadMsg = ChatManager.getInstance().getLatestUnreadMsg();
        if (latestUnreadMsg != null) {
            showAssistantNotification(latestUnreadMsg, false);
        }
    }

    @Deprecated
    @Override
    public final void onDestroy() {
        BaseStatelessActivity.this.getClass().getName();
        StringBuilder sb = new StringBuilder();
        sb.append("onDestroy: ").append(isAppInitialized);
        // onInternalDestroy runs only if onInternalCreate did. The orientation listener is
        // disabled in both cases before BaseActivity's teardown.
        if (isAppInitialized) {
            EventPublisher.removeObserver(observer);

            // do destroy
            onInternalDestroy();
        } else {
            BaseStatelessActivity.this.getClass().getName();
        }
        disableOrientationSensor();
        super.onDestroy();
    }

    protected abstract void onInternalDestroy();

    @Override
    public final void finish() {
        // Final, so no subclass can change how the screen finishes.
        super.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After setOrientationChangedByUser, the next configuration change starts a listener that
        // hands rotation back to the sensor once the device is held in the matching orientation.
        // The flag is cleared even when the sensor is disabled, so one forced change arms the
        // listener at most once.
        if (orientationChangedByUser) {
            if (orientationSensorEnabled) {
                if (orientationListener == null) {
                    orientationListener = new OrientationEventListener(BaseStatelessActivity.this) {
                        @Override
                        public void onOrientationChanged(int orientation) {
                            // Example: forced to landscape while held upright, readings near 5 hit
                            // the first branch, but the configuration is not portrait, so nothing
                            // happens. Turning the device to 90 hits the second branch, the
                            // landscape check passes, and rotation is released. A reading of
                            // exactly 0, or -1 for unknown, matches neither range.
                            if (orientation > 0 && orientation < 10 || orientation > 350) {
                                if (BaseStatelessActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                                    disableOrientationSensor();
                                }
                            } else if (orientation > 80 && orientation < 100 || orientation > 260 && orientation < 280) {
                                if (BaseStatelessActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                                    disableOrientationSensor();
                                }
                            }
                        }
                    };
                }
                orientationListener.enable();
            }
            orientationChangedByUser = false;
        }
    }

    /**
     * Set by setOrientationChangedByUser and consumed by the next onConfigurationChanged.
     */
    protected boolean orientationChangedByUser;
    /**
     * When false, neither onConfigurationChanged nor enableOrientationSensor creates or enables
     * the listener.
     */
    protected boolean orientationSensorEnabled = true;

    public void setOrientationChangedByUser(int orientation) {
        // The flag is set before the orientation request, so the configuration change that follows
        // sees it. The argument is an ActivityInfo.SCREEN_ORIENTATION_* value.
        orientationChangedByUser = true;
        setRequestedOrientation(orientation);
    }
    public void setOrientationSensorEnable (boolean enable) {
        this.orientationSensorEnabled = enable;
    }

    /**
     * Created lazily and then reused; disableOrientationSensor stops it but keeps the instance.
     */
    private OrientationEventListener orientationListener;

    private void enableOrientationSensor() {
        if (!orientationSensorEnabled) return;
        // Uses the same angle ranges as the listener in onConfigurationChanged, and whichever path
        // creates the listener first decides the instance both share.
        if (orientationListener == null) {
            orientationListener = new OrientationEventListener(BaseStatelessActivity.this) {
                @Override
                public void onOrientationChanged(int orientation) {
                    if (orientation > 0 && orientation < 10 || orientation > 350) {
                        if (BaseStatelessActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            disableOrientationSensor();
                        }
                    } else if (orientation > 80 && orientation < 100 || orientation > 260 && orientation < 280) {
                        if (BaseStatelessActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            disableOrientationSensor();
                        }
                    }
                }
            };
        }
        orientationListener.enable();
    }

    protected final void disableOrientationSensor() {
        // Does nothing before a listener exists; onDestroy calls it so the sensor stops with the
        // activity.
        if (orientationListener == null) return;
        orientationListener.disable();
    }


    /**
     * Slide duration in milliseconds for both the banner's entry and its exit.
     */
    private static final int ANIMATION_DURATION_MS = 300;
    private AssistantNotificationView assistantNotificationView;

    private boolean canShowAssistantNotification() {
        // All four must hold: chat notifications not suppressed, the activity not finishing or
        // destroyed, a city selected at some point, and AppPreferences.shouldWatchPPAndTos false.
        return !ChatManager.getInstance().isSuppressCSMsgNotification() &&
                this.isActivityRunning() &&
                MainMapStatusManager.hasEverSelectedCity() &&
                !AppPreferences.shouldWatchPPAndTos();
    }


    private void showAssistantNotification(final Message msg, final boolean enableAnimation) {
        if (!canShowAssistantNotification()) {
            return;
        }
        if (msg == null) {
            return;
        }
        ViewGroup contentRoot = getContentRoot();
        if (contentRoot == null) {
            return;
        }

        // Matching UIds mean the banner already shows this message. A different message reuses the
        // existing view, and only setMessage runs, without animation.
        if ((assistantNotificationView != null) && (assistantNotificationView.getMsgId().equals(msg.getUId()))) {
            return;
        }

        if (assistantNotificationView == null) {
            assistantNotificationView = new AssistantNotificationView(BaseStatelessActivity.this);
            assistantNotificationView.setOnClickListener(new SingleClickListener() {
                @Override public void onSingleClick(View view) {
                    ChatManager.getInstance().startAssistantChat(BaseStatelessActivity.this, ChatManager.ChatFrom.IN_APP_NOTIFICATION);
                }
            });
            assistantNotificationView.setOnEventListener(new AssistantNotificationView.ScrollUpListener() {
                @Override
                public void onScrollUp(AssistantNotificationView notificationView) {
                    ChatManager.getInstance().manuallyDismissMessage();
                }
            });
            // Added to the decor view, so it sits above the whole content.
            contentRoot.addView(assistantNotificationView);

            if (enableAnimation) {
                // Starts minus one layout height above its resting place and slides down to 0.
                ObjectAnimator inAnimator = ObjectAnimator.ofFloat(assistantNotificationView, "translationY",
                                                                   -assistantNotificationView.getLayoutParams().height, 0);
                inAnimator.setDuration(ANIMATION_DURATION_MS);
                inAnimator.start();
            }
        }

        assistantNotificationView.setMessage(msg);
    }

    private void dismissAssistantNotification(boolean enableAnimation) {
        if (assistantNotificationView == null) {
            return;
        }
        // Held in a final local, so the animation callback removes this exact view even after the
        // field is cleared below.
        final AssistantNotificationView notificationView = assistantNotificationView;
        try {
            if (enableAnimation) {
                // Slides up by its bottom coordinate, so the whole view is off screen before
                // onAnimationEnd removes it.
                ObjectAnimator outAnimator = ObjectAnimator.ofFloat(notificationView, "translationY", 0, -notificationView.getBottom());
                outAnimator.setDuration(ANIMATION_DURATION_MS);
                outAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ViewGroup contentRoot = getContentRoot();
                        if (contentRoot == null) {
                            return;
                        }
                        contentRoot.removeView(notificationView);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                outAnimator.start();
            } else {
                ViewGroup contentRoot = getContentRoot();
                if (contentRoot != null) {
                    contentRoot.removeView(notificationView);
                }
            }
        } catch (Exception e) {
            CKUtil.logExceptionStacktrace("InAppNoti", e);
        }
        // The field is cleared at once, even while the exit animation is still running, so a
        // message arriving then gets a new view.
        assistantNotificationView.setOnEventListener(null);
        assistantNotificationView = null;
    }

    /**
     * Removes the given view, either at once or after the same slide-up, without touching
     * assistantNotificationView or its listener.
     */
    private void dismissNotificationView(final AssistantNotificationView notificationView, boolean enableAnimation) {
        if (!enableAnimation) {
            ViewGroup contentRoot = getContentRoot();
            if (contentRoot == null) {
                return;
            }
            contentRoot.removeView(notificationView);
        } else {
            ObjectAnimator outAnimator = ObjectAnimator.ofFloat(notificationView, "translationY", 0, -notificationView.getBottom());
            outAnimator.setDuration(ANIMATION_DURATION_MS);
            outAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    ViewGroup contentRoot = getContentRoot();
                    if (contentRoot == null) {
                        return;
                    }
                    contentRoot.removeView(notificationView);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            outAnimator.start();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning false here skips super, so default back handling does not run while these
        // overlays show; a showing three-words introduction is removed instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (LaunchMPTransitView.isLaunching()) {
                // do nothing
                return false;
            }

            if (ThreeWordsIntroductionView.isShowing()) {
                ThreeWordsIntroductionView.removeW3Introduction();
                return false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The decor view serves as the banner container; the result is null only when the activity has
     * no window.
     */
    protected final ViewGroup getContentRoot() {
        Window window = getWindow();
        if (window == null) {
            return null;
        }
        return (ViewGroup) window.getDecorView();
    }

    /**
     * For DismissInAppNoti, a non-null payload must be a Boolean that chooses animation, and null
     * means no animation; a payload of another type throws ClassCastException. A new assistant
     * message is shown with animation.
     */
    private EventObserver observer = new EventObserver()  {
        @Override public void onObserverEvent(String name, Object object) {
            switch (name) {
                case "DismissInAppNoti":
                    dismissAssistantNotification((object != null) ? (boolean) object : false);
                    break;
                case "received_new_assistant_msg":
                    showAssistantNotification(ChatManager.getInstance().getLatestUnreadMsg(), true);
                    break;
            }
        }
    };

}
