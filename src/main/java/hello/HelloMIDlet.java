/*
 * Shows an analog clock with hour, minute and second hands, and keeps a list of alarm times whose
 * next entry appears as gray "shadow" hands. A Timer calls update every 500 ms on its own thread.
 * Each call reads the current time, works out the hand polygons and which shadow hands to show,
 * and then repaints. Alarms are stored as hour, minute, second byte triples in the canvas's alarm
 * array (at most 15) and saved to record 1 of a record store. The canvas cancels the timer before
 * it opens the list or the form, and the MIDlet's Back handler starts a new one with settimer.
 */
package hello;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class HelloMIDlet extends MIDlet implements CommandListener {
    /**
     * Stays null if opening the store fails, and every use checks for that, so alarms are then
     * kept only in memory.
     */
    RecordStore rs = null;
    Form addform;
    Command madd;
    Command back;
    Command del;
    Command delall;
    Command save;
    Command disable;
    TextField ho;
    TextField mi;
    TextField se;
    List lst;
    /**
     * Shadow switch: Disable alarm sets it to 0 to hide the shadows, and adding an alarm sets it
     * back to 1.
     */
    byte onal = 1;
    CCanvas cvs;

    // 3-hand clock
    public static class CCanvas extends Canvas implements CommandListener {
        HelloMIDlet mid;
        MyTimer mtm;
        Timer tm;
        Date d;
        Calendar c;
        /**
         * w and h are the canvas size and ch is one text line reserved at the top for the digital
         * readout. cd is the dial diameter and r its radius, cx and cy are the top-left corner of
         * the dial's box, and ccx and ccy are the dial centre.
         */
        int w, h, ch, cx, cy, r, cd, ccx, ccy;
        /**
         * The hand triangles sh, sm, ash and asm each hold a tip and two base points; ss and ass
         * hold only the tip of a second hand. tri holds the 12 hour marks and line the 48 minute
         * ticks.
         */
        int sh[][], ash[][], sm[][], asm[][], ss[], ass[], tri[][], line[][];
        boolean b_m, b_h, b_s;
        /**
         * Triples packed one after another; only the first numal*3 bytes are valid.
         */
        public byte[] alarm;
        /**
         * cural is the alarm currently shown as shadows, and curalt is that alarm as seconds since
         * midnight. Setting cural[0] to -1 makes the next update choose an alarm.
         */
        byte[] cural;
        int curalt;
        public byte numal;
        Command add, setting, exit;
        private static class MyTimer extends TimerTask{
            CCanvas cv;
            private MyTimer(CCanvas cvas){
                this.cv = cvas;
            }
            public void run(){
                cv.update();
            }
        }
        /**
         * Example with numal 3 and ix 1: j starts at 3 and bytes 6..8 move to 3..5, so the list
         * index and the triple index stay the same.
         */
        public void delal(byte ix) {
            // shift the following alarms one slot down over the removed one
            int j = ix * 3;
            for (int i = ix * 3 + 3; i < numal * 3; i++) {
                alarm[j++] = alarm[i];
            }
            numal--;
        }
        /**
         * A new Timer and task are made on each call because a cancelled Timer cannot be scheduled
         * again. The first run is immediate and later runs come every 500 ms, so each second is
         * usually sampled twice.
         */
        public void settimer() {
            mtm = new MyTimer(this);
            tm = new Timer();
            tm.schedule(mtm, 0, 500);
        }
        private CCanvas(HelloMIDlet midlet){
            sh = new int[3][2];
            ash = new int[3][2];
            sm = new int[3][2];
            asm = new int[3][2];
            ss = new int[2];
            ass = new int[2];
            line = new int[48][4];
            tri = new int[12][6];
            alarm = new byte[45];
            cural = new byte[3];
            numal = 0;
            this.mid = midlet;
            c = Calendar.getInstance();
            d = new Date();
            w = getWidth();
            h = getHeight();
            ch = Font.getDefaultFont().getHeight();
            // The dial is the largest square that fits below the text line. Example: w 240, h 320
            // and ch 20 give cd 240, r 120, cy 50, cx 0 and centre (120, 170).
            cd = w>(h-ch)?h-ch:w;
            r = cd / 2;
            cy = ch + (h-ch-cd)/2;
            cx = (w - cd) / 2;
            ccx = cx + r;
            ccy = cy + r;

            int c1 = 0;
            int c2 = 0;

            // There are 60 positions, π/30 apart, starting at 3 o'clock. Every fifth position gets
            // a triangle whose base is on the rim at ±π/(2r) and whose tip is at 0.9r. The others
            // get a tick from 0.95r to 0.97r.
            for (int i = 0; i < 60; i++) {
                if (i % 5 == 0) {
                    tri[c1][0] = (int) (ccx + Math.cos(i*Math.PI / 30 + Math.PI / 2 / r) * r );
                    tri[c1][1] = (int) (ccy - Math.sin(i*Math.PI / 30 + Math.PI / 2 / r) * r );
                    tri[c1][2] = (int) (ccx + Math.cos(i*Math.PI / 30 - Math.PI / 2 / r) * r );
                    tri[c1][3] = (int) (ccy - Math.sin(i*Math.PI / 30 - Math.PI / 2 / r) * r );
                    tri[c1][4] = (int) (ccx + Math.cos(i*Math.PI / 30) * r * 0.9);
                    tri[c1++][5] = (int) (ccy - Math.sin(i*Math.PI / 30) * r * 0.9);
                } else {
                    line[c2][0] = (int) (ccx + Math.cos(i*Math.PI / 30) * r * 0.97);
                    line[c2][1] = (int) (ccy - Math.sin(i*Math.PI / 30) * r * 0.97);
                    line[c2][2] = (int) (ccx + Math.cos(i*Math.PI / 30) * r * 0.95);
                    line[c2++][3] = (int) (ccy - Math.sin(i*Math.PI / 30) * r * 0.95);
                }
            }

            add = new Command("Add", Command.OK, 0);
            setting = new Command("Setting", Command.OK, 1);
            exit = new Command("Exit", Command.EXIT, 1);
            addCommand(add);
            addCommand(setting);
            addCommand(exit);
            setCommandListener(this);

            // A record size that is a positive multiple of 3 becomes the alarm count, the triples
            // are copied in, and cural[0] = -1 lets the first update pick one. If record 1 does
            // not exist, the exception is swallowed and numal stays 0.
            if (mid.rs != null){
                try {
                    numal = (byte)mid.rs.getRecordSize(1);
                    if (numal > 0 && numal % 3 == 0) {
                        numal /= 3;
                        byte[] temp = mid.rs.getRecord(1);
                        for ( int i=0; i < numal * 3; i++) {
                            alarm[i] = temp[i];
                        }
                        cural[0] = -1;
                    }
                } catch (RecordStoreException e) {}
            }
            // The timer starts only after the geometry and the alarms are ready, because update
            // uses both.
            settimer();
        }

        /**
         * The first pass keeps the earliest alarm strictly after now. If none is found, t3 still
         * holds the sentinel and the second pass takes the earliest alarm of the day, which wraps
         * to tomorrow. Example: at 10:00:00 (36000) with alarms 08:00 and 12:30, it picks 12:30;
         * at 13:00 it picks 08:00.
         */
        public void checkalarm() {
            int i = c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
            byte cur = 0;
            int t2 = 0;
            int t3 = 0xfffffff;

            // pick the next alarm after now, otherwise the earliest one of the day
            byte k;
            for (k = 0; k < numal; k++) {
                t2 = alarm[k * 3] * 3600 + alarm[k * 3 + 1] * 60 + alarm[k*3 + 2];
                if (t2 > i && t2 < t3 ) { cur = k; t3 = t2;}
            }
            if (t3 == 0xfffffff)
            {
                for (k = 0; k < numal; k++)
                {
                    t2 = alarm[k * 3] * 3600 + alarm[k * 3 + 1] * 60 + alarm[k*3 + 2];
                    if (t2 < t3) { cur = k;  t3 = t2;
                    }
                }
            }
            cural[0] = alarm[cur*3];
            cural[1] = alarm[cur*3 + 1];
            cural[2] = alarm[cur*3 + 2];
            curalt = cural[0] * 3600 + cural[1] * 60 + cural[2];

            double at;
            double b;
            double a;

            // On a 12-hour dial the hand turns π/360 per minute. The angle is negated to turn
            // clockwise and shifted by π/2 so that 0 points at 12. Example: 15:00 becomes 3, so
            // 180 minutes give an angle of 0, pointing to 3 o'clock.
            at = (- Math.PI / 360 * ((cural[0] > 12?cural[0]-12:cural[0])* 60 + cural[1]) +  Math.PI / 2);
            a = Math.cos(at);
            b = Math.sin(at);
            // The tip is at 0.6r along (a, -b). The base points are ±0.06r along the perpendicular
            // (b, a), which makes a thin triangle around the centre.
            ash[0][0] = ccx + (int)(a * r * 0.6);
            ash[0][1] = ccy - (int)(b * r * 0.6);
            ash[1][0] = ccx + (int)(r * 0.06 * b);
            ash[1][1] = ccy + (int)(r * 0.06 * a);
            ash[2][0] = ccx - (int)(r * 0.06 * b);
            ash[2][1] = ccy - (int)(r * 0.06 * a);

            // π/1800 per second gives one turn per hour, with the tip at 0.8r.
            at = (-Math.PI / 1800 * (cural[1] * 60 + cural[2])+ Math.PI / 2);
            a = Math.cos(at);
            b = Math.sin(at);
            asm[0][0] = ccx + (int)(a*r*0.8);
            asm[0][1] = ccy - (int)(b*r*0.8);
            asm[1][0] = ccx + (int)(r*0.04*b);
            asm[1][1] = ccy + (int)(r*0.04*a);
            asm[2][0] = ccx - (int)(r*0.04*b);
            asm[2][1] = ccy - (int)(r*0.04*a);

            // π/30 per second gives one turn per minute, with the tip at 0.9r.
            at = (-Math.PI / 30*cural[2]+ Math.PI / 2);
            a = Math.cos(at);
            b = Math.sin(at);
            ass[0] = ccx + (int)(a*r*0.9);
            ass[1] = ccy - (int)(b*r*0.9);
        }

        void update() {
            d.setTime(System.currentTimeMillis());
            c.setTime(d);
            double t, a, b;
            int nx, ny;

            // HOUR already runs from 0 to 11, so unlike checkalarm no reduction is needed.
            t = (-Math.PI / 360 * (c.get(Calendar.HOUR) * 60 + c.get(Calendar.MINUTE)) + Math.PI / 2);
            a = Math.cos(t);
            b = Math.sin(t);
            nx = ccx + (int)(a*r*0.6);
            ny = ccy - (int)(b*r*0.6);
            // The base points are only rewritten when the tip moves to another pixel.
            if (nx != sh[0][0] || ny != sh[0][1]) {
                sh[0][0] = nx;
                sh[0][1] = ny;
                sh[1][0] = ccx + (int)(r*0.06*b);
                sh[1][1] = ccy + (int)(r*0.06*a);
                sh[2][0] = ccx - (int)(r*0.06*b);
                sh[2][1] = ccy - (int)(r*0.06*a);
            }
            t = (-Math.PI / 1800 * (c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND))+ Math.PI / 2);
            a = Math.cos(t);
            b = Math.sin(t);
            nx = ccx + (int)(a*r*0.8);
            ny = ccy - (int)(b*r*0.8);
            if (nx != sm[0][0] || ny != sm[0][1]) {
                sm[0][0] = nx;
                sm[0][1] = ny;
                sm[1][0] = ccx + (int)(r*0.04*b);
                sm[1][1] = ccy + (int)(r*0.04*a);
                sm[2][0] = ccx - (int)(r*0.04*b);
                sm[2][1] = ccy - (int)(r*0.04*a);
            }

            t = (-Math.PI / 30*c.get(Calendar.SECOND)+ Math.PI / 2);
            a = Math.cos(t);
            b = Math.sin(t);
            ss[0] = ccx + (int)(a*r*0.9);
            ss[1] = ccy - (int)(b*r*0.9);

            if (numal == 0) {
                b_s = b_h = b_m = false;
            }
            if (numal > 0) {
                // && binds tighter than ||. An alarm is therefore chosen after loading, or when
                // the clock reaches the shown alarm exactly, which then moves the shadows on to
                // the following one.
                if (cural[0] == -1 || cural[0] == c.get(Calendar.HOUR_OF_DAY) && cural[1] == c.get(Calendar.MINUTE) && cural[2] == c.get(Calendar.SECOND)) {
                    checkalarm();
                }
                b_s = b_m = b_h = false;

                // t is the number of seconds until the alarm, wrapped into one day. Example: alarm
                // 08:00:00 at 23:00:00 gives 28800 - 82800 + 86400 = 32400 (9 h), so b_h. The hour
                // shadow shows from 12 h down to just over 1 h, the minute shadow down to just
                // over 1 min, and the second shadow for the last minute including 0. Alarms more
                // than 12 h away show no shadow.
                t = curalt - c.get(Calendar.HOUR_OF_DAY) * 3600 - c.get(Calendar.MINUTE) * 60 - c.get(Calendar.SECOND);
                if (t < 0)
                    t = t + 86400;
                if (t <= 43200 && t > 3600) b_h = true;
                if (t <= 3600 && t > 60) b_m = true;
                if (t <= 60) b_s = true;
                // Disable alarm (onal 0) hides the shadows until the next Add.
                if (mid.onal == 0) b_s = b_m = b_h = false;
            }
            repaint();
        }

        protected void paint( Graphics g ) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, w, h);
            g.setColor(0);
            g.drawString(c.get(Calendar.HOUR_OF_DAY)+":" +c.get(Calendar.MINUTE)+ ":"+c.get(Calendar.SECOND),w/2,0,Graphics.TOP| Graphics.HCENTER);
            g.drawArc(cx, cy,  cd-1, cd-1, 0, 360);

            int c1 = 0;
            int c2 = 0;

            for (int i=0; i < 60; i++)
            {
                if (i % 5 == 0) {
                    g.fillTriangle(tri[c1][0], tri[c1][1], tri[c1][2], tri[c1][3], tri[c1][4], tri[c1++][5]);
                } else
                    g.drawLine(line[c2][0], line[c2][1], line[c2][2], line[c2++][3]);
            }

            // The shadows are painted before the black hands so that the current hands stay on
            // top.
            g.setGrayScale(220);
            if (b_h) g.fillTriangle(ash[0][0], ash[0][1],ash[1][0], ash[1][1],ash[2][0], ash[2][1]);
            if (b_m) g.fillTriangle(asm[0][0], asm[0][1],asm[1][0], asm[1][1],asm[2][0], asm[2][1]);
            if (b_s) g.drawLine(ccx, ccy, ass[0], ass[1]);
            g.setGrayScale(0);
            g.fillTriangle(sh[0][0], sh[0][1], sh[1][0], sh[1][1], sh[2][0], sh[2][1]);
            g.fillTriangle(sm[0][0], sm[0][1], sm[1][0], sm[1][1], sm[2][0], sm[2][1]);

            g.drawLine(ccx, ccy, ss[0], ss[1]);
            g.setColor(0xFFFFFF);
            // A small white hub with a black outline covers the point where the hands meet.
            g.fillArc( (int)(ccx-r*0.055), (int)(ccy-r*0.05), (int)(r*0.11), (int)(r*0.11), 0, 360);
            g.setColor(0);
            g.drawArc( (int)(ccx-r*0.055), (int)(ccy-r*0.05), (int)(r*0.11), (int)(r*0.11), 0, 360);
        }

    /**
     * Add and Setting both cancel the timer before leaving the canvas. Exit closes the store and
     * stops the timer before the MIDlet ends.
     */
    public void commandAction( Command co, Displayable d ) {
        if ( co == exit ) {
            if (mid.rs != null){
                try {
                    mid.rs.closeRecordStore();
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }
            }
            tm.cancel();
            mid.destroyApp( false );
            mid.notifyDestroyed();
        } else {
            if( co == add ) {
                tm.cancel();
                // The form is prefilled with the last time that update read into c.
                mid.addtime((byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND));
            } else
            if( co == setting ) {
                tm.cancel();
                // The list is rebuilt from the array so that list index i matches triple i, which
                // Delete relies on.
                mid.lst.deleteAll();
                for (int i = 0; i < numal; i++ ) {
                    mid.lst.append(Long.toString(alarm[i * 3])+":"+Long.toString(alarm[i * 3 + 1])+":"+Long.toString(alarm[i * 3 + 2] ), null);
                }
                Display.getDisplay( mid ).setCurrent( mid.lst );
            }
        }
    }
}
    /**
     * The store must be opened before the canvas is built, because the canvas constructor loads
     * the alarms from rs.
     */
    public HelloMIDlet() {
        try {
            rs = RecordStore.openRecordStore("AClock", true );
        } catch ( RecordStoreException e ) {
        }
        addform = new Form("Add alarm");
        madd = new Command("Add", Command.OK, 0);
        back = new Command("Back", Command.BACK, 0);
        del = new Command("Delete", Command.OK, 1);
        delall = new Command("Delete All", Command.OK, 0);
        disable = new Command("Disable alarm", Command.OK, 1);
        save = new Command("Save", Command.OK, 0);
        ho = new TextField("Hour", "", 2, TextField.NUMERIC);
        mi = new TextField("Minute", "", 2, TextField.NUMERIC);
        se = new TextField("Second", "", 2, TextField.NUMERIC);
        lst = new List("Alarm list", List.IMPLICIT);
        lst.addCommand(back);
        lst.addCommand(del);
        lst.addCommand(delall);
        lst.addCommand(disable);
        addform.append(ho); addform.append(mi); addform.append(se);
        addform.addCommand(madd);
        addform.addCommand(back);
        lst.setCommandListener(this);
        addform.setCommandListener(this);
        cvs =  new CCanvas(this);
        Display.getDisplay( this ).setCurrent( cvs );
    }
    public void addtime(byte hour, byte minute, byte second ) {
        ho.setString(Long.toString(hour));
        mi.setString(Long.toString(minute));
        se.setString(Long.toString(second));
        Display.getDisplay(this).setCurrent(addform);
    }
    
    /**
     * Nothing is needed here because the constructor already makes the canvas current.
     */
    public void startApp() {
    }


    public void pauseApp() {}


    public void destroyApp( boolean unconditional ) {}
    public void commandAction(Command c, Displayable d) {
        if (c == back) {
            if (rs != null){
                try {
                    // setRecord fails when record 1 does not exist yet. addRecord then creates it,
                    // and in a new store that is the first record, id 1.
                    rs.setRecord(1, cvs.alarm, 0, cvs.numal * 3);
                } catch (RecordStoreException a) {
                    try {
                        rs.addRecord(cvs.alarm, 0, cvs.numal * 3);
                    } catch (RecordStoreException a1) { }
                }
            }
            Display.getDisplay( this ).setCurrent( cvs );
            // c stood still with the timer, so it is set to now before the alarm is chosen.
            cvs.c.setTime(new Date());
            cvs.checkalarm();
            cvs.settimer();
        }
        // Only accepted when there is room for another triple (fewer than 15) and all three fields
        // are non-empty. The form stays on screen, so several alarms can be added before Back.
        if (c == madd && cvs.numal * 3 < cvs.alarm.length && ho.size() > 0 && mi.size() > 0 && se.size() > 0) {
            cvs.alarm[cvs.numal * 3] = (byte) Long.parseLong(ho.getString());
            cvs.alarm[cvs.numal * 3 + 1] = (byte) Long.parseLong(mi.getString());
            cvs.alarm[cvs.numal * 3 + 2] = (byte) Long.parseLong(se.getString());
            cvs.numal++;
            onal = 1;
        }
        // The same index is removed from the array and the list, so the two stay aligned.
        if (c == del && lst.getSelectedIndex() >= 0) {
            cvs.delal((byte)lst.getSelectedIndex());
            lst.delete(lst.getSelectedIndex());
        }
        if (c == disable) onal = 0;
        // Only the count is reset; the old bytes are overwritten by later adds and are never read
        // past numal*3.
        if (c == delall) {
            lst.deleteAll();
            cvs.numal = 0;
        }
    }
}
