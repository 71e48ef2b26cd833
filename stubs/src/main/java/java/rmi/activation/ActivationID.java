/*
 * Stand-in for the RMI activation API's ActivationID, which left the JDK in 17:
 * the identifier an activation host hands to an activatable object.
 */
package java.rmi.activation;

import java.io.Serializable;

public class ActivationID implements Serializable {
    private static final long serialVersionUID = 1L;
}
