/*
 * Wraps one mutable int so a value can be shared and changed by reference.
 */
package app.diag.storage;

final class IntHolder {
    public int value;

    public IntHolder(int value) {
        this.value = value;
    }
}
