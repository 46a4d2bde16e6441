/*
 * Base of a named promotion position. Subclasses implement refresh, and callers edit the final,
 * eagerly created configuration in place before calling it.
 */
package com.elmetia.promotion;

/**
 * A place in the SDK's pages where promotion (ad) units show, such as "ad_topic_list". The ad
 * provider that fills it supplies the units and reloads them on refresh().
 */
public abstract class KTPromotePosition {

    public static class Configuration {
        /** "card" or "banner", following the list's read mode */
        public String displayStyle = "card";
    }

    /**
     * The key under which KTPromoteManager.register stores this position.
     */
    public final String name;
    public final Configuration configuration = new Configuration();

    protected KTPromotePosition(String name) {
        this.name = name;
    }

    /** Reloads the position's units with the current configuration. */
    public abstract void refresh();
}
