package com.quanenor.terminal.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChecksumValidatorTest {

    @Test
    public void acceptsOnlyTenDigitTaxNumbersWithTheirCheckDigit() {
        assertTrue(ChecksumValidator.isValidChecksum("5260250274"));
        assertFalse(ChecksumValidator.isValidChecksum("5260250275"));
        assertFalse(ChecksumValidator.isValidChecksum("526025027"));
        // a weighted sum that leaves 10 has no valid check digit
        assertFalse(ChecksumValidator.isValidChecksum("0000000030"));
    }
}
