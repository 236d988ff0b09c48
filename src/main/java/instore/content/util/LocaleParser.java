/*
 * Splits a locale string into language, country and variant, returning the default for null or
 * empty input.
 */
package instore.content.util;

import java.util.Locale;

/**
 * Reads a locale written "en_GB" or "en-GB".
 */
public class LocaleParser {

	public static Locale parse(String locale, Locale defaultLocale) {
		if (locale == null || locale.isEmpty()) {
			return defaultLocale;
		}
		// The limit of 3 leaves later separators in the variant, so "de-DE-x-y" gives de, DE and
		// x-y.
		String[] parts = locale.split("[_-]", 3);
		return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
	}
}
