/*
 * Checks a 10-digit number by summing each of its first nine digits times a fixed weight, taking
 * the sum modulo 11 and comparing it with the tenth digit. A wrong length or any non-digit
 * character gives false, and a null argument throws at the length check.
 */
package com.quanenor.terminal.util;

public class ChecksumValidator {
	
	
	/**
	 * Weighted modulo-11 check of a 10-digit number; the last digit is the check digit.
	 */
	public static boolean isValidChecksum(String checksumValue) {
		
		final int charsCount = 10;
		
		if(checksumValue.length() != charsCount) {
			
			return false;
			
		}
		
		final int[] weights = {6,5,7,2,3,4,5,6,7};
		
		try {
		
		final int checkDigit = Integer.parseInt(checksumValue.substring(charsCount - 1));
		
		
		int checksum = 0;
		
		for(int i=0; i<charsCount - 1; i++){
			
			int value = Integer.parseInt(String.valueOf(checksumValue.charAt(i)));
			
			checksum += value * weights[i];
			
		}
		
		// A sum whose remainder is 10 can never equal a single digit, so such numbers are always
		// rejected.
		return checksum % 11 == checkDigit;
		
		} catch (NumberFormatException e) {
			
			return false;
			
		}
		
		
		
	}

}
