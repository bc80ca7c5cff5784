/*
 * Parses date, date-time and time text by trying fixed patterns in order (date-times, then dates,
 * then times), then formats the result with any pattern.
 */
package EvleBex;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;

/**
 * Reads a date, date-time or time literal in the forms callers write.
 */
public class DateParser {
	/**
	 * Years use uuuu because under the strict resolver yyyy would also need an era, and no date
	 * would parse.
	 */
	private static final String[] DATE_TIMES = { "uuuu-MM-dd HH:mm:ss", "uuuu-MM-dd'T'HH:mm:ss", "uuuu-MM-dd HH:mm", "MM/dd/uuuu HH:mm:ss" };
	private static final String[] DATES = { "uuuu-MM-dd", "MM/dd/uuuu", "MM/dd/uu", "MM-dd-uuuu", "MM-dd-uu" };
	private static final String[] TIMES = { "HH:mm:ss", "HH:mm" };

	private final LocalDateTime value;

	private DateParser(LocalDateTime value) {
		this.value = value;
	}

	/**
	 * The first pattern that parses wins, on trimmed text, and 12/31/24 gives 2024-12-31 because
	 * two-digit years count from 2000. A date alone gets midnight, while a time alone lands on
	 * 1970-01-01, so 14:30 formatted as yyyy-MM-dd gives 1970-01-01. Text that matches no pattern
	 * throws IllegalArgumentException.
	 */
	public static DateParser parse(String text) {
		String s = text.trim();
		for (String p : DATE_TIMES) {
			try { return new DateParser(LocalDateTime.parse(s, strict(p))); } catch (DateTimeParseException e) { }
		}
		for (String p : DATES) {
			try { return new DateParser(LocalDate.parse(s, strict(p)).atStartOfDay()); } catch (DateTimeParseException e) { }
		}
		for (String p : TIMES) {
			try { return new DateParser(LocalTime.parse(s, strict(p)).atDate(LocalDate.of(1970, 1, 1))); } catch (DateTimeParseException e) { }
		}
		throw new IllegalArgumentException("Not a date: " + text);
	}

	/** A day that the month lacks, such as 02/30, is refused rather than moved to the month's last. */
	private static DateTimeFormatter strict(String pattern) {
		return DateTimeFormatter.ofPattern(pattern).withResolverStyle(ResolverStyle.STRICT);
	}

	public String format(String pattern) {
		return value.format(DateTimeFormatter.ofPattern(pattern));
	}
}
