package com.esri.arcgis.portal.util;

import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.StringUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

/**
 * IPUtil provides services for affecting IP addresses and hosts.
 */
public class IPUtil {

	// Magic Strings - Begin
	public static final String MCAST_ADDRESS_START = "";
	public static final String MCAST_ADDRESS_STOP = "";
	public static final String HOSTNAME_FILE = "";
	public static final String HOSTNAME_PROP = "";
	// Magic Strings - End

	/**
	 * First pattern used to recognize an IP address.
	 */
  private static Pattern primaryAddressPattern;

  /**
	 * Second pattern used to recognize an IP address.
	 */
  private static Pattern secondaryAddressPattern;

	private static final String hostnameFilePath = decode("");

	private static final String hostnameSystemProperty = decode("");

	/**
	 * Text used for property keys, split separators and error messages.
	 */
	private static final String[] literals = {
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
	};


static {
  primaryAddressPattern = null;
  secondaryAddressPattern = null;
  primaryAddressPattern = Pattern.compile
      (decode(""), Pattern.CASE_INSENSITIVE);
  secondaryAddressPattern = Pattern.compile
      (decode(""), Pattern.CASE_INSENSITIVE);
}

	/**
	 * Restores a string literal that is stored in scrambled form by
	 * XOR-ing each character with a repeating five-value sequence.
	 */
	private static String decode(String scrambled) {
		char[] chars = scrambled.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 106;
					break;
				case 1:
					mask = 41;
					break;
				case 2:
					mask = 15;
					break;
				case 3:
					mask = 63;
					break;
				default:
					mask = 46;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}


	/**
	 * Determines whether two machine names refer to the same machine.
	 * For example, if machine one is a fully qualified machine name and machine two is the
	 * machine name without the domain name, then this method will return true.
	 * @param machineOne one of the machine names to compare (First parameter).
	 * @param machineTwo one of the machine names to compare (Second parameter).
	 * @return true if both machine names refer to the same machine.
	 */
	public static boolean areMachineNamesTheSame(String machineOne, String machineTwo){

		// Check for null params and throw exception.
		Args.checkForNull(machineOne, machineTwo);

		// If both hosts names are same then return true.
		machineOne = StringUtil.normalize(machineOne, StringUtil.UPPER);
		machineTwo = StringUtil.normalize(machineTwo, StringUtil.UPPER);
		if (machineOne.equals(machineTwo) || machineOne.startsWith(machineTwo + '.') || machineTwo.startsWith(machineOne + '.')){
			return true;
		}

		return false;
	}

	/**
	 * Returns the machine name associated with the current local host.
	 * @return a String with the name of the local host.
	 * @throws Exception if something goes wrong while attempting to get the machine name of
	 * the local host.
	 */
	public static String getLocalHost() throws Exception {
		return  (StringUtil.normalize(InetAddress.getLocalHost().getHostName(), StringUtil.UPPER));
	}

	/**
	 * Returns the FULLY qualified machine name associated with the current local host.
	 * @return a String with the name of the local host.
	 * @throws Exception if something goes wrong while attempting to get the machine name of
	 * the local host.
	 */
	public static String getFQLocalHost() throws Exception {
    InetAddress localHost = InetAddress.getLocalHost();
		String serverIP = StringUtil.normalize(localHost.getCanonicalHostName(), StringUtil.UPPER);

		//
		// If possible return a fully qualified machine name rather than
		// an IP address.  Although it should be avoided (in favor of a dns
		// name), having an IP address is better than nothing.
		//
		if (!IPUtil.isIpAddress(serverIP)){
			return (serverIP);
		} else {
      String serverName = StringUtil.normalize(localHost.getHostName(), StringUtil.UPPER);
			if (!IPUtil.isIpAddress(serverName)){
				return (serverName);
			} else {
				return (serverIP);
			}
		}
	}

