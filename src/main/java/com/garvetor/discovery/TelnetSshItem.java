package com.garvetor.discovery;

import com.prisator.StringUtils;
import com.repository.common.database.QueryResult;
import com.rj.common.xmlparser.Document;

/**
 * A step that is answered over SSH2 or Telnet. The default method is IsTelnetSSHResponding.
 */
public class TelnetSshItem extends TelnetSshStep {
	//Only add stuff that is needed - otherwise, keep everything in the parent
	public TelnetSshItem() {
		super();
	}
	public TelnetSshItem(DiscoveryItem discoveryItem) {
		super(discoveryItem);
		//Set default method to run when TelnetSSHResponding 
		method="IsTelnetSSHResponding";
	}

	public TelnetSshItem(Document d,DiscoveryItem discoveryItem){
		super(d,discoveryItem);
		//Set default method to run when TelnetSSHResponding
		method="IsTelnetSSHResponding";
	}
	@Override
	public void execute(){
		/**
		 * This step differs from the rest,
		 * we first run the ssh/telnet call - then,
		 * apply field parsing -depending on type-apply fields
		 */
		Boolean skipExtra=false;
		String response=null;
		// Line items reuse a stored key value when one exists. In that case the protocol call and
		// parsing are skipped.
		if(this.discoveryItem.type.compareToIgnoreCase("Line")==0){
			QueryResult r=this.getKeyValue();
			if(r!=null&&r.next()){
				currentValue=r.getStringAt(1);
				skipExtra=true;
			}else skipExtra=false;
		}
		if(skipExtra==false)
		{
			if(protocol!=null){
				/**
				 * Split by: (a.k.a user:password)
				 */
				String savedPassword=userPassword;
				//Make sure password is not null
				if(userPassword==null) userPassword="";
				// userPassword holds ':'-separated entries. Each is tried in turn until one yields
				// a non-empty value.
				String[] userPasswords=StringUtils.split(userPassword,":");
				currentValue="";
				for(String up:userPasswords){
					//Try next if no value yet
					if(currentValue.compareTo("")==0){
						userPassword=up;
						//SSH first
						if(protocol.compareToIgnoreCase("SSH2")==0)
						{
							//Run the ssh command - expect it to be there
							String args[]=null;
							response=runSsh(args);
							currentValue=response;
						}
						//Telnet last
						if(protocol.compareToIgnoreCase("Telnet")==0)
						{
							String[] args=null;
							response=runTelnet(args);
							currentValue=response;
						}
					}//end of current value is empty
				}//iterate over user and password
				// Restored so the next run sees the full list again.
				userPassword=savedPassword;
			}//end of we have a protocol to use
			//Apply value functions if any
			applyValueFunction(variables);
			parseRows();
		}
		//Now, if we got populated cell/row data - use that
		if(parsedRows!=null && parsedRows.size()>0){
			resultRows=parsedRows;
		}
	}//end of execute
}//end of TelnetSshItem
