/*
 * Static date and time helpers that format epoch milliseconds or the current time as strings,
 * parse and shift date strings, pull fields out of Date values, and check date and time text. Most
 * formatters build a new SimpleDateFormat on each call, while parsing and checking of the fixed
 * layouts use the public static format fields, which every caller shares. Those shared formats are
 * made strict only as a side effect of the constructor, the isValid* checks and the two
 * longest-string parsers. So whether addDays, addMonths, dayDiff and addDaysLongestTime accept
 * out-of-range fields depends on which of these ran first. Two private mapping methods convert
 * months between 1-based numbering and Calendar's 0-based numbering.
 */
package com.valbetro.qo.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * <p>Title: DateHelper</p>
 * <p>Description:日期的工具类</p>
 */
public final class DateHelper {
  /**
   * Not used by the long-to-string formatters below, which each format their own Date.
   */
  static Date scratchDate = new Date();
  // 基本的日期格式
  public static SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");

  /**
   * Used here only by isValidDate8, which switches it to strict parsing.
   */
  public static SimpleDateFormat compactDayFormat = new SimpleDateFormat("yyyyMMdd");

  /**
   * Used by isValidMonth6.
   */
  public static SimpleDateFormat monthFormat = new SimpleDateFormat("yyyyMM");
  /**
   * Used by isValidTime.
   */
  public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

  public static SimpleDateFormat compactTimeFormat = new SimpleDateFormat("HHmmss");

  /**
   * No separator between date and time, so text looks like "2003-12-1212:44:00"; used by
   * addDaysLongestTime, getTimeByLongestStr and getTimeDiffByLongestStr.
   */
  public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss");
  // 记录日志
  static Logger logger = Logger.getLogger(DateHelper.class.getName());

  /**
   * Instances carry no state; constructing one only makes the shared dayFormat strict, which then
   * applies to every static caller.
   */
  public DateHelper() {
    dayFormat.setLenient(false);
  }

  /**
   *  获得当前系统日期 格式:yyyy-MM-dd
   *
   * @return String 返回当前的日期串
   */
  public static final String getCurDate() {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    return sdf.format(new Date());
  }

  /**
   *  获得当前系统年份 格式:yyyy
   *
   * @return String 返回当前的年份串
   */
  public static final String getCurYear() {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
    return sdf.format(new Date());
  }

  /**
   *  获得当前系统时间 格式:HH:mm:ss
   *
   * @return String 返回当前的时间串
   */
  public static final String getCurTime() {
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
    return sdf.format(new Date());
  }

  /**
   *  格式化时间 格式:HH:mm:ss, 输入为0时返回空串
   *
   * @return String 返回时间串
   */
  public static final String formatTime(long i) {
    // Zero is treated as no time and yields an empty string, so checkDuration returns false for it
    // because "" sorts before any HH:mm:ss bound.
    if (i == 0) {
      return "";
    }
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
    return sdf.format(new Date(i));
  }

