package com.rj.serveragent;

import com.prisator.ExceptionFormatter;

import java.util.logging.Logger;


public class WrapperMain {
	
	public static void main(String args[]){
		// Config path and action are required; the launch type defaults to CommandLine.
		if(args.length<2){
			System.out.println("Format:WrapperMain Config.xml Action LaunchType ");
			System.out.println("Where Action: RunServer | RunAgent ");
            System.out.println("\t  LaunchType: DbScheduler | CommandLine [=null] ");

			}
		else {	
			String action;
            String configFilePath,launchType;
			configFilePath=args[0];
            action=args[1];
			launchType = "CommandLine";
            if(args.length>2){
                launchType=args[2];
            }

            Logger logger=Logger.getLogger("Wrapper.log");
			ProcessWrapper p;
			p=new ProcessWrapper();
			try {                       
				p.configure(configFilePath,action,launchType);
				logger=p.logger;
				p.monitor();
				p.onShutdown();
				logger.info("network.Wrapper:: completed successfully");
		        // Exits with status 0 after a normal return from monitor; when an exception is caught, it
		        // is logged and the process exits with a nonzero status.
		        System.exit(0);
		        }
			catch(Throwable e){
				ExceptionFormatter.logTrace(e,logger);
				System.exit(1);
				}
            }        
		}
	}
