package ua.priratix.jmc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line a record: time, level, logger and the formatted message, followed by the stack trace
 * of a thrown exception.
 */
public class JmcLogFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        StringWriter out = new StringWriter();
        out.append(MessageFormat.format("{0,date,yyyy-MM-dd HH:mm:ss.SSS} {1} [{2}] {3}{4}",
                new Date(record.getMillis()), record.getLevel(), record.getLoggerName(), formatMessage(record), System.lineSeparator()));
        if (record.getThrown() != null) {
            record.getThrown().printStackTrace(new PrintWriter(out));
        }
        return out.toString();
    }

}
