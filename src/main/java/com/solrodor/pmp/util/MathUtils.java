/*
 * Compares two version strings segment by segment and returns a signed int like a Comparator. Both
 * strings are split on runs of non-alphanumeric characters. Each pair of segments is compared as
 * numbers, with a non-numeric segment ranked as Integer.MAX_VALUE, and ties fall back to
 * String.compareTo.
 */
package com.solrodor.pmp.util;

/**
 * 关于计算的工具函数。
 * 
 */
public class MathUtils {
    /**
     * 字符串的版本号比较函数。支持数字与非数字混合的字符串形式版本号比较，
     * 即会先比较每段的数字大小，然后比较相应段的字符串大小。如：
     * <p>1.3.2.11-rc3-se3-x-snapshot</p>
     * <p>2.3.2.6</p>
     * <p>9-release</p>
     * <p>Note：</p>
     * <p>1.当两个字符串都为空时返回0，即认为是相同的版本号；</p>
     * <p>2.当currVer为空时，latestVer即为较大的版本号；</p>
     * <p>3.当latestVer为空时，currVer即为较大的版本号；</p>
     * <p>4.当currVer == latestVer时，返回0；</p>
     * <p>5.当currVer > latestVer时，返回正整数；</p>
     * <p>6.当currVer < latestVer时，返回负整数；</p>
     */
    public static int versionStringComparator(String currVer, String latestVer) {
        if (currVer == null && latestVer == null) {
            return 0;
        }
        if (currVer == null) {
            return -1;
        }
        if (latestVer == null) {
            return 1;
        }
        // For example, 1.3.2-rc3 splits into the segments 1, 3, 2 and rc3.
        final String splitReg = "[^a-zA-Z0-9]+";
        String[] arrCurrVer = currVer.split(splitReg);
        String[] arrlatestVer = latestVer.split(splitReg);
        int len = Math.min(arrCurrVer.length, arrlatestVer.length);
        // Runs one step past the shorter array so that a prefix is caught: 1.3 against 1.3.1
        // reaches i=2 with the current array used up and returns -1.
        for (int i=0; i<=len; i++) {
            if (i == arrCurrVer.length) {
                return i == arrlatestVer.length ? 0 : -1;
            }
            if (i == arrlatestVer.length) {
                return 1;
            }
            int currInt = Integer.MAX_VALUE;
            try {
                currInt = Integer.parseInt(arrCurrVer[i]);
            } catch (Exception e) {}
            int latestInt = Integer.MAX_VALUE;
            try {
                latestInt = Integer.parseInt(arrlatestVer[i]);
            } catch (Exception e) {}
            // Segments 2 and 10 give -8. Two non-numeric segments both hold MAX_VALUE, so the
            // string comparison decides, and 02 against 2 ties numerically and then returns a
            // negative value from compareTo.
            int cmpRes = currInt - latestInt;
            if (cmpRes != 0) {
                return cmpRes;
            } else {
                cmpRes = arrCurrVer[i].compareTo(arrlatestVer[i]);
                if (cmpRes != 0) {
                    return cmpRes;
                }
            }
        }
        return 0;
    }
}