	public static List<String> getAllNamesForLocalHost() throws Exception {
		boolean breakTempFor_1;

		String serverName;
		List<String> localHostNamesList = new ArrayList<String>();

		// Get all network interfaces for this host.
		Enumeration e = NetworkInterface.getNetworkInterfaces();

		breakTempFor_1 = ProcessUtil.breakOnFirst;
		while (e.hasMoreElements()) {

			// Get the addresses corresponding to this interface.
			Enumeration x = ( (NetworkInterface) e.nextElement()).
				getInetAddresses();

			while (x.hasMoreElements()) {
				InetAddress address = (InetAddress) x.nextElement();

				try {

					serverName = StringUtil.normalize(((InetAddress) address).getCanonicalHostName(), StringUtil.UPPER);
					//
					// Add the canonical host name (includes fully qualified name) unless already present
					//
					if (!localHostNamesList.contains(serverName)) {

						localHostNamesList.add( (serverName));
					}
				}
				catch (Exception ex) {
					throw ex;
				}
				if (breakTempFor_1) {
					break;
				}
			}
			if (breakTempFor_1) {
				break;
			}
		}

		//
		// Add the canonical name of the local host, unless already added when
		// walking the network interfaces.
		//
		String canonicalName = StringUtil.normalize(
			InetAddress.getLocalHost().getCanonicalHostName(), StringUtil.UPPER);

		try{
			if (!localHostNamesList.contains(canonicalName)) {
          localHostNamesList.add(StringUtil.normalize(canonicalName, StringUtil.UPPER));
			}
		} catch (Exception ex){
			throw ex;
		}

		return  ( (List<String>) localHostNamesList);
	}

	/**
	 * Returns the all IP Addresses (IPV4 & IPV6) associated with the current local host.
	 * @return a String list with the IP addresses of the local host.
	 * @throws Exception if something goes wrong while attempting to get IP addresses for
	 * the local host.
	 */
	public static List<String> getAllIPsForLocalHost() throws Exception {
		boolean breakTempFor_1;
		List<String> localIPAddressesList = new ArrayList<String>();

		for(String nameInList : IPUtil.getAllNamesForLocalHost()){

			String hostIP = IPUtil.getIPFromHost(nameInList);

				try{

					if (IPUtil.isIpAddress(hostIP)){
							if (!localIPAddressesList.contains(hostIP)) {
								localIPAddressesList.add(hostIP);
							}
						}
					}
					catch (Exception ex) {
						throw ex;
					}
					breakTempFor_1 = ProcessUtil.breakOnFirst;
					if (breakTempFor_1) {
						break;
					}
			}
		return  (localIPAddressesList);
	}

	/**
	 * Returns the FQ machine name associated with the given host
	 * @param hostname the name or IP address of the host.
	 * @return a String with the name of the host. String value ALL CAPS...
	 * @throws Exception if something goes wrong while attempting to get the machine name of
	 * the host.
	 */
	public static String getFQHostName(String hostname) throws Exception {
    InetAddress inetAddress = InetAddress.getByName(hostname);
		String serverIP = StringUtil.normalize(inetAddress.getCanonicalHostName(), StringUtil.UPPER);

		//
		// If possible return a fully qualified machine name rather than
		// an IP address.  Although it should be avoided (in favor of a dns
		// name), having an IP address is better than nothing.
		//
		if (!IPUtil.isIpAddress(serverIP)){
			return (serverIP);
		} else {
      String serverName = StringUtil.normalize(inetAddress.getHostName(), StringUtil.UPPER);
			if (!IPUtil.isIpAddress(serverName)){
				return (serverName);
			} else {
				return (serverIP);
			}
		}
	}

	/**
	 * Determines whether the given host refers to the machine that its on.
	 * @param hostname name or IP address to compare with local host.
	 * @return true if the given host refers to this machine.
	 * @throw Exception when a problem occurs while trying to determine whether the local
	 * host is refered to by the given host.
	 */
	public static boolean isLocalHost(String hostname) throws Exception {
		// Return whether the local host is the same as the given host.
		return (IPUtil.isHostIdentical(hostname, IPUtil.getLocalHost()));
	}

	/**
	 * Returns the IP address associated with the current local host.
	 * @return a String with the IP address of the local host.
	 * @throws Exception if something goes wrong while attempting to get the IP address of the
	 * local host.
	 */
	public static String getLocalIP() throws Exception {
		return (InetAddress.getLocalHost().getHostAddress());
	}

