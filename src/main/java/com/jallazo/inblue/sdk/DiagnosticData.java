package com.jallazo.inblue.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Diagnostic counters reported by the TRX. Built through Builder; toString() is the text sent to
 * the platform with a remote diagnostic.
 */
public class DiagnosticData implements Parcelable {
    public static final Parcelable.Creator<DiagnosticData> CREATOR = new Parcelable.Creator<DiagnosticData>() {
        public DiagnosticData createFromParcel(Parcel source) {
            return new DiagnosticData(source);
        }

        public DiagnosticData[] newArray(int size) {
            return new DiagnosticData[size];
        }
    };
    private int numberTrxReset;
    private int numberCcReset;
    private int numberSuccessfulCommands;
    private int numberFailedCommands;
    private long tCount;
    private long dateLastSync;
    private int synchronizationState;
    private int swVersionCc;
    private int swVersionRl78;
    private long timeSinceReset;

    /**
     * Read order must match writeToParcel.
     */
    protected DiagnosticData(Parcel in) {
        this.numberTrxReset = in.readInt();
        this.numberCcReset = in.readInt();
        this.numberSuccessfulCommands = in.readInt();
        this.numberFailedCommands = in.readInt();
        this.tCount = in.readLong();
        this.dateLastSync = in.readLong();
        this.synchronizationState = in.readInt();
        this.swVersionCc = in.readInt();
        this.swVersionRl78 = in.readInt();
        this.timeSinceReset = in.readLong();
    }

    private DiagnosticData(Builder builder) {
        this.numberTrxReset = builder.numberTrxReset;
        this.numberCcReset = builder.numberCcReset;
        this.numberSuccessfulCommands = builder.numberSuccessfulCommands;
        this.numberFailedCommands = builder.numberFailedCommands;
        this.tCount = builder.tCount;
        this.dateLastSync = builder.dateLastSync;
        this.synchronizationState = builder.synchronizationState;
        this.swVersionCc = builder.swVersionCc;
        this.swVersionRl78 = builder.swVersionRl78;
        this.timeSinceReset = builder.timeSinceReset;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "DiagnosticData{" +
                "numberTrxReset=" + numberTrxReset +
                ", numberCcReset=" + numberCcReset +
                ", numberSuccessfulCommands=" + numberSuccessfulCommands +
                ", numberFailedCommands=" + numberFailedCommands +
                ", tCount=" + tCount +
                ", dateLastSync=" + dateLastSync +
                ", synchronizationState=" + synchronizationState +
                ", swVersionCc=" + swVersionCc +
                ", swVersionRl78=" + swVersionRl78 +
                ", timeSinceReset=" + timeSinceReset +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.numberTrxReset);
        dest.writeInt(this.numberCcReset);
        dest.writeInt(this.numberSuccessfulCommands);
        dest.writeInt(this.numberFailedCommands);
        dest.writeLong(this.tCount);
        dest.writeLong(this.dateLastSync);
        dest.writeInt(this.synchronizationState);
        dest.writeInt(this.swVersionCc);
        dest.writeInt(this.swVersionRl78);
        dest.writeLong(this.timeSinceReset);
    }

    /**
     * Fluent builder; a value not set stays 0.
     */
    public static final class Builder {
        private int numberTrxReset;
        private int numberCcReset;
        private int numberSuccessfulCommands;
        private int numberFailedCommands;
        private long tCount;
        private long dateLastSync;
        private int synchronizationState;
        private int swVersionCc;
        private int swVersionRl78;
        private long timeSinceReset;

        public DiagnosticData build() {
            return new DiagnosticData(this);
        }

        public Builder setNumberTrxReset(int numberTrxReset) {
            this.numberTrxReset = numberTrxReset;
            return this;
        }

        public Builder setNumberCcReset(int numberCcReset) {
            this.numberCcReset = numberCcReset;
            return this;
        }

        public Builder setNumberSuccessfulCommands(int numberSuccessfulCommands) {
            this.numberSuccessfulCommands = numberSuccessfulCommands;
            return this;
        }

        public Builder setNumberFailedCommands(int numberFailedCommands) {
            this.numberFailedCommands = numberFailedCommands;
            return this;
        }

        public Builder setTCount(long tCount) {
            this.tCount = tCount;
            return this;
        }

        public Builder setDateLastSync(long dateLastSync) {
            this.dateLastSync = dateLastSync;
            return this;
        }

        public Builder setSynchronizationState(int synchronizationState) {
            this.synchronizationState = synchronizationState;
            return this;
        }

        public Builder setSwVersionCc(int swVersionCc) {
            this.swVersionCc = swVersionCc;
            return this;
        }

        public Builder setSwVersionRl78(int swVersionRl78) {
            this.swVersionRl78 = swVersionRl78;
            return this;
        }

        public Builder setTimeSinceReset(long timeSinceReset) {
            this.timeSinceReset = timeSinceReset;
            return this;
        }
    }
}
