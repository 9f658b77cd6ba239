/*
 * Writes the current epoch second into nLastDiscoveryTime of tblObjectLastMonitoringTime. It
 * updates every existing row, or inserts a single row when the table is empty. main opens the
 * connection from the first DataBase element of the given config file, runs the update, and
 * afterwards closes the connection whether or not the update failed.
 */
package com.rj.monitoringplatform;

import com.prisator.ExceptionFormatter;
import com.prisator.IniDocumentLoader;
import com.repository.common.database.SqlHelper;
import com.rj.common.xmlparser.Document;

import java.sql.Connection;

/*
 * Sets the nLastDiscoveryTime field of tblObjectLastMonitoringTime
 * to the current time in seconds.
 */
public class UpdateTblObjectLastUpdateTime  {  

    public static void updateLastMonitoringTime(Connection pcon) {
        // Seconds since the epoch, narrowed to int.
        Integer systemtimeInSecs = (int) (System.currentTimeMillis() / 1000);

        String strNonQuery = null;
        // update the existing row, or insert one when the table is empty
        if (SqlHelper.executeQuery(pcon, "SELECT * from tblObjectLastMonitoringTime", SqlHelper.QueryKind.Query).next()) {
            // The UPDATE has no WHERE clause, so it sets the column in every row.
            strNonQuery = "UPDATE " + "tblObjectLastMonitoringTime" + " set nLastDiscoveryTime = " + systemtimeInSecs.toString();
        } else {
            strNonQuery = "INSERT INTO " + "tblObjectLastMonitoringTime" + " (nLastDiscoveryTime) VALUES (" + systemtimeInSecs.toString() + ")";
        }       

        SqlHelper.executeQuery(pcon, strNonQuery, SqlHelper.QueryKind.NonQuery);
    }
           
    public static void main(String[] args) {

        if (args.length != 1) {
            System.out.println("Format:" + "UpdateTblObjectLastUpdateTime" + " Config.xml ");
        } else {
            Connection con = null;
            try {
                // open the database connection described in the config file
                Document doc = IniDocumentLoader.loadIniDocument(args[0]);
                // Only the first DataBase element in the config is used.
                con = SqlHelper.openConnectionFromDocument(doc.findElements("DataBase").get(0).toDocument(doc));

                updateLastMonitoringTime(con);
                System.out.println("UpdateTblObjectLastUpdateTime:: completed successfully");
            } catch (Throwable ex) {
                System.err.println(ExceptionFormatter.formatTrace(ex));
            }
            // Placed after the try so the connection is closed even when the update fails; errors
            // from close are ignored.
            try {
                if (con != null) {
                    con.close();
                }
            } catch (Exception ex) {
            }


        }


    }
}
