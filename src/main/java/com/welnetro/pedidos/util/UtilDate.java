package com.welnetro.pedidos.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Funciones de fechas. Los timestamps de la base son texto "yyyy-MM-dd HH:mm:ss".
 */
public class UtilDate {

    public static Date getStartOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date getEndOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    public static String timestampToString(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    /**
     * La hora sola para hoy; fecha y hora para otro día. Un pedido aún sin guardar (una copia)
     * no tiene fecha: texto vacío.
     */
    public static String prettyPrintTimestamp(Date date, Context context) {
        if (date == null) return "";
        String time = DateFormat.getTimeFormat(context).format(date);
        if (DateUtils.isToday(date.getTime())) {
            return time;
        }
        return DateFormat.getDateFormat(context).format(date) + " " + time;
    }

    /**
     * Tiempo transcurrido desde start (milisegundos) como "HH:mm".
     */
    public static String formatTimespan(long start) {
        long minutes = Math.max(0, System.currentTimeMillis() - start) / DateUtils.MINUTE_IN_MILLIS;
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }
}
