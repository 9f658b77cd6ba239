/*
 * Builds a date chooser and an HH:mm:ss time spinner in two grid columns, both preset to the
 * current time shifted by the TimeOffsetMin minutes from the init data. It turns the user's
 * choices back into epoch seconds. layoutComponents must run before getEpochSeconds, since it
 * creates the spinner that method reads.
 */
package com.app.common.swing;

import com.rj.common.xmlparser.Document;
import com.toedter.calendar.JDateChooser;

import java.awt.Component;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;

public class DateTimePanel {
	
	GregorianCalendar calendar = new GregorianCalendar();
	JDateChooser dateChooser = new JDateChooser();
	JSpinner timeSpinner;
	AppFrame frame = null;
	
	public void layoutComponents(JPanel inputPanel, GridBagSettings settings, Document initData, AppFrame appFrame)
	{
		frame = appFrame;
		// Sets calendar to the current time plus the offset; the returned text is not used here.
		applyTimeOffset(initData);
		if (calendar.getTime() != null) {dateChooser.setDate(calendar.getTime());};
		dateChooser.setDateFormatString("dd/MM/yy");
		for (Component singleComponent : dateChooser.getComponents()) {
			if (singleComponent instanceof JTextField) {
				((JTextField)singleComponent).setColumns(50);
				((JTextField)singleComponent).setEditable(false);
			} ;
		};
		settings.nextColumn();
		inputPanel.add(dateChooser,settings.getConstraints());
		
		SpinnerDateModel dateModel = new SpinnerDateModel();
		timeSpinner = new JSpinner (dateModel);
		JSpinner.DateEditor de = new JSpinner.DateEditor(timeSpinner, "HH:mm:ss");                
		timeSpinner.setEditor(de);
		if (calendar.getTime() != null) {
			timeSpinner.setValue(calendar.getTime());
		};
		settings.nextColumn();
		inputPanel.add(timeSpinner,settings.getConstraints());
		
	}
	
	public String applyTimeOffset(Document initData) {
		// A missing TimeOffsetMin gives 0, and a negative value moves the preset time back; for
		// example, -90 gives the current time minus one and a half hours.
		Integer offsetMinutes = initData.getInt("TimeOffsetMin", 0);
		calendar = new GregorianCalendar();
		calendar.add(Calendar.MINUTE, offsetMinutes);
		return calendar.getTime().toString();

	}
	
	public Long getEpochSeconds() {
		calendar = (GregorianCalendar) dateChooser.getCalendar();
		Date date = (Date) timeSpinner.getValue();
		GregorianCalendar cTime = (GregorianCalendar) GregorianCalendar.getInstance();
		cTime.setTime(date);
		// Takes year, month and day from the chooser and hour, minute and second from the spinner,
		// so the spinner's own date part is ignored.
		calendar.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE),
						cTime.get(Calendar.HOUR_OF_DAY),cTime.get(Calendar.MINUTE),cTime.get(Calendar.SECOND));
		
		// Integer division drops the milliseconds: 1500000000999 ms gives 1500000000.
		return (calendar.getTimeInMillis()/1000);
	}

}
