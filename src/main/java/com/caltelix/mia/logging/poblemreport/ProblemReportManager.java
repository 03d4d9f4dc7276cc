/*
 * Collects data for a problem report: log events are kept as one JSON list in the default shared
 * preferences, while vehicle counts, environment and SDK version sit on a single in-memory report
 * object. Changes to the stored list (logEvent, clearEvents) run one at a time on a single
 * background thread, so each read-modify-write finishes before the next one starts. getEvents and
 * prepareReport read on the caller's own thread. prepareReport fills that same report object with
 * a message and the stored event descriptions, then returns it.
 */
package com.caltelix.mia.logging.poblemreport;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caltelix.mia.App;
import com.caltelix.mia.model.ProblemReport;
import com.caltelix.mia.utils.TimeUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProblemReportManager {

    /**
     * volatile so that a thread passing the unsynchronised null check in getInstance sees a fully
     * built instance.
     */
    private static volatile ProblemReportManager INSTANCE;

    private static final String PROBLEM_REPORT_EVENTS = "problem_report_events";
    private static final String PROBLEM_REPORT_LAST_CLEAR = "problem_report_last_clear";

    /**
     * Retention window handed to TimeUtil.isInDaysWithRange, both for the last-clear timestamp and
     * for each event's date.
     */
    private static final int STORE_LOGS_DAYS = 2;

    private SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
    /**
     * One report shared by the log* setters and prepareReport, so callers of prepareReport get
     * this same object back every time.
     */
    private ProblemReport mReport = new ProblemReport();

    /**
     * A single worker runs tasks in the order they were submitted, so two logEvent calls cannot
     * both read the old list and lose one event.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private ProblemReportManager() {

    }

    public static ProblemReportManager getInstance() {
        if (INSTANCE == null) {
            synchronized (ProblemReportManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ProblemReportManager();
                }
            }
        }
        return INSTANCE;
    }

    public void logEvent(final LogEvent event) {
        mExecutor.submit(() -> {
            List<LogEvent> events = getEvents();
            // When contains reports the event as already present, nothing is written at all, not
            // even the last-clear timestamp.
            if (!events.contains(event)) {
                events.add(event);

                SharedPreferences.Editor editor = mPrefs.edit();

                //check when was the last time that logs were cleared
                Long value = mPrefs.getLong(PROBLEM_REPORT_LAST_CLEAR, 0L);
                // 0 is the default returned when the key has never been written, so this branch
                // only starts the clock.
                if (value == 0L) {
                    //it's probably the first time
                    editor.putLong(PROBLEM_REPORT_LAST_CLEAR, Calendar.getInstance().getTimeInMillis());
                } else if (!TimeUtil.isInDaysWithRange(value, STORE_LOGS_DAYS)) {
                    //we need to update last cleared and clear some records
                    editor.putLong(PROBLEM_REPORT_LAST_CLEAR, Calendar.getInstance().getTimeInMillis());

                    // New events are appended at the end, so the front holds the earliest added
                    // ones; the loop removes from the front while each event is out of range and
                    // stops at the first event that is in range.
                    ListIterator<LogEvent> iterator = events.listIterator();
                    while (iterator.hasNext() && !TimeUtil.isInDaysWithRange(iterator.next().getDate(), STORE_LOGS_DAYS)) {
                        iterator.remove();
                    }
                }

                // The whole list is re-serialised and replaces the previous string; commit writes
                // synchronously, which blocks only the worker thread.
                editor.putString(PROBLEM_REPORT_EVENTS, new Gson().toJson(events));
                editor.commit();
            }
        });
    }

    public void clearEvents() {
        mExecutor.submit(() -> {
            SharedPreferences.Editor editor = mPrefs.edit();
            // Only the events key is removed; the last-clear timestamp stays, so the pruning
            // schedule carries on unchanged.
            editor.remove(PROBLEM_REPORT_EVENTS);
            editor.commit();
        });
    }

    public List<LogEvent> getEvents() {
        List<LogEvent> events = new ArrayList<>();
        // A missing key gives "", which leaves the empty list in place.
        String serialized = mPrefs.getString(PROBLEM_REPORT_EVENTS, "");

        if (serialized != null && !serialized.isEmpty()) {
            Type listType = new TypeToken<List<LogEvent>>() {
            }.getType();
            events = new Gson().fromJson(serialized, listType);
        }
        return events;
    }

    public ProblemReport prepareReport(String message) {
        mReport.setMessage(message);

        List<LogEvent> events = getEvents();
        List<String> logs = new ArrayList<>();

        // Descriptions keep the stored order of the events.
        for (LogEvent event : events) {
            logs.add(event.getDescription());
        }

        mReport.setLogs(logs);

        return mReport;
    }

    public void logVehiclesData(int total, int closeToVehicle) {
        mReport.setTotalNumberOfVehicles(total);
        mReport.setNumberOfVehiclesWithinReach(closeToVehicle);
    }

    public void logMibEnvironment(String mibEnvironment) {
        mReport.setMibEnvironment(mibEnvironment);
    }

    public void logInblueVersion(String inBlueSdkVersion) {
        mReport.setInBlueSdkVersion(inBlueSdkVersion);
    }
}
