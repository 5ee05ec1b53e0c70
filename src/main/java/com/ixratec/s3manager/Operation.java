/*
 * Maps the operations table with ORMLite: each row records a command name, the command text and a
 * date, under an integer id that the database generates on insert.
 */
package com.ixratec.s3manager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName="operations")
public class Operation {
    /**
     * The database assigns this id when the row is created, and ORMLite writes the assigned value
     * back into the field. A new object's id therefore stays 0 until then, and setId is not needed
     * for inserts.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;
    
    @DatabaseField(columnName = "command_name")
    private String commandName;
    
    @DatabaseField(columnName = "command")
    private String command;
    
    /**
     * Stored as yyyy_MM_dd_HH_mm_ss text, so milliseconds are not kept.
     */
    @DatabaseField(columnName = "date", dataType = DataType.DATE_STRING, format = "yyyy_MM_dd_HH_mm_ss")
    private Date date;
    
     
    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
     
    public String getCommandName() {
        return commandName;
    }
    public void setCommandName(String commandName) {
        this.commandName = commandName;
    }
     
    public String getCommand() {
        return command;
    }
    public void setCommand(String command) {
        this.command = command;
    }
     
    public Date getDate() {
        return date;
    }
    public void setDate(Date date) {
        this.date = date;
    }
}
