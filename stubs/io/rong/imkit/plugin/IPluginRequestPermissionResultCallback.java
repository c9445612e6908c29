/*
 * Stands in for io.rong.imkit.plugin.IPluginRequestPermissionResultCallback of the Rong IM kit
 * 2.x, which can't be had (not served by Maven Central, native): a plugin told the answer to the
 * permissions it asked for through RongExtension.requestPermissionForPluginResult.
 */
package io.rong.imkit.plugin;

import androidx.fragment.app.Fragment;

import io.rong.imkit.RongExtension;

public interface IPluginRequestPermissionResultCallback {
    boolean onRequestPermissionResult(Fragment fragment, RongExtension extension, int requestCode, String[] permissions, int[] grantResults);
}
