package com.rj.checkit;

import com.app.common.swing.AppFrame;
import com.app.common.swing.SwingHTTPUtilities;
import com.rj.common.xmlparser.Document;
import com.rj.monitoringplatformgui.MonitoringActionListener;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

/**
 * CheckITCommandListener - This implementation is used to hook up the event handling
 * for CheckIT Application.
 * Commands not handled by the base class are handled here; the remaining
 * GUI specific ActionCommands are handled in the ActionHandler.
 * @see CheckITActions
 */
public class CheckITCommandListener extends MonitoringActionListener 
{
	
	CheckITGUI checkITGui = null;
	
	/**
	 * Constructor.
	 * 
	 * @param appFrame the application frame, expected to be a CheckITGUI.
	 */
	public CheckITCommandListener(AppFrame appFrame) 
	{
		super(appFrame);
		checkITGui = (CheckITGUI)frame;
	}

	@Override
	public Boolean handleAction(ActionEvent e) 
	{
		// The base class gets the first chance at the command; its result is unboxed below, so a
		// null return throws NullPointerException.
		Boolean flag = super.handleAction(e);
		if (!flag) 
		{
			String r = e.getActionCommand();
			// Only tried when the base class did not handle the command. In that case it reports
			// the command as handled.
			if (r.compareToIgnoreCase("Run Discovery Cycle") == 0) 
			{
				flag = true;
				this.editLocalConfigFile("Run Discovery Cycle");
			}
		}
		return flag;
	}
	
	
	
	public void editLocalConfigFile(String action) 
	{
		// No data is sent with this command.
		sendRequest(checkITGui, action, "");
	}
	
	/**
	 * The data is placed in strData as is, without a CDATA wrapper. Callers must therefore pass
	 * text that is valid inside an XML element.
	 */
	public static void sendRequest(CheckITGUI gui, String cmdname,String dat)
	{
		String oString = "<Root>"+
				"\t<strCommand>"+cmdname+"</strCommand>"+
				"\t<strData>"+dat+"</strData>"+
				"</Root>";

		String url  = gui.serverUrl + gui.checkITServletPath;	 


		Document xmlDoc = SwingHTTPUtilities.sendRequest(gui,url,oString,gui.logger);

		if (xmlDoc != null) {
			 
			String result = xmlDoc.getValue("Result",(String)null);
			// The dialog is shown for any non-null reply, even when it has no Result value.
			JOptionPane.showMessageDialog(gui.getContentPane(),result,"Job Request:",JOptionPane.INFORMATION_MESSAGE);	
		}
	}
}
