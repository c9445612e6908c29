package kr.telvimex.hcecard.Const;

/**
 * 카드 상태 알리미 등의 키값 정의
 *
 */
public final class NotificationKeys
{
    /**
     * Notification 그룹 ID 및 노출 타이틀
     * (설정 앱의 알림)
     */
    public static String usingNowId = "TCO_USING_NOW";
    public static String usingNowTitle = "교통카드 기능 작동 알림";
    /**
     * Each Id is paired with the Title after it, like usingNowId and usingNowTitle.
     */
    public static String secureAlertId = "TCO_SECURE_ALERT";
    public static String secureAlertTitle = "교통카드 보안 안내";
    public static String batterySaveAlertId = "TCO_BATTERY_SAVE_ALERT";
    public static String batterySaveAlertTitle = "배터리 절약 모드 경고";
}
