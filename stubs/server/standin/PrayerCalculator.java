/*
 * Part of the stand-in content server (see StandInServer): the day's six prayer times for a place,
 * from a short sun-position formula (declination and equation of time from the day number).
 */
package standin;

import java.time.LocalDate;
import java.time.ZoneId;

class PrayerCalculator {
    static final double FADJR_ANGLE = 18, ISHAA_ANGLE = 17, HORIZON = 0.833;

    /** fadjr, shoeroeq, dhoehr, asr, maghrib, ishaa as HH:mm in the zone's local time. */
    static String[] times(LocalDate day, double lat, double lon, ZoneId zone) {
        double d = day.toEpochDay() + 0.5 - 10957;  // days since 2000-01-01 12:00 UT
        double g = Math.toRadians(357.529 + 0.98560028 * d);
        double q = 280.459 + 0.98564736 * d;
        double l = Math.toRadians(q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
        double e = Math.toRadians(23.439 - 0.00000036 * d);
        double ra = Math.toDegrees(Math.atan2(Math.cos(e) * Math.sin(l), Math.cos(l))) / 15;
        double decl = Math.asin(Math.sin(e) * Math.sin(l));
        double eqt = q / 15 - ra;
        eqt -= 24 * Math.round(eqt / 24);
        double noon = 12 - lon / 15 - eqt;
        double phi = Math.toRadians(lat);

        double rise = noon - hourAngle(HORIZON, phi, decl);
        double set = noon + hourAngle(HORIZON, phi, decl);
        double night = 24 - (set - rise);
        double fadjr = noon - hourAngle(FADJR_ANGLE, phi, decl);
        double ishaa = noon + hourAngle(ISHAA_ANGLE, phi, decl);
        // In summer the sun stays above these angles far north: then a seventh of the night is used.
        if (Double.isNaN(fadjr)) fadjr = rise - night / 7;
        if (Double.isNaN(ishaa)) ishaa = set + night / 7;
        double asrAltitude = Math.atan(1 / (1 + Math.tan(Math.abs(phi - decl))));
        double asr = noon + Math.toDegrees(Math.acos((Math.sin(asrAltitude) - Math.sin(decl) * Math.sin(phi))
                / (Math.cos(decl) * Math.cos(phi)))) / 15;

        double[] hours = {fadjr, rise, noon + 2 / 60.0, asr, set, ishaa};
        String[] out = new String[6];
        for (int i = 0; i < 6; i++) out[i] = StandInServer.hhmm(day, hours[i], zone);
        return out;
    }

    /** Hours from noon until the sun is the given number of degrees below the horizon. */
    static double hourAngle(double depression, double phi, double decl) {
        double cos = (-Math.sin(Math.toRadians(depression)) - Math.sin(decl) * Math.sin(phi)) / (Math.cos(decl) * Math.cos(phi));
        return Math.toDegrees(Math.acos(cos)) / 15;
    }
}
