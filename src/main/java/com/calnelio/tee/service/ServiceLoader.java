/*
 * Creates the protocol-agent implementation for a chosen TEE type by reflection, through its
 * one-argument Context constructor, and records the context in AndroidContextResolver. Only
 * TRUSTONIC_TEE and WELROTEC_SOFTTEE select a class; for other types the service field keeps
 * whatever an earlier call stored, which is null at first. After loading, release is called on the
 * instance before it is returned.
 */
package com.calnelio.tee.service;

import android.content.Context;

import com.calnelio.tee.agentlibrary.AndroidContextResolver;
import com.calnelio.tee.agentlibrary.ISpPaService;
import com.calnelio.tee.agentlibrary.Utils;

import java.lang.reflect.InvocationTargetException;

public class ServiceLoader {

    /**
     * Created lazily on the first getInstance call.
     */
    private static ServiceLoader instance = null;
    ISpPaService service;

    public static ServiceLoader getInstance() {
        if(instance == null) {
            instance = new ServiceLoader();
        }
        return instance;
    }

    public ISpPaService loadService(Context context, Utils.TEE_TYPE teeType)
    throws ClassNotFoundException, IllegalAccessException, InstantiationException,
    NoSuchMethodException, InvocationTargetException{
        try {
            if(teeType == Utils.TEE_TYPE.TRUSTONIC_TEE){
                // The class is resolved by name at runtime, so it only has to be present when this
                // type is requested; if it is absent, ClassNotFoundException is thrown.
                service = (ISpPaService) Class.forName("com.calnelio.trustonictee.agentlibrary.proxy.SppaTsmServiceImpl").getConstructor(Context.class).newInstance(context);
                // The resolver is updated only after the constructor succeeds, so an exception
                // from newInstance leaves the previous context in place.
                AndroidContextResolver.setContext(context);
            } else if(teeType == Utils.TEE_TYPE.WELROTEC_SOFTTEE){
                service = (ISpPaService) Class.forName("com.calnelio.softtee.agentlibrary.proxy.SppaTsmService").getConstructor(Context.class).newInstance(context);
                AndroidContextResolver.setContext(context);
            }
        } catch (ClassNotFoundException e) {
            // Each handler prints the stack trace and rethrows the same exception;
            // InvocationTargetException wraps whatever the implementation's constructor threw.
            e.printStackTrace();
            throw e;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw e;
        } catch (InstantiationException e) {
            e.printStackTrace();
            throw e;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw e;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw e;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            throw e;
        }

        if(service != null){
            service.release();
        }
        return service;
    }
}
