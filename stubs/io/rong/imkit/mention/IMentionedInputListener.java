/*
 * Stands in for io.rong.imkit.mention.IMentionedInputListener of the Rong IM kit 2.x, which can't
 * be had (not served by Maven Central, native): asked when "@" is typed in a group conversation;
 * true means the app handles it.
 */
package io.rong.imkit.mention;

import io.rong.imlib.model.Conversation;

public interface IMentionedInputListener {
    boolean onMentionedInput(Conversation.ConversationType conversationType, String targetId);
}
