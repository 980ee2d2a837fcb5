/*
 * Callback for the client exit signal and for exceptions during an upgrade.
 */
package com.hp.lhn.ou;

public interface UpgradeProcessListener
{
    public void clientExitTriggered();
    
    public void exceptionOccurred(Exception e);
}
