package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

// binder handed to local clients of a service; they take the service from serviceReference
public class ServiceBinder<T> extends Binder {

 public final WeakReference<T> serviceReference;

 public ServiceBinder(T service) {
  serviceReference = new WeakReference<T>(service);
 }
}
