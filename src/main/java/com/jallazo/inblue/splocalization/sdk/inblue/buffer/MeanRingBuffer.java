/*
 * Keeps a fixed-size circular history of combined signal levels from two antennas. Each accepted
 * reading from one antenna is paired with the last reading stored for the other antenna, merged
 * into one dB value and written at the write cursor, which wraps to slot 0 after the last slot.
 * The mean and the newest-value queries return 0 until addSample has written every slot once. fill
 * preloads the slots and both antenna readings but does not count toward that.
 */
package com.jallazo.inblue.splocalization.sdk.inblue.buffer;

import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;

import java.util.Arrays;
import java.util.Date;

public class MeanRingBuffer {

    private class Entry {
        private float value;
        private Date time;
        public Entry(float value, Date time) {
            this.value = value;
            this.time = time;
        }

        public float getValue() {
            return value;
        }

        public Date getTime() {
            return time;
        }
    }

    /**
     * Slots in write order. index is the next slot to overwrite, so after the first wrap it also
     * points at the oldest entry.
     */
    Entry[] entries;
    int index;
    /**
     * Last reading kept per antenna. Each new sample from one antenna is combined with the value
     * stored for the other.
     */
    float rssi1;
    float rssi2;
    int capacity;
    private boolean enabled;
    private boolean filled;

    public MeanRingBuffer(int capacity) {
        super();
        this.capacity = capacity;
        this.entries = new Entry[capacity];
        // Preloads every slot and both antenna readings with -100, so the first real sample is
        // combined with -100 from the other antenna.
        this.fill(-100);
        this.index = 0;
    }

    public float getMean(){
        float mean = 0;
        int n = this.entries.length;
        // Preloaded values are never averaged: the result stays 0 until capacity samples have been
        // added.
        if (this.isFilled()) {
            for (int i = 0; i < n; i++) {
                mean += this.entries[i].getValue();
            }
            mean = mean / n;
        }
        return mean;
    }

    public void fill(float value) {
        this.rssi1 = value;
        this.rssi2 = value;
        for (int i = 0; i < this.entries.length; i++) {
            this.entries[i] = new Entry(value, new Date());
        }
    }

    public void update(ScanInfo.AntennaId antennaId, float rssi, float scale) {
        // Only negative readings are stored; zero or positive values are dropped silently.
        if (rssi < 0) {
           this.addSample(antennaId, rssi, scale);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public float getLatestValue() {
        if (this.isFilled()){
            int lastIndex = this.index;
            // wrap around to the end of the buffer
            lastIndex = (lastIndex - 1 < 0) ? this.entries.length : lastIndex;
            return this.entries[lastIndex-1].getValue();
        }
        return 0;
    }

    public void addSample(ScanInfo.AntennaId antennaId, float rssi, float scale){
        float rssi2 = 0;
        if (antennaId.equals(ScanInfo.AntennaId.ANTENNA_1))
        {
            rssi2 = this.rssi2;
            this.rssi1 = rssi;
        }
        else
        {
            rssi2 = this.rssi1;
            this.rssi2 = rssi;
        }

        // Each dB reading is turned into linear power as 10^(dB/10). The two powers are combined
        // as the root of their summed squares, scaled, and converted back to dB. Example: both
        // readings at -60 with scale 1 give sqrt(2)*1e-6, about -58.5.
        double power = scale * Math.sqrt((Math.pow(10,(rssi2/10)) * Math.pow(10,(rssi2/10)) + Math.pow(10, (rssi/10)) * Math.pow(10,(rssi/10))));
        float mean = (float)(10 * Math.log10(power));
        this.entries[this.index] = new Entry(mean, new Date());
        this.index = (this.index + 1) % this.entries.length;
        // Set once, when the cursor first returns to 0 after capacity samples. It is never
        // cleared, and fill does not reset it.
        if (!this.filled && this.index == 0)
        {
            this.filled = true;
        }
    }

    public Date getLatestTime() {
        if (this.isFilled()) {
            int lastIndex = this.index;
            // wrap around to the end of the buffer
            lastIndex = (lastIndex - 1 < 0) ? this.entries.length : lastIndex;
            return this.entries[lastIndex -1].getTime();
        }
        // Before the buffer is filled, the current time is returned rather than a stored one.
        return new Date();
    }

    public Date getOldestTime() {
        // Before the first wrap, this slot still holds a preloaded entry, so the time is when fill
        // ran.
        return this.entries[this.index].getTime();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getCapacity() {
        return capacity;
    }

    public boolean isFilled() {
        return filled;
    }

    @Override
    public String toString() {
        return "MeanRingBuffer{" +
                "index=" + index +
                ", values=" + Arrays.toString(this.entries) +
                '}';
    }
}
