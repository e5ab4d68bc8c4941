/*
 * Checks that MongoUtils.dateToIsoStringConverter stays correct under concurrent calls from a
 * parallel stream.
 */
package ua.priratix.jmc;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MongoUtilsTest {

    @Test
    void datesFormattedByParallelThreadsStayRight() {
        // Steps of 86,399,999 ms vary the time of day and the milliseconds. Day 1 gives 86,399,999
        // ms, which must read 1970-01-01T23:59:59Z with the milliseconds dropped.
        List<Long> wrong = LongStream.range(0, 200_000).parallel()
                .map(day -> day * 86_399_999L)
                .filter(millis -> !MongoUtils.dateToIsoStringConverter(new Date(millis)).equals(Instant.ofEpochSecond(millis / 1000).toString()))
                .boxed()
                .collect(Collectors.toList());
        assertEquals(List.of(), wrong);
    }
}
