/*
 * Checks that known error codes map to their names and any other code prints as uppercase
 * hexadecimal.
 */
package app.sync.soap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ErrorCodesTest {

    @Test
    public void namesKnownCodesAndShowsOthersInHex() {
        assertEquals("SUCCESS", ErrorCodes.nameOf(ErrorCodes.SUCCESS));
        assertEquals("SOAP_FAULT", ErrorCodes.nameOf(ErrorCodes.SOAP_FAULT));
        assertEquals("ABCD", ErrorCodes.nameOf(0xABCD));
    }
}
