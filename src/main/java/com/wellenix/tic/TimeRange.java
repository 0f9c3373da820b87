/*
 * Turns stored setting strings into hhmm ranges, merges overlapping ones (those wrapping past
 * midnight included) into a "start,end," string, and formats them for display. parse builds each
 * range through setRange, which marks bad input with a start of -1. merge consumes the list it is
 * given and overwrites fields of its entries, so any caller that needs the original ranges must
 * read them first.
 */
package com.wellenix.tic;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

final class TimeRange {
	int start;
	int end;

	// Reads back a pair that merge wrote, end past 2400 included, as it stands.
	TimeRange(String a, String b) {
		this.start = Integer.parseInt(a);
		this.end = Integer.parseInt(b);
	}

	private TimeRange(int a, int b) {
		setRange(a, b);
	}

	// Times are hhmm values; an end past midnight is stored as end + 2400.
	static String merge(final LinkedList<TimeRange> timeList) {
		final LinkedList<TimeRange> rs = new LinkedList<TimeRange>();
		while (!timeList.isEmpty()) {
			final TimeRange t1 = timeList.remove();

			for (Iterator<TimeRange> i = timeList.iterator(); i.hasNext();) {
				final TimeRange t2 = i.next();

				final int a1 = t1.start;
				int b1 = t1.end;
				final int a2 = t2.start;
				int b2 = t2.end;

				int a = -1;
				int b = -1;

				boolean merged = true;
				get_merged_time: {
					// A range already marked -1 on either side forces a -1 result, which later
					// empties the whole output.
					if (a1 < 0 || a2 < 0) {
						a = -1;
						b = b1;
						break get_merged_time;
					}

					if (between(a2, a1, b1)) {
						a = a1;
						b = Math.max(b1, b2);
						break get_merged_time;
					}

					if (between(b2, a1, b1)) {
						a = Math.min(a1, a2);
						b = b1;
						break get_merged_time;
					}

					if (between(a1, a2, b2)) {
						a = a2;
						b = b2;
						break get_merged_time;
					}

					// Neither start lies inside the other as stored, so the wrapped end is folded
					// back below 2400 and compared again. For 2200,2500 and 30,200, 2500-2400=100
					// is at least 30, giving 2200 to max(100,200)+2400 = 2600.
					if (b1 >= 2400) {
						b1 -= 2400;
						if (b1 >= a2) {
							a = a1;
							b = Math.max(b1, b2) + 2400;
							break get_merged_time;
						}
					} else if (b2 >= 2400 ) {
						b2 -= 2400;
						if (b2 >= a1) {
							a = a2;
							b = Math.max(b1, b2) + 2400;
							break get_merged_time;
						}
					}
					merged = false;
				} // get_merged_time

				if (merged) {
					// A merged span of 2400 or more, or a negative start, is marked -1 on both
					// ends.
					if (a < 0 || b - a >= 2400) {
						a = -1;
						b = -1;
					}

					t1.start = a;
					t1.end = b;

					i.remove();
					// t1 grew, so the ranges it passed over are checked again.
					i = timeList.iterator();
				}
			}

			// Any -1 range discards all results so far and stops the loop, so merge then returns
			// an empty string.
			if (t1.start < 0) {
				rs.clear();
				break;
			}

			rs.add(t1);
		}

		final StringBuilder sb = new StringBuilder();
		for (final TimeRange t : rs)
			sb.append(t.start).append(',').append(t.end).append(',');
		return sb.toString();
	}

	@Override
	public String toString() {
		if (this.start < 0)
			return "";

		// A wrapped end drops its 2400 offset for display, so 2200,2500 shows as 22:00-1:00.
		final int b = this.end % 2400;
		return String.format(Locale.US , "%d:%02d-%d:%02d", this.start / 100, this.start % 100, b / 100, b % 100);
	}

	private void setRange(int a, int b) {
		// Equal or out-of-range times mark the range -1. An end at or before the start wraps, so
		// 2200 to 100 is stored as 2200,2500.
		if (a == b || outside(a, 0, 2359) || outside(b, 0, 2359)) {
			this.start = -1;
			b = -1;
		} else {
			this.start = a;
			if (a >= b)
				b += 2400;
		}
		this.end = b;
	}

	static String join(final LinkedList<TimeRange> all) {
		final StringBuilder sb = new StringBuilder();
		for (final TimeRange t : all) {
			final String tm = t.toString();
			if (tm.length() > 0) {
				// Ranges marked -1 give empty text and are skipped, so no stray separators appear.
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(tm);
			}
		}

		return sb.toString();
	}

	static TimeRange parse(final String s) {
		try {
			final String[] items = s.split(",");
			// The string must read h1,m1,h2,m2,flag. A flag of zero or less, too few fields or a
			// non-number gives null.
			if (Integer.parseInt(items[4]) > 0) {
				final int h1 = Integer.parseInt(items[0]);
				final int m1 = Integer.parseInt(items[1]);
				final int h2 = Integer.parseInt(items[2]);
				final int m2 = Integer.parseInt(items[3]);
				return new TimeRange(h1 * 100 + m1, h2 * 100 + m2);
			}
		} catch (Throwable e) {
		}
		return null;
	}

	static boolean between(int v, int a, int b) {
		return v >= a && v <= b;
	}

	static boolean outside(int v, int a, int b) {
		return v < a || v > b;
	}
}
