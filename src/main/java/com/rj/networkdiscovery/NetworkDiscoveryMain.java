/*
 * Command-line entry point for running discovery. It validates the arguments and requires a
 * provisioning path for every action except Periodic. It then starts NetworkDiscovery, runs the
 * action and releases it. On any failure it logs the trace and still attempts the release.
 */
package com.rj.networkdiscovery;

import com.prisator.ApplicationException;
import com.prisator.ExceptionFormatter;

import java.util.logging.Logger;

public class NetworkDiscoveryMain {

	public static void main(String[] args) {

		if (args.length < 2) {
			System.out.println("Format:NetworkDiscoveryMain Config.xml strAction [ Provisioning_files_dir ] ");
			System.out.println("\t   When strAction = [ Add | DeleteNotInProvisioning | DeleteProvisioningList | Periodic | ForceRediscover | ");
			System.out.println("\t\t\t\t\t\t  AddProvisioningFromArp | All ] ");

			return;
		}

		Logger logger = Logger.getLogger("network.discovery.log");

		NetworkDiscovery networkDiscovery = new NetworkDiscovery();

		try {

			String configFile = args[0];
			String action = args[1];
			String provisioningFileOrDir = null;
			if (args.length > 2) {
				provisioningFileOrDir = args[2];
			}
			

			// Only "Periodic", in any case, may run with just two arguments; every other action
			// needs a third.
			if ( args.length <= 2 && action.compareToIgnoreCase("Periodic") != 0 ) {
				throw new ApplicationException("NetworkDiscovery", 
						1,
						"NetworkDiscovery::Error::Provisioning File is required with Action:"+action);
				
			}
			
			// The order start, runDiscovery, release matters; the logger is swapped to the
			// instance's logger only after start succeeds.
			networkDiscovery.start(configFile, provisioningFileOrDir);
			
			logger = networkDiscovery.logger;
			
			
			networkDiscovery.runDiscovery(action);

			networkDiscovery.release();

			logger.info("network.discovery:: Discovery completed successfully");

		} catch (Throwable t) {

			ExceptionFormatter.logTrace(t, logger);

			// Errors thrown during the cleanup release are swallowed so the original failure stays
			// the logged one.
			try {

				if (networkDiscovery != null)
					networkDiscovery.release();

			} catch (Throwable tt) {

			}
		}
	}

}
