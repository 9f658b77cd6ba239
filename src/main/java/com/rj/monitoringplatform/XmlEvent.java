/*
 * Wraps an event type and a payload in a small XML text and reads them back, and turns payload XML
 * into root values or field records. toXml places the data in a CDATA section after replacing "]]"
 * with a marker, and parseXml finds type and data by string search and restores "]]". getValues
 * and getRecords build the Document from data once and reuse it afterwards.
 */
package com.rj.monitoringplatform;

import com.prisator.Base64Codec;
import com.prisator.StringUtils;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.util.ArrayList;
import java.util.HashMap;

public class XmlEvent
{
    public String type;
    public String data;

    Document document = null;

    public XmlEvent()
    {

    }
    public XmlEvent(String type, String data)
    {
        this.type = type;
        // Removing newlines keeps each event on one line, and toXml adds the only line break at
        // the end.
        this.data = StringUtils.replace( data,"\n", "" );
    }

    public String toXml()
    {
        // Replacing "]]" stops the payload from closing the CDATA early. The data field itself is
        // rewritten, and calling toXml again finds no "]]" to replace.
        data = StringUtils.replace( data, "]]", "]CLOSECDATA2]" );
        return "<Event>" +
                "	<Type>" + this.type + "</Type>" +
                "	<Data><![CDATA[" + this.data + "]]></Data>" +
		"</Event>\n";
    }

    /**
     * Takes the text between the first "<Type>" and "</Type>" as type and the text between the
     * first "<Data>" and the last "</Data>" as data. A payload of "<![CDATA[a]CLOSECDATA2]b]]>"
     * becomes "a]]b": the marker is restored first, then the CDATA wrapper is cut at the last
     * "]]>".
     */
    public void parseXml(String xmlData)
    {
        int startIndex = xmlData.indexOf("<Type>") + "<Type>".length();
        int endIndex = xmlData.indexOf("</Type>");

        this.type = xmlData.substring(startIndex, endIndex);

        startIndex = xmlData.indexOf("<Data>") + "<Data>".length();
        endIndex = xmlData.lastIndexOf("</Data>");
        this.data = xmlData.substring(startIndex, endIndex);

        data = StringUtils.replace( data, "]CLOSECDATA2]", "]]" );

        if (data.indexOf("<![CDATA[") == 0)
        {
            data = data.substring("<![CDATA[".length(), data.lastIndexOf("]]>"));
        }
    }

    public HashMap<String,String> getValues()
    {
        Document document = null;

        if (this.document == null)
        {
            try
            {
                this.document = new Document(this.data);
            }
            catch (Exception e)
            {
                // The failing payload is printed before the same exception is rethrown.
                System.out.println("failing data:" + data);
                throw e;
            }
        }

        return this.document.getRootValues();
    }

    /**
     * Each "Line" element becomes a map from each Field's Name to its Base64-decoded Value,
     * decoded with the platform's default charset. A repeated Name keeps the last value.
     */
    public ArrayList<HashMap<String,String>> getRecords()
    {
        ArrayList<HashMap<String,String>> result = new ArrayList<HashMap<String,String>>();

        if (this.document == null)
        {
            this.document = new Document(this.data);
        }

        ArrayList<XmlElement> records = this.document.findElements("Line");

        for ( XmlElement element : records )
        {
            ArrayList<XmlElement> fields = element.findElementsIn(this.document, "Field");
            HashMap<String,String> record = new HashMap<String,String>();

            for (XmlElement field : fields)
            {
                String fieldName = field.getValue(this.document, "Name");
                String fieldValue = field.getValue(this.document, "Value");

                record.put(fieldName, new String(Base64Codec.decode(fieldValue)));
            }

            result.add(record);
        }

        return result;
    }

}
