/*
 * Formats amounts in the currency from AppPreferences.getPriceCurrency. formatNumber renders the
 * number, and withCurrencySymbol gets a symbol from currencySymbolFor. The symbol goes before the
 * amount for GBP and after it, with a space, otherwise. formatWithCurrencyWord adds a word
 * instead, for three currencies. The currency code must not be null, because a switch on a null
 * string throws.
 */
package com.quanenor.terminal.util.display;

import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.TerminalSettings;

public class CurrencyFormat {
	
	public static String formatMoney(double money) {
		return formatNumber(money, true);
	}
	
	/**
	 * For example, "12.50" becomes "£12.50" for GBP and "12.50 zł" for PLN.
	 */
	public static String withCurrencySymbol(String money) {
		String currency = AppPreferences.getPriceCurrency();
		String symbol = currencySymbolFor(currency);
		switch (currency) {
		case "GBP": // Pound
			return symbol + money;
		default:
			return money + " " + symbol;
		}
	}
	
	/**
	 * Appends " / km" or " / mi." according to the distance setting, for example "2.00 zł / km".
	 */
	public static String formatDistanceUnit(double money) {
		String unit = TerminalSettings.isDistanceInMiles() ? "mi." : "km";
		return formatMoney(money) + " / " + unit;
	}

	/**
	 * String.format uses the default locale, so under a Polish locale the result can be "3,14"
	 * rather than "3.14".
	 */
	public static String formatTwoDecimals(double money) {
		return String.format("%.2f", money);
	}

	/**
	 * Without decimals, Double.toString gives forms such as "5.0" or "1.0E7".
	 */
	public static String formatNumber(double money, boolean decimals) {
		return withCurrencySymbol(decimals ? formatTwoDecimals(money) : Double.toString(money));
	}
	
	/**
	 * Any currency other than EUR, GBP and PLN gets the bare two-decimal number with no word.
	 */
	public static String formatWithCurrencyWord(double money) {
		String result = String.format("%.2f", money);
		String currency = AppPreferences.getPriceCurrency();
		switch (currency) {
		case "EUR":
			result += " euro";
			break;
		case "GBP": // Pound
			result = "pound " + result;
			break;
		case "PLN":
			result += " złoty";
			break;
		}
		return result;
	}

	public static String currencySymbol() {
		return currencySymbolFor(AppPreferences.getPriceCurrency());
	}

	/**
	 * Any code not listed falls back to "$".
	 */
	public static String currencySymbolFor(String currency) {
		String symbol;
		switch (currency) {
			case "GBP": symbol = "£"; break;
			case "ALL": symbol = "$"; break;
			case "BGN": symbol = "лв"; break;
			case "DKK": symbol = "kr"; break;
			case "HRK": symbol = "kn"; break;
			case "PKR": symbol = "Rs"; break;
			case "EUR": symbol = "€"; break;
			case "CZK": symbol = "Kč"; break;
			case "RON": symbol = "L"; break;
			case "NOK": symbol = "kr"; break;
			case "SEK": symbol = "kr"; break;
			case "ISK": symbol = "kr"; break;
			case "HUF": symbol = "Ft"; break;
			case "PLN": symbol = "zł"; break;
			case "RSD": symbol = "дин"; break;
			case "RUB": symbol = "₽"; break;
			case "TRY": symbol = "₺"; break;
			case "UAH": symbol = "грн"; break;
			case "CHF": symbol = "fr"; break;
			case "USD": symbol = "$"; break;
			case "BAM": symbol = "KM"; break; // konwertowalna marka
			case "MKD": symbol = "$"; break;
			case "KILOMETERS":
				symbol = "km"; break;
			default: symbol = "$";
		}
		return symbol;
	}
}
