/*
 * Stand-in for the RMI activation API's Activatable, which left the JDK in 17.
 * The host that activates a server context is not part of this library; this class
 * only exports the object as UnicastRemoteObject does, so the library's code can run.
 */
package java.rmi.activation;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;
import java.rmi.server.UnicastRemoteObject;

public abstract class Activatable extends RemoteServer {

    private final ActivationID id;

    protected Activatable(ActivationID id, int port) throws RemoteException {
        this.id = id;
        UnicastRemoteObject.exportObject(this, port);
    }

    protected ActivationID getID() {
        return id;
    }

    public static void unregister(ActivationID id) throws RemoteException {
        // no activation system here: nothing is registered
    }

    public static boolean unexportObject(Remote obj, boolean force) throws NoSuchObjectException {
        return UnicastRemoteObject.unexportObject(obj, force);
    }
}
