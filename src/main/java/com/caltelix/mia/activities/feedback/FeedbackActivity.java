/*
 * Feedback screen that shows the collected log event descriptions and sends the user's note. On
 * create, a background task joins every stored event description into one text for the binding's
 * report. The send button shows the progress bar and calls the presenter on a new thread. The
 * presenter answers through onFeedbackSent, which clears the stored events, or through
 * onFeedbackError, which shows a dialog unless one is already open.
 */
package com.caltelix.mia.activities.feedback;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;

import com.google.android.material.snackbar.Snackbar;
import com.caltelix.mia.activities.BaseActivity;
import com.caltelix.mia.exceptions.MIAException;
import com.caltelix.mia.logging.poblemreport.LogEvent;
import com.caltelix.mia.logging.poblemreport.ProblemReportManager;
import com.caltelix.mia.mia.R;
import com.caltelix.mia.mia.databinding.ActivityFeedbackBinding;
import com.caltelix.mia.presenters.feedback.FeedbackPresenterImpl;

import java.lang.ref.WeakReference;

public class FeedbackActivity extends BaseActivity implements FeedbackActivityView {

    private ActivityFeedbackBinding mBinding;
    private LogEventsTask mLogsTask;
    private FeedbackPresenterImpl mPresenter;
    private AlertDialog mAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_feedback);
        mBinding.toolbarLayout.toolbar.setTitle(R.string.feedback_activity_title);
        setSupportActionBar(mBinding.toolbarLayout.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mPresenter = new FeedbackPresenterImpl(this);
        // The task keeps only a weak reference to the binding, so it does not hold the screen's
        // views alive; onDestroy cancels it.
        mLogsTask = new LogEventsTask(mBinding);
        mLogsTask.execute();
        mBinding.button2.setOnClickListener(v -> {
            showProgressDialog();
            Editable text = mBinding.etUserInput.getText();
            // A null text yields an empty note rather than failing, so blank input sends "".
            String note = text != null ? text.toString() : "";
            // Sending runs off the UI thread, so the presenter's callbacks may arrive on that
            // background thread; this is why the error dialog is posted with runOnUiThread.
            new Thread(() -> mPresenter.sendFeedback(DEVICE_ID, TENANT_ID, note)).start();
            View currentFocus = this.getCurrentFocus();
            if (currentFocus != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLogsTask != null) {
            // With cancel(true) a still-running read is interrupted, and onPostExecute is not
            // called for a cancelled task.
            mLogsTask.cancel(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public void showProgressDialog() {
        mBinding.progressBar2.setIndeterminate(true);
        mBinding.progressBar2.setVisibility(View.VISIBLE);
    }

    public void hideProgressDialog() {
        mBinding.progressBar2.setVisibility(View.GONE);
    }

    @Override
    public void onFeedbackError(MIAException error) {
        hideProgressDialog();
        // Only one error dialog is shown at a time; while one is open, later errors just hide the
        // progress bar.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            return;
        }
        if (error != null) {
            runOnUiThread(() -> {
                // A finishing activity can no longer show a dialog, so the error is dropped in
                // that case.
                if (!isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FeedbackActivity.this, R.style.MyAlertDialogStyle);

                    builder.setMessage(error.getMessageResourceId());
                    builder.setTitle(error.getTitleId());
                    builder.setPositiveButton(R.string.btn_ok, (dialog, which) -> mAlertDialog.dismiss());

                    mAlertDialog = builder.create();
                    mAlertDialog.show();
                }
            });
        }
    }

    @Override
    public void onFeedbackSent() {
        hideProgressDialog();
        Snackbar.make(mBinding.containerFeedback, R.string.action_success, Snackbar.LENGTH_SHORT).show();
        // Events are cleared only after a successful send, so a failed send keeps them for another
        // attempt.
        ProblemReportManager.getInstance().clearEvents();
    }

    private static class LogEventsTask extends AsyncTask<Void, Void, String> {
        private final WeakReference<ActivityFeedbackBinding> mBindingRef;

        private LogEventsTask(ActivityFeedbackBinding binding) {
            this.mBindingRef = new WeakReference<>(binding);
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Example: events described "A" and "B" give "A\nB\n"; with no events the report is an
            // empty string.
            StringBuilder sb = new StringBuilder();
            for (LogEvent logEvent : ProblemReportManager.getInstance().getEvents()) {
                sb.append(logEvent.getDescription());
                sb.append("\n");
            }
            return sb.toString();
        }

        @Override
        protected void onPostExecute(String logs) {
            // The binding may already be collected once the activity is gone, in which case the
            // text is discarded.
            ActivityFeedbackBinding b = this.mBindingRef.get();
            if (b != null) {
                b.setReport(logs);
            }
        }
    }
}
