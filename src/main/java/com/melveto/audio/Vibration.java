package com.melveto.audio;

import java.util.Locale;

/**
 * 진동의 클래스이다. 시작, 끝을 지정하며 진동의강도를 지정한다.
 */
public class Vibration {

    private long start;
    private long end;
    private int level;

    /**
     * 시작 시간을 얻는다
     *
     * @return 시작 시간
     */
    public long getStart() {
        return start;
    }

    /**
     * 시작 시간을 설정한다
     *
     * @param start 시작 시간
     */
    public void setStart(String start) {
        this.start = parseTime(start);
    }

    /**
     * 끝 시간을 얻는다
     *
     * @return 끝 시간
     */
    public long getEnd() {
        return end;
    }

    /**
     * 끝 시간을 설정한다
     *
     * @param end 끝 시간
     */
    public void setEnd(String end) {
        this.end = parseTime(end);
    }

    /**
     * 진동 강도를 얻는다
     *
     * @return 진동 강도
     */
    public int getLevel() {
        return level;
    }

    /**
     * 진동 강도를 설정한다
     *
     * @param level 진동 강도
     */
    public void setLevel(int level) {
        this.level = level;
    }

    // "[[시:]분:]초[.1/100초]" 형식을 밀리초로 변환
    public static long parseTime(String time) {
        if (time != null && !"".equals(time.trim())) try {
            String[] t = time.split(":");
            int tmp = 0;
            int idx = 0;
            switch (t.length) {
                case 3:
                    // There is no break here, so hours fall through to add minutes as well.
                    tmp += Integer.parseInt(t[idx++]) * 3600;
                case 2:
                    tmp += Integer.parseInt(t[idx++]) * 60;
                case 1:
                    break;
                default:
                    return 0;
            }
            String[] s = t[idx].split("\\.");
            if (s.length > 1)
                return (tmp + Integer.parseInt(s[0])) * 1000 + Integer.parseInt(s[1]) * 10;
            return (tmp + Integer.parseInt(t[idx])) * 1000;
        } catch (NumberFormatException e) {
        }

        return 0;
    }

    public static String makeMinuteTime(long t) {
        // Truncates to whole seconds, and minutes are not wrapped into hours. For example, 125000
        // ms gives "02:05" and 6000000 ms gives "100:00".
        t /= 1000;
        int m = (int) (t / 60);
        if (m > 99)
            return String.format(Locale.KOREAN, "%03d:%02d", m, t % 60);
        return String.format(Locale.KOREAN, "%02d:%02d", m, t % 60);
    }


    public boolean equals(Object o) {
        if (o instanceof Vibration) {
            Vibration v = (Vibration) o;
            // All three fields must match, level included.
            return start == v.start && end == v.end && level == v.level;
        }
        return false;
    }

    public int hashCode() {
        return ("start=" + start + ",end=" + end + ",level=" + level).hashCode();
    }

    public String toString() {
        return "start=" + start + ",end=" + end + ",level=" + level;
    }
}
