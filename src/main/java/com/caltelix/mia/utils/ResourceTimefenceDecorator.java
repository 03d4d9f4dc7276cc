package com.caltelix.mia.utils;

import com.caltelix.mia.App;
import com.caltelix.mia.mia.R;
import com.caltelix.mia.model.ApprovalModel;
import com.caltelix.mia.model.Resource;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ResourceTimefenceDecorator {

    /**
     * Sets the fence label, fence validity, visibility and reachability of a resource. Without a
     * time fence, only reachability is set, and it is false.
     */
    public static void setValidityLabel(Resource resource) {
        boolean isResourceReachable = false;
        boolean isTimeFenceValid = true;

        Resource.TimeFence timeFence = resource.getTimeFence();

        if (timeFence != null) {

            long startDate = resource.getTimeFence().getStartDate();
            long endDate = resource.getTimeFence().getEndDate();

            if (resource.getType().equals(Resource.ResourceType.CAR)) {
                // Vehicles are always reachable; their time fence is only valid once approved
                isResourceReachable = true;
                isTimeFenceValid = false;
                ApprovalModel approvalModel = resource.getApprovalModel();

                // A missing approval model gets the revoked label.
                if (approvalModel == null) {
                    resource.getTimeFence().setLabel(App.getAppContext().getString(R.string.vehicle_status_revoked));
                } else {
                    switch (approvalModel.getApprovalState()) {
                        case APPROVED:
                            // The label shows the approval end as day.month.two-digit year, then
                            // hour:minute.
                            SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy, HH:mm", Locale.getDefault());
                            Date untilDate = new Date(approvalModel.getApprovedUntil());
                            resource.getTimeFence().setLabel(App.getAppContext().getString(R.string.vehicle_status_approved, df.format(untilDate)));
                            isResourceReachable = true;
                            isTimeFenceValid = true;
                            break;
                        case REVOKED:
                            resource.getTimeFence().setLabel(App.getAppContext().getString(R.string.vehicle_status_revoked));
                            break;
                        // Other states keep the current label, leave the vehicle reachable and the
                        // fence invalid.
                        default:
                            break;
                    }
                }
            } else {

                if (TimeUtil.isInPast(startDate) && TimeUtil.isInFuture(endDate)) {
                    // TimeUtil.isInFuture treats 0 as future, so an open end date (0) reaches this
                    // branch. The label then shows the start date instead.
                    if (endDate != 0) {
                        resource.getTimeFence().setLabel(getStringDate(endDate, R.string.lbl_valid_to).toString());
                    } else {
                        resource.getTimeFence().setLabel(getStringDate(startDate, R.string.lbl_valid_since).toString());
                    }

                } else if (TimeUtil.isInPast(endDate)) {
                    // For up to 30 minutes after the end, the label still shows the end date.
                    // After that it shows the start date.
                    String label = TimeUtil.isInMinutesWithRange(endDate, 30) ? getStringDate(endDate, R.string.lbl_valid_to).toString() : getStringDate(startDate, R.string.lbl_valid_from).toString();
                    resource.getTimeFence().setLabel(label);
                    isResourceReachable = true;
                } else {
                    resource.getTimeFence().setLabel(getStringDate(startDate, R.string.lbl_valid_from).toString());
                    //not valid yet, but it is valid in the future
                    isResourceReachable = true;
                }

            }

            // The value is true when the fence is current, ended 30 minutes ago or less, or starts
            // within 7 calendar days.
            resource.setShouldBeShown(isPermissionExpired(startDate, endDate));
            resource.getTimeFence().setTimeFenceValid(isTimeFenceValid);
        }



        // This runs whether or not a fence exists.
        resource.setCurrentlyReachable(isResourceReachable);
    }

    /**
     * Builds "<label><dd.MM.yyyy>, HH:mm <o'clock label>" for any timestamp. For example, 9:05 is
     * zero-padded to "09:05".
     */
    private static StringBuilder getStringDate(long endDate, int stringID) {
        return new StringBuilder(App.getAppContext().getString(stringID))
                .append(TimeUtil.getDateString(endDate))
                .append(", ").append(String.format(Locale.getDefault(), "%02d", TimeUtil.getHour(endDate)))
                .append(":").append(String.format(Locale.getDefault(), "%02d", TimeUtil.getMinutes(endDate)))
                .append(" ").append(App.getAppContext().getString(R.string.lbl_oclock));
    }

    /**
     * A 0 date counts as future here, as in TimeUtil.isInFuture.
     */
    private static boolean isPermissionExpired(long startDate, long endDate) {
        boolean expired = true;

        // Start date is in the past - end date is in the past
        // Check if the end date has less than 30 minutes
        if (TimeUtil.isInPast(startDate) && TimeUtil.isInPast(endDate)) {
            expired = TimeUtil.isInMinutesWithRange(endDate, 30);

            // Start date is in the past - end date is in the future
        } else if (TimeUtil.isInPast(startDate) && TimeUtil.isInFuture(endDate)) {
            expired = true;

            // Start date is in the future - end date is in the future
            // Check if the start date has less than 7 days
        } else if (TimeUtil.isInFuture(startDate) && TimeUtil.isInFuture(endDate)) {
            expired = TimeUtil.isInDaysWithRange(startDate, 7);

            // Start date is in the future - end date is in the past
            // True if the end date has less than 30 minutes or the start date has less than 7 days
        } else if (TimeUtil.isInFuture(startDate) && TimeUtil.isInPast(endDate)) {
            // Reached only when the start lies in the future and the end in the past. The result
            // is true if either boundary is near.
            expired = false;

            if (TimeUtil.isInPast(endDate) && TimeUtil.isInMinutesWithRange(endDate, 30)) {
                expired = true;
            }

            if (TimeUtil.isInFuture(startDate) && TimeUtil.isInDaysWithRange(startDate, 7)) {
                expired = true;
            }

        } else {
            expired = false;
        }

        return expired;
    }

}
