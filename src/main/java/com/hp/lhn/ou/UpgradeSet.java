package com.hp.lhn.ou;

import java.util.HashSet;

/**
 * Simple HashSet extension that allows us to keep track of which layer
 * the UpgradeBundles in the set are for.
 */
public class UpgradeSet extends HashSet<UpgradeBundle> 
{
    private static final long serialVersionUID = -4684321417686066995L;

    /**
     * Index passed to UpgradeBundle.getPackage to find each bundle's package for this set.
     */
    private int layer;
    
    
    public UpgradeSet(int layer) 
    {
        super();
        this.layer = layer;
    }

    public int getLayer()
    {
        return layer;
    }
}
