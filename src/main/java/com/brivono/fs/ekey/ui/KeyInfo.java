/*
 * Holds one row of the key list: the serial, name and state are fixed at construction, while the
 * nickname and the delete-confirmation flag can change afterwards. The flag starts false.
 */
package com.brivono.fs.ekey.ui;

/**
 * One activated eKEY as listed on the Manage keys screen: its serial number, organization name,
 * nickname and whether it is the active key (state 1).
 */
public class KeyInfo {

    private final String serialNumber;
    private final String name;
    /**
     * Not final, unlike the other fields, so a rename can update the row in place through
     * setNickname.
     */
    private String nickname;
    private final int state;
    /** set while the row waits for the user to confirm a delete */
    private boolean confirmingDelete;

    public KeyInfo(String serialNumber, String name, String nickname, int state) {
        this.serialNumber = serialNumber;
        this.name = name;
        this.nickname = nickname;
        this.state = state;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /** @return the organization name */
    public String getName() {
        return name;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /** @return 1 for the active key, 0 otherwise */
    public int getState() {
        return state;
    }

    public boolean isConfirmingDelete() {
        return confirmingDelete;
    }

    public void setConfirmingDelete(boolean confirmingDelete) {
        // Nothing in this class clears the flag; the caller that sets it must reset it when the
        // confirmation ends.
        this.confirmingDelete = confirmingDelete;
    }
}
