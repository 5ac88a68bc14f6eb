/*
 * A plain flag holder; enabled is false until set.
 */
package config;

public class DisplaySettings {
    public boolean enabled;
}
