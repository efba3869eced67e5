/*
 * Restricts a code field to digit keys without raising a soft keyboard.
 */
package com.brivono.fs.ekey.ui;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * Key listener for the code fields: only the digits 0-9 are taken, and no soft keyboard is raised,
 * since the screens enter digits through their own number pad.
 */
public class AuthCodeKeyListener extends NumberKeyListener
{
    /**
     * NumberKeyListener filters typed and pasted text against this array, so any other character
     * is dropped.
     */
    private static final char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };

    @Override
    protected char[] getAcceptedChars()
    {
        return DIGITS;
    }

    @Override
    public int getInputType()
    {
        return InputType.TYPE_NULL;
    }
}
