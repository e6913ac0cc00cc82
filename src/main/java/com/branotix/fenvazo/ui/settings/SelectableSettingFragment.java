package com.branotix.fenvazo.ui.settings;

/**
 * A screen that may keep the drawer from leaving it: MainActivity asks before it opens another
 * entry.
 */
public interface SelectableSettingFragment {
    boolean isItemSelectable(int position);
}
