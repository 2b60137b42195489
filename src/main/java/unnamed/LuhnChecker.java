/*
 * After white space is stripped, every second digit from the right is doubled, minus 9 when above
 * 9, and the sum must divide by 10; for example, "18" gives 8 + 1·2 = 10, so it is valid.
 */
package unnamed;

/** Luhn check digit test for card numbers. */
public class LuhnChecker {
	public static boolean isValid(String number) {
		String s = number.replaceAll("\\s", "");
		if (s.length() < 2 || !s.matches("[0-9]+"))
			return false;
		int sum = 0;
		boolean dbl = false;
		for (int i = s.length() - 1; i >= 0; i--) {
			int d = s.charAt(i) - '0';
			if (dbl) {
				d *= 2;
				if (d > 9)
					d -= 9;
			}
			sum += d;
			dbl = !dbl;
		}
		return sum % 10 == 0;
	}
}