	public static String getIPFromHost(String hostname) throws Exception {
		InetAddress IPAddress = null;
		try {
			IPAddress = InetAddress.getByName(hostname);
		} catch (UnknownHostException e) {
			throw new Exception(literals[10] + hostname + literals[11], e);
		}
		return (IPAddress.getHostAddress());
	}

	public static String getHostFromIP(String ip) throws Exception {
		InetAddress HostName = null;
		try {
			HostName = InetAddress.getByName(ip);
		} catch (UnknownHostException e) {
			throw new Exception(literals[12] + ip + literals[13], e);
		}
		return (StringUtil.normalize(HostName.getHostName(), StringUtil.UPPER));
	}

	/**
	 * Determines whether the two given hosts refer to the same machine.
	 * @param machine1 the name or ip address of the first host to compare
	 * @param machine2 the name or ip address of the second host to compare
	 * @return true if the two given hosts refer to the same machine.
	 */
	public static boolean isHostIdentical(String machine1, String machine2) {
		try {
			// Compare the IP addresses of the given hosts.
			return (IPUtil.getIPFromHost(machine1).equalsIgnoreCase(IPUtil.getIPFromHost(machine2)));
		} catch (Exception ex) {
			return (false);
		}
	}

	/**
	 * sortIPAddresses takes a passed list of ip addresses and sorts them ascending or descending
	 * @param ipList List of ip addresses
	 * @param isAscending Ascending or descending (true for ascending)
	 * @return void - input arrayList is changed
	 * use isIPGreaterThanEqualTo to facilitate the sort
	 */
	public static void sortIPAddresses(List<String> ipList, boolean isAscending){

		boolean breakTempFor_1;
		String temp="", stringIpList[] = new String[ipList.size()];

		//Load string array with the ip addresses
		stringIpList = ipList.toArray(stringIpList);

		breakTempFor_1 = false;
		for (int i = 0; i < stringIpList.length; i++) {
			breakTempFor_1 = false;
			for (int j = 0; j < (stringIpList.length - 1) - i; j++) {

				if(IPUtil.isIPGreaterThanEqualTo(stringIpList[j], stringIpList[j + 1])){

					temp = stringIpList[j];
					stringIpList[j] = stringIpList[j + 1];
					stringIpList[j + 1] = temp;
				}
				if (breakTempFor_1) {
					break;
				}
				breakTempFor_1 = ProcessUtil.breakOnFirst;
				if (breakTempFor_1) {
					break;
				}
			}
			if (breakTempFor_1) {
				break;
			}
			breakTempFor_1 = ProcessUtil.breakOnFirst;
			if (breakTempFor_1) {
				break;
			}
		}

		//Populate array list with IPs in correct order, ascending or descending
		ipList.clear();

		if(isAscending){
			breakTempFor_1 = false;
			for(int k=0;k<=stringIpList.length-1;k++){
				ipList.add(stringIpList[k]);
				breakTempFor_1 = ProcessUtil.breakOnFirst;
				if (breakTempFor_1) {
					break;
				}
			}
			if (!breakTempFor_1) {
				return;
			}
		}
		breakTempFor_1 = false;
		for(int k=stringIpList.length-1;k>=0;k--){
			ipList.add(stringIpList[k]);
			breakTempFor_1 = ProcessUtil.breakOnFirst;
			if (breakTempFor_1) {
				break;
			}
		}
	}

