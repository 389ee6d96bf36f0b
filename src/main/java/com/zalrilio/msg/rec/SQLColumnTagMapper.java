package com.zalrilio.msg.rec;

/**
 * Maps a JDBC result-set column to the tag it is stored under in a TResultSet.
 */
public interface SQLColumnTagMapper {

    int mapTo(int columnIndex, String columnName);
}
