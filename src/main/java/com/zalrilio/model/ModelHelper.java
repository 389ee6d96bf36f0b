/*
 * Converts between JDBC rows, the NRecord and NResultSet record types, GMessage wire messages and
 * compressed byte arrays, all through static methods with no shared state. The getResultSet*
 * readers turn a column object into one Java type, widening or converting where a driver may
 * return a narrower or related type. Serialisation is layered: a map becomes an NRecord, an
 * NRecord or NResultSet is written into a GMessage whose header byte marks its kind, and that
 * message is compressed to bytes. Each compressByteTo* method runs the chain backwards. The
 * get*Result methods check a reply's header byte before reading the payload that header implies.
 */
package com.zalrilio.model;

import com.zalrilio.msg.GMessage;
import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.QuickByteBuffer;
import com.zalrilio.msg.rec.FieldNotFoundException;
import com.zalrilio.msg.rec.NEncoding;
import com.zalrilio.msg.rec.NField;
import com.zalrilio.msg.rec.NRecord;
import com.zalrilio.msg.rec.NResultSet;
import com.zalrilio.msg.rec.NStringField;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ModelHelper {
    /**
     * Tag under which addParamMapToNRecord stores the compressed parameter record and
     * getParamMapFromNRecord looks it up, so both must use this same constant.
     */
    public static final String NRECORD_PARAM_MAP_TAG = "parameterMap";
    /**
     * Joins String[] elements into one string field in priceHashMapToNRecord, and
     * nRecordToPriceHashMap splits on it. An element that itself contains this text would split
     * into extra elements on the way back. None of its characters is special in a regex, so split
     * treats it literally.
     */
    public static final String SEPARATOR = "!@#";
    /**
     * Also accepts a driver that returns the column as an Integer: exactly 1 gives true and any
     * other integer gives false, e.g. 2 gives false. SQL NULL gives null, and any other
     * non-Boolean type throws ClassCastException.
     */
    public static Boolean getResultSetBoolean(ResultSet rst, String key) throws SQLException {
        Object obj = rst.getObject(key);
        if (obj instanceof Integer)
            return ((Integer)obj).equals(Integer.valueOf(1));
        return (Boolean) obj;
    }
    /**
     * Plain cast with no widening: SQL NULL gives null, and any type other than Byte throws
     * ClassCastException.
     */
    public static Byte getResultSetByte(ResultSet rst, String key) throws SQLException {
        Object obj = rst.getObject(key);
        return (Byte) obj;
    }
    /**
     * Like getResultSetByte, the column must come back as a Short or as null.
     */
    public static Short getResultSetShort(ResultSet rst, String key) throws SQLException {
        Object obj = rst.getObject(key);
        return (Short) obj;
    }
    /**
     * Widens a Short column to Integer so smallint columns can be read here; Long or any other
     * type still fails the cast.
     */
    public static Integer getResultSetInteger(ResultSet rst, String key) throws SQLException {
        Object obj = rst.getObject(key);
        if (obj instanceof Short)
            return Integer.valueOf((Short)obj);
        return (Integer) obj;
    }
    /**
     * Widens Short and Integer to Long, e.g. Integer 42 becomes 42L; any other non-Long type
     * throws ClassCastException.
     */
    public static Long getResultSetLong(ResultSet rst, String key) throws SQLException {
        Object obj = rst.getObject(key);
        if (obj instanceof Short) {
            return Long.valueOf((Short)obj);
        } else if (obj instanceof Integer) {
            return Long.valueOf((Integer)obj);
        } 
        return (Long) obj;
    }
    /**
     * Accepts only a String or null; no toString conversion is attempted.
     */
    public static String getResultSetString(ResultSet rst, String key) throws SQLException {
        Object obj = rst.getObject(key);
        return (String) obj;
    }
    /**
     * Accepts only a BigDecimal or null; a Double or Long column throws ClassCastException.
     */
    public static BigDecimal getResultSetBigDecimal(ResultSet rst, String key) throws SQLException {
        Object obj = rst.getObject(key);
        return (BigDecimal) obj;
    }
    public static Double getResultSetDouble(ResultSet rst, String key) throws SQLException {
        Object obj = rst.getObject(key);
        return (Double) obj;
    }
    public static Float getResultSetFloat(ResultSet rst, String key) throws SQLException {
        Object obj = rst.getObject(key);
        return (Float) obj;
    }
    /**
     * Timestamp and Time extend java.util.Date, not java.sql.Date, so they would fail the final
     * cast. They are rebuilt here from their epoch milliseconds instead.
     */
    public static Date getResultSetDate(ResultSet rst, String key) throws SQLException {
        Object obj = rst.getObject(key);
        if (obj instanceof Timestamp) {
            return new Date(((Timestamp)obj).getTime());
        } else if (obj instanceof Time) {
            return new Date(((Time)obj).getTime());
        } 
        return (Date) obj;
    }
    /**
     * A java.sql.Date or Time is converted through its epoch milliseconds. An existing Timestamp
     * is returned as is, so its nanosecond part is kept.
     */
    public static Timestamp getResultSetTimestamp(ResultSet rst, String key) throws SQLException {
        Object obj = rst.getObject(key);
        if (obj instanceof Date) {
            return new Timestamp(((Date)obj).getTime());
        } else if (obj instanceof Time) {
            return new Timestamp(((Time)obj).getTime());
        } 
        return (Timestamp) obj;
    }
    /**
     * Every key must be a String and every value a GMessage, otherwise ClassCastException. Each
     * message is serialised, its first getMessageSize() bytes are compressed, and the result is
     * stored as a byte-array field under its key. Fields follow the map's insertion order, which
     * nRecordToLinkedHashMapReply restores.
     */
    public static NRecord linkedHashMapReplyToNRecord(LinkedHashMap map) throws IOException, MessageException {
        NRecord rec = new NRecord();
        Object set[] = map.entrySet().toArray();
        for (int i = 0; i < set.length; i++) {
            String key = (String) ((Map.Entry)set[i]).getKey();
            GMessage msg = (GMessage) ((Map.Entry)set[i]).getValue();
            QuickByteBuffer qbBuff = new QuickByteBuffer(msg.toByteArray(true), msg.getMessageSize(), true);
            rec.add(key, qbBuff.compress().toByteArray());
        }
        return rec;
    }
    /**
     * Reverses linkedHashMapReplyToNRecord. Every field must hold a byte array, which is
     * decompressed and parsed into a fresh GMessage. A parse failure throws MessageException
     * rather than skipping the field. Field order becomes the map's iteration order.
     */
    public static LinkedHashMap nRecordToLinkedHashMapReply(NRecord rec) throws IOException, MessageException {
        LinkedHashMap map = new LinkedHashMap();
        for (int i = 0; i < rec.getFieldCount(); i++) {
            NField field =  rec.getFieldByIndex(i);
            byte[] byteArr = (byte[])field.getValue();
            QuickByteBuffer qbBuff = new QuickByteBuffer(byteArr, byteArr.length, true);
            byte[] deByteArr = qbBuff.decompress().toByteArrayShare();
            GMessage msg = new GMessage(true, false, true, false, 1024, 1024, 1024);
            if (!msg.parse(deByteArr, deByteArr.length))
                throw new MessageException();
            map.put(field.getTag(), msg);
        }
        return map;
    }
    /**
     * Every key must be a String. Only String, Timestamp and String[] values are written; any
     * other value type is left out of the record without error. A String[] is joined with
     * SEPARATOR and a null element is written as the text "null", e.g. {"1.25", null, "1.30"}
     * becomes "1.25!@#null!@#1.30". An empty array becomes "".
     */
    public static NRecord priceHashMapToNRecord(HashMap map) throws IOException, MessageException {
        NRecord rec = new NRecord();
        Object set[] = map.entrySet().toArray();
        for (int i = 0; i < set.length; i++) {
            String key = (String) ((Map.Entry)set[i]).getKey();
            Object obj = ((Map.Entry)set[i]).getValue();
            if (obj instanceof String) {
                rec.add(key, (String)obj);
            } else if (obj instanceof Timestamp) {
                rec.add(key, (Timestamp)obj);
            } else if (obj instanceof String[]) {
                String[] sValues = (String[])obj;
                String sRes = "";
                if (sValues != null && sValues.length > 0) {
                    sRes = sValues[0] == null ? "null" : sValues[0];
                    for (int j = 1; j < sValues.length; j++) {
                        sRes += SEPARATOR + (sValues[j] == null ? "null" : sValues[j]) ;
                    }
                }
                rec.add(key, sRes);
            }
        }
        return rec;
    }
    /**
     * Any string field containing SEPARATOR is split back into a String[], and each "null" element
     * becomes null, e.g. "1.25!@#null" gives {"1.25", null}. A string without SEPARATOR stays a
     * String, so a one-element array comes back as a plain String. split also drops trailing empty
     * elements. Non-string fields such as Timestamps pass through unchanged.
     */
    public static HashMap nRecordToPriceHashMap(NRecord rec) throws IOException, MessageException {
        HashMap map = new HashMap();
        for (int i = 0; i < rec.getFieldCount(); i++) {
            NField field =  rec.getFieldByIndex(i);
            if (field.getValue() instanceof String) {
                String sValue = (String)field.getValue();
                if (sValue.contains(SEPARATOR)) {
                    String[] sValues = sValue.split(SEPARATOR);
                    for (int j = 0; j < sValues.length; j++) {
                        if (sValues[j].equals("null"))
                            sValues[j] = null;
                    }
                    map.put(field.getTag(), sValues);
                } else {
                    map.put(field.getTag(), sValue);
                }
            } else {
                map.put(field.getTag(), field.getValue());
            }
        }
        return map;
    }
    /**
     * A null result set becomes a header-0 message with nothing written, which
     * compressByteToNResultSet turns back into null. Otherwise header 2 marks a result set. pack()
     * runs before serialising, and only the first getMessageSize() bytes are compressed.
     */
    public static byte[] nResultSetToCompressByte(NResultSet rst) throws IOException, MessageException {
        GMessage msg = new GMessage(true, true, true, true, 1024, 1024, 1024);
        if (rst != null) {
            rst.writeTo(msg, new NEncoding());
            msg.setHeader((byte)2);
        } else {
            msg.setHeader((byte)0);
        }
        msg.pack();
        QuickByteBuffer qbBuff = new QuickByteBuffer(msg.toByteArray(true), msg.getMessageSize(), true);
        return qbBuff.compress().toByteArray();
    }
    /**
     * Null input gives null without decompressing. A header of 0 also gives null, matching
     * nResultSetToCompressByte's null case. Any other header is read as a result set, and
     * unparseable bytes throw MessageException.
     */
    public static NResultSet compressByteToNResultSet(byte[] byteArr) throws IOException, MessageException {
        NResultSet set;
        if (byteArr == null) {
            set = null;
        } else {
            QuickByteBuffer qbBuff = new QuickByteBuffer(byteArr, byteArr.length, true);
            byte[] decompByte = qbBuff.decompress().toByteArrayShare();
            GMessage msg = new GMessage(true, true, true, true, 1024, 1024, 1024);
            if (!msg.parse(decompByte, decompByte.length))
                throw new MessageException("Fail to parse GMessage when converting byte[] to NResultSet.");
            if (msg.isWithHeader() && msg.getHeader() == 0)
                set = null;
            else 
                set = NResultSet.readFrom(msg, new NEncoding());
        }
        return set;
    }
    /**
     * Uses the same envelope as nResultSetToCompressByte, but header 6 marks a record; null is
     * again encoded as header 0.
     */
    public static byte[] nRecordToCompressByte(NRecord rec) throws IOException, MessageException {
        GMessage msg = new GMessage(true, true, true, true, 1024, 1024, 1024);
        if (rec != null) {
            rec.writeTo(msg, new NEncoding());
            msg.setHeader((byte)6);
        } else {
            msg.setHeader((byte)0);
        }
        msg.pack();
        QuickByteBuffer qbBuff = new QuickByteBuffer(msg.toByteArray(true), msg.getMessageSize(), true);
        return qbBuff.compress().toByteArray();
    }
    /**
     * Mirrors compressByteToNResultSet for records: null bytes or a header-0 message give null.
     */
    public static NRecord compressByteToNRecord(byte[] byteArr) throws MessageException, IOException {
        NRecord record;
        if (byteArr == null) {
            record = null;
        } else {
            QuickByteBuffer qbBuff = new QuickByteBuffer(byteArr, byteArr.length, true);
            byte[] decompByte = qbBuff.decompress().toByteArrayShare();
            GMessage msg = new GMessage(true, true, true, true, 1024, 1024, 1024);
            if (!msg.parse(decompByte, decompByte.length))
                throw new MessageException("Fail to parse GMessage when converting byte[] to NResultSet.");
            if (msg.isWithHeader() && msg.getHeader() == 0)
                record = null;
            else 
                record = NRecord.readFrom(msg, new NEncoding());
        }
        return record;
    }
    /**
     * Composes priceHashMapToNRecord and nRecordToCompressByte, so only the value types that
     * method handles survive.
     */
    public static byte[] priceHashMapToCompressByte(HashMap map) throws IOException, MessageException {
        NRecord rec = priceHashMapToNRecord(map);
        return nRecordToCompressByte(rec);
    }
    public static HashMap compressByteToPriceHashMap(byte[] byteArr) throws MessageException, IOException {
        NRecord rec = compressByteToNRecord(byteArr);
        return nRecordToPriceHashMap(rec);
    }
    /**
     * Each entry becomes a two-record NResultSet with the key record first and the value record
     * second. That result set is compressed and added as a byte-array field under the empty tag.
     * nRecordToMatrixPL reads fields by index and records by position, so this order is what it
     * depends on.
     */
    public static NRecord matrixPLMapToNRecord(HashMap map) throws IOException, MessageException {
        NRecord rec = new NRecord();
        Object set[] = map.entrySet().toArray();
        for (int i = 0; i < set.length; i++) {
            MatrixPLKey key = (MatrixPLKey) ((Map.Entry)set[i]).getKey();
            MatrixPL matrixPL = (MatrixPL) ((Map.Entry)set[i]).getValue();
            NResultSet rst = new NResultSet();
            rst.add(key.getNRecord());
            rst.add(matrixPL.getNRecord());
            rec.add("", nResultSetToCompressByte(rst));
        }
        return rec;
    }
    /**
     * Every field must decode to a result set with at least two records. Index 0 rebuilds the
     * MatrixPLKey and index 1 the MatrixPL.
     */
    public static HashMap nRecordToMatrixPL(NRecord rec) throws MessageException, IOException {
        HashMap map = new HashMap();
        for (int i = 0; i < rec.getFieldCount(); i++) {
            NField field =  rec.getFieldByIndex(i);
            NResultSet rst = compressByteToNResultSet((byte[])field.getValue());
            map.put(new MatrixPLKey(rst.getRecord(0)), new MatrixPL(rst.getRecord(1)));
        }
        return map;
    }
    /**
     * Composes matrixPLMapToNRecord with the header-6 compressed envelope;
     * compressByteToMatrixPLMap is the inverse.
     */
    public static byte[] matrixPLMapToCompressByte(HashMap map) throws IOException, MessageException {
        NRecord rec = matrixPLMapToNRecord(map);
        return nRecordToCompressByte(rec);
    }
    public static HashMap compressByteToMatrixPLMap(byte[] byteArr) throws MessageException, IOException {
        NRecord rec = compressByteToNRecord(byteArr);
        return nRecordToMatrixPL(rec);
    }
    /**
     * Uses the same layout as matrixPLMapToNRecord, with a MatrixRebaseKey record first and a
     * MatrixRebase record second.
     */
    public static NRecord matrixRebaseMapToNRecord(HashMap map) throws IOException, MessageException {
        NRecord rec = new NRecord();
        Object set[] = map.entrySet().toArray();
        for (int i = 0; i < set.length; i++) {
            MatrixRebaseKey key = (MatrixRebaseKey) ((Map.Entry)set[i]).getKey();
            MatrixRebase matrixRebase = (MatrixRebase) ((Map.Entry)set[i]).getValue();
            NResultSet rst = new NResultSet();
            rst.add(key.getNRecord());
            rst.add(matrixRebase.getNRecord());
            rec.add("", nResultSetToCompressByte(rst));
        }
        return rec;
    }
    /**
     * Index 0 of each decoded result set rebuilds the MatrixRebaseKey and index 1 the
     * MatrixRebase.
     */
    public static HashMap nRecordToMatrixRebase(NRecord rec) throws MessageException, IOException {
        HashMap map = new HashMap();
        for (int i = 0; i < rec.getFieldCount(); i++) {
            NField field =  rec.getFieldByIndex(i);
            NResultSet rst = compressByteToNResultSet((byte[])field.getValue());
            map.put(new MatrixRebaseKey(rst.getRecord(0)), new MatrixRebase(rst.getRecord(1)));
        }
        return map;
    }
    public static byte[] matrixRebaseMapToCompressByte(HashMap map) throws IOException, MessageException {
        NRecord rec = matrixRebaseMapToNRecord(map);
        return nRecordToCompressByte(rec);
    }
    public static HashMap compressByteToMatrixRebaseMap(byte[] byteArr) throws MessageException, IOException {
        NRecord rec = compressByteToNRecord(byteArr);
        return nRecordToMatrixRebase(rec);
    }
    /**
     * Every key must be a String. A Timestamp value is stored as a Timestamp field under its own
     * key. Any other value must be a CloseExRate; it is stored as a compressed one-record result
     * set under the empty tag, so its map key is not written.
     */
    public static NRecord closeExRateMapToNRecord(HashMap map) throws IOException, MessageException {
        NRecord rec = new NRecord();
        Object set[] = map.entrySet().toArray();
        for (int i = 0; i < set.length; i++) {
            String key = (String) ((Map.Entry)set[i]).getKey();
            Object obj = ((Map.Entry)set[i]).getValue();
            NResultSet rst = new NResultSet();
            if (obj instanceof Timestamp) {
                rec.add(key, (Timestamp)obj);
            } else {
                rst.add(((CloseExRate)obj).getNRecord());
                rec.add("", nResultSetToCompressByte(rst));
            }
        }
        return rec;
    }
    /**
     * Timestamp fields come back under their own tag. Every other field is decoded as a compressed
     * result set, and its map key is the record's nMarketCode int, autoboxed to Integer, not the
     * field tag.
     */
    public static HashMap nRecordToCloseExRate(NRecord rec) throws MessageException, IOException {
        HashMap map = new HashMap();
        for (int i = 0; i < rec.getFieldCount(); i++) {
            NField field =  rec.getFieldByIndex(i);
            if (field.getValue() instanceof Timestamp) {
                map.put(field.getTag(), field.getValue());
            } else {
                NResultSet rst = compressByteToNResultSet((byte[])field.getValue());
                map.put(rst.getRecord(0).getIntValueByTag("nMarketCode"), new CloseExRate(rst.getRecord(0)));
            }
        }
        return map;
    }
    public static byte[] closeExRateMapToCompressByte(HashMap map) throws IOException, MessageException {
        NRecord rec = closeExRateMapToNRecord(map);
        return nRecordToCompressByte(rec);
    }
    /**
     * Inverse chain of closeExRateMapToCompressByte, through compressByteToNRecord and then
     * nRecordToCloseExRate.
     */
    public static HashMap compressByteToCloseExRateMap(byte[] byteArr) throws MessageException, IOException {
        NRecord rec = compressByteToNRecord(byteArr);
        return nRecordToCloseExRate(rec);
    }
    /**
     * Builds one FXClient per record, in result-set order, without checking sObjName.
     */
    public static ArrayList nResultSetToClientList(NResultSet rst) throws IOException, FieldNotFoundException, MessageException {
        ArrayList list = new ArrayList();
        for (int i = 0; i < rst.getRecordCount(); i++) {
            NRecord rec = rst.getRecord(i);
            list.add(new FXClient(rec));
        }
        return list;
    }
    /**
     * Keeps only records whose sObjName is FXClientProductParam. Every record must carry an
     * sObjName field, and the cast requires it to be an NStringField.
     */
    public static ArrayList nResultSetToProductParamList(NResultSet rst) throws FieldNotFoundException, MessageException {
        ArrayList list = new ArrayList();
        for (int i = 0; i < rst.getRecordCount(); i++) {
            NRecord rec = rst.getRecord(i);
            if (((NStringField)rec.getFieldByTag("sObjName")).getString().equals("FXClientProductParam")) {
                list.add(new FXClientProductParam(rec));
            }
        }
        return list;
    }
    /**
     * Wraps every record as an FXClient, in order, whatever its sObjName.
     */
    public static ArrayList nReultSetToClientArrayList(NResultSet rst, boolean bLite) throws IOException, FieldNotFoundException, MessageException {
        ArrayList list = new ArrayList();
        for (int i = 0; i < rst.getRecordCount(); i++) {
            NRecord rec = rst.getRecord(i);
            ((NStringField)rec.getFieldByTag("sObjName")).getString();
            list.add(new FXClient(rec));
        }
        return list;
    }

    /**
     * Dispatches each record on its sObjName string to the matching model class. FXOrderSettle
     * maps to FXOrderClose and FXLimitSettle to FXLimitOrderSettle. Records with any other name
     * are left out, so the list can be shorter than the result set.
     */
    public static ArrayList nResultSetToArrayList(NResultSet rst) throws IOException, FieldNotFoundException, MessageException {
        ArrayList list = new ArrayList();
        for (int i = 0; i < rst.getRecordCount(); i++) {
            NRecord rec = rst.getRecord(i);
            String sObjName = ((NStringField)rec.getFieldByTag("sObjName")).getString();
            if (sObjName.equals("FXClientProductParam")) {
                list.add(new FXClientProductParam(rec));
            } else if (sObjName.equals("FXClientAccount")) {
                list.add(new FXClientAccount(rec));
            } else if (sObjName.equals("FXOrderOpen")) {
                list.add(new FXOrderOpen(rec));
            } else if (sObjName.equals("FXOrderSettle")) {
                list.add(new FXOrderClose(rec));
            } else if (sObjName.equals("FXLimitOpen")) {
                list.add(new FXLimitOrderOpen(rec));
            } else if (sObjName.equals("FXLimitSettle")) {
                list.add(new FXLimitOrderSettle(rec));
            } else if (sObjName.equals("ELInfo")) {
                list.add(new ELInfo(rec));
            }
        }
        return list;
    }
    /**
     * An empty record gives an empty list; otherwise the record is wrapped as a single FXClient.
     */
    public static ArrayList nRecordToClientArrayList(NRecord rec, boolean bLite) throws IOException, FieldNotFoundException, MessageException {
        ArrayList list = new ArrayList();
        if (rec.getFieldCount() > 0) {
            list.add(new FXClient(rec));
        }
        return list;
    }

    /**
     * Single-record counterpart of nResultSetToArrayList. An empty record gives an empty list
     * without reading sObjName, and an unrecognised name also gives an empty list. A match gives a
     * list of one.
     */
    public static ArrayList nRecordToArrayList(NRecord rec) throws IOException, FieldNotFoundException, MessageException {
        ArrayList list = new ArrayList();
        if (rec.getFieldCount() > 0) {
            String sObjName = ((NStringField)rec.getFieldByTag("sObjName")).getString();
            if (sObjName.equals("FXClientProductParam")) {
                list.add(new FXClientProductParam(rec));
            } else if (sObjName.equals("FXClientAccount")) {
                list.add(new FXClientAccount(rec));
            } else if (sObjName.equals("FXOrderOpen")) {
                list.add(new FXOrderOpen(rec));
            } else if (sObjName.equals("FXOrderSettle")) {
                list.add(new FXOrderClose(rec));
            } else if (sObjName.equals("FXLimitOpen")) {
                list.add(new FXLimitOrderOpen(rec));
            } else if (sObjName.equals("FXLimitSettle")) {
                list.add(new FXLimitOrderSettle(rec));
            } else if (sObjName.equals("ELInfo")) {
                list.add(new ELInfo(rec));
            }
        }
        return list;
    }
    /**
     * Header 1 marks an untagged field as the payload. Any other header throws before anything is
     * read, and the cast fails if the field holds something other than an Integer.
     */
    public static int getIntResult(GMessage reply) throws MessageException {
        if (reply.getHeader() != 1) {
            throw new MessageException();
        }
        return ((Integer)NField.readFromNoTag(reply).getValue()).intValue();
    }

    /**
     * Header 6 marks an NRecord payload, the same marker nRecordToCompressByte writes.
     */
    public static NRecord getNRecordResult(GMessage reply) throws MessageException {
        if (reply.getHeader() != 6) {
            throw new MessageException();
        }
        return NRecord.readFrom(reply, new NEncoding());
    }
    /**
     * Header 2 marks an NResultSet payload, as written by nResultSetToCompressByte.
     */
    public static NResultSet getNResultSetResult(GMessage reply) throws MessageException {
        if (reply.getHeader() != 2) {
            throw new MessageException();
        }
        return NResultSet.readFrom(reply, new NEncoding());
    }
    /**
     * Runs the same header-2 check as getNResultSetResult, then wraps the result set in an
     * FXResultSet.
     */
    public static FXResultSet getFXResultSetResult(GMessage reply) throws MessageException {
        if (reply.getHeader() != 2) {
            throw new MessageException();
        }
        NResultSet retval = NResultSet.readFrom(reply, new NEncoding());
        return new FXResultSet(retval);
    }
    
    /**
     * Header 5 marks an untagged field whose value must be a String.
     */
    public static String getStringResult(GMessage reply) throws MessageException {
        if (reply.getHeader() != 5) {
            throw new MessageException();
        }
        return (String) NField.readFromNoTag(reply).getValue();
    }
    /**
     * Adds the parameter map to rec in place and returns that same rec. Every key and value must
     * be a String. They are added to a fresh record, which is compressed into one byte-array field
     * under NRECORD_PARAM_MAP_TAG. A null map stores a null byte array under that tag, which
     * getParamMapFromNRecord reads back as null.
     */
    public static NRecord addParamMapToNRecord(Map paramMap, NRecord rec) throws IOException, MessageException {
        NRecord rec2 = new NRecord();
        if (paramMap != null) {
            Object set[] = paramMap.entrySet().toArray();
            for (int i = 0; i < set.length; i++) {
                rec2.add((String) ((Map.Entry)set[i]).getKey(), (String) ((Map.Entry)set[i]).getValue());
            }
            rec.add(NRECORD_PARAM_MAP_TAG, nRecordToCompressByte(rec2));
        } else {
            rec.add(NRECORD_PARAM_MAP_TAG, ((byte[])null));
        }
        return rec;
    }
    /**
     * Returns null when the tag holds null. Otherwise it decompresses the nested record and puts
     * each field's tag and value into a new HashMap.
     */
    public static Map getParamMapFromNRecord(NRecord rec) throws IOException, MessageException {
        byte[] byteArr = rec.getByteArrayValueByTag(NRECORD_PARAM_MAP_TAG);
        if (byteArr != null) {
            NRecord rec2= compressByteToNRecord(byteArr);
            HashMap map = new HashMap();
            for (int i = 0; i < rec2.getFieldCount(); i++) {
                NField field = rec2.getFieldByIndex(i);
                map.put(field.getTag(), field.getValue());
            }
            return map;
        } else {
            return null;
        }
    }
    /**
     * Every element must be an FXClient, otherwise ClassCastException. bLite is passed through to
     * FXClient.getNRecord for each element.
     */
    public static NResultSet clientListToNResultSet(ArrayList clientList, boolean bLite) throws IOException, MessageException {
        NResultSet rst = new NResultSet();
        for (int i = 0; i < clientList.size(); i++) {
            Object clientObj = clientList.get(i);
            rst.add(((FXClient)clientObj).getNRecord(bLite));
        }
        return rst;
    }
    /**
     * Every element must be an ELInfo; records are added in list order.
     */
    public static NResultSet exceptionLogListToNResultSet(ArrayList exceptionLogList) throws IOException, MessageException {
        NResultSet rst = new NResultSet();
        for (int i = 0; i < exceptionLogList.size(); i++) {
            Object elInfoObj = exceptionLogList.get(i);
            rst.add(((ELInfo)elInfoObj).getNRecord());
        }
        return rst;
    }
    /**
     * Reads only the row the cursor currently points at, so the caller must already have advanced
     * it with next(). JDBC numbers columns from 1. Each value is fetched by column name and added
     * together with the column's Java class name. A ClassNotFoundException from addGeneric is
     * rethrown as MessageException.
     */
    public static NRecord resultSetToNRecord(ResultSet rst) throws SQLException, MessageException {
        NRecord rec = new NRecord();
        try {
            ResultSetMetaData rsmd = rst.getMetaData();
            int columnCount = rsmd.getColumnCount();
            for (int i = 1; i <= columnCount; i++) {
                String dataName = rsmd.getColumnName(i);
                Object value = rst.getObject(dataName);
                String columnClassName = rsmd.getColumnClassName(i);
                rec.addGeneric(dataName, value, columnClassName);
            }
        } catch (ClassNotFoundException e) {
            throw new MessageException("Class Not found");
        }
        return rec;
    }
}
