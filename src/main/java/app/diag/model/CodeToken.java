package app.diag.model;

/**
 * An activation code: six groups of five digits, the last digit a check digit as in AccessCode.
 */
public class CodeToken {
    private CodeToken() {
    }

    /** Returns a token for a valid 30-digit code, otherwise null. */
    public static CodeToken parse(String code) {
        return AccessCode.isChecked(code, 30) ? new CodeToken() : null;
    }
}
