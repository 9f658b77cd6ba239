package com.prisator;

import java.util.ArrayList;

public class NetAddressUtilities {

	/**
	 * Return the network address of a given IP/network mask
	 * In a <netmask>, the Network Bits are filled with ONEs and the Host Bits with ZEROs.
		If no mask is given, the mask is derived from the class of the IP address,
		filling with ones what corresponds to the network part.
		That means :    
			1. for an address below 128.0.0.0 the network mask becomes 255.0.0.0,
			2. for an address from 128.0.0.0 to 191.255.255.255 the network mask becomes 255.255.0.0,
			3. for an address from 192.0.0.0 to 223.255.255.255 the network mask becomes 255.255.255.0,
			4. from 224.0.0.0 upwards the address itself is used as the mask.
	 * Returns an empty string if the address is missing or not in x.x.x.x form.
	 */
	public static String networkAddress(String address, String mask) {
		String network = "";
		// The text "NULL" in any case is treated like a missing address.
		if (address == null || address.length() <= 0 || address.compareToIgnoreCase("NULL") == 0) {
			return network;
		}
		String[] addressparts = address.split("\\.");
		if (addressparts.length != 4 || !StringUtils.isNumeric(addressparts[0])) {
			return network;
		}
		if (mask == null || mask.compareToIgnoreCase("NULL") == 0 || mask.length() == 0) {
			if (Integer.parseInt(addressparts[0]) < 128)
				mask = "255.0.0.0";
			if (Integer.parseInt(addressparts[0]) >= 128 && Integer.parseInt(addressparts[0]) < 192)
				mask = "255.255.0.0";
			if (Integer.parseInt(addressparts[0]) >= 192 && Integer.parseInt(addressparts[0]) < 224)
				mask = "255.255.255.0";
			if (Integer.parseInt(addressparts[0]) >= 224)
				mask = address;
		}
		String[] maskparts = mask.split("\\.");
		for (int i = 0; i < 4; i++) {
			Integer ipvalue = 0;
			if (addressparts[i] != null && StringUtils.isNumeric(addressparts[i])) {
				ipvalue = Integer.parseInt(addressparts[i]);
			}
			Integer maskvalue = 0;
			if (i < maskparts.length && maskparts[i] != null && StringUtils.isNumeric(maskparts[i])) {
				maskvalue = Integer.parseInt(maskparts[i]);
			}
			Integer inetvalue = ipvalue & maskvalue;
			network += inetvalue.toString();
			if (i < 3)
				network += ".";
		}
		return network;
	}

	/**
	 * Get the default subnet mask for an IP address per classful standards
	 */
	public static String defaultSubnetMask(String ipaddress) {
		String subnetmask= null;
		String[] ipv4 = StringUtils.split(ipaddress,".");
		if (ipv4.length > 0 && StringUtils.isNumeric(ipv4[0])) {
			Integer v = Integer.parseInt(ipv4[0]);
			if (v < 128)
				subnetmask = "255.0.0.0";
			if (v >= 128 && v < 192)
				subnetmask = "255.255.0.0";
			if (v >= 192 && v < 224)
				subnetmask = "255.255.255.0";
			if (v >= 224)
				subnetmask = ipaddress;
		} else {
			// When the first octet is not numeric, the input comes back unchanged.
			subnetmask = ipaddress;
		}
		return subnetmask;
	}
	
	/**
	 * Is address a valid IP x.x.x.x address
	 */
	public static boolean isValidIpAddress( String value ) {
		boolean validAddress = value.matches("^[\\d]{1,3}\\.[\\d]{1,3}\\.[\\d]{1,3}\\.[\\d]{1,3}$");
		if (validAddress) {
			String[] ipparts = value.split("\\.");
			for (int i=0;i<ipparts.length & validAddress;i++) {
				// The regex allows at most three digits, so parsing cannot fail, and values from
				// 256 to 999 are rejected here.
				short v = Short.valueOf(ipparts[i]);
				if (v<0 || v>255)
					validAddress = false;
			}
		}
		return validAddress;
	}
	/**
	 * Is address a valid IP x.x.x.x address mask, with wildcard(*) or range x.x.x-y.x
	 */
	public static boolean isValidIpRange( String value ) {
		boolean validRange = value.matches("^([\\d]{1,3}|\\*|[\\d]{1,3}\\-[\\d]{1,3})\\.([\\d]{1,3}|\\*|[\\d]{1,3}\\-[\\d]{1,3})\\.([\\d]{1,3}|\\*|[\\d]{1,3}\\-[\\d]{1,3})\\.([\\d]{1,3}|\\*|[\\d]{1,3}\\-[\\d]{1,3})$");
		if (validRange) {
			String[] ipparts = value.split("\\.");
			for (int i=0;i<ipparts.length & validRange;i++) {
				if (StringUtils.isNumeric(ipparts[i])) {
					short v = Short.valueOf(ipparts[i]);
					if (v<0 || v>255)
						validRange = false;
				}
				
				// For a range, the ends must be in order and at most 255, so "9-3" is rejected.
				if (ipparts[i].indexOf("-")>-1) {
					String[] range = StringUtils.split(ipparts[i],"-");
					Integer min = Integer.parseInt(range[0]);
					Integer max = Integer.parseInt(range[1]);
					if (min > max || max > 255)
						validRange = false;
				}
			}
		}
		return validRange;
	}

