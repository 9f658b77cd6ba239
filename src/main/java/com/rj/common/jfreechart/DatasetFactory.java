/*
 * Builds the chart dataset picked by a type string and stores it in a field that the chart class
 * reads after updateDataset runs. A pie type yields three fixed categories. A time-series type
 * reads each Parameter element of the document. It turns that element's Value texts of the form
 * time:value into per-second points, in a series named by DisplayName.
 */
package com.rj.common.jfreechart;

import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.util.ArrayList;
import java.util.Date;

import org.jfree.data.general.AbstractDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

public class DatasetFactory 
{
	String type;
	AbstractDataset dataset;
	Document document;

	public DatasetFactory(String t, Document doc )
	{
		this.type = t;
		this.document = doc;
	}
	
	public void updateDataset()
	{
		// The type match ignores case. A type matching neither branch leaves dataset unchanged, so
		// it stays null if it was never set.
		if(this.type.compareToIgnoreCase("PIE") == 0)
			dataset = this.createPieDataset();
		
		if(this.type.compareToIgnoreCase("TimeSeries") == 0)
			dataset = this.createTimeSeriesDataset();
	}
	
	public  AbstractDataset createPieDataset()
	{
		DefaultPieDataset pieDataset = new DefaultPieDataset();
		pieDataset.setValue("Category 1", 43.2);
		pieDataset.setValue("Category 2", 27.9);
		pieDataset.setValue("Category 3", 79.5);
		return pieDataset;
	}
	
	public  AbstractDataset createTimeSeriesDataset()
	{
		TimeSeriesCollection timeSeriesCollection = new TimeSeriesCollection();
		ArrayList<XmlElement> XmlParameters = document.findElements("Parameter");
		for(Object o: XmlParameters)
		{
			XmlElement element = (XmlElement)o;
			ArrayList<XmlElement> XmlParameterValues = element.findElements("Value");
			String displayName = element.getValue("DisplayName", "");
			TimeSeries timeSeries = new TimeSeries(displayName, Second.class);
			
			//iterate through values
			for(Object vO: XmlParameterValues)
			{
				XmlElement valueElement = (XmlElement)vO;
				//break value into pieces
				String[] valuePieces = com.prisator.StringUtils.split(valueElement.getText(), ":");
				// Texts without exactly two colon-separated pieces are skipped. For example,
				// 1000:2.5 becomes a point one second after the epoch with value 2.5.
				if(valuePieces.length == 2)
				{
					Long time = Long.parseLong(valuePieces[0]);
					Double d =  Double.parseDouble(valuePieces[1]);
					// Double.compareTo treats NaN as equal to NaN, so NaN readings are dropped
					// rather than plotted.
					if(d.compareTo(Double.NaN) != 0)
					{
						Date dateTime = new Date(time.longValue());
						timeSeries.add(new org.jfree.data.time.Second(dateTime), d);
					}
					
				}
			}
			timeSeriesCollection.addSeries(timeSeries);
		}
		
		timeSeriesCollection.setDomainIsPointsInTime(true);
		
		return(timeSeriesCollection);
	}
}
