/*
 * Stands in for io.rong.imkit.mention.RongMentionManager of the Rong IM kit 2.x, which can't be had
 * (not served by Maven Central, native): holds the listener asked when "@" is typed.
 */
package io.rong.imkit.mention;

public class RongMentionManager {

    private static final RongMentionManager instance = new RongMentionManager();
    private IMentionedInputListener mentionedInputListener;

    public static RongMentionManager getInstance() {
        return instance;
    }

    public void setMentionedInputListener(IMentionedInputListener listener) {
        mentionedInputListener = listener;
    }

    public IMentionedInputListener getMentionedInputListener() {
        return mentionedInputListener;
    }
}
