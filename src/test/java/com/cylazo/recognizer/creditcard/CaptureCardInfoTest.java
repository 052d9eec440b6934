/*
 * Tests how the recognizer's reads are validated. A card number must pass the Luhn sum and be
 * accepted by the brand table, and an expiry date must fall between the current month and six
 * years ahead. Empty input yields INFO_IS_NOT_RECOGNIZED rather than INFO_IS_NOT_VALID.
 */
package com.cylazo.recognizer.creditcard;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

/** Validation of what the recognizer read: Luhn sum and brand table for numbers, the expiry window. */
public class CaptureCardInfoTest {

    /**
     * Keeps two digits with a leading zero. A year whose last two digits are 5 gives "05", not
     * "5".
     */
    private static String yy(int year) {
        return String.format("%02d", year % 100);
    }

    @Test
    public void numbersPassOnLuhnSumAndBrandTable() {
        DioCreditCardInfo visa = new DioCreditCardInfo();
        // Luhn check: going from the right, the eight undoubled 1s give 8, the seven doubled 1s
        // give 14, and the doubled 4 gives 8, so the total is 30, a multiple of 10.
        visa.setNumber("4111111111111111");
        assertEquals(DioCreditCardInfo.INFO_IS_VALID, visa.getNumberValidationInfo());
        assertEquals(DioCreditCardInfo.VISA, visa.getCardBrand());
        assertEquals(16, visa.getNumberCount());

        DioCreditCardInfo amex = new DioCreditCardInfo();
        amex.setNumber("378282246310005");
        assertEquals(DioCreditCardInfo.AMERICAN_EXPRESS, amex.getCardBrand());
        assertEquals(15, amex.getNumberCount());

        DioCreditCardInfo badSum = new DioCreditCardInfo();
        // Changing the last digit to 2 raises the sum to 31, so the Luhn check fails even though
        // the brand prefix is the same.
        badSum.setNumber("4111111111111112");
        assertEquals(DioCreditCardInfo.INFO_IS_NOT_VALID, badSum.getNumberValidationInfo());

        // passes Luhn, but no brand takes 11 digits
        DioCreditCardInfo noBrand = new DioCreditCardInfo();
        // Luhn passes: the undoubled digits sum to 42 and the doubled ones to 28 (8 doubled is 16,
        // giving 7; 9 doubled is 18, giving 9), for a total of 70.
        noBrand.setNumber("79927398713");
        assertEquals(DioCreditCardInfo.INFO_IS_NOT_VALID, noBrand.getNumberValidationInfo());

        DioCreditCardInfo empty = new DioCreditCardInfo();
        // An empty number is reported as not recognized instead of failing validation.
        empty.setNumber("");
        assertEquals(DioCreditCardInfo.INFO_IS_NOT_RECOGNIZED, empty.getNumberValidationInfo());
    }

    @Test
    public void aMaestroNumberReadWithSpacesKeepsAllItsDigits() {
        DioCreditCardInfo maestro = new DioCreditCardInfo();
        // The spaces are accepted for validation and brand detection, yet getNumber returns the
        // string exactly as it was set.
        maestro.setNumber("5898 1234 5678 9019");
        assertEquals(DioCreditCardInfo.INFO_IS_VALID, maestro.getNumberValidationInfo());
        assertEquals(DioCreditCardInfo.MAESTRO, maestro.getCardBrand());
        assertEquals("5898 1234 5678 9019", maestro.getNumber());
    }

    @Test
    public void expiryIsValidFromThisMonthToSixYearsAhead() {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to get the month as printed on a card.
        int month = now.get(Calendar.MONTH) + 1;

        assertEquals(DioCreditCardInfo.INFO_IS_VALID, DioCreditCardInfo.checkExpiryDate(String.valueOf(month), yy(year)));
        // January six years ahead is the furthest accepted date, while January seven years ahead
        // is rejected, which bounds the window by year.
        assertEquals(DioCreditCardInfo.INFO_IS_VALID, DioCreditCardInfo.checkExpiryDate("01", yy(year + 6)));
        assertEquals(DioCreditCardInfo.INFO_IS_NOT_VALID, DioCreditCardInfo.checkExpiryDate("01", yy(year + 7)));
        assertEquals(DioCreditCardInfo.INFO_IS_NOT_VALID, DioCreditCardInfo.checkExpiryDate("12", yy(year - 1)));
        // no month 13, this year or later
        assertEquals(DioCreditCardInfo.INFO_IS_NOT_VALID, DioCreditCardInfo.checkExpiryDate("13", yy(year)));
        assertEquals(DioCreditCardInfo.INFO_IS_NOT_VALID, DioCreditCardInfo.checkExpiryDate("13", yy(year + 1)));
        // Skipped in January, because month-1 would be 0 and would test an invalid month instead
        // of last month.
        if (month > 1) {
            assertEquals(DioCreditCardInfo.INFO_IS_NOT_VALID,
                    DioCreditCardInfo.checkExpiryDate(String.valueOf(month - 1), yy(year)));
        }

        DioCreditCardInfo info = new DioCreditCardInfo();
        // An empty month with a valid year yields not recognized rather than not valid.
        info.setExpiryDate("", yy(year + 1));
        assertEquals(DioCreditCardInfo.INFO_IS_NOT_RECOGNIZED, info.getExpiryValidataionInfo());
    }
}
