/*
 * Stands in for io.rong.imkit.DefaultExtensionModule of the Rong IM kit 2.x, which can't be had
 * (not served by Maven Central, native): the kit's own input module, registered by RongIM.init,
 * whose plugin is the image picker.
 */
package io.rong.imkit;

import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.plugin.ImagePlugin;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

public class DefaultExtensionModule implements IExtensionModule {

    @Override
    public List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType) {
        List<IPluginModule> plugins = new ArrayList<>();
        plugins.add(new ImagePlugin());
        return plugins;
    }
}
