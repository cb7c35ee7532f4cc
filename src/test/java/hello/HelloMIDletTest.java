/*
 * Runs HelloMIDlet inside a headless MicroEmulator that keeps its records in memory, then checks
 * its behaviour by invoking its commands directly and reading the canvas fields: the alarm
 * triples, their count, the calendar, the hand tips and the shadow flags. All tests share the one
 * MIDlet held in m. Helpers write state straight into it: set fills the alarms, at fixes the
 * canvas time, and ahead schedules one alarm relative to now. The clock's timer is cancelled
 * before each test, so only explicit update or checkalarm calls change the canvas.
 */
package hello;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Calendar;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStoreException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the HelloMIDlet that MicroEmulator creates, through its own commands.
 */
public class HelloMIDletTest {
    /**
     * Shared by every test and replaced on each launch.
     */
    static HelloMIDlet m;

    static void launch() {
        System.setProperty("java.awt.headless", "true");
        // Loading with the system class loader makes the MIDlet's class the same one the test
        // sees, which is what lets the cast on the next line succeed.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "hello.HelloMIDlet"});
        m = (HelloMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    @BeforeClass
    public static void start() {
        launch();
    }

    // The clock's timer is stopped so that only the test moves the canvas.
    @Before
    public void stop() {
        m.cvs.tm.cancel();
    }

    // setCurrent takes effect on the emulator's event thread.
    static void shows(Displayable s) throws InterruptedException {
        // Polls at most 100 times at 20 ms each, so it waits about two seconds before asserting.
        for (int i = 0; i < 100 && Display.getDisplay(m).getCurrent() != s; i++) Thread.sleep(20);
        assertSame(s, Display.getDisplay(m).getCurrent());
    }

    static void set(int... hms) {
        // Alarms are stored flat as hour, minute, second triples.
        for (int i = 0; i < hms.length; i++) m.cvs.alarm[i] = (byte) hms[i];
        // For example, six values give two alarms, and integer division drops an incomplete
        // trailing triple.
        m.cvs.numal = (byte) (hms.length / 3);
    }

    static void at(int h, int mi, int s) {
        m.cvs.c.set(Calendar.HOUR_OF_DAY, h);
        m.cvs.c.set(Calendar.MINUTE, mi);
        m.cvs.c.set(Calendar.SECOND, s);
    }

    // hour, minute and second the given seconds from now
    static byte[] hms(int secs) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.SECOND, secs);
        // Each value fits a byte. Calendar.add wraps past midnight, so hms(-60) at 00:00:30 gives
        // 23:59:30.
        return new byte[] {(byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
    }

    // one alarm the given seconds from now, chosen by the next update()
    static void ahead(int secs) {
        byte[] t = hms(secs);
        set(t[0], t[1], t[2]);
        // Sets the current alarm's hour to -1, a value hms never produces.
        m.cvs.cural[0] = -1;
    }

    static void hand(int[] tip, double turn) {
        // Screen y grows downward, so ccy minus the tip's y flips the axis. A hand at turn 0
        // points up (π/2), and at turn 0.25 it points right (0).
        double a = Math.atan2(m.cvs.ccy - tip[1], tip[0] - m.cvs.ccx) - (Math.PI / 2 - 2 * Math.PI * turn);
        // IEEEremainder folds the difference into [-π, π], so whole turns cancel out. The
        // tolerance of 0.05 rad is about three degrees.
        assertEquals(0, Math.IEEEremainder(a, 2 * Math.PI), 0.05);
    }

    static void list(String... rows) {
        assertEquals(rows.length, m.lst.size());
        for (int i = 0; i < rows.length; i++) assertEquals(rows[i], m.lst.getString(i));
    }

    @Test
    public void startShowsClockWithHandsAtNow() throws Exception {
        launch();
        shows(m.cvs);
        // The relaunch built a new canvas whose timer is running again.
        m.cvs.tm.cancel();
        m.cvs.update();
        Calendar c = m.cvs.c;
        assertEquals(System.currentTimeMillis(), c.getTime().getTime(), 1000);
        // The hour hand's turn is the minutes since twelve over 720, so 3:30 gives 210/720 ≈ 0.29.
        hand(m.cvs.sh[0], (c.get(Calendar.HOUR) * 60 + c.get(Calendar.MINUTE)) / 720.0);
        hand(m.cvs.sm[0], (c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND)) / 3600.0);
        hand(m.cvs.ss, c.get(Calendar.SECOND) / 60.0);
    }

    @Test
    public void clockAddShowsFormWithNow() throws Exception {
        at(9, 8, 7);
        m.cvs.commandAction(m.cvs.add, m.cvs);
        shows(m.addform);
        // Values appear unpadded, so 9 shows as "9", not "09".
        assertEquals("9", m.ho.getString());
        assertEquals("8", m.mi.getString());
        assertEquals("7", m.se.getString());
    }

    @Test
    public void formAddAppendsAlarms() {
        set(6, 0, 0);
        m.ho.setString("7"); m.mi.setString("15"); m.se.setString("30");
        m.commandAction(m.madd, m.addform);
        m.ho.setString("23"); m.mi.setString("59"); m.se.setString("0");
        m.commandAction(m.madd, m.addform);
        assertEquals(3, m.cvs.numal);
        assertArrayEquals(new byte[] {6, 0, 0, 7, 15, 30, 23, 59, 0}, Arrays.copyOf(m.cvs.alarm, 9));
        m.se.setString("");
        // An empty field adds nothing.
        m.commandAction(m.madd, m.addform);
        assertEquals(3, m.cvs.numal);
        set(new int[m.cvs.alarm.length]);
        m.se.setString("1");
        m.commandAction(m.madd, m.addform);
        assertEquals(15, m.cvs.numal);
    }

    @Test
    public void backSavesShowsClockAndChoosesAlarm() throws Exception {
        // The clock stopped two minutes ago, before an alarm that has passed since.
        byte[] next = hms(600), gone = hms(-60), old = hms(-120);
        set(next[0], next[1], next[2], gone[0], gone[1], gone[2]);
        // Measured from this stale time, gone would come next, yet the assertion expects next to
        // be chosen.
        at(old[0], old[1], old[2]);
        m.commandAction(m.back, m.addform);
        // Record 1 holds the alarm bytes as the same flat triples.
        assertArrayEquals(new byte[] {next[0], next[1], next[2], gone[0], gone[1], gone[2]}, m.rs.getRecord(1));
        assertArrayEquals(next, m.cvs.cural);
        shows(m.cvs);
    }

    @Test
    public void settingListsAlarms() throws Exception {
        set(7, 5, 0, 23, 59, 9);
        m.cvs.commandAction(m.cvs.setting, m.cvs);
        shows(m.lst);
        list("7:5:0", "23:59:9");
    }

    @Test
    public void deleteRemovesSelectedAlarm() {
        set(1, 0, 0, 2, 0, 0, 3, 0, 0);
        m.cvs.commandAction(m.cvs.setting, m.cvs);
        // Selects the middle alarm, 2:0:0.
        m.lst.setSelectedIndex(1, true);
        m.commandAction(m.del, m.lst);
        list("1:0:0", "3:0:0");
        assertEquals(2, m.cvs.numal);
        assertArrayEquals(new byte[] {1, 0, 0, 3, 0, 0}, Arrays.copyOf(m.cvs.alarm, 6));
        set();
        m.cvs.commandAction(m.cvs.setting, m.cvs);
        // Deleting from an empty list leaves the count at 0 without error.
        m.commandAction(m.del, m.lst);
        assertEquals(0, m.cvs.numal);
    }

    @Test
    public void deleteAllEmptiesListAndRecord() throws Exception {
        set(1, 0, 0, 2, 0, 0);
        m.cvs.commandAction(m.cvs.setting, m.cvs);
        m.commandAction(m.delall, m.lst);
        list();
        assertEquals(0, m.cvs.numal);
        m.commandAction(m.back, m.lst);
        // Record 1 remains in the store but now holds zero bytes.
        assertEquals(0, m.rs.getRecordSize(1));
    }

    @Test
    public void newMidletReadsSavedAlarms() throws Exception {
        set(5, 4, 3, 12, 0, 1);
        m.commandAction(m.back, m.lst);
        // A fresh instance reads the same in-memory store, and its own timer must be stopped.
        HelloMIDlet n = new HelloMIDlet();
        n.cvs.tm.cancel();
        assertEquals(2, n.cvs.numal);
        assertArrayEquals(new byte[] {5, 4, 3, 12, 0, 1}, Arrays.copyOf(n.cvs.alarm, 6));
    }

    @Test
    public void exitClosesStoreAndDestroys() {
        m.cvs.commandAction(m.cvs.exit, m.cvs);
        try {
            m.rs.getNumRecords();
            fail("store still open");
        } catch (RecordStoreException e) { }
        assertNull(MIDletBridge.getMIDletContext(m));
        // Relaunching gives the later tests a live MIDlet and an open store.
        launch();
    }

    @Test
    public void disableHidesShadowUntilAdd() throws Exception {
        ahead(5 * 60);
        m.cvs.commandAction(m.cvs.setting, m.cvs);
        m.commandAction(m.disable, m.lst);
        m.cvs.update();
        // Five minutes ahead would otherwise raise the minute shadow.
        assertFalse(m.cvs.b_m);
        // Disabling keeps the alarm listed.
        assertEquals(1, m.lst.size());
        m.cvs.commandAction(m.cvs.add, m.cvs);
        m.commandAction(m.madd, m.addform);
        m.cvs.update();
        assertTrue(m.cvs.b_m);
    }

    @Test
    public void checkalarmPicksNextLaterElseEarliest() {
        set(22, 0, 0, 7, 0, 0, 6, 30, 0);
        at(6, 30, 0);
        // At exactly 6:30:00 the 6:30 alarm is not picked, because only strictly later alarms
        // count.
        m.cvs.checkalarm();
        assertArrayEquals(new byte[] {7, 0, 0}, m.cvs.cural);
        at(8, 0, 0);
        m.cvs.checkalarm();
        assertArrayEquals(new byte[] {22, 0, 0}, m.cvs.cural);
        at(23, 0, 0);
        // Nothing lies after 23:00, so the choice wraps to the earliest alarm, 6:30, even though
        // it is stored last.
        m.cvs.checkalarm();
        assertArrayEquals(new byte[] {6, 30, 0}, m.cvs.cural);
    }

    @Test
    public void updateShowsOneShadowByDistance() {
        // Each row gives the seconds ahead, then the expected hour, minute and second flags.
        int[][] cases = {{3 * 3600, 1, 0, 0}, {5 * 60, 0, 1, 0}, {30, 0, 0, 1}};
        for (int[] k : cases) {
            ahead(k[0]);
            m.cvs.update();
            assertArrayEquals(new boolean[] {k[1] == 1, k[2] == 1, k[3] == 1},
                    new boolean[] {m.cvs.b_h, m.cvs.b_m, m.cvs.b_s});
        }
        set();
        // With no alarms, no shadow shows.
        m.cvs.update();
        assertFalse(m.cvs.b_h || m.cvs.b_m || m.cvs.b_s);
    }
}