  /**
   * 格式化2002-10-09这种日期格式
   *
   * @param systime long
   * @return String
   */
  public static final String formatDate(long systime) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    return sdf.format(new Date(systime));
  }

  /**
   * 格式化日期为20031212_124400的这种格式
   *
   * @param systime long
   * @return String
   */
  public static final String formatDateLongestString(long systime) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
    return sdf.format(new Date(systime));
  }

  /**
   * 格式化日期为2003-12-12 12:44:00的这种格式
   *
   * @param systime long
   * @return String
   */
  public static final String formatDateLongestString2(long systime) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    return sdf.format(new Date(systime));
  }

  /**
   * 返回小时串(HH)
   *
   * @param systime long
   * @return String
   */
  public static final String getIdTime(long systime) {
    SimpleDateFormat sdf = new SimpleDateFormat("HH");
    return sdf.format(new Date(systime));
  }

  /**
   * 返回"1" + 小时 + 半小时标志(前半小时为1, 后半小时为2)
   *
   * @param systime long
   * @return String
   */
  public static final String getIdTime2(long systime) {
    // The hour is not zero-padded, so 09:45 gives "192" and 14:10 gives "1141"; the result is
    // three or four characters long.
    SimpleDateFormat sdf = new SimpleDateFormat("HH");
    Date date = new Date(systime);
    int h = Integer.valueOf(sdf.format(date)).intValue();

    sdf = new SimpleDateFormat("mm");
    int m = Integer.valueOf(sdf.format(date)).intValue();

    String x = "1";
    if (m >= 30) {
      x = "2";
    }

    return new StringBuffer("1").append(String.valueOf(h)).append(x).toString();
  }

  /**
   * getCurDateLongestString
   *
   * @return String
   */
  public static final String getCurDateLongestString() {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
    return sdf.format(new Date());
  }

  /**
   * 返回YYYY-MM-DD HH:MM:SS格式的现在时间
   *
   * @return String
   */
  public static final String getCurDateLongestString2() {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    return sdf.format(new Date());
  }

  /**
   * Same as getCurDateLongestString with milliseconds appended, e.g. "20031212_124400_075".
   */
  public static final String getCurDateLongestString3() {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
    return sdf.format(new Date());
  }

  /**
   *  获得当前系统日期
   *
   * @param patten 是"YYYY-MM-DD"...
   * @return String 返回当前的日期串
   */
  public static final String getCurDate(String patten) {
    SimpleDateFormat sdf = new SimpleDateFormat(patten);
    return sdf.format(new Date());
  }

  /**
   * 返回一GregorianCalendar类型的Date
   *
   * @param year int
   * @param month int
   * @param day int
   * @param hour int
   * @param min int
   * @return Date
   */
  public static final Date getDate(int year, int month, int day, int hour, int min) {
    // The month is 1-based here; toCalendarMonth maps 12 to Calendar's 11 and maps any value
    // outside 1..12 to January. Seconds and milliseconds are zero.
    GregorianCalendar gc = new GregorianCalendar(year, toCalendarMonth(month), day, hour, min);
    return gc.getTime();
  }

  /**
   * getDate
   *
   * @param year int
   * @param month int
   * @param day int
   * @return Date
   */
  public static final Date getDate(int year, int month, int day) {
    // The result is local midnight of that day.
    GregorianCalendar gc = new GregorianCalendar(year, toCalendarMonth(month), day);
    return gc.getTime();
  }


  /**
   * 在日期上加上指定的毫秒数
   */
  public static final Date addDaysBySes(Date dateBefore, int days) {
    // The int is added directly as milliseconds, so addDaysBySes(d, 1000) moves d by one second.
    long millsTo = dateBefore.getTime() + (long) days;
    Date dateTo = new Date();
    dateTo.setTime(millsTo);
    return dateTo;
  }

  public static final Date addDays(Date dateBefore, int days) {
    long dayMillions = 86400000;
    // Adds days × 86,400,000 ms, which are fixed-length days rather than calendar days, so across
    // a daylight-saving change the local clock time moves by the offset; casting to long before
    // multiplying keeps large counts from overflowing int.
    long millsTo = dateBefore.getTime() + (long) days * dayMillions;
    Date dateTo = new Date();
    dateTo.setTime(millsTo);
    return dateTo;
  }

  /**
   * yyyy-MM-dd格式的日期串加上指定天数, 出错时返回原串
   */
  public static String addDays(String datestr, int days) {
    // A parse failure is logged and the input string is returned unchanged, so callers never see
    // an exception; addDays("2003-12-31", 1) gives "2004-01-01".
    try {
      GregorianCalendar gc = new GregorianCalendar();
      gc.setTime(dayFormat.parse(datestr));
      gc.add(Calendar.DAY_OF_MONTH, days);
      Date newday = gc.getTime();
      datestr = dayFormat.format(newday);
    } catch (Exception e) {
      logger.error(new StringBuffer("adddaye error ").append(datestr).append(" days=").append(days).toString());
    }
    return datestr;
  }

  /**
   * yyyy-MM-dd格式的日期串加上指定月数
   */
  public static String addMonths(String datestr, int months) throws
      Exception {
    // Unlike addDays(String, int), parse failures propagate; Calendar.add clamps the day to the
    // target month, so "2003-01-31" plus 1 gives "2003-02-28".
    GregorianCalendar gc = new GregorianCalendar();
    gc.setTime(dayFormat.parse(datestr));
    gc.add(Calendar.MONTH, months);
    Date newday = gc.getTime();
    return dayFormat.format(newday);
  }

  public static String addDaysLongestTime(String datestr, int days) throws Exception {
    GregorianCalendar gc = new GregorianCalendar();
    // Input and output both use dateTimeFormat, so neither has a space between date and time.
    gc.setTime(dateTimeFormat.parse(datestr));
    gc.add(Calendar.DAY_OF_MONTH, days);
    Date newday = gc.getTime();
    return dateTimeFormat.format(newday);
  }

  /**
   * 计算2个日期的天数差
   *
   * @param big Date
   * @param small Date
   * @return int
   */
  public static int dayDiff(Date big, Date small) {
    long dayMillions = 86400000;
    // Each instant is floored to whole UTC days since the epoch before subtracting, so the result
    // counts UTC midnights crossed, not elapsed 24-hour spans: 23:00 UTC and 01:00 UTC the next
    // day give 1.
    long diff = big.getTime() / dayMillions - small.getTime() / dayMillions;
    return (new Long(diff)).intValue();
  }

  /**
   * 计算2个日期的天数差
   *
   * @param big String
   * @param small String
   * @return int
   */
  public static int dayDiff(String big, String small) {
    // Null or unparseable input returns -1.
    if (big == null || small == null) {
      return -1;
    }
    try {
      big = big.trim();
      small = small.trim();
      // Both strings are trimmed and parsed as yyyy-MM-dd in local time, then passed to the UTC
      // day flooring of dayDiff(Date, Date).
      Date b = dayFormat.parse(big);
      Date s = dayFormat.parse(small);
      return dayDiff(b, s);
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * timesDiff
   * 计算时间差值  格式为   xx:xx:xx
   * @param big long
   * @param small long
   * @return String
   */
  public static String timesDiff(long big, long small) {
    long diff = big - small;
    String time = timesDiffByLong(diff);
    return time;

  }

  public static String timesDiffByLong(long diff) {

    String h_s = "00";
    String m_s = "00";
    String s_s = "00";

    // Zero or negative differences, e.g. big earlier than small, format as "00:00:00".
    if (diff <= 0) {
      return "00:00:00";
    }

    // Hours are not capped at 24: 100 hours prints as "100", and values below 10 get a leading
    // zero.
    long h_h = diff / 3600000;
    if (h_h >= 10) {
      h_s = String.valueOf(h_h);
    }
    else if (h_h > 0 && h_h < 10) {
      h_s = new StringBuffer("0").append(h_h).toString();
    }

    // Since 86,400,000 is a multiple of 3,600,000, the % 86400000 step leaves the minutes
    // unchanged; 3,723,000 ms traces to 1 h, 2 min, 3 s and gives "01:02:03".
    long m_m = (diff % 86400000) % 3600000 / 60000;
    if (m_m >= 10) {
      m_s = String.valueOf(m_m);
    }
    else if (m_m > 0 && m_m < 10) {
      m_s = new StringBuffer("0").append(m_m).toString();
    }

    long s_s1 = ( ( ( ( (diff % 86400000) % 3600000) % 60000) / 1000));
    if (s_s1 >= 10) {
      s_s = String.valueOf(s_s1);
    }
    else if (s_s1 > 0 && s_s1 < 10) {
      s_s = new StringBuffer("0").append(s_s1).toString();
    }

    return new StringBuffer(String.valueOf(h_s)).append(":").append(m_s).append(":").
        append(s_s).toString();

  }

  /**
   * 获得日期的年份
   *
   * @param d Date
   * @return int
   */
  public static int getYear(Date d) {
    Calendar cal = new GregorianCalendar();
    cal.setTime(d);
    return cal.get(Calendar.YEAR);
  }

  /**
   * 获得日期的月份
   *
   * @param d Date
   * @return int
   */
  public static int getMonth(Date d) {
    Calendar cal = new GregorianCalendar();
    cal.setTime(d);
    // Calendar months are 0-based; the mapping gives 1 for January through 12 for December.
    return toOneBasedMonth(cal.get(Calendar.MONTH));
  }

  /**
   * 获得日期的天
   *
   * @param d Date
   * @return int
   */
  public static int getDay(Date d) {
    Calendar cal = new GregorianCalendar();
    cal.setTime(d);
    return cal.get(Calendar.DAY_OF_MONTH);
  }

  /**
   * 获得日期的星期
   *
   * @param d Date
   * @return int
   */
  public static int getWeek(Date d) {
    Calendar cal = new GregorianCalendar();
    cal.setTime(d);
    // Calendar numbering runs from 1 for Sunday to 7 for Saturday.
    return cal.get(Calendar.DAY_OF_WEEK);
  }

  /**
   * 获得日期的小时
   *
   * @param d Date
   * @return int
   */
  public static int getHour(Date d) {
    Calendar cal = new GregorianCalendar();
    cal.setTime(d);
    // 24-hour value in 0..23.
    return cal.get(Calendar.HOUR_OF_DAY);
  }

  /**
   * 获得日期的分钟
   *
   * @param d Date
   * @return int
   */
  public static int getMinute(Date d) {
    Calendar cal = new GregorianCalendar();
    cal.setTime(d);
    return cal.get(Calendar.MINUTE);
  }

  /**
   * Any value outside 0..11 falls through to 1.
   */
  private static int toOneBasedMonth(int calendarMonth) {
    if (calendarMonth == 0) {
      return 1;
    }
    else if (calendarMonth == 1) {
      return 2;
    }
    else if (calendarMonth == 2) {
      return 3;
    }
    else if (calendarMonth == 3) {
      return 4;
    }
    else if (calendarMonth == 4) {
      return 5;
    }
    else if (calendarMonth == 5) {
      return 6;
    }
    else if (calendarMonth == 6) {
      return 7;
    }
    else if (calendarMonth == 7) {
      return 8;
    }
    else if (calendarMonth == 8) {
      return 9;
    }
    else if (calendarMonth == 9) {
      return 10;
    }
    else if (calendarMonth == 10) {
      return 11;
    }
    else if (calendarMonth == 11) {
      return 12;
    }
    return 1;
  }

  /**
   * date  format
   *
   * @param date Date
   * @param patten 是"yyyy-MM-dd"...
   * @return String
   */
  public static String format(Date date, String patten) {
    SimpleDateFormat sdf = new SimpleDateFormat(patten);
    return sdf.format(date);
  }

  /**
   * Any value outside 1..12 falls through to 0, Calendar's January.
   */
  private static int toCalendarMonth(int oneBasedMonth) {
    if (oneBasedMonth == 1) {
      return 0;
    }
    else if (oneBasedMonth == 2) {
      return 1;
    }
    else if (oneBasedMonth == 3) {
      return 2;
    }
    else if (oneBasedMonth == 4) {
      return 3;
    }
    else if (oneBasedMonth == 5) {
      return 4;
    }
    else if (oneBasedMonth == 6) {
      return 5;
    }
    else if (oneBasedMonth == 7) {
      return 6;
    }
    else if (oneBasedMonth == 8) {
      return 7;
    }
    else if (oneBasedMonth == 9) {
      return 8;
    }
    else if (oneBasedMonth == 10) {
      return 9;
    }
    else if (oneBasedMonth == 11) {
      return 10;
    }
    else if (oneBasedMonth == 12) {
      return 11;
    }
    return 0;
  }

  /**
   * 计算通话时长的分档(输入为毫秒)
   */
  public static String convertDuration(long duraSecond) {
    // The input is milliseconds, converted to fractional minutes; lower bounds are inclusive and
    // upper bounds exclusive, so 150,000 ms = 2.5 min gives "3", 600,000 ms gives "7", and
    // negative input gives "0".
    double min = (double) duraSecond / (double) 60000;
    String key = "0";
    if (min < 0.5) {
      key = "0";
    }
    else if (min >= 0.5 && min < 1) {
      key = "1";
    }
    else if (min >= 1 && min < 2) {
      key = "2";
    }
    else if (min >= 2 && min < 3) {
      key = "3";
    }
    else if (min >= 3 && min < 4) {
      key = "4";
    }
    else if (min >= 4 && min < 5) {
      key = "5";
    }
    else if (min >= 5 && min < 10) {
      key = "6";
    }
    else if (min >= 10 && min < 30) {
      key = "7";
    }
    else if (min >= 30 && min < 60) {
      key = "8";
    }
    else if (min >= 60 && min < 120) {
      key = "9";
    }
    else if (min >= 120) {
      key = "10";
    }
    return key;

  }

  /**
   * 判断输入的时间段时间格式是否正常(HH:mm:ss--HH:mm:ss)
   * @param startTime String
   * @param endTime String
   * @return boolean
   */
  public static boolean checkTime(String startTime, String endTime) {
    boolean allzero = false;
    try {
      // The pair "00:00:00" to "00:00:00" is accepted as-is; it is the only case where start need
      // not be strictly before end.
      if (startTime != null && startTime.equals("00:00:00") && endTime != null &&
          endTime.equals("00:00:00")) {
        allzero = true;
      }
      if (allzero) {
        return true;
      }
      // Check format
      String fromDateStr = new StringBuffer("19800101").append(startTime).toString();
      String endDateStr = new StringBuffer("19800101").append(endTime).toString();
      SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHH:mm:ss", Locale.US);
      formatter.setLenient(false);
      Date startd = formatter.parse(fromDateStr);
      Date endd = formatter.parse(endDateStr);
      // Reformatting and comparing rejects text that strict parsing still accepts in another
      // shape, e.g. "9:05:00" reformats as "09:05:00" and fails.
      String outputText = formatter.format(startd);
      if (!outputText.equals(fromDateStr)) {
        return false;
      }
      outputText = formatter.format(endd);
      if (!outputText.equals(endDateStr)) {
        return false;
      }
      // Check if from_date below to_date
      Date from_date = formatter.parse(fromDateStr);
      Date to_date = formatter.parse(endDateStr);
      // Equal start and end times return false.
      if (from_date.compareTo(to_date) < 0) {
        return true;
      }
      else {
        return false;
      }
    }
    catch (Exception e) {
      return false;
    }
  }

  /**
   * 判断时间所处在的时间段中(time>=startTime and time<=endTime)
   *
   *
   * @param time long
   * @param startTime String
   * @param endTime String
   * @return boolean
   */
  public static boolean checkDuration(long time, String startTime, String endTime) {
    if (! (checkTime(startTime, endTime))) {
      return false;
    }

    // formatTime gives local HH:mm:ss. Plain string comparison is correct because both sides are
    // fixed-width and zero-padded, and both bounds are inclusive: 12:30:00 against "08:00:00" to
    // "18:00:00" returns true.
    String stime = DateHelper.formatTime(time);
    if (stime.compareTo(startTime) >= 0 && stime.compareTo(endTime) <= 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   *
   * getTimeByLongestStr
   * 日期传入的格式为 yyyy-MM-ddHH:mm:ss
   */
  public static long getTimeByLongestStr(String datestr) throws Exception {
    // Makes the shared dateTimeFormat strict for every later caller.
    dateTimeFormat.setLenient(false);
    Date d = dateTimeFormat.parse(datestr);
    return d.getTime();
  }

  /**
   * 得到两个日期的时间差，以毫秒为最小单位
   * @param d1 String
   * @param d2 String
   * @return long
   */
  public static long  getTimeDiffByLongestStr(String d1,String d2) throws Exception {
      dateTimeFormat.setLenient(false);
      Date date1 = dateTimeFormat.parse(d1);
      Date date2 = dateTimeFormat.parse(d2);
      // Positive when d1 is later than d2, in milliseconds.
      long diff = date1.getTime() - date2.getTime();
      return diff;

  }

  public static boolean isValidDate(String str) {
    // Cheap length and dash checks run first; then strict parsing plus a round-trip comparison
    // rejects impossible dates such as "2003-02-30" and any text that reformats differently.
    if ( (str == null) || (str.length() != 10) || (str.indexOf("-") == -1)) {
      return false;
    }
    try {
      dayFormat.setLenient(false);
      Date d = dayFormat.parse(str);
      String s1 = dayFormat.format(d);
      return s1.equals(str);
    }
    catch (Exception e) {
      return false;
    }
  }

  public static boolean isValidDate8(String str) {
    // The same checks as isValidDate for yyyyMMdd, without the dash test.
    if ( (str == null) || (str.length() != 8)) {
      return false;
    }

    try {
      compactDayFormat.setLenient(false);
      Date d = compactDayFormat.parse(str);
      String s1 = compactDayFormat.format(d);
      return s1.equals(str);
    }
    catch (Exception e) {
      return false;
    }
  }

  public static boolean isValidMonth6(String str) {
    if ( (str == null) || (str.length() != 6)) {
      return false;
    }
    try {
      monthFormat.setLenient(false);
      Date d = monthFormat.parse(str);
      String s1 = monthFormat.format(d);
      return s1.equals(str);
    }
    catch (Exception e) {
      return false;
    }
  }

  /**
   * isValidMonth2
   *
   * @param str String
   * @return boolean
   */
  public static boolean isValidMonth2(String str) {
    // The trimmed value must be exactly two characters, so "1" fails while "01" and " 12 " pass.
    if ( (str == null) || (str.trim().length() != 2)) {
      return false;
    }
    try {
      int i = Integer.valueOf(str.trim()).intValue();
      if (i < 1 || i > 12) {
        return false;
      }
      return true;
    }
    catch (Exception e) {
      return false;
    }

  }

  /**
   * isValidYear4
   *
   * @param str String
   * @return boolean
   */
  public static boolean isValidYear4(String str) {
    if ( (str == null) || (str.trim().length() != 4)) {
      return false;
    }
    try {
      int i = Integer.valueOf(str.trim()).intValue();
      // Accepts 1970 through 3000 inclusive.
      if (i < 1970 || i > 3000) {
        return false;
      }
      return true;
    }
    catch (Exception e) {
      return false;
    }

  }

  public static boolean isValidTime(String str) {
    // Requires eight characters containing a colon, then strict parsing and a round-trip, so
    // "24:00:00" and "9:05:000" fail.
    if ( (str == null) || (str.length() != 8) || (str.indexOf(":") == -1)) {
      return false;
    }

    try {
      timeFormat.setLenient(false);
      Date d = timeFormat.parse(str);
      String s1 = timeFormat.format(d);
      return s1.equals(str);
    }
    catch (Exception e) {
      return false;
    }
  }

  /**
   * 格式化int的日期(输入是以秒为单位的)
   *
   * @param t int
   * @return String
   */
  public static String formatSecondDateTime(int t) {
    // Zero or negative seconds give an empty string.
    if (t <= 0) {
      return "";
    }
    int t_h = 0;
    int t_m = 0;
    int t_s = 0;

    String t_hs = "";
    String t_ms = "";
    String t_ss = "";

    // Hours are not capped: 3725 gives "01:02:05" and 360000 gives "100:00:00".
    t_h = t / 3600;
    t_m = (t % 3600) / 60;
    t_s = t % 60;

    t_hs = String.valueOf(t_h);
    if (t_h < 10) {
      t_hs = new StringBuffer("0").append(t_hs).toString();
    }
    t_ms = String.valueOf(t_m);
    if (t_m < 10) {
      t_ms = new StringBuffer("0").append(t_ms).toString();
    }
    t_ss = String.valueOf(t_s);
    if (t_s < 10) {
      t_ss = new StringBuffer("0").append(t_ss).toString();
    }
    return new StringBuffer(String.valueOf(t_hs)).append(":").append(t_ms).append(":").
        append(t_ss).toString();
  }


  /**
   * Prints the current epoch milliseconds.
   */
  public static void main(String[] args) {
    try {

      System.out.println(new StringBuffer(" 目前的时间是：").append(System.currentTimeMillis()).toString());

    }
    catch (Exception e) {
      System.out.println(new StringBuffer("e=").append(e.getMessage()).toString());
    }

  }
}
