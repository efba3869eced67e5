package app.ble.session;

/**
 * A keybox version reply: major and minor version and the 60-character description.
 */
public class Slot {
    public int count;
    public int index;
    public String label;
}
