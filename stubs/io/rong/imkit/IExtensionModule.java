/*
 * Stands in for io.rong.imkit.IExtensionModule of the Rong IM kit 2.x, which can't be had (not
 * served by Maven Central, native): a module that contributes plugins to the chat input.
 */
package io.rong.imkit;

import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.model.Conversation;

import java.util.List;

public interface IExtensionModule {
    List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType);
}
