/*
 * Callbacks for presence polling updates, polling cancellation and tag withdrawal.
 */
package com.nortafen.lib.medicnfc;

public interface TagPresenceWatcherListener
{
    public void onProgressUpdateTagPresenceWatcher(Integer values);
    public void onCancelledTagPresenceWatcher();

    public void onTagWithdraw();
}
