package com.prisator;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.UUID;
import java.util.logging.Logger;

import com.repository.common.database.SqlHelper;

/**
 * Server event log entry
 *
 */
public class EventLogEntry {

  /**
   * Event identifier
   */
  String eventId;
  /**
   * Event type
   */
  String type = "";
  /**
   * Event sub type
   */
  String subType = "";
  /**
   * Origin application of this event
   */
  String origin = "";
  /**
   * Event sub origin
   */
  String subOrigin = "";
  /**
   * event object type
   */
  String objectType = "";
  /**
   * Event object identifier
   */
  String objectId = "";
  /**
   * Event object name
   */
  String objectName = "";
  /**
   * Sub identifier of an event object
   */
  String objectSubName = "";
  /**
   * Event severity
   */
  String severity = "";
  /**
   * Processing status of an event
   */
  String status = "";
  /**
   * Event owner
   */
  String owner = "";
  /**
   * Event time, seconds since the epoch
   */
  Integer time;
  /**
   * Event text
   */
  String data;
  /**
   * Record version
   */
  Integer version = 1;

  public EventLogEntry() {
  }

  public EventLogEntry(String type,
          String subType,
          String origin,
          String subOrigin,
          String objectType,
          String objectId,
          String objectName,
          String objectSubName,
          String severity,
          String owner,
          String data) {
    this.type = type;
    this.subType = subType;
    this.origin = origin;
    this.subOrigin = subOrigin;
    this.objectType = objectType;
    this.objectId = objectId;
    this.objectName = objectName;
    this.objectSubName = objectSubName;
    this.severity = severity;
    this.owner = owner;
    this.data = data;
    this.time = (int) (System.currentTimeMillis() / 1000);
    this.status = "New";
  }

  /**
   * Parses CSV line and builds an event log message template
   *
   * @param csvLine line with twelve comma separated fields
   * @param logger logger for reporting an invalid line
   */
  public void parseCsvLine(String csvLine, Logger logger) {
    Integer fieldCount = 12;
    ArrayList<String> fields = StringUtils.splitList(csvLine, ",", fieldCount);

    if (fields.size() == fieldCount) {
      this.time = Integer.parseInt(fields.get(0));
      this.type = fields.get(1);
      this.subType = fields.get(2);
      this.origin = fields.get(3);
      this.subOrigin = fields.get(4);
      this.objectType = fields.get(5);
      this.objectId = fields.get(6);
      this.objectName = fields.get(7);
      this.objectSubName = fields.get(8);
      this.severity = fields.get(9);
      this.owner = fields.get(10);
      this.data = fields.get(11);
    } else {
      logger.info("Event::fromCSVLine::Invalid count of parameters supplied.");
    }
  }

  /**
   * Generates a single line of a CSV notification log message.
   *
   * @return CSV line of this event
   */
  public String toCsvLine() {
    StringBuffer ret = new StringBuffer();

    ret.append(time.toString() + ",");
    if (type != null) {
      ret.append(escapeCsv(type));
    }
    ret.append(",");
    if (subType != null) {
      ret.append(escapeCsv(subType));
    }
    ret.append(",");
    if (origin != null) {
      ret.append(escapeCsv(origin));
    }
    ret.append(",");
    if (subOrigin != null) {
      ret.append(escapeCsv(subOrigin));
    }
    ret.append(",");
    if (objectType != null) {
      ret.append(escapeCsv(objectType));
    }
    ret.append(",");
    if (objectId != null) {
      ret.append(escapeCsv(objectId));
    }
    ret.append(",");
    if (objectName != null) {
      ret.append(escapeCsv(objectName));
    }
    ret.append(",");
    if (objectSubName != null) {
      ret.append(escapeCsv(objectSubName));
    }
    ret.append(",");
    if (severity != null) {
      ret.append(escapeCsv(severity));
    }
    ret.append(",");
    if (owner != null) {
      ret.append(escapeCsv(owner));
    }
    ret.append(",");
    if (data != null) {
      ret.append(StringUtils.replace(data, "\n", " "));
    }
    return ret.toString();
  }

  public String escapeCsv(String in) {
    in = StringUtils.replace(in, ",", ";");// Replace , with ;
    return StringUtils.replace(in, "\n", " ");// Replace newline with space
  }

  /**
   * Update current event owner in the database
   *
   * @param connection database connection object
   * @param owner new event owner
   * @param uniqueEventID event unique ID
   */
  public static void setOwner(Connection connection, String owner, String uniqueEventID) {
    SqlHelper.executeQuery(connection, "UPDATE tblEventlog "
            + "SET strOwner = '" + quoteSql(owner) + "' "
            + "WHERE strUUID = '" + quoteSql(uniqueEventID) + "'", SqlHelper.QueryKind.NonQuery);
  }

