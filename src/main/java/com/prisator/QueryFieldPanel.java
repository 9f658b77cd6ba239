/*
 * Form panel that refreshes its report combo boxes from the server. On refresh it wraps the query
 * name, or the command if there is no name, and every query field into XML, with the field values
 * Base64-encoded. It sends this to the server only when some field is a ReportCombo. It then
 * refills each matching combo with the returned values, sorted, and keeps the previous selection.
 */
package com.prisator;

import com.app.common.swing.AppFrame;
import com.app.common.swing.FormFieldUtils;
import com.app.common.swing.SwingHTTPUtilities;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JComboBox;

import org.jdesktop.layout.GroupLayout;

public class QueryFieldPanel extends DynamicFormPanel {

  public QueryFieldPanel(AppFrame pw, ReportForm m, Document doc, ActionListener al) {
    super(pw, m, doc, al, "QueryField");
    model = m;
  }

  private void collectText() {

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(0, 400, Short.MAX_VALUE));
    layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(0, 300, Short.MAX_VALUE));
  }

  @Override
  public void refreshFields() {
    // Calls made while a refresh is already running return at once. The flag is cleared on both
    // the normal and the exception path.
    if (!filling) {
      try {
        filling = true;
        Boolean reportTypeFound = false;

        String process = model.queryName;
        if (process == null) {
          process = model.queryCommand;
        }

        if (process != null) {
          Document data = null;
          String strData = "<Data><QueryType>" + process + "</QueryType>";
          for (FormField field : model.queryPanel.fields) {
            ConditionForm f = (ConditionForm) field;
            if (field.fieldType.compareToIgnoreCase("ReportCombo") == 0) {
              reportTypeFound = true;
            }
            String strV = FormFieldUtils.readFieldValue(f);
            if (strV == null) {
              strV = "";
            } else {
              // Base64 lets any text sit inside the XML Value element; a null value becomes an
              // empty element.
              strV = Base64Codec.encode(strV.getBytes());
            }
            strData = strData
                    + "\t<Field>" + "\t\t<Name>"
                    + f.fieldName + "</Name>" + "\t\t<Type>"
                    + f.fieldType + "</Type>" + "\t\t<Value>"
                    + strV + "</Value>" + "\t\t<Condition>"
                    + f.condition + "</Condition>" + "\t</Field>";
          }
          strData += "</Data>";
          // Without a ReportCombo field, no request is sent, data stays null and no combo changes.
          if (reportTypeFound) {
            String strCmd = "<Root>"
                    + "	<strCommand>ExtractReportComboValues</strCommand>"
                    + "	<strData><![CDATA[" + strData + "]]></strData>" + "</Root>";
            String srv = model.window.serverUrl
                    + model.window.servletPath;
            data = SwingHTTPUtilities.sendRequest(model.window, srv, strCmd,
                    model.window.logger);
          }
          if (data != null) {
            for (XmlElement el : data.findElements("Field")) {
              String fieldName = el.getValue(data, "Name");
              ArrayList<String> vals = new ArrayList<String>();
              for (XmlElement val : el.findElements("Value")) {
                String decoded = val.getText();
                // Empty Value elements are skipped, so the list holds only decoded non-empty
                // entries.
                if (decoded.length() != 0) {
                  decoded = Base64Codec.decodeToString(decoded);
                  vals.add(decoded);
                }
              }
              ArrayList<String> sorted = ListUtils.sortedCopy(vals);
              FormField fld = findReportField(fieldName, "ReportCombo");
              if (fld != null) {
                JComboBox cbo = (JComboBox) fld.inputComponent;
                String v0 = (String) cbo.getSelectedItem();
                // The selection is saved before clearing the model. The combo then gets a leading
                // empty entry followed by the sorted values, and the saved item is selected again.
                fld.comboModel.removeAllElements();
                fld.comboModel.addElement("");
                for (String it : sorted) {
                  fld.comboModel.addElement(it);
                }
                cbo.setSelectedItem(v0);
              }
            }
          }
        } else {
          model.window.logger
                  .severe("QueryFormMain::fillFields::Error::No Query Name was found for current panel.");
        }

        // The base refresh runs only if no exception was thrown before this point.
        super.refreshFields();
      } catch (Exception e) {
        filling = false;
        model.window.logger
                .severe("QueryFormMain::fillFields::Error::" + e);
      }
      filling = false;
    }
  }

  /**
   * Returns the first field whose name matches ignoring case and, when type is non-null, whose
   * type also matches. It returns null when no field matches.
   */
  public FormField findReportField(String name, String type) {
    FormField ret = null;
    for (FormField f : model.queryPanel.fields) {
      if (ret == null && f.fieldName.compareToIgnoreCase(name) == 0) {
        if (type != null) {
          if (f.fieldType.compareToIgnoreCase(type) == 0) {
            ret = f;
          }
        } else {
          ret = f;
        }
      }
    }
    return ret;
  }
  ReportForm model = null;
  Boolean filling = false;
}
