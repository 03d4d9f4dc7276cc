/*
 * Describes one channel: an assignment label, an optional physical IO number and a command, plus
 * an enabled flag held in an ObservableField that data binding can watch. Both constructors start
 * the channel disabled and with no command. The no-argument constructor labels it "open" and
 * leaves physicalIO null.
 */
package com.caltelix.mia.model;

import androidx.databinding.BaseObservable;
import androidx.databinding.ObservableField;

import com.google.gson.annotations.SerializedName;

public class Channel extends BaseObservable {

    @SerializedName("assignmentLabel")
    private String assignmentLabel;

    @SerializedName("physicalIO")
    private Integer physicalIO;

    @SerializedName("command")
    private CommandModel command;

    /**
     * Written through set rather than replaced, so observers bound to this field keep receiving
     * changes.
     */
    private ObservableField<Boolean> enabled = new ObservableField<>();

    public Channel() {
        this.assignmentLabel = "open";
        this.physicalIO = null;
        this.command = null;
        this.enabled.set(false);
    }

    public Channel(String assignmentLabel, int physicalIO) {
        this.assignmentLabel = assignmentLabel;
        this.physicalIO = physicalIO;
        this.command = null;
        this.enabled.set(false);
    }

    public String getAssignmentLabel() {
        return assignmentLabel;
    }


    public void setAssignmentLabel(String assignmentLabel) {
        this.assignmentLabel = assignmentLabel;
    }

    public Integer getPhysicalIO() {
        return physicalIO;
    }

    public void setPhysicalIO(Integer physicalIO) {
        this.physicalIO = physicalIO;
    }

    public ObservableField<Boolean> getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled.set(value);
    }

    public CommandModel getCommand() {
        // without a command, fall back to a legacy one built from the physical IO
        if(command == null) {
            // Built once and then kept. For example, physicalIO 3 gives value "3" with online
            // true, logging false and the "legacy" provider, while a null physicalIO gives the
            // value "null".
            command = new CommandModel(String.valueOf(physicalIO), true, false, CommandModel.LEGACY_PROVIDER);
        }

        return command;
    }

    public void setCommand(CommandModel command) {
        this.command = command;
    }
}
