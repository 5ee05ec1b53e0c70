/*
 * Maps one row of the ORMLite table shared: a generated integer key, the record and doctor ids, a
 * comment and a date kept as text in DateUtils.DATE_PATTERN. The empty constructor lets ORMLite
 * rebuild rows it reads. The four-argument one leaves id at 0 so the database assigns it when the
 * row is created.
 */
package com.ixratec.s3manager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Строка таблицы shared в списке врача (&lt;docId&gt;.lst, SQLite): визит, переданный другому врачу.
 * Не путать с com.ixratec.ddbmanager.entities.SharedEntity (= SharedRecord2).
 */
@DatabaseTable(tableName = "shared")
public class SharedEntity {

    @DatabaseField(columnName = "id", generatedId = true)
    private int id;
    @DatabaseField(columnName = "recordId")
    private String recordId;
    @DatabaseField(columnName = "doctorId")
    private String doctorId;
    @DatabaseField(columnName = "comment")
    private String comment;
    @DatabaseField(columnName = "date", dataType = DataType.DATE_STRING, format = DateUtils.DATE_PATTERN)
    private Date date;

    public SharedEntity() {
    }

    public SharedEntity(String recordId, String doctorId, String comment, Date date) {
        this.recordId = recordId;
        this.doctorId = doctorId;
        this.comment = comment;
        this.date = date;
    }
}
