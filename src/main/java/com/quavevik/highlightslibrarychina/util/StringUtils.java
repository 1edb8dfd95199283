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
