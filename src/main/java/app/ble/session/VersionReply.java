/*
 * Plain holder whose fields stay 0 and null until filled.
 */
package app.ble.session;

/**
 * A keybox version reply: major and minor version and the 60-character description.
 */
public class VersionReply {
    public int major;
    public int minor;
    public String description;
}
