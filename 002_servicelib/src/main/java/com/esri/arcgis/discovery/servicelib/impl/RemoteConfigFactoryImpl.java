/*
 * Makes a local ConfigFactoryImpl callable over RMI. Each remote method forwards to the single
 * ConfigFactoryImpl created in the constructor, and wraps any Exception it throws in AGSException,
 * so remote callers handle one checked type. The product code is held here rather than in the
 * delegate and reaches it only through init.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.ConfigFactory;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerDirectory;
import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;
import com.esri.arcgis.discovery.util.Args;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.Map;

public class RemoteConfigFactoryImpl extends UnicastRemoteObject implements ConfigFactory {

   private static final long    serialVersionUID = 1L;
   private ConfigFactoryImpl    configFactory;
   /**
    * Stays SERVER unless setProductCode is called before init, because init is the only place the
    * value is handed on.
    */
   private EsriProductCode      productCode      = EsriProductCode.SERVER;

   public RemoteConfigFactoryImpl() throws RemoteException {
      super();
      configFactory = new ConfigFactoryImpl();
   }

   @Override
   public void setProductCode(EsriProductCode productCode) throws RemoteException, AGSException {
      // The argument is passed to Args.checkForNull before it is stored.
      Args.checkForNull(new Object[] { productCode });
      this.productCode = productCode;
   }

   @Override
   public void init(String serviceFolder, String serviceName, String serviceType, String cfClsid,
         List<ServerDirectory> serverDirs, Map<String, String> logTokens)
         throws AGSException, RemoteException {
      try {
         // The product code is read at call time, so a later setProductCode has no effect on a
         // factory that is already initialized.
         configFactory.init(serviceFolder, serviceName, serviceType, productCode, cfClsid, serverDirs, logTokens);
      } catch (Exception e) {
         // Only Exception is caught, so an Error from the delegate propagates unwrapped.
         throw new AGSException(e);
      }
   }

   @Override
   public Map<String, String> onAdd(Map<String, String> _serviceDir) throws AGSException, RemoteException {
      try {
         // The delegate's map is returned as is, with no copy or change made here.
         return configFactory.onAdd(_serviceDir);
      } catch (Exception e) {
         throw new AGSException(e);
      }
   }

   @Override
   public void onRemove(ServiceConfigProperties props) throws AGSException, RemoteException {
      try {
         configFactory.onRemove(props);
      } catch (Exception e) {
         throw new AGSException(e);
      }
   }

   @Override
   public void beforeStart(ServiceConfigProperties props) throws AGSException, RemoteException {
      try {
         configFactory.beforeStart(props);
      } catch (Exception e) {
         throw new AGSException(e);
      }
   }

   @Override
   public void onStart(ServiceConfigProperties props) throws AGSException, RemoteException {
      try {
         configFactory.onStart(props);
      } catch (Exception e) {
         throw new AGSException(e);
      }
   }

   @Override
   public Map<String, String> onRename(Map<String, String> serviceDescription) throws AGSException, RemoteException {
      try {
         // A rename reaches the delegate with the caller's description unchanged, and the
         // delegate's result is returned directly.
         return configFactory.onRename(serviceDescription);
      } catch (Exception e) {
         throw new AGSException(e);
      }
   }

   @Override
   public void test() throws AGSException, RemoteException {
      try {
         configFactory.test();
      } catch (Exception e) {
         throw new AGSException(e);
      }
   }

   @Override
   public void beforeStop(ServiceConfigProperties props) throws AGSException, RemoteException {
      try {
         configFactory.beforeStop(props);
      } catch (Exception e) {
         throw new AGSException(e);
      }
   }

   @Override
   public void onStop(ServiceConfigProperties props) throws AGSException, RemoteException {
      try {
         configFactory.onStop(props);
      } catch (Exception e) {
         throw new AGSException(e);
      }
   }

   @Override
   public void shutdown() throws AGSException, RemoteException {
      try {
         // System.gc runs only after cleanup returns normally; if cleanup throws, the collection
         // request is skipped and the exception is wrapped.
         configFactory.cleanup();
         System.gc();
      } catch (Exception e) {
         throw new AGSException(e);
      }
   }

}