	public static void sortPortNums(List<Integer> portList, boolean isAscending){

		boolean breakTempFor_1;
		int temp;

		//Load array with the port numbers
		Integer intPortList[] = portList.toArray(new Integer[portList.size()]);

		breakTempFor_1 = false;
		for (int i = 0; i < intPortList.length; i++) {
			breakTempFor_1 = false;
			for (int j = 0; j < (intPortList.length - 1) - i; j++) {

				if(intPortList[j] > intPortList[j + 1]){

					temp = intPortList[j];
					intPortList[j] = intPortList[j + 1];
					intPortList[j + 1] = temp;
				}
				if (breakTempFor_1) {
					break;
				}
				breakTempFor_1 = ProcessUtil.breakOnFirst;
				if (breakTempFor_1) {
					break;
				}
			}
			if (breakTempFor_1) {
				break;
			}
			breakTempFor_1 = ProcessUtil.breakOnFirst;
			if (breakTempFor_1) {
				break;
			}
		}

		//Populate array list with ports in correct order, ascending or descending
		portList.clear();

		if(isAscending){
			breakTempFor_1 = false;
			for(int k=0;k<=intPortList.length-1;k++){
					portList.add(intPortList[k]);
					breakTempFor_1 = ProcessUtil.breakOnFirst;
					if (breakTempFor_1) {
						break;
					}
			}
			if (!breakTempFor_1) {
				return;
			}
		}
		breakTempFor_1 = false;
		for(int k=intPortList.length-1;k>=0;k--){
				portList.add(intPortList[k]);
				breakTempFor_1 = ProcessUtil.breakOnFirst;
				if (breakTempFor_1) {
					break;
				}
		}
	}

	/**
	 * isIPGreaterThanEqualTo tells if one ip address (ip1) is greater than or equal to another (ip2)
	 * @param ip1 First of two ip addresses which are to be compared
	 * @param ip2 Second of two ip addresses which are to be compared
	 * @return true if ip1 >= ip2
	 * use in conjunction with sortIPAddresses
	 */
	public static boolean isIPGreaterThanEqualTo(String ip1, String ip2) {
		boolean breakTempFor_1;

		String[] ip1Octets = ip1.split (literals[6]);
		String[] ip2Octets = ip2.split (literals[7]);
		int firstIpOctet=0;
		int secondIpOctet=0;

		breakTempFor_1 = false;
		for(int i=0;i<ip1Octets.length;i++){

			firstIpOctet  = Integer.parseInt(ip1Octets[i]);
			secondIpOctet = Integer.parseInt(ip2Octets[i]);

			if(firstIpOctet > secondIpOctet){
				return(true);
			} else if (firstIpOctet < secondIpOctet){
				return(false);
			}
			breakTempFor_1 = ProcessUtil.breakOnFirst;
			if (breakTempFor_1) {
				break;
			}
		}

		return true;
	}

	/**
	 * getNextIP gets next IP address to target an IP address to check vs stop address
	 * @param startIP is the starting point to get next IP
	 * @param stopIP is the stop IP address to avoid
	 * @return next IP address which does not equal "stop" provided ip address
	 */
	public static String getNextIP(String startIP, String stopIP) throws Exception {
		String[] targetIpOctets;
		int thirdOctet, fourthOctet, firstOctet, secondOctet;
		String newTargetIP;

		targetIpOctets = startIP.split (literals[4]);

		if (4 != targetIpOctets.length) {
			throw new Exception(literals[3]);
		}

		//Get IP octets
		fourthOctet = Integer.parseInt(targetIpOctets[3]);
		thirdOctet  = Integer.parseInt(targetIpOctets[2]);
		secondOctet = Integer.parseInt(targetIpOctets[1]);
		firstOctet  = Integer.parseInt(targetIpOctets[0]);

		//reset (0) octets as necessary to get new IP
		fourthOctet++;
		if(fourthOctet>255){
			fourthOctet = 0;
			thirdOctet++;
			if(thirdOctet>255){
				thirdOctet = 0;
				secondOctet++;
				if(secondOctet>255){
					secondOctet = 0;
					firstOctet++;
				}
			}
		}

		//Concatenate octets for new IP
		newTargetIP = firstOctet + "" + secondOctet + "" + thirdOctet + "" + fourthOctet;

		try {
			if (null != stopIP) {
				if(IPUtil.isIPGreaterThanEqualTo(newTargetIP, stopIP)){
					throw new Exception(literals[5]);
				}
			}
		}
		catch (Exception e) {
			throw e;
		}

		return newTargetIP;
	}

