package cn.quanenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CycleEngineTest {
    private static final LocalDate TODAY = LocalDate.parse("2026-03-20");

    private static List<CycleEngine.Period> periods(boolean open) {
        // Stored out of order on purpose: the engine takes them in order of start.
        List<CycleEngine.Period> periods = new ArrayList<>(Arrays.asList(
                new CycleEngine.Period("2026-01-31", "2026-02-04", true),
                new CycleEngine.Period("2026-01-01", "2026-01-05", false)));
        if (open) periods.add(0, new CycleEngine.Period("2026-03-15", "", false));
        return periods;
    }

    @Test public void openPeriodLeavesTheFlaggedCycleOut() {
        CycleEngine.Result result = CycleEngine.calculate(periods(true), 28, 5, TODAY);
        assertEquals(30, result.cycle);
        assertEquals(5, result.duration);
        assertTrue(result.active);
        assertEquals(6, result.day);
        assertEquals(LocalDate.parse("2026-03-19"), result.expectedEnd);
        assertEquals(-1, result.remaining);
        assertEquals(LocalDate.parse("2026-04-14"), result.next);
        assertEquals(25, result.nextRemaining);
        assertEquals(0, result.late);
        assertEquals("经期", result.phase);
    }

    @Test public void endedPeriodCountsDaysLate() {
        CycleEngine.Result result = CycleEngine.calculate(periods(false), 28, 5, TODAY);
        assertFalse(result.active);
        assertEquals(49, result.day);
        assertEquals(LocalDate.parse("2026-03-02"), result.next);
        assertEquals(-18, result.nextRemaining);
        assertEquals(-18, result.remaining);
        assertEquals(18, result.late);
        assertNull(result.expectedEnd);
        assertEquals("黄体期", result.phase);
    }

    @Test public void phaseFollowsTheOvulationDay() {
        // One period from 2026-03-01 with cycle 28: next 03-29, ovulation 03-15.
        List<CycleEngine.Period> one = Arrays.asList(new CycleEngine.Period("2026-03-01", "2026-03-05", false));
        String[][] days = {{"2026-03-09", "卵泡期"}, {"2026-03-10", "排卵期"}, {"2026-03-19", "排卵期"}, {"2026-03-20", "黄体期"}};
        for (String[] day : days)
            assertEquals(day[0], day[1], CycleEngine.calculate(one, 28, 5, LocalDate.parse(day[0])).phase);
    }

    @Test public void noPeriodsGivesTheSettings() {
        CycleEngine.Result result = CycleEngine.calculate(new ArrayList<>(), 31, 6, TODAY);
        assertFalse(result.hasData);
        assertEquals(31, result.cycle);
        assertEquals(6, result.duration);
        assertEquals(0, result.day + result.remaining + result.nextRemaining + result.late);
        assertEquals("", result.phase);
        assertNull(result.next);
    }

    @Test public void validateRefusesOverlapOpenEarlierReversedAndFuture() {
        String[][] cases = {
                {"2026-01-01", "2026-01-05", "2026-01-05", "2026-01-08", "经期记录不能重叠"},
                {"2026-01-01", "", "2026-02-01", "", "上一次经期尚未结束"},
                {"2026-01-01", "2026-01-05", "2026-02-05", "2026-02-01", "结束日期不能早于开始日期"},
                {"2026-01-01", "2026-01-05", "2026-03-21", "", "经期日期应在1900年至今天之间"}};
        for (String[] wrong : cases) {
            try {
                CycleEngine.validate(Arrays.asList(new CycleEngine.Period(wrong[2], wrong[3], false),
                        new CycleEngine.Period(wrong[0], wrong[1], false)), TODAY);
                fail(wrong[4]);
            } catch (IllegalArgumentException expected) { assertEquals(wrong[4], expected.getMessage()); }
        }
        CycleEngine.validate(periods(true), TODAY);
    }
}
