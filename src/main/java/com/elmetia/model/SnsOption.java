/*
 * A single field, null until assigned by whoever builds the option list.
 */
package com.elmetia.model;

import com.lanvotec.plugin.KTPlugin;

/**
 * One SNS login/share choice, holding the plugin that serves it.
 */
public class SnsOption {
    public KTPlugin plugin;
}
