/*
 * Delegation holder behind the remote config factory. Its only state is typeFactory, which is set
 * once init has fully succeeded, and every later call checks it for null first. Init must run
 * before the other calls; without it they all behave as for a type with no factory.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.ConfigFactory;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerDirectory;
import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * Holds a service type's own config factory and hands the lifecycle calls to it.
 * A type without one (no class named) gives back what onAdd and onRename get and does nothing else.
 */
public class ConfigFactoryImpl {

   private ConfigFactory typeFactory = null;

   public void init(String serviceFolder, String serviceName, String serviceType, EsriProductCode productCode,
         String cfClsid, List<ServerDirectory> serverDirs, Map<String, String> logTokens) throws Exception {
      // A null or empty class name means the type has no factory, so typeFactory stays null.
      if (cfClsid == null || cfClsid.isEmpty()) {
         return;
      }
      // Loaded through this class's loader without running static initializers yet. The class
      // needs a no-argument constructor, and one that does not implement ConfigFactory fails at
      // the cast with ClassCastException.
      Class<?> factoryClass = Class.forName(cfClsid, false, ConfigFactoryImpl.class.getClassLoader());
      ConfigFactory factory = (ConfigFactory) factoryClass.getDeclaredConstructor().newInstance();
      factory.setProductCode(productCode);
      factory.init(serviceFolder, serviceName, serviceType, cfClsid, serverDirs, logTokens);
      // Assigned last, so if setProductCode or init throws, the field stays null and later calls
      // act as for a type without a factory.
      this.typeFactory = factory;
   }

   public Map<String, String> onAdd(Map<String, String> serviceDir) throws AGSException, RemoteException {
      if (typeFactory == null) {
         // Returns the very map it was given; ServiceJobsTest checks this with assertSame.
         return serviceDir;
      }
      return typeFactory.onAdd(serviceDir);
   }

   public void onRemove(ServiceConfigProperties props) throws AGSException, RemoteException {
      if (typeFactory != null) {
         typeFactory.onRemove(props);
      }
   }

   public void beforeStart(ServiceConfigProperties props) throws AGSException, RemoteException {
      if (typeFactory != null) {
         typeFactory.beforeStart(props);
      }
   }

   public void onStart(ServiceConfigProperties props) throws AGSException, RemoteException {
      if (typeFactory != null) {
         typeFactory.onStart(props);
      }
   }

   public Map<String, String> onRename(Map<String, String> serviceDescription) throws AGSException, RemoteException {
      if (typeFactory == null) {
         return serviceDescription;
      }
      return typeFactory.onRename(serviceDescription);
   }

   public void test() throws AGSException, RemoteException {
      if (typeFactory != null) {
         typeFactory.test();
      }
   }

   public void beforeStop(ServiceConfigProperties props) throws AGSException, RemoteException {
      if (typeFactory != null) {
         typeFactory.beforeStop(props);
      }
   }

   public void onStop(ServiceConfigProperties props) throws AGSException, RemoteException {
      if (typeFactory != null) {
         typeFactory.onStop(props);
      }
   }

   /**
    * Maps to the type factory's shutdown.
    */
   public void cleanup() throws AGSException, RemoteException {
      if (typeFactory != null) {
         typeFactory.shutdown();
      }
   }
}
