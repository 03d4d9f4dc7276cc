package com.caltelix.mia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltelix.mia.model.ApprovalModel;
import com.caltelix.mia.model.Resource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/**
 * The time fences that decide which keys the lists show: a door from 7 days before its start
 * until 30 minutes after its end; a vehicle by its approval.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceTimefenceDecoratorTest {

    private static final long MINUTE = 60_000L;
    private static final long DAY = 24 * 60 * MINUTE;

    private static Resource door(long start, long end) {
        Resource resource = new Resource("Door", "r1", Resource.ResourceType.DOOR);
        resource.setTimeFence(new Resource.TimeFence(start, end));
        ResourceTimefenceDecorator.setValidityLabel(resource);
        return resource;
    }

    @Test
    public void doorIsShownFromSevenDaysBeforeItsStartUntilThirtyMinutesAfterItsEnd() {
        long now = System.currentTimeMillis();

        Resource current = door(now - 60 * MINUTE, now + 60 * MINUTE);
        assertTrue(current.isShouldBeShown());
        assertTrue(current.getTimeFence().getLabel().startsWith("valid until"));

        Resource justEnded = door(now - 120 * MINUTE, now - 10 * MINUTE);
        assertTrue(justEnded.isShouldBeShown());
        assertTrue(justEnded.getTimeFence().getLabel().startsWith("valid until"));

        Resource ended = door(now - 240 * MINUTE, now - 120 * MINUTE);
        assertFalse(ended.isShouldBeShown());
        assertTrue(ended.getTimeFence().getLabel().startsWith("valid from"));

        assertTrue(door(now + 3 * DAY, now + 4 * DAY).isShouldBeShown());
        assertFalse(door(now + 10 * DAY, now + 11 * DAY).isShouldBeShown());
    }

    @Test
    public void vehicleFenceIsValidOnlyWhileApproved() {
        long now = System.currentTimeMillis();
        Resource approved = new Resource("Car", "c1", Resource.ResourceType.CAR);
        approved.setTimeFence(new Resource.TimeFence(now - DAY, now + DAY));
        approved.setApprovalModel(new ApprovalModel(ApprovalModel.ApprovalState.APPROVED, now + DAY));
        ResourceTimefenceDecorator.setValidityLabel(approved);
        assertTrue(approved.getTimeFence().isTimeFenceValid());
        assertTrue(approved.getTimeFence().getLabel().startsWith("Approved until"));

        Resource revoked = new Resource("Car", "c2", Resource.ResourceType.CAR);
        revoked.setTimeFence(new Resource.TimeFence(now - DAY, now + DAY));
        revoked.setApprovalModel(new ApprovalModel(ApprovalModel.ApprovalState.REVOKED, 0));
        ResourceTimefenceDecorator.setValidityLabel(revoked);
        assertFalse(revoked.getTimeFence().isTimeFenceValid());
        assertEquals("Revoked", revoked.getTimeFence().getLabel());
    }

    @Test
    public void anAfternoonApprovalEndIsShownInTwentyFourHourTime() {
        Calendar until = Calendar.getInstance();
        until.add(Calendar.DAY_OF_MONTH, 1);
        until.set(Calendar.HOUR_OF_DAY, 15);
        until.set(Calendar.MINUTE, 30);
        Resource car = new Resource("Car", "c1", Resource.ResourceType.CAR);
        car.setTimeFence(new Resource.TimeFence(until.getTimeInMillis() - 2 * DAY, until.getTimeInMillis()));
        car.setApprovalModel(new ApprovalModel(ApprovalModel.ApprovalState.APPROVED, until.getTimeInMillis()));
        ResourceTimefenceDecorator.setValidityLabel(car);

        assertTrue(car.getTimeFence().getLabel(), car.getTimeFence().getLabel().contains("15:30"));
    }
}
