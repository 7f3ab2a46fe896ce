package app.core;

public class VersionComparator {

	/**
	 * Past the end it returns '\0', which the comparison loops treat as the terminator.
	 */
	static char charOrZero(String s, int i)
	{
		return i < s.length() ? s.charAt(i) : 0;
	}

	/**
	 * Used once both strings end. The count of leading zeros skipped decides first, then length,
	 * then plain string order.
	 */
	static int compareTail(String s1, String s2, int l1, int l2)
	{
		if (l1 != l2)
		{
			return l1 - l2;
		}
		if (s1.length() == s2.length())
		{
			return s1.compareTo(s2);
		}
		else
		{
			return s1.length() - s2.length();
		}
	}

	static boolean isNumericChar(char a)
	{
		return Character.isDigit(a);
	}

	/**
	 * Compares two version strings, e.g. '3.3.14b', treating runs of digits
	 * numerically and skipping spaces and leading zeros.
	 */
	public int compareVersions(Object va, Object vb)
	{
		int pa = 0, pb = 0;
		String sa, sb;
		sa = va.toString();
		sb = vb.toString();
	 	// Spaces and zeros are skipped before each compare, and sza/szb count the zeros skipped
	 	// since the last space.
	 	while (1 != 0)
	 	{
			char ca, cb;
			ca = charOrZero(sa, pa);
			cb = charOrZero(sb, pb);
			int sza = 0;
			int szb = 0;
			while (Character.isSpaceChar(ca) || ca == '0')
			{
				if (ca == '0')
				{
					sza += 1;
				}
				else
				{
					sza = 0;
				}
				pa += 1;
				ca = charOrZero(sa, pa);
			}
			while (Character.isSpaceChar(cb) || (cb == '0'))
			{
				if (cb == '0')
				{
					szb += 1;
				}
				else
				{
					szb = 0;
				}
				pb += 1;
				cb = charOrZero(sb, pb);
			}
			if (Character.isDigit(ca) && Character.isDigit(cb))
			{
				// Digit runs stop at '.' and ','. In a run, a longer run ranks higher; equal
				// lengths are decided by the first differing character.
				int q = compareNumericRuns(sa.substring(pa), sb.substring(pb));
				if (q != 0)
				{
					return q;
				}
			}
			if (ca == 0 && cb == 0)
			{
				return compareTail(sa, sb, sza, szb);
			}
			if (ca < cb)
			{
				return -1;
			}
			else if (ca > cb)
			{
				return +1;
			}
			pa += 1;
			pb += 1;
		}
	}

	int compareNumericRuns(String za, String zb)
	{
		int pa = 0, pb = 0;
		int q = 0;
		while (true)
		{
			char ca = charOrZero(za, pa);
			char cb = charOrZero(zb, pb);

			// both non-numeric
			if (!isNumericChar(ca) && !isNumericChar(cb))
			{
				return q;
			}

			// shorter string is less
			if (!isNumericChar(ca))
			{
				return -1;
			}
			if (!isNumericChar(cb))
			{
				return +1;
			}

			/// terminate on digit end:
			// end is always marked with zero
			if (ca == 0 && cb == 0)
			{
				break;
			}

			if (q == 0)
			{
				if (ca < cb)
				{
					q = -1;
				}
				else if (ca > cb)
				{
					q = +1;
				}
			}
			pa += 1;
			pb += 1;
		}
		return q;
	}
}
