package cn.quanenia.app;

import static java.time.temporal.ChronoUnit.DAYS;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** The cycle prediction: averages of the recorded periods and where today falls in the cycle. */
public final class CycleEngine {
    private CycleEngine() {}

    /** ISO dates; end is "" while the period is still going on. */
    public static final class Period {
        final String start, end;
        /** Leaves the cycle that follows this period out of the average (a cycle marked not typical). */
        final boolean excludeCycleAfter;

        public Period(String start, String end, boolean excludeCycleAfter) {
            this.start = start; this.end = end; this.excludeCycleAfter = excludeCycleAfter;
        }
    }

    public static final class Result {
        public int cycle, duration, day, remaining, nextRemaining, late;
        public boolean active, hasData;
        public String phase = "";
        /** Null when there is none. */
        public LocalDate next, expectedEnd;
    }

    /** cycle and duration are the settings, used while the record gives no average. */
    public static Result calculate(List<Period> periods, int cycle, int duration, LocalDate today) {
        Result result = new Result();
        result.cycle = cycle; result.duration = duration;
        List<Period> sorted = sorted(periods);
        if (sorted.isEmpty()) return result;
        result.hasData = true;
        long cycleDays = 0, cycles = 0, periodDays = 0, ended = 0;
        for (int index = 0; index < sorted.size(); index++) {
            Period period = sorted.get(index);
            LocalDate start = LocalDate.parse(period.start);
            if (index + 1 < sorted.size() && !period.excludeCycleAfter) {
                cycleDays += DAYS.between(start, LocalDate.parse(sorted.get(index + 1).start)); cycles++;
            }
            if (!period.end.isEmpty()) { periodDays += DAYS.between(start, LocalDate.parse(period.end)) + 1; ended++; }
        }
        if (cycles > 0) result.cycle = (int) Math.round((double) cycleDays / cycles);
        if (ended > 0) result.duration = (int) Math.round((double) periodDays / ended);
        Period latest = sorted.get(sorted.size() - 1);
        LocalDate start = LocalDate.parse(latest.start);
        result.active = latest.end.isEmpty();
        result.day = (int) DAYS.between(start, today) + 1;
        result.next = start.plusDays(result.cycle);
        result.nextRemaining = (int) DAYS.between(today, result.next);
        if (result.active) {
            result.expectedEnd = start.plusDays(result.duration - 1);
            result.remaining = (int) DAYS.between(today, result.expectedEnd);
            result.phase = "经期";
        } else {
            result.remaining = result.nextRemaining;
            result.late = Math.max(0, -result.nextRemaining);
            long fromOvulation = DAYS.between(result.next.minusDays(14), today);
            result.phase = fromOvulation < -5 ? "卵泡期" : fromOvulation > 4 ? "黄体期" : "排卵期";
        }
        return result;
    }

    /** Only the latest period may be open; periods may not overlap. */
    public static void validate(List<Period> periods, LocalDate today) {
        List<Period> sorted = sorted(periods);
        for (int index = 0; index < sorted.size(); index++) {
            Period period = sorted.get(index);
            LocalDate start = date(period.start, today);
            if (!period.end.isEmpty() && date(period.end, today).isBefore(start))
                throw new IllegalArgumentException("结束日期不能早于开始日期");
            if (index == 0) continue;
            Period earlier = sorted.get(index - 1);
            if (earlier.end.isEmpty()) throw new IllegalArgumentException("上一次经期尚未结束");
            if (!start.isAfter(LocalDate.parse(earlier.end))) throw new IllegalArgumentException("经期记录不能重叠");
        }
    }

    static LocalDate date(String text, LocalDate today) {
        LocalDate date;
        try { date = LocalDate.parse(text); } catch (DateTimeParseException e) { throw new IllegalArgumentException("日期格式不正确"); }
        if (date.isAfter(today) || date.isBefore(LocalDate.of(1900, 1, 1)))
            throw new IllegalArgumentException("经期日期应在1900年至今天之间");
        return date;
    }

    static List<Period> sorted(List<Period> periods) {
        List<Period> sorted = new ArrayList<>(periods);
        // ISO dates sort as text in date order.
        sorted.sort(Comparator.comparing(period -> period.start));
        return sorted;
    }
}
