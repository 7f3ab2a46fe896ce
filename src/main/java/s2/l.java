/*
 * String helpers that compare regions of two strings and build a copy of a string with newValue
 * written in place of oldValue at each index the search returns, with an optional case-insensitive
 * mode.
 */
package s2;

abstract class l extends k_2 {
    public static final boolean a(String str, int thisOffset, String other, int otherOffset, int length, boolean ignoreCase) {
        m2.k_2.e(str, "<this>");
        m2.k_2.e(other, "other");
        // Without ignoreCase the four-argument regionMatches is used, which compares
        // case-sensitively.
        return !ignoreCase ? str.regionMatches(thisOffset, other, otherOffset, length) : str.regionMatches(ignoreCase, thisOffset, other, otherOffset, length);
    }

    // Default-argument bridge: bit 4 of the mask leaves ignoreCase at false.
    public static String c(String str, String oldValue, String newValue, boolean ignoreCase, int mask, Object marker) {
        if ((mask & 4) != 0) {
            ignoreCase = false;
        }
        return b(str, oldValue, newValue, ignoreCase);
    }

    public static final String b(String str, String oldValue, String newValue, boolean ignoreCase) {
        m2.k_2.e(str, "<this>");
        m2.k_2.e(oldValue, "oldValue");
        m2.k_2.e(newValue, "newValue");
        int start = 0;
        int index = m_2.e(str, oldValue, 0, ignoreCase);
        // If the first search index is negative, str is returned as it is and nothing is built.
        if (index < 0) {
            return str;
        }
        int length = oldValue.length();
        int step = p2.d_2.a(length, 1);
        // Sizes the builder for one replacement: a str of length 10, an oldValue of 2 and a
        // newValue of 3 give 11. A negative sum means int overflow and raises OutOfMemoryError.
        int capacity = (str.length() - length) + newValue.length();
        if (capacity < 0) {
            throw new OutOfMemoryError();
        }
        StringBuilder sb = new StringBuilder(capacity);
        do {
            sb = sb.append(str, start, index).append(newValue);
            // Copying resumes just past the matched text.
            start = index + length;
            // An index at the end of str ends the loop at once and appends the remaining tail, so
            // no search starts past the end.
            if (index < str.length()) {
                index = m_2.e(str, oldValue, index + step, ignoreCase);
            } else {
                String result = sb.append(str, start, str.length()).toString();
                m2.k_2.d(result, "stringBuilder.append(this, i, length).toString()");
                return result;
            }
        } while (index > 0);
        String result = sb.append(str, start, str.length()).toString();
        m2.k_2.d(result, "stringBuilder.append(this, i, length).toString()");
        return result;
    }
}
