/*
 * Sets up timing for runs: main parses two fixed timestamps into epoch milliseconds, formats the
 * current time with a second pattern, and prints the milliseconds between two clock reads.
 */
package talvizo.qptree.QPtree;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class QPtreeTest {

    static QPtree qp;

    SimpleDateFormat dateFormat;
    boolean countWrite;
    ArrayList<Long> time;
    ArrayList<Long> memory;
    public static void main(String[] args) {

        new QPtreeTest();

        // Time 정의
        SimpleDateFormat dateFormat = new SimpleDateFormat ("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
        // Both formats use Locale.ENGLISH so day and month names parse the same under any default
        // locale; this one writes underscores where the other has colons.
        SimpleDateFormat fileFormat = new SimpleDateFormat("EEE MMM dd HH_mm_ss Z yyyy", Locale.ENGLISH);
        long startTime = 0;
        long endTime = 0;
        // If either parse throws, the stack trace is printed and the unparsed value stays 0.
        try {
            startTime = dateFormat.parse("Wed Nov 14 08:00:25 +0000 2012").getTime();
            endTime = dateFormat.parse("Wed Nov 14 14:01:25 +0000 2012").getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        fileFormat.format(new Date(System.currentTimeMillis()));
        long programstart = System.currentTimeMillis();

        long programend = System.currentTimeMillis();
        System.out.println("program running time : " + (programend - programstart));

    }
}
