/*
 * Classifies the device as moving or immobile from accelerometer events. The constructor registers
 * itself with the sensor service at normal rate, so events arrive as soon as it is built. Each
 * event is scored at most once per 100 ms, and the outcome is read through isImmobile. Two
 * countdowns act as hold-offs, so one outlying sample cannot flip the state straight back.
 */
package com.jallazo.inblue.splocalization.sdk.inblue.motion;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

public class MovementManager implements  SensorEventListener{

    private Context context;
    private SensorManager sensorManager;
    /**
     * Starts false, so the device counts as moving until a still sample is evaluated.
     */
    private boolean immobile;
    /**
     * Each countdown holds the number of remaining events during which the opposite state may not
     * be declared. Both are decremented on every event, including events skipped by the 100 ms
     * limit.
     */
    private int movingCountdown;
    private int immobileCountdown;
    private float lastX;
    private float lastY;
    private float lastZ;
    private long lastSampleTime = 0;


    public MovementManager(Context context) {
        this.context = context;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometerSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);

   }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    private void processEvent(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
       long currentTime = System.currentTimeMillis();
        long previousSampleTime = this.lastSampleTime;
        // The first event sees lastSampleTime 0, so the elapsed time is huge and the score is near
        // zero.
        if (currentTime - previousSampleTime>= 100){
            this.lastSampleTime = currentTime;
            // The score is the change in summed absolute axes per millisecond, times 10000.
            // Example: a change of 0.05 over 200 ms gives 2.5, which is not above the threshold
            // and counts as still. lastX/Y/Z come from the previous event, not from the previous
            // scored one.
            float value = ((Math.abs(Math.abs(x) + Math.abs(y) + Math.abs(z) - Math.abs(this.lastX) -  Math.abs(this.lastY) - Math.abs(this.lastZ)) / (currentTime - previousSampleTime)) * 10000);
            if (value > 2.5)
            {
                // Moving is only declared once the immobile hold-off has reached zero. Each
                // accepted moving sample then blocks immobility for 5 events.
                if(this.immobileCountdown == 0) {
                    if (this.immobile) {
                        LogManager.i("MovementManager", "Moving");
                        this.immobile = false;
                    }
                    this.movingCountdown = 5;
                }

            }
            else {
                // A still sample only counts when the moving hold-off is zero, and it then blocks
                // moving for 7 events.
                if(this.movingCountdown == 0) {
                    if (!this.immobile) {
                        LogManager.i("MovementManager", "Immobile");
                        this.immobile = true;
                    }
                    this.immobileCountdown = 7;
                }
            }

        }
        if (this.movingCountdown > 0){
            this.movingCountdown --;
        }
        if (this.immobileCountdown > 0) {
            this.immobileCountdown --;
        }
        this.lastX = x;
        this.lastY = y;
        this.lastZ = z;
    }

    public boolean isImmobile() {
        return this.immobile;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            this.processEvent(event);
        }
    }
}
