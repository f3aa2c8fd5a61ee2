package com.evletro.beaverbrowser.support;

import java.io.File;
import java.util.Comparator;

/**
 * Orders File objects by name, comparing runs of digits by numeric value, so "img2" sorts before
 * "img10". Both arguments must be File instances or the cast throws.
 */
final public class FileNameComparator implements Comparator {

    @Override
    public int compare(Object a, Object b) {
        String str1 = ((File) a).getName();
        String str2 = ((File) b).getName();

        int i = 0, j = 0;
        while (true) {
            // Past the end of a name, '\0' is used as a sentinel, so a shorter name compares as if
            // padded with the lowest char.
            char ci = charAtOrNull(str1, i);
            char cj = charAtOrNull(str2, j);

            // skip leading spaces and zeros, but remember how many zeros there
            // were
            int numleadingZerosI = 0, numleadingZerosJ = 0;
            // Spaces and zeros are skipped before comparing. A space resets the zero count, so
            // only zeros directly before the next char are counted.
            while (Character.isSpaceChar(ci) || ci == '0') {
                if (ci == '0') {
                    numleadingZerosI++;
                } else {
                    // if this char is not a zero, reset the leading zero count
                    numleadingZerosI = 0;
                }
                ci = charAtOrNull(str1, ++i);
            }
            while (Character.isSpaceChar(cj) || cj == '0') {
                if (cj == '0') {
                    numleadingZerosJ++;
                } else {
                    // if this char is not a zero, reset the leading zero count
                    numleadingZerosJ = 0;
                }
                cj = charAtOrNull(str2, ++j);
            }

            // check if both chars are digits
            if (Character.isDigit(ci) && Character.isDigit(cj)) {
                String rstr1 = str1.substring(i);
                String rstr2 = str2.substring(j);

                int rdiff = 0;
                // Both digit runs are walked in step. The first differing digit is only
                // remembered, because a longer run always wins: "123" vs "99" returns 1 at k=2,
                // when the right run ends.
                for (int k = 0;; k++) {
                    char rci = charAtOrNull(rstr1, k);
                    char rcj = charAtOrNull(rstr2, k);

                    if (Character.isDigit(rci) || Character.isDigit(rcj)) {
                        if (!Character.isDigit(rci)) {
                            // left char is not a digit; a is before b
                            return -1;
                        } else if (!Character.isDigit(rcj)) {
                            // right char is not a digit; b is before a
                            return 1;
                        } else {
                            if (rci < rcj) {
                                if (rdiff == 0) {
                                    // set the number diff if we have not
                                    // already
                                    rdiff = -1;
                                }
                            } else if (rci > rcj) {
                                if (rdiff == 0) {
                                    // set the number diff if we have not
                                    // already
                                    rdiff = 1;
                                }
                            } else if (rci == '\0') {
                                // two terminator chars; break loop
                                break;
                            }
                        }
                    } else {
                        // neither char is a digit
                        if (rdiff != 0) {
                            // Runs of equal length are decided by the first differing digit, e.g.
                            // "19" vs "21" gives -1.
                            return rdiff; // use the diff we had earlier
                        }
                        break; // no diff
                    }
                }
            } // end if (isDigit(ci) && isDigit(cj))
            else if (ci == '\0' && cj == '\0') {
                // neither char is defined (and thus, neither string has any
                // more chars to process)
                // use the leading zeros count as a tie breaker for "numeric
                // value" of the string.
                return numleadingZerosI - numleadingZerosJ;
            }

            if (ci < cj) {
                // left char is "less than" right char
                return -1;
            } else if (ci > cj) {
                // left char is "greater than" right char
                return 1;
            }

            // chars are equal
            i++;
            j++;
        }

    }

    private static char charAtOrNull(String s, int i) {
        return i >= s.length() ? '\0' : s.charAt(i);
    }
}