  /**
   * Update current event severity in the database
   *
   * @param connection database connection object
   * @param severity new severity to set
   * @param uniqueEventID event unique ID
   */
  public static void setSeverity(Connection connection, String severity, String uniqueEventID) {
    SqlHelper.executeQuery(connection, "UPDATE tblEventlog "
            + "SET strSeverity = '" + quoteSql(severity) + "' "
            + "WHERE strUUID = '" + quoteSql(uniqueEventID) + "'", SqlHelper.QueryKind.NonQuery);
  }

  /**
   * Update current event status in the database
   *
   * @param connection database connection object
   * @param status new status to set
   * @param uniqueEventID event unique ID
   */
  public static void setStatus(Connection connection, String status, String uniqueEventID) {
    SqlHelper.executeQuery(connection, "UPDATE tblEventlog "
            + "SET strStatus = '" + quoteSql(status) + "' "
            + "WHERE strUUID = '" + quoteSql(uniqueEventID) + "'", SqlHelper.QueryKind.NonQuery);
  }

  /**
   * Delete event from database
   *
   * @param connection database connection object
   * @param uniqueEventID event unique ID
   */
  public static void deleteEvent(Connection connection, String uniqueEventID) {
    SqlHelper.executeQuery(connection, "DELETE FROM tblEventlog "
            + "WHERE strUUID = '" + quoteSql(uniqueEventID) + "'", SqlHelper.QueryKind.NonQuery);
  }

  /**
   * Doubles single quotes so the value can be placed in a SQL string literal
   *
   * @param value input text
   * @return text with quotes doubled, or null if input is null
   */
  private static String quoteSql(String value) {
    return value == null ? null : StringUtils.replace(value, "'", "''");
  }

  /**
   * Inserts event into default event log table
   *
   * @param connection database connection object
   */
  public void save(Connection connection) {
    insertInto(connection, "tblEventLog");
  }

  /**
   * Inserts event into a specified table
   *
   * @param connection database connection object
   * @param tableName table name to write event into
   */
  public void insertInto(Connection connection, String tableName) {
    Integer time = this.time != null ? this.time : (int) (System.currentTimeMillis() / 1000);
    SqlHelper.executeQuery(connection, "INSERT INTO "
            + tableName
            + " ( "
            + "strUUID,"
            + "nTime,"
            + "strType,"
            + "strSubType,"
            + "strOrigin,"
            + "strSubOrigin,"
            + "strObjectType,"
            + "strObjectId,"
            + "strObjectName,"
            + "strObjectSubName,"
            + "strSeverity,"
            + "strStatus,"
            + "strOwner,"
            + "strData"
            + ") "
            + "VALUES ("
            + "'"
            + UUID.randomUUID().toString()
            + "',"
            + time.toString()
            + ","
            + "'"
            + StringUtils.replace(type, "'", "\"")
            + "',"
            + "'"
            + StringUtils.replace(subType, "'", "\"")
            + "',"
            + "'"
            + StringUtils.replace(origin, "'", "\"")
            + "',"
            + "'"
            + StringUtils.replace(subOrigin, "'", "\"")
            + "',"
            + "'"
            + StringUtils.replace(objectType, "'", "\"")
            + "',"
            + "'"
            + StringUtils.replace(objectId, "'", "\"")
            + "',"
            + "'"
            + StringUtils.replace(objectName, "'", "\"")
            + "',"
            + "'"
            + StringUtils.replace(objectSubName, "'", "\"")
            + "',"
            + "'"
            + StringUtils.replace(severity, "'", "\"")
            + "',"
            + "'"
            + StringUtils.replace(status, "'", "\"")
            + "',"
            + "'"
            + StringUtils.replace(owner, "'", "\"")
            + "',"
            + "'"
            + StringUtils.replace(data, "'", "\"")
            + "'"
            + ")", SqlHelper.QueryKind.NonQuery);
  }

  /**
   * Delivers a single event by running the given actions
   *
   * @param connection database connection object
   * @param logger output diagnostics log
   * @param actions list of actions for event delivery
   * @param eventLog event to deliver
   * @throws java.io.IOException
   */
  public void deliver(Connection connection, DbLogger logger, EventActionList actions, EventLogEntry eventLog) throws IOException {
    actions.runActions(connection, logger, eventLog);
  }
}
