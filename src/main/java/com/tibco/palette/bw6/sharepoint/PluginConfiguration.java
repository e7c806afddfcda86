/*
 * Gives one shared instance whose getProperty reads the system properties on each call, so later
 * changes show; an absent name yields null, and Properties.get skips default properties.
 */
package com.tibco.palette.bw6.sharepoint;

import java.util.Properties;

/**
 * The plugin's settings, read from the system properties.
 */
public class PluginConfiguration {

	private static final PluginConfiguration instance = new PluginConfiguration();

	public static PluginConfiguration getObject() {
		return instance;
	}

	private PluginConfiguration() {
	}

	public Object getProperty(String name) {
		Properties props = System.getProperties();
		return props.get(name);
	}
}
