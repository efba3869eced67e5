/*
 * Maps a text value to a fixed-width byte field of maxLength, using ByteUtils to read and write
 * the string at a given offset.
 */
package app.diag.storage;

import app.util.ByteUtils;
import app.util.Record;

/**
 * size(), encode() and decode() always report maxLength bytes, whatever the text's length.
 */
final class StringField implements Record {
    private final int maxLength;
    public String text;

    public StringField(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public int size() {
        return this.maxLength;
    }

    @Override
    public int decode(byte[] out, int offset) {
        this.text = ByteUtils.decodeString(out, offset, this.maxLength);
        return this.maxLength;
    }

    @Override
    public int encode(byte[] in, int offset) {
        ByteUtils.writeString(in, offset, this.text, this.maxLength);
        return this.maxLength;
    }

    @Override
    public Record copy() {
        // The copy keeps the width but starts with no text.
        return new StringField(this.maxLength);
    }
}
