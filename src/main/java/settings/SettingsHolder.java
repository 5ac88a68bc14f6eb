/*
 * One shared INSTANCE holds a Settings whose displaySettings starts as a fresh DisplaySettings.
 */
package settings;

import config.DisplaySettings;

public class SettingsHolder {
    public static final SettingsHolder INSTANCE = new SettingsHolder();
    public final Settings settings = new Settings();

    public static class Settings {
        public DisplaySettings displaySettings = new DisplaySettings();
    }
}
