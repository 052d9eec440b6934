package com.cylazo.recognizer.creditcard;

import android.graphics.Rect;

import java.util.Calendar;

/**
 * Result of one recognition: the card number, expiry month and year, their validation states, and
 * the detected brand.
 */
public class DioCreditCardInfo {
	/**
	 * Validation states. NOT_RECOGNIZED means null or empty text was given.
	 */
	public static final int INFO_IS_VALID     		             = 1;	// = true;
	public static final int INFO_IS_NOT_VALID                    = 0;	// = false;
	public static final int INFO_IS_NOT_RECOGNIZED               =-1;

	// Credit card brands
	public static final int INTERPAYMENT                         =1<<12;
	/**
	 * INTERPAYMENT through DEBIT_CARD are distinct single bits from 1<<12 to 1<<26. They are not
	 * declared in bit order.
	 */
	public static final int INSTAPAYMENT                         =1<<13;
	public static final int JCB                                  =1<<14;
	public static final int MAESTRO                              =1<<15;
	public static final int DANKORT                              =1<<16;
	public static final int NSPK_MIR                             =1<<17;
	public static final int MASTERCARD                           =1<<18;
	public static final int VISA                                 =1<<19;
	public static final int UATP                                 =1<<20;
	public static final int VERVE                                =1<<21;
	public static final int KOREA_DOMESTIC_PRIVATE               =1<<23;
	public static final int CARDGUARD_EAD_BG_ILS                 =1<<22;
	public static final int BC_CARD                              =1<<25;
	public static final int BC_GLOBAL_CARD                       =1<<26;
	public static final int DEBIT_CARD                           =1<<24;
	// Common Credit card brands.
	public static final int AMERICAN_EXPRESS                     =1<<8;
	public static final int CHINA_UNIONPAY                       =1<<9;
	public static final int DINERS_CLUB                          =1<<10;
	/**
	 * The Diners variants are DINERS_CLUB plus 1, 2 or 3, so they are not single bits. Compare
	 * brands with == rather than masking. Example: DINERS_CLUB_US_N_CANADA is 1027.
	 */
	public static final int DINERS_CLUB_INTERNATIONAL            =DINERS_CLUB + 2;
	public static final int DINERS_CLUB_CARTE_BLANCHE			   =DINERS_CLUB + 1;
	public static final int DINERS_CLUB_US_N_CANADA              =DINERS_CLUB + 3;
	public static final int DISCOVER_CARD                        =1<<11;

	// {CardBrand, min length, max length, prefix digits, prefix min, prefix max};
	public static final int CardTypeInfo[][] = {
		{KOREA_DOMESTIC_PRIVATE,16,16,1,9,9},
		{KOREA_DOMESTIC_PRIVATE,16,16,1,0,0},
		{BC_GLOBAL_CARD,16,16,4,6541,6541},

		{BC_GLOBAL_CARD,16,16,4,6556,6556},

		{DEBIT_CARD,16,16,6,502123,502123},

		{DEBIT_CARD,16,16,6,502928,502928},

		{DEBIT_CARD,16,16,6,588644,588644},

		// Maestro card
		{MAESTRO,16,16,4,5898,5898},

		{BC_CARD,16,16,4,6048,6048},

		{DEBIT_CARD,16,16,6,606045,606045},

		{BC_CARD,16,16,4,6360,6360},

		{DEBIT_CARD,16,16,6,636189,636189},

		// American Express
		{AMERICAN_EXPRESS,15,15,2,34,34},

		// American Express
		{AMERICAN_EXPRESS,15,15,2,37,37},

		// China Union Pay
		{CHINA_UNIONPAY,16,19,2,62,62},

		// Master credit card
		{MASTERCARD,16,16,4,2221,2720},
		{MASTERCARD,16,16,2,51,55},

		// Visa
		{VISA,13,13,1,4,4},
		{VISA,16,16,1,4,4},
		{VISA,19,19,1,4,4},

		// Maestro card
		{MAESTRO,12,19,2,50,69},

		{DINERS_CLUB_CARTE_BLANCHE,14,14,3,300,305},
		{DINERS_CLUB_INTERNATIONAL,14,14,3,300,305},
		{DINERS_CLUB_INTERNATIONAL,14,14,3,309,309},

		// Diners Club international
		{DINERS_CLUB_INTERNATIONAL,14,14,2,36,36},
		{DINERS_CLUB_INTERNATIONAL,14,14,2,38,39},
		{DINERS_CLUB_US_N_CANADA,16,16,2,54,55},

		// Discover
		{DISCOVER_CARD,16,19,2,65,65},
		{DISCOVER_CARD,16,19,3,644,649},
		{DISCOVER_CARD,16,19,4,6011,6011},
		{DISCOVER_CARD,16,19,6,622126,622925},

		// Interpayment
		{INTERPAYMENT,16,19,3,636,636},

		// Instapayment
		{INSTAPAYMENT,16,16,3,637,639},

		{JCB,16,16,4,3528,3589},

		// Dankort
		{DANKORT,16,16,4,5019,5019},
		{DANKORT,16,16,4,4175,4175},
		{DANKORT,16,16,4,4571,4571},

		{NSPK_MIR,16,16,4,2200,2204},

		// UATP
		{UATP,15,15,1,1,1},

		// Verve
		{VERVE,16,16,6,506099,506198},
		{VERVE,16,16,6,650002,650027},
		{VERVE,16,19,6,506099,506198},
		{VERVE,19,19,6,650002,650027},
		{CARDGUARD_EAD_BG_ILS,16,16,4,5392,5392}
	};