	/**
	 * determine if the IpAddress (a.b.c.d) is matched by the ipMask, where each
	 * octet of the mask is a number, a wildcard (*) or a range (low-high).
	 */
	public static Boolean isIpInMask(String ipAddress, String ipMask) {
		Boolean match = false;
		Boolean validall = true;
		validall = isValidIpRange(ipMask);
		if (validall)
			validall = isValidIpAddress(ipAddress);

		// An invalid address or mask throws instead of returning false, so callers can tell bad
		// input from a non-match.
		if (!validall) {
			throw new ApplicationException("NetAddressUtilities ",10000,"NetAddressUtilities::Invalid call to isIpInMask: IpAddress="+ipAddress+" IpMask="+ipMask);
		}

		String[] ipaddr = StringUtils.split(ipAddress,".");
		String[] ipmask = StringUtils.split(ipMask,".");
		// The loop stops at the first octet that fails, and the result is true only if all four
		// octets match.
		for (Integer i = 0; i < ipaddr.length & validall;i++) {
			match = false;
			String mpart = ipmask[i];
			String apart = ipaddr[i];
			Integer apartint = Integer.parseInt(ipaddr[i]);
			if (mpart.compareTo("*") == 0)
				match = true;
			
			// This compares text, so a literal octet matches only when it is written exactly the
			// same way in both strings.
			if (apart.compareToIgnoreCase(mpart)==0)
				match = true;

			if (!match && mpart.indexOf("-")>-1) {
				String[] range = StringUtils.split(mpart, "-");
				Integer low = Integer.parseInt(range[0]);
				Integer high = Integer.parseInt(range[1]);
				// The range is inclusive at both ends: 5 matches "1-10", and 11 fails the address.
				if (apartint < low || apartint > high) {
					validall = false;
					match = true;
				} else {
					match = true;
				}
				if (!match)
					if (mpart.compareTo(apart)!=0)
						validall = false;
			}
			if (!match)
				validall = false;
		}
		return validall;
	}

	/**
	 * <summary>
	 * Creates a list of ip addresses from an ip range. Each octet may be a number,
	 * a wildcard (*) or a range (low-high), so the list can grow very large.
	 * Therefore, this behavior should be used carefully.
	 * </summary>
	 * <param name="ipRange">ip range to be transformed </param>
	 * <returns>The list of ip addresses in the range , ArrayList of strings</returns>
	 */
	public static ArrayList<String> createIpRange(String ipRange) {
		Boolean found = false;
		Boolean validall = true;
		ArrayList<String> addresses = new ArrayList<String>();
		String[] ipparts = StringUtils.split(ipRange,".");

		validall = isValidIpRange(ipRange);
		if (!validall) {
			throw new ApplicationException("NetAddressUtilities ",10000,"NetAddressUtilities::Invalid call to createIpRange: IpRange="+ipRange);
		}
		ArrayList<ArrayList<String>> octets = new ArrayList<ArrayList<String>>();
		for (Integer i = 0;i<ipparts.length  & validall;i++) {
			found = false;
			ArrayList<String> oct = new ArrayList<String>();
			octets.add(oct);
			String apart = ipparts[i];
			if (apart.compareTo("*") == 0) {
				found = true;
				for (Integer k = 0; k< 256;k++) {
					// A wildcard expands to all 256 values, from 0 to 255.
					oct.add(k.toString());
				}
			}
			
			if (!found && apart.indexOf("-")>-1) {
				String[] range = StringUtils.split(apart,"-");
				Integer low = Integer.parseInt(range[0]);
				Integer high = Integer.parseInt(range[1]);
				found = true;
				for (Integer k  = low;k <= high;k++) {
					oct.add(k.toString());
				}
			}
			if (!found)
				oct.add(apart);
		}
		// The four lists multiply: "10.0.1-2.*" gives 2 × 256 = 512 addresses, in order with the
		// last octet changing fastest. isValidIpRange guarantees exactly four octet lists here.
		for (String a : octets.get(0)) {
			for (String b : octets.get(1)) {
				for (String c : octets.get(2)) {
					for (String d : octets.get(3)) {
						addresses.add(a+"."+b+"."+c+"."+d);
					}
				}
			}
		}

		return addresses;
	}

    /**
     * <summary>
     * Creates a list of ip addresses from a list that may contain ip ranges. 
     * </summary>
     * <param name="ipRanges">list with ip ranges to be transformed, separated by comma </param>
     * <returns>The list of ip addresses, ie list of strings</returns>
     */
    public static ArrayList<String> createIpRanges(String ipRanges) {
        ArrayList<String> ranges = new ArrayList<String>();
        // A null list gives an empty result. Any invalid entry throws, and no partial result is
        // returned.
        if (ipRanges != null) {
        	String[] iprs = StringUtils.tokenize(ipRanges, ",");
            for (String ipr : iprs) {
                ranges = ListUtils.addAllTo(createIpRange(ipr),ranges);
            }
        }
        return ranges;
    }
    
	public static String toHexAddress(byte[] bytes) {
		String macAddress = "";
		String prefix = "0000000000000000";
		if (bytes != null) {
			String smallAddress = StringUtils.toHexString(bytes);
			if (smallAddress.length() < 12) {
				smallAddress = prefix.substring(0, 12-smallAddress.length())+smallAddress;
			}
			macAddress = "0x"+smallAddress;
		}
		return macAddress;		
	}

}
