package com.obvobex.sdk;

import org.json.JSONObject;

/**
 * <p> MIBException are exceptions that must be catch to check if MIB call is successful, or in this case
 * get information about the error.
 * The Exceptions basicly contain an error name, a detail.
 *
 * <p>An exception name is an enumeration value. Client can use that to manage the different type of error that he can meet.
 * <p>An exception detail is a string
 */
public class MIBException extends Exception {





    /**
     * Leaves name at UNKNOWN_ERROR and detail empty. MIBExceptionApi starts from this and fills
     * them in from the HTTP error.
     */
    MIBException() {
        MIBLog.logEnter("Exception");
    }

    /**
     * @see MIBError.Name
     * The exception name corresponds to an error that can be identified
     */
    MIBError.Name name = MIBError.Name.UNKNOWN_ERROR;

    /**
     * The exception detail corresponds to a user's friendly detail contained in the exception.
     */
    String detail = "";



    /**
     * Get the exception name
     */
    public MIBError.Name getName() {
        return this.name;
    }

    /**
     * Get the exception detail
     */
    public String getDetail() { return this.detail; }

    /**
     * Get the exception name explanation
     */
    @Override
    public String getMessage() {
        // The text depends on name only. A cause passed to the constructor is not reflected here.
        return MIBError.getExplanation(this.name);
    }

    /**
     * JSONObject.put declares JSONException. It is swallowed here, so a failure returns the keys
     * added so far.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", this.name);
            json.put("message", this.getMessage());
            json.put("detail", this.getDetail());
        }
        catch (Exception ignored) {}
        return json;
    }

    @Override
    public String toString() {
         return toJSON().toString();
    }

    /***** Constructors ******/

    MIBException(MIBError.Name name) {
        super();
        MIBLog.logEnter("Exception");
        this.name = name;
    }

    MIBException(MIBError.Name name, Throwable throwable) {
        super(throwable);
        MIBLog.logEnter("Exception");
        this.name = name;
    }

    /**
     * detail is stored as given, so a null detail replaces the empty default.
     */
    protected MIBException(MIBError.Name name, String detail) {
        super();
        MIBLog.logEnter("Exception");
        this.detail = detail;
        this.name = name;
    }
}