	/**
	 * Stays 0, which matches no brand constant, until checkNumber accepts a number.
	 */
	private int cardBrand;
	private int expiryValidation;
	private String expiryMonth;
	private String expiryYear;
	private String number;
	private Rect numberRects[];
	private int  numberValidation;
	private int numberCount;
	
	public long mRecognizeTime;

	public DioCreditCardInfo() {
		expiryValidation  = INFO_IS_NOT_RECOGNIZED;
		numberValidation = INFO_IS_NOT_RECOGNIZED;
		expiryMonth = "";
		expiryYear = "";
		number = "";
		numberCount = 0;
	}

	public DioCreditCardInfo(String number, String expiryMonth, String expiryYear, Rect[] rts) {
		setNumber(number);
		setExpiryDate(expiryMonth, expiryYear);
		if (rts != null && rts.length > 0) {
			setNumberRects(rts);
		}
	}
	/*
	 Sets card number only.
	 */
	public void setNumber(String s) {
		if (s == null || s.length() == 0) {
			numberValidation = INFO_IS_NOT_RECOGNIZED;
			numberCount = 0;
		} else {
			// A number of more than 16 digits, spaces aside, that starts with 50 or 56 to 58 is cut
			// to its first 16 characters before validation. numberCount then reports 16. The first two
			// characters must be digits, or parseInt throws.
			if (s.replace(" ", "").length() > 16) {
				int prefix = Integer.parseInt(s.substring(0, 2));
	
				if (prefix == 50 || (56 <= prefix && prefix <= 58)) {
					s = s.substring(0,16);
				}
			}
	
			// checkNumber also sets cardBrand when the number passes.
			numberValidation = (checkNumber(s) ? INFO_IS_VALID : INFO_IS_NOT_VALID);
			numberCount = s.length();
		}
		// Null input is stored as null, not as "".
		number = s;
	}
	public void setNumberRects(Rect[] rects){
		numberRects = rects;
	}

	/*
	 Sets expiry date only.
	 If the first parameter has four characters,
	 it is taken as the year and the second as the month.
	 */
	public void setExpiryDate(String month, String year) {
		if (month == null || year == null) {
			expiryValidation = INFO_IS_NOT_RECOGNIZED;
		} else {
			if (month.length() == 0 || year.length() == 0) {
				expiryValidation = INFO_IS_NOT_RECOGNIZED;
			} else {
				// Non-numeric month or year text throws from Integer.valueOf. Only null and empty
				// strings are filtered out above.
				expiryValidation = checkExpiryDate(month, year);
			}
		}

		if(month != null && month.length() == 4)	{
			this.expiryMonth = year;
			this.expiryYear = month;
		} else {
			this.expiryMonth = month;
			this.expiryYear = year;
		}
	}

