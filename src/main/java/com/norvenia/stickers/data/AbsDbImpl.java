/*
 * Base SQLite helper that opens the database for writing as soon as it is constructed. If that
 * open fails, it lists processes with the ps command, kills each one under this app's user ID
 * other than itself and the ps row, and opens once more. A second failure escapes the constructor.
 * runSqlScript lets subclasses build tables from asset scripts one statement at a time.
 * onDowngrade hands any downgrade to the subclass's onCreate.
 */
package com.norvenia.stickers.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.norvenia.stickers.utils.AnalyticsHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public abstract class AbsDbImpl extends SQLiteOpenHelper {

    protected final Context context;

    public AbsDbImpl(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;

        // Opening here makes a lock problem surface when the helper is built rather than on first
        // use.
        ensureWritable();
    }

    /**
     * Any Throwable from the first open triggers the process cleanup; the retry is unguarded, so
     * its exception reaches the caller.
     */
    protected void ensureWritable() {
        try {
            super.getWritableDatabase();
        } catch (Throwable e) {
            Log.i("AbsDbImpl", "Database is locked, trying to kill any zombie processes.", e);
            AnalyticsHelper.trackException("Database is locked, trying to kill any zombie processes: " + e.getMessage(), false);

            killZombieProcesses();

            super.getWritableDatabase();
        }
    }

    /**
     * Column positions parsed from the ps header line, cached for later calls in static fields; -1
     * means not yet found.
     */
    static int pidColumn = -1;
    static int userColumn = -1;

    private void killZombieProcesses() {
        InputStream in = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            in = Runtime.getRuntime().exec("ps").getInputStream();
            isr = new InputStreamReader(in);
            br = new BufferedReader(isr, 2048);
            // The header line is consumed even when the positions are already cached, so the loop
            // below only sees process rows.
            String line = br.readLine();

            int columnCount = 0;

            if (pidColumn == -1 || userColumn == -1) {
                for (StringTokenizer stringTokenizer = new StringTokenizer(line); stringTokenizer.hasMoreTokens(); ) {
                    String column = stringTokenizer.nextToken();
                    if ("PID".equalsIgnoreCase(column)) {
                        pidColumn = columnCount;
                    } else if ("USER".equalsIgnoreCase(column)) {
                        userColumn = columnCount;
                    }
                    columnCount++;
                }
            }

            int myPid = android.os.Process.myPid();
            int myUid = android.os.Process.myUid();

            String[] splits;
            int pid, uid;
            while ((line = br.readLine()) != null) {
                splits = line.split("\\s+");
                // Rows with too few whitespace-separated fields are skipped. A row's process is
                // killed only when its user resolves to this app's UID, its last field is not ps,
                // and its PID differs from this process.
                if (splits.length > pidColumn && splits.length > userColumn) {
                    uid = android.os.Process.getUidForName(splits[userColumn]);
                    //its not our process
                    if (uid != myUid) continue;
                    //the ps process itself - skip this one
                    if ("ps".equalsIgnoreCase(splits[splits.length - 1])) continue;

                    pid = Integer.parseInt(splits[pidColumn]);
                    //it is this process
                    if (pid == myPid) continue;
                    android.os.Process.killProcess(pid);
                }
            }

        } catch (Throwable ex) {
            Log.i("AbsDbImpl", "Finding zombie processes throws", ex);
            AnalyticsHelper.trackException("Finding zombie processes throws", false);
        } finally {
            // Each reader layer is closed in its own guard, so one failed close does not stop the
            // others.
            if (br != null) {
                try {
                    br.close();
                } catch (Throwable ignored) {
                    ignored.printStackTrace();
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (Throwable ignored) {
                    ignored.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ignored) {
                    ignored.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // если даункгрейд версии базы, удаляем все таблицы и создаем их заново
        onCreate(db);
    }

    protected void runSqlScript(SQLiteDatabase db, String fileName) {
        try {
            InputStream inputStream = context.getAssets().open(fileName);
            BufferedReader buffReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            // Example: the lines "CREATE TABLE t (" and "a TEXT);" collect into one buffer that is
            // executed once; blank and "--" lines never enter the buffer.
            do {
                StringBuilder stringBuilder = new StringBuilder(1000);
                // collect lines up to the closing ';', skipping empty and comment lines
                do {
                    line = buffReader.readLine();
                    if (line == null) {
                        break;
                    }
                    if (!TextUtils.isEmpty(line) && !line.startsWith("--")) {
                        stringBuilder.append(line).append("\n");
                    }
                } while (!line.endsWith(";"));
                try {
                    String sql = stringBuilder.toString();
                    if (!TextUtils.isEmpty(sql)) {
                        // A failing statement is logged with the last line read and skipped, and
                        // the script continues with the next statement. At end of file, a nonempty
                        // partial buffer is still executed.
                        db.execSQL(sql);
                    }
                } catch (Throwable e) {
                    Log.e("AbsDbImpl", line, e);
                }
            } while (line != null);
            inputStream.close();
        } catch (IOException e) {
            Log.e("AbsDbImpl", "runCreateScript", e);
        }
    }

}
