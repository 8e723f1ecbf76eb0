/*
 * One shared instance logs every report and, once init has supplied a Context, also appends the
 * report as a line to pay_errors.log in the app's files directory. Reports made before init are
 * only logged.
 */
package sdk.pay.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 错误上报：每条报告追加到应用私有目录下的 pay_errors.log
 */
public final class ErrorReporter {
    private static final String FILE_NAME = "pay_errors.log";
    private static final ErrorReporter INSTANCE = new ErrorReporter();
    private File file;

    private ErrorReporter() {
    }

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    /**
     * Both methods are synchronized on the instance, so lines from different threads do not
     * interleave and init cannot swap the file in the middle of a write.
     */
    public synchronized void init(Context context) {
        file = new File(context.getFilesDir(), FILE_NAME);
    }

    public synchronized void report(String message) {
        LogUtil.error("report " + message);
        if (file == null) {
            return;
        }
        // Append mode keeps earlier lines, and a new writer for each report closes the file after
        // every write.
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(message + "\n");
        } catch (IOException e) {
            LogUtil.error("ErrorReporter write failure = " + e.getMessage());
        }
    }
}
