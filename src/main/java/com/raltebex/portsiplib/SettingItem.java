package com.raltebex.portsiplib;

import java.io.Serializable;

/**
 * Enabling and showing are independent, so an item can be shown while disabled; enable and disable
 * change only the enabled flag.
 */
public class SettingItem implements Serializable {
    public String type; // group the setting belongs to
    public int code; // setting code
    public String prefName; // stored preference name or label
    public String description; // description to show
    public boolean enabled; // whether the option is enabled
    public boolean show; // whether the preference is shown

    public SettingItem(String type, int code, String prefName, String description, boolean enabled, boolean show) {
        this.type = type;
        this.code = code;
        this.prefName = prefName;
        this.description = description;
        this.enabled = enabled;
        this.show = show;
    }

    public void enable() {
        this.enabled = true;
    }

    public void disable() {
        this.enabled = false;
    }

}
