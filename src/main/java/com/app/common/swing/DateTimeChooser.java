/*
 * Builds five combo boxes for day, month, year, hour and minute, preselects the current time
 * shifted by a configured offset, and converts the selection back to epoch seconds. addToPanel
 * must run first, because it fills the models that applyServerTime and getSelectedSeconds index
 * into. Both of those later calls replace calendar.
 */
package com.app.common.swing;

import com.rj.common.xmlparser.Document;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class DateTimeChooser
{
	GregorianCalendar calendar = new GregorianCalendar();

	//one combobox each for day, month, year, hour and minute
	DefaultComboBoxModel dayModel = new DefaultComboBoxModel();
	JComboBox dayCombo = new JComboBox();
	
	DefaultComboBoxModel monthModel = new DefaultComboBoxModel();
	JComboBox monthCombo = new JComboBox();
	
	DefaultComboBoxModel yearModel = new DefaultComboBoxModel();
	JComboBox yearCombo = new JComboBox();
	
	DefaultComboBoxModel hourModel = new DefaultComboBoxModel();
	JComboBox hourCombo = new JComboBox();
	
	DefaultComboBoxModel minuteModel = new DefaultComboBoxModel();
	JComboBox minuteCombo = new JComboBox();
	
	/**
	 * Adds the boxes left to right, calling nextColumn between them; the year box lists the
	 * current year plus or minus ten, which is 21 entries.
	 */
	public void addToPanel(JPanel panel, GridBagSettings settings, Document config)
	{
		calendar.setTime(new Date(System.currentTimeMillis()));
		Integer i;
		
		for (i = 1; i <= 31; i++)
			dayModel.addElement(i.toString());
		dayCombo.setModel(dayModel);
		panel.add(dayCombo, settings.getConstraints());
		
		for (i = 1; i <= 12; i++)
			monthModel.addElement(i.toString());
		monthCombo.setModel(monthModel);
		settings.nextColumn();
		panel.add(monthCombo, settings.getConstraints());
		
		Integer endYear = calendar.get(GregorianCalendar.YEAR);
		for (i = endYear - 10; i <= endYear + 10; i++)
			yearModel.addElement(i.toString());
		yearCombo.setModel(yearModel);
		settings.nextColumn();
		panel.add(yearCombo, settings.getConstraints());
		
		for (i = 0; i <= 23; i++)
			hourModel.addElement(i.toString());
		hourCombo.setModel(hourModel);
		settings.nextColumn();
		panel.add(hourCombo, settings.getConstraints());
		
		for (i = 0; i <= 59; i++)
			minuteModel.addElement(i.toString());
		minuteCombo.setModel(minuteModel);
		settings.nextColumn();
		panel.add(minuteCombo, settings.getConstraints());
		applyServerTime(config);
	}
	
	/**
	 * TimeOffsetMin shifts the preselected time in minutes, e.g. 90 at 23:00 selects 0:30 of the
	 * next day. The day and hour indices follow from lists that start at 1 and 0, and the month
	 * needs no shift because Calendar months start at 0.
	 */
	public void applyServerTime(Document config)
	{
		Integer offsetMinutes = config.getInt("TimeOffsetMin", 0);
		Long millis = System.currentTimeMillis();
		Integer endYearBase;
		calendar = new GregorianCalendar();
		
		calendar.add(Calendar.MINUTE, offsetMinutes);
		
		endYearBase = calendar.get(Calendar.YEAR);
		dayCombo.setSelectedIndex(calendar.get(Calendar.DAY_OF_MONTH) - 1);
		monthCombo.setSelectedIndex(calendar.get(Calendar.MONTH));
		yearCombo.setSelectedIndex(calendar.get(Calendar.YEAR) - endYearBase + 10);
		hourCombo.setSelectedIndex(calendar.get(Calendar.HOUR_OF_DAY));
		minuteCombo.setSelectedIndex(calendar.get(Calendar.MINUTE));
	}
	
	/**
	 * Reads the five selections and builds a local-time calendar with the month made zero-based.
	 * It returns whole seconds, dropping milliseconds by integer division. A day past the end of
	 * the month, such as 31 in April, rolls into the next month because GregorianCalendar is
	 * lenient by default.
	 */
	public Long getSelectedSeconds()
	{
		Integer endYearBase = calendar.get(GregorianCalendar.YEAR);
		Integer intDay = Integer.parseInt((String)dayCombo.getSelectedItem());
		Integer intMonth = Integer.parseInt((String)monthCombo.getSelectedItem());
		Integer intYear = Integer.parseInt((String)yearCombo.getSelectedItem());
		Integer intHour = Integer.parseInt((String)hourCombo.getSelectedItem());
		Integer intMinute = Integer.parseInt((String)minuteCombo.getSelectedItem());
		
		calendar = new GregorianCalendar(intYear, intMonth - 1, intDay, intHour, intMinute);
		return calendar.getTimeInMillis() / 1000;
	}	
}
