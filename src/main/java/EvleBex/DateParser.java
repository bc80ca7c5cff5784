package EvleBex;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Reads a date, date-time or time literal in the forms callers write.
 */
public class DateParser {
	private static final String[] DATE_TIMES = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "MM/dd/yyyy HH:mm:ss" };
	private static final String[] DATES = { "yyyy-MM-dd", "MM/dd/yyyy", "MM/dd/yy", "MM-dd-yyyy", "MM-dd-yy" };
	private static final String[] TIMES = { "HH:mm:ss", "HH:mm" };

	private final LocalDateTime value;

	private DateParser(LocalDateTime value) {
		this.value = value;
	}

	public static DateParser parse(String text) {
		String s = text.trim();
		for (String p : DATE_TIMES) {
			try { return new DateParser(LocalDateTime.parse(s, DateTimeFormatter.ofPattern(p))); } catch (DateTimeParseException e) { }
		}
		for (String p : DATES) {
			try { return new DateParser(LocalDate.parse(s, DateTimeFormatter.ofPattern(p)).atStartOfDay()); } catch (DateTimeParseException e) { }
		}
		for (String p : TIMES) {
			try { return new DateParser(LocalTime.parse(s, DateTimeFormatter.ofPattern(p)).atDate(LocalDate.of(1970, 1, 1))); } catch (DateTimeParseException e) { }
		}
		throw new IllegalArgumentException("Not a date: " + text);
	}

	public String format(String pattern) {
		return value.format(DateTimeFormatter.ofPattern(pattern));
	}
}