	/**
	 * validate (multicast) ip address to be sure of valid range
	 * Returns true if valid ip address
	 * @param mcastAddress String
	 * @return true/false boolean
	 *
	 */
	public static boolean isValidMcastAddress(String mcastAddress) throws Exception {

		String[] ip = null;

		ip = mcastAddress.split (literals[8]);

		if (ip.length != 4) {
			throw new Exception(literals[9]);
		}

		try {
			if (Integer.parseInt(ip[0]) < 225 || Integer.parseInt(ip[0]) > 238) {
				return false;
			}
		}
		catch (Exception e) {
			throw e;
		}

		try {
			if (Integer.parseInt(ip[1]) < 0 || Integer.parseInt(ip[1]) > 255) {
				return false;
			}
		}
		catch (Exception e) {
			throw e;
		}

		try {
			if (Integer.parseInt(ip[2]) < 0 || Integer.parseInt(ip[2]) > 255) {
				return false;
			}
		}
		catch (Exception e) {
			throw e;
		}

		try {
			if (Integer.parseInt(ip[3]) < 0 || Integer.parseInt(ip[3]) > 255) {
				return false;
			}
		}
		catch (Exception e) {
			throw e;
		}

		return true;
	}

	/**
	 * determines whether a specified port is available for use
	 * @param port int
	 * @return false if unavailable, true if available
	 */

	public static boolean isPortAvailable(int port){
		boolean breakTempFor_1;
		boolean breakTempFor_2 = false;

		ServerSocket ss0 = null;
		try {
			try {
				ss0 = new ServerSocket(port, 0);
			}
			catch (IOException ignore) {
				return false;
			}
			finally {
				if (ss0 != null) {
					try {
						ss0.close();
					}
					catch (Exception ignore) {
					}
				}
			}

			// Also try to bind the port on every local address.
			ServerSocket ss1 = null;
			breakTempFor_1 = false;
			for (Enumeration ni = NetworkInterface.getNetworkInterfaces();
				 ni.hasMoreElements(); ) {
				breakTempFor_1 = false;
				for (Enumeration add = ( (NetworkInterface) ni.nextElement()).
					 getInetAddresses(); add.hasMoreElements(); ) {
					InetAddress addr = (InetAddress) add.nextElement();
					try {
						ss1 = new ServerSocket(port, 0, addr);
					}
					catch (IOException ignore) {
						return false;
					}
					finally {
						if (ss1 != null) {
							try {
								ss1.close();
							}
							catch (Exception ignore) {
							}
						}
					}
					breakTempFor_2 = ProcessUtil.breakOnFirst;
					if (breakTempFor_2) {
						break;
					}
				}
				if (breakTempFor_2) {
					break;
				}
				breakTempFor_1 = ProcessUtil.breakOnFirst;
				if (breakTempFor_1) {
					break;
				}
			}

		}
		catch (SocketException ignore) {
			return false;
		}
		return true;

	}

	/**
	 * creates platform string
	 * @return platform string String
	 */
	public static String getPlatformString() {
		String fullPlatform = System.getProperty(literals[0]);
		fullPlatform = fullPlatform + "" + System.getProperty(literals[1]);
		fullPlatform = fullPlatform + "" + System.getProperty(literals[2]);
		return fullPlatform;
	}

	public static boolean isMulticastIPInUse(String mcastAddr, int mcastPort) throws Exception {

		// Create a buffer of bytes which will be used to store
		// the incoming bytes containing the information from the server.
		byte[] buf = new byte[50];

		// Create a new Multicast socket (that will allow other sockets/programs
		// to join it as well).
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		MulticastSocket clientSocket = new MulticastSocket(mcastPort);
		clientSocket.joinGroup(InetAddress.getByName(mcastAddr));
		clientSocket.setSoTimeout(2000);
		try {
			clientSocket.receive(packet);
		}
		catch (SocketTimeoutException e) {
			clientSocket.close();
			return false;
		}

		clientSocket.disconnect();

		clientSocket.close();
		return true;
	}

	/**
	 * Checks the status of the given host name.
	 *
	 * @param host the host name
	 * @return valid host/invalid host
	 */
	public static boolean isValidHost(String host) {
		try {
			InetAddress m1 = InetAddress.getByName(host);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

    public static boolean isIpAddress(String addr) {
        if (primaryAddressPattern.matcher(addr).matches()) {
            return true;
        }
        if (secondaryAddressPattern.matcher(addr).matches()) {
            return true;
        }
        return false;

    }

}
