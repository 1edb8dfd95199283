package com.quavevik.highlightslibrarychina.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quavevik.highlightslibrarychina.BuildConfig;

import org.joda.time.Days;
import org.joda.time.LocalDate;

import java.util.Locale;

public class StringUtils {

    /**
     * The installed package's versionName, e.g. "1.0.12".
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return BuildConfig.VERSION_NAME;
        }
    }

    /**
     * Compares two version names part by part as numbers, the non-digits of a part left out and a
     * missing part taken as 0: ("1.0.12", "1.1") is below 0, ("1.0.12", "v1.0.12") is 0.
     */
    public static int compareVersions(String version1, String version2) {
        String[] parts1 = version1.split("\\."), parts2 = version2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            String part1 = i < parts1.length ? parts1[i].replaceAll("\\D", "") : "";
            String part2 = i < parts2.length ? parts2[i].replaceAll("\\D", "") : "";
            int diff = Long.compare(part1.isEmpty() ? 0 : Long.parseLong(part1), part2.isEmpty() ? 0 : Long.parseLong(part2));
            if (diff != 0) return diff;
        }
        return 0;
    }

    /**
     * A byte count as text: 512 gives "512BYTE", 1536 gives "1.5KB", then MB and GB.
     */
    public static String generateFileSize(long size) {
        if (size < 1024)
            return size + "BYTE";
        if (size < 1024 * 1024)
            return String.format(Locale.US, "%.1fKB", size / 1024f);
        if (size < 1024 * 1024 * 1024)
            return String.format(Locale.US, "%.1fMB", size / (1024f * 1024f));
        return String.format(Locale.US, "%.1fGB", size / (1024f * 1024f * 1024f));
    }

    /**
     * Whole days from the second date to the first: (2020,1,10, 2020,1,1) gives 9, a later second
     * date gives a negative count.
     */
    public static int GetDifferenceOfDate(int nYear1, int nMonth1, int nDate1, int nYear2, int nMonth2, int nDate2) {
        return Days.daysBetween(new LocalDate(nYear2, nMonth2, nDate2), new LocalDate(nYear1, nMonth1, nDate1)).getDays();
    }
}
