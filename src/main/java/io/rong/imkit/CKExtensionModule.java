/*
 * Supplies the chat input extension with exactly two plugins, image first and then location, for
 * every conversation type. The type argument is ignored, and each call builds a fresh list and
 * fresh plugin instances.
 */
package io.rong.imkit;

import io.rong.imkit.plugin.CKLocationPlugin;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.plugin.ImagePlugin;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

public class CKExtensionModule extends DefaultExtensionModule {

    @Override
    public List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType) {
        List<IPluginModule> pluginModules = new ArrayList<>();
        IPluginModule imagePlugin = new ImagePlugin();
        IPluginModule locationPlugin = new CKLocationPlugin();
        pluginModules.add(imagePlugin);
        pluginModules.add(locationPlugin);
        return pluginModules;
    }
}
