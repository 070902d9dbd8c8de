package io.almezo.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats product expiry times and flow dates for display.
 */
public class QmDateFormatter {

    private static QmDateFormatter mInstance;

    private final SimpleDateFormat mFlowsFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);

    public static QmDateFormatter getInstance() {
        if (mInstance == null) {
            mInstance = new QmDateFormatter();
        }
        return mInstance;
    }

    /**
     * True when there is no date or it has already passed.
     */
    public boolean isInvalid(Date date) {
        return date == null || date.getTime() <= System.currentTimeMillis();
    }

    /**
     * The time left until the date, as "剩余2天3小时", "剩余3小时20分钟" or "剩余20分钟";
     * "已过期" once it has passed.
     */
    public String FormatTimeProductDate(Date date) {
        if (isInvalid(date)) {
            return "已过期";
        }
        long minutes = (date.getTime() - System.currentTimeMillis()) / 60000;
        long days = minutes / (24 * 60);
        long hours = minutes / 60 % 24;
        long mins = minutes % 60;
        if (days > 0) {
            return "剩余" + days + "天" + hours + "小时";
        }
        if (hours > 0) {
            return "剩余" + hours + "小时" + mins + "分钟";
        }
        return "剩余" + mins + "分钟";
    }

    /**
     * "yyyy-MM-dd HH:mm": the date and the time separated by one space.
     */
    public String formatFlowsDate(Date date) {
        return mFlowsFormat.format(date);
    }
}
