/*
 * Plain holder for ten integer version components, filled one setter at a time and read back
 * through the matching getters; every field stays 0 until set. Several accessors drop the suffix
 * of their field name, so setCmp, setMci, setMclf and setSo write cmpVersion, mciVersion,
 * mclfVersion and soVersion.
 */
package com.calnelio.trustonictee.agentlibrary.proxy.protocol;

import com.calnelio.tee.agentlibrary.Validatable;

public class TrustonicVersion implements Validatable {
    private int cmpVersion;
    private int cont;
    private int drapi;
    private int mcconf;
    private int mciVersion;
    private int mclfVersion;
    private int soVersion;
    private int tag;
    private int tag1all;
    private int tlapi;

    public void setCmp(int cmp) {
        cmpVersion = cmp;
    }

    public void setCont(int cont) {
        this.cont = cont;
    }

    public void setDrapi(int drapi) {
        this.drapi = drapi;
    }

    public void setMcconf(int mcconf) {
        this.mcconf = mcconf;
    }

    public void setMci(int mci) {
        mciVersion = mci;
    }

    public void setSo(int so) {
        soVersion = so;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public void setTag1all(int tag1all) {
        this.tag1all = tag1all;
    }

    public void setTlapi(int tlapi) {
        this.tlapi = tlapi;
    }

    public void setMclf(int mclf) {
        mclfVersion = mclf;
    }

    public int getCmp() {
        return cmpVersion;
    }

    public int getCont() {
        return cont;
    }

    public int getDrapi() {
        return drapi;
    }

    public int getMcconf() {
        return mcconf;
    }

    public int getMci() {
        return mciVersion;
    }

    public int getMclf() {
        return mclfVersion;
    }

    public int getSo() {
        return soVersion;
    }

    public int getTag() {
        return tag;
    }

    public int getTag1all() {
        return tag1all;
    }

    public int getTlapi() {
        return tlapi;
    }

    /**
     * No range or presence rules apply, so an instance left at all zeros passes, and the call made
     * from DeviceInfo2.validate can never fail here.
     */
    @Override
    public void validate() {
        // Nothing to validate
    }

}