	// Luhn checksum, then looks up the card brand by length and prefix
	boolean checkNumber(String number) {
		// Luhn check: starting at the rightmost digit, every second digit is doubled, and 9 is
		// subtracted from doubles of 10 or more. Example: "79927398713" sums to 70 and passes. No
		// table row allows 11 digits, though, so it still returns false.
		int sum = 0;

		// Spaces are removed only for checking. setNumber stores the original string, and
		// numberCount includes the spaces.
		number = number.replace(" ", "");

		for(int i=0; i<number.length(); i++)
		{
			// Every remaining character is counted as its code minus '0'.
			int v = number.charAt(number.length()-1-i)-48;
			if (i%2 == 1) {
				v *= 2;
				if (v >= 10) {
					v -= 9;
				}
			}
			sum += v;
		}

		if (sum%10 == 0) {
			int idx = indexOfCardType(number);
			if (idx >= 0) {
				cardBrand = CardTypeInfo[idx][0];
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first matching row, so row order decides the brand. Example: a 16-digit number
	 * starting 6541 is BC_GLOBAL_CARD, not Discover 65. A 14-digit number starting 300 to 305 is
	 * always CARTE_BLANCHE. The length test runs first, so substring is reached only for numbers
	 * of at least 12 characters, longer than any prefix.
	 */
	static int indexOfCardType(String number) {
		int len = number.length();

		for(int i=0; i<CardTypeInfo.length; i++) {
			if(	len >= CardTypeInfo[i][1] && len <= CardTypeInfo[i][2] &&
					(Integer.valueOf(number.substring(0, CardTypeInfo[i][3])) >= CardTypeInfo[i][4]) &&
					(Integer.valueOf(number.substring(0, CardTypeInfo[i][3])) <= CardTypeInfo[i][5])){
				return i;
			}
		}
		return -1;
	}

	/**
	 * yyStr is read as two digits: "27" becomes 2027, while "2027" becomes 4027 and falls out of
	 * range. Years from the current one to six ahead are accepted. In the current year, mm must be
	 * at least the current month.
	 */
	static int checkExpiryDate(String mmStr,String yyStr) {
		int valid = INFO_IS_NOT_VALID;
		int yy = Integer.valueOf(yyStr)+2000;
		int mm = Integer.valueOf(mmStr);

		int year = Calendar.getInstance().get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, hence the +1.
		int month = Calendar.getInstance().get(Calendar.MONTH)+1;

		if (year <= yy && yy <= year+6) {
			if (year == yy) {
				if (month<=mm && mm<=12) {
					valid = INFO_IS_VALID;
				}
			} else {
				if (1<=mm && mm<=12) {
					valid = INFO_IS_VALID;
				}
			}
		}
		return valid;
	}

	/*
	 Returns a detected card brand, if the returned int value is one of token values
	 defined above.
	 */
	public int getCardBrand() {
		return cardBrand;
	}
	/*
	 Returns a month string, if it is recognized.
	 */
	public String getExpiryMonth() {
		return expiryMonth;
	}

	/*
	 Gets expiry date validation.
	 @return The return value may be VALID, INVALID and NOT_RECOGNIZED value.
	 */
	public int getExpiryValidataionInfo() {
		return expiryValidation;
	}

	/*
	 Returns a year string, if it is recognized.
	 */
	public String getExpiryYear() {
		return expiryYear;
	}
	/*
	 Returns a card number, if it is recognized.
	 */
	public String getNumber() {
		return number;
	}

	/*
	 * Returns the number of digits recognized by this SDK
	 */
	public int getNumberCount() {
		return numberCount;
	}

	public Rect[] getNumberRects(){
		return numberRects;
	}
	/*
	 Gets number validation.
	 @return The return value may be VALID, INVALID and NOT_RECOGNIZED value.
	 */
	public int getNumberValidationInfo() {
		return numberValidation;
	}

}
