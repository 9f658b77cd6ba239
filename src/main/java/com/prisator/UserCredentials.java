package com.prisator;

import com.rj.common.web.WebRequestUtils;
import com.rj.common.xmlparser.Document;
import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;

import java.sql.Connection;
import java.util.HashMap;

public class UserCredentials {
	
	String userName = null;
	String password = null;
	String storedPassword = null;
	public String role = null;
	
	Connection c = null;
	// The built-in service user's password, the servlet config's InternalServicePassword; without one the user is refused
	public static String internalPassword = null;
	
	public UserCredentials(){
		
	}
	// Extract from Request Data from URL
	public UserCredentials(String data,Connection c) {
		this.c = c;		
		if(data == null || data.length() == 0) reject();
		HashMap<String,String> h = WebRequestUtils.parseQueryString(data);		
		userName = h.get("user");
		password = h.get("pwd");
		// Enforce if Fails then reject
		validate();
	}

	public UserCredentials(Document doc,Connection c) {
		this.c = c;		
		// UserCredentials Container
		if(doc == null) reject();
		userName = doc.getValue("User",(String)null);
		password = doc.getValue("Password",(String)null);

		// Enforce if Fails then reject
		validate();	
	}
	
	private void validate() {
	
		if(userName == null || password == null) reject();
		if(userName.compareTo("Internal_ServiceUser")==0 && 
		   password.equals(internalPassword)){
			storedPassword = internalPassword;
			role = "administrator";
		} else {
			// Quotes in the user name are doubled so it stays inside the SQL literal
			String sqlStr = "SELECT strRole, strPassword FROM tblUsers WHERE strUser = '"+this.userName.replace("'", "''")+"' ";
			QueryResult rs = SqlHelper.executeQuery(this.c, sqlStr,SqlHelper.QueryKind.Query);
			if(rs.next()) {
				storedPassword = rs.getString("strPassword");
				role = rs.getString("strRole");
				if(storedPassword == null || password.compareTo(storedPassword)!=0){
					reject();
				}
			} else reject();
		}
	}

	public void checkPermission(String strCommand,HashMap<String, String> getRedirectParams) {
		// Commands mapped to @ALL@ or @SPECIFIC@, or not mapped at all, are not checked
		String permCommand = getRedirectParams.get(strCommand);		
		if(permCommand != null && permCommand.compareToIgnoreCase("@ALL@")!= 0
				&& permCommand.compareToIgnoreCase("@SPECIFIC@")!= 0){
			if(permCommand != null){
				strCommand = permCommand;
			}
			String sqlStr = "SELECT strRole FROM tblPermissions WHERE " + 
					"\tstrRole = '"+this.role.replace("'", "''") + "' AND " +
					"\t( "+ 
					"\t\tstrCommand = '"+strCommand.replace("'", "''")+"' OR "+ 
					"\t\tstrCommand = '@ALL@' "+ 							
					"\t)";
			QueryResult rs = SqlHelper.executeQuery(this.c, sqlStr,SqlHelper.QueryKind.Query);
			if(rs.getRowCount() == 0){
				reject();
			}
		}
	}

	public void reject() {
		throw new ApplicationException("UserCredentials", 11001, 
				"UserCredentials: Invalid credentials supplied.");					
	}


}
