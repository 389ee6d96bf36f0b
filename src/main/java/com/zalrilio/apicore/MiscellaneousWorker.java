/*
 * Fetches client, product, order, price and security data from a server for a caller that holds a
 * ControlManager. Nearly every method follows the same path: build a named command with
 * CommandBuilder, append arguments in a fixed order, send it through
 * ControlManager.sendRequestReply, then convert the reply with ModelHelper into a record, result
 * set, list or map. The class keeps no state of its own; the one side effect is
 * refreshSecuritySetting storing its result on the ControlManager. Failure handling differs by
 * method: some return null, some propagate checked exceptions, and two throw IllegalStateException
 * on a short reply.
 */
package com.zalrilio.apicore;

import com.zalrilio.exception.FXConnectionException;
import com.zalrilio.exception.FXException;
import com.zalrilio.exception.FXProcessException;
import com.zalrilio.exception.FXSessionException;
import com.zalrilio.model.CommandBuilder;
import com.zalrilio.model.FXBranchSetting;
import com.zalrilio.model.FXResultSet;
import com.zalrilio.model.FXSecuritySetting;
import com.zalrilio.model.ModelHelper;
import com.zalrilio.msg.GMessage;
import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.rec.NRecord;
import com.zalrilio.msg.rec.NResultSet;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * All methods except getMarketOrderBatch are static, so only that one needs an instance of this
 * class.
 */
public class MiscellaneousWorker {
    
    /**
     * Sends the caller's current client list, compressed, together with a change counter, and
     * copies each optional tag in the reply into a map under the same tag name, decoding
     * compressed payloads on the way. An IOException becomes FXProcessException; any other
     * exception makes the method return null, so callers must handle both.
     */
    public static HashMap getClientUpdateMap(ControlManager controlMgr, 
                                                String sSessionID,
                                                boolean bAgent,
                                                ArrayList oldClientList, 
                                                long    nChgOverall,
                                                boolean bLite) throws FXProcessException {
        // Left as null for the final return whenever a non-IO exception ends the try block.
        HashMap         map = null;
        
        try {
            CommandBuilder  cmd = 
                new CommandBuilder("GET_CLIENT_UPDATE_MAP_LT", (byte) 2);
            
            //  Convert the client obj List to NResultSet
            NResultSet      rst = ModelHelper.clientListToNResultSet(oldClientList, bLite);
            // The message is only built when debug is enabled, which avoids rendering the whole
            // result set to a string on every call.
            if(controlMgr.isDebugEnabled()){
                controlMgr.onEventLog(0, "Check client update "
                        + rst);
            }
            // Convert NResultSet into compressed byte array
            byte[]      outClientListByte = ModelHelper.nResultSetToCompressByte(rst);        

            // Arguments are appended in this order: session id, agent flag, compressed client
            // list, overall change counter.
            cmd.add(sSessionID);
            cmd.add(bAgent);
            cmd.add(outClientListByte);
            cmd.add(nChgOverall);

            map = new java.util.HashMap();

            // Uses the overload that takes the raw command plus two flags, unlike the other
            // methods here, which pass the builder itself.
            GMessage        reply = controlMgr.
                sendRequestReply(cmd.getCommand(), false, true);
            NRecord         rec = ModelHelper.getNRecordResult(reply);

            // Every tag is optional, and an absent tag leaves its key out of the map, so callers
            // should test containsKey rather than expect every entry. A value of an unexpected
            // type fails its cast, and the generic catch then turns that failure into a null
            // result.
            if(rec.containsTag("serverTime")) {
                Timestamp       serverTime =
                    (Timestamp) rec.getValueByTag("serverTime");
                map.put("serverTime", serverTime);
            }

            if(rec.containsTag("isSessionValid")) {
                String          isSessionValid = 
                    (String)rec.getValueByTag("isSessionValid");
                map.put("isSessionValid", isSessionValid);
            }

            // Stored as an Integer after unboxing and autoboxing, not as the raw reply object.
            if(rec.containsTag("isClientUpdated")) {
                map.put("isClientUpdated", 
                    ((Integer)rec.getValueByTag("isClientUpdated")).intValue());
            }

            // The branch setting arrives as a compressed record and is wrapped in FXBranchSetting
            // before it is stored.
            if(rec.containsTag("branchSetting")) {
                byte[]  branchSettingByte = 
                    (byte[])rec.getValueByTag("branchSetting");
                FXBranchSetting branchSetting = 
                    new FXBranchSetting(ModelHelper.
                                        compressByteToNRecord(branchSettingByte));
                map.put("branchSetting", branchSetting);
            }

            // Decoded back into client objects, the reverse of the conversion applied to
            // oldClientList; unlike the encoding step, no bLite flag is passed here.
            if(rec.containsTag("clientList")) {
                byte[]          clientListByte = 
                    (byte[])rec.getValueByTag("clientList");
                ArrayList      clientList = 
                    ModelHelper.nResultSetToClientList(
                        ModelHelper.compressByteToNResultSet(clientListByte));
                map.put("clientList", clientList);
            }
            
            // This and each later list tag are decoded the same way: decompress to an NResultSet,
            // then convert generically to an ArrayList.
            if(rec.containsTag("clientAccountList")) {
                ArrayList clientAccountList = 
                    ModelHelper.nResultSetToArrayList(
                        ModelHelper.compressByteToNResultSet(
                        (byte[])rec.getValueByTag("clientAccountList")));
                map.put("clientAccountList", clientAccountList);
            }
            
            if(rec.containsTag("clientDiscountList")) {
                ArrayList clientDiscountList = 
                    ModelHelper.nResultSetToArrayList(
                        ModelHelper.compressByteToNResultSet(
                        (byte[])rec.getValueByTag("clientDiscountList")));
                map.put("clientDiscountList", clientDiscountList);
            }

            if(rec.containsTag("clientProductParamList")) {
                ArrayList clientProductParamList = 
                    ModelHelper.nResultSetToArrayList(
                        ModelHelper.compressByteToNResultSet(
                        (byte[])rec.getValueByTag("clientProductParamList")));
                map.put("clientProductParamList", clientProductParamList);
            }

            if(rec.containsTag("outstandingOrderList")) {
                ArrayList outstandingOrderList =
                    ModelHelper.nResultSetToArrayList(
                        ModelHelper.compressByteToNResultSet(
                        (byte[])rec.getValueByTag("outstandingOrderList")));
                map.put("outstandingOrderList", outstandingOrderList);
            }

            if(rec.containsTag("dailyOrderList")) {
                ArrayList             dailyOrderList = 
                    ModelHelper.nResultSetToArrayList(
                        ModelHelper.compressByteToNResultSet(
                        (byte[])rec.getValueByTag("dailyOrderList")));
                map.put("dailyOrderList", dailyOrderList);
            }

            if(rec.containsTag("dailyOrderSettleList")) {
                ArrayList             dailyOrderSettleList = 
                    ModelHelper.nResultSetToArrayList(
                        ModelHelper.compressByteToNResultSet(
                        (byte[])rec.getValueByTag("dailyOrderSettleList")));
                map.put("dailyOrderSettleList", dailyOrderSettleList);
            }
            
            if(rec.containsTag("limitOpenList")) {
                ArrayList             limitOpenList = 
                    ModelHelper.nResultSetToArrayList(
                        ModelHelper.compressByteToNResultSet(
                        (byte[])rec.getValueByTag("limitOpenList")));
                map.put("limitOpenList", limitOpenList);
            }

            if(rec.containsTag("limitSettleList")) {
                ArrayList             limitSettleList = 
                    ModelHelper.nResultSetToArrayList(
                        ModelHelper.compressByteToNResultSet(
                        (byte[])rec.getValueByTag("limitSettleList")));
                map.put("limitSettleList", limitSettleList);
            }
            
        }
        catch(IOException ioe) {
            // An IOException from anywhere in the try block is reported as an invalid client list.
            // The FXProcessException thrown from this catch clause is not intercepted by the
            // catch(Exception) clause below, so it reaches the caller.
            controlMgr.
            onEventLog(3, 
                                        "Invaild client list", ioe);
            throw new FXProcessException(
                    "Invaild client list", true);
        }
        catch (Exception e) {
        	// Every other exception is printed and swallowed, including ClassCastException from a
        	// mistyped tag and checked exceptions raised by sendRequestReply. The method then
        	// returns null instead of a partly filled map.
        	e.printStackTrace();
        	map = null;
		}
        
        return map;
    }    

    /**
     * @param controlMgr
     * @param sSessionID
     * @param bAgent
     * @param nBranchCode
     * @return product setting record for the specified branch, expected to hold 5 items
     * @throws FXSessionException
     * @throws FXConnectionException
     * @throws FXProcessException
     * @throws MessageException in unpacking result buffer
     */
    public static NRecord refreshProductSetting(ControlManager controlMgr, 
                                                                            String sSessionID, 
                                                    boolean bAgent,
                                                    int nBranchCode) 
                                            throws FXSessionException, 
                                                            FXConnectionException, 
                                                            FXProcessException, 
                                                            MessageException{                
        // Arguments are session id, agent flag and branch code, in that order.
        CommandBuilder cmd = new CommandBuilder(
            "GET_PRODUCT_SETTING_LIST", (byte) 6);
        cmd.add(sSessionID);
        cmd.add(bAgent);
        cmd.add(nBranchCode);
                        
        // This overload takes the builder directly; the reply is unpacked as a single NRecord.
        GMessage reply = controlMgr.sendRequestReply(cmd);
        
        NRecord rec = ModelHelper.getNRecordResult(reply);
        // The field count is checked against five below. For example, six fields are logged and
        // the record is still returned, while four fields are logged and then raise
        // IllegalStateException, which is unchecked and so does not appear in the throws clause.
        int size = rec.getFieldCount();
        int expectedParamNo = 5;
        
        // Extra items are only logged; missing items are fatal
        if (size != expectedParamNo){
            controlMgr.onEventLog(3, 
                                        "Expected "  + expectedParamNo + " items while getting product setting, now: " + size);
            if (size < expectedParamNo){                
                throw new IllegalStateException("Expected "  + expectedParamNo + " items while getting product setting, now: " + size);
            }
        }   
        
        return rec;
    }
    
    
    /**
     * @param controlMgr
     * @param sSessionID
     * @param bAgent
     * @return latest data list record, expected to hold 5 items
     * @throws FXProcessException
     * @throws FXConnectionException
     * @throws FXSessionException
     * @throws MessageException in unpacking result buffer
     */    
    public static NRecord refreshOrderList(ControlManager controlMgr, 
                            String sSessionID, 
            boolean bAgent)
    throws FXProcessException, 
            FXConnectionException, 
            FXSessionException, 
            MessageException
    {                
         // Same shape as refreshProductSetting without a branch code: session id and agent flag
         // only.
         CommandBuilder cmd = new CommandBuilder(
            "GET_LATEST_DATA_LIST_EX", (byte) 6);
         cmd.add(sSessionID);
        cmd.add(bAgent);
                         
        GMessage reply = controlMgr.sendRequestReply(cmd);
        
        NRecord rec = ModelHelper.getNRecordResult(reply);
        
        int size = rec.getFieldCount();
        // The literal 5 follows the product-setting rule. A larger reply is logged and returned,
        // while a smaller one is logged and then aborts with IllegalStateException.
        if (size != 5){
            controlMgr.onEventLog(3, 
                "Expected 5 items while getting latest data list, now: " + size);
            if (size < 5){                
                throw new IllegalStateException(
                    "Expected 5 items while getting latest data list, now: " + size);
            }
        }   
        
        return rec;
    }  
    
    /**
     * @param controlMgr
     * @param nBranchCode branch code that client wants to get the closing price
     * @param dtLastUpdate Timestamp last update time of closing price
     * @return price hash map
     * @throws MessageException
     * @throws FXSessionException
     * @throws FXConnectionException
     * @throws FXProcessException
     * @throws IOException
     */
    public static HashMap getClosingPriceUpdateMap(ControlManager controlMgr, 
            int nBranchCode, Timestamp dtLastUpdate) 
        throws FXProcessException, FXConnectionException, 
            FXSessionException, MessageException, IOException{
        // No session id is sent, only branch code and last-update timestamp. The reply record is
        // turned into a map by nRecordToPriceHashMap, the same conversion the open-price and
        // close-exchange-rate methods use, so all three maps share one shape.
        CommandBuilder cmd = new CommandBuilder(
            "GET_LATEST_CLOSING_LIST", (byte) 6);
        cmd.add(nBranchCode);
        cmd.add(dtLastUpdate);
        GMessage reply = controlMgr.sendRequestReply(cmd);
        NRecord rec = ModelHelper.getNRecordResult(reply);
        HashMap tReturn = ModelHelper.nRecordToPriceHashMap(rec);

        return(tReturn);
    }
    
    /** 
     * Method for client to get OP map
     */
    public static HashMap getOpenPriceUpdateMap(ControlManager controlMgr, 
                    int nBranchCode, 
                    Timestamp dtLastUpdate)
    throws IOException, 
                    FXException,  
                    MessageException, 
                    FXSessionException, 
                    FXConnectionException, 
                    FXProcessException
    {                        
        // Identical request layout and conversion to getClosingPriceUpdateMap; only the command
        // name differs.
        CommandBuilder cmd = new CommandBuilder(
            "GET_OPEN_PRICE", (byte) 6);
        cmd.add(nBranchCode);
        cmd.add(dtLastUpdate);
        
        GMessage reply = controlMgr.sendRequestReply(cmd);
        
        NRecord rec = ModelHelper.getNRecordResult(reply);
        HashMap tReturn = ModelHelper.nRecordToPriceHashMap(rec);
            
        return(tReturn);
    }


    /**
     * The third of the price-map methods: branch code and timestamp in, nRecordToPriceHashMap out,
     * with its own command name.
     */
    public static HashMap getCloseExRateUpdateMap(ControlManager controlMgr, 
                                                    int nBranchCode,
                                                    Timestamp dtLastUpdate) 
                                                throws FXProcessException, 
                                                                FXConnectionException, 
                                                                FXSessionException, 
                                                                MessageException, 
                                                                IOException{
        CommandBuilder cmd = new CommandBuilder(
            "GET_LATEST_CLOSE_EXCHANGE_LIST", (byte) 6);
        cmd.add(nBranchCode);
        cmd.add(dtLastUpdate);
        GMessage reply = controlMgr.sendRequestReply(cmd);
        NRecord rec = ModelHelper.getNRecordResult(reply);
        HashMap tReturn = ModelHelper.nRecordToPriceHashMap(rec);
       
        return(tReturn);
    }
    
    /**
     * Client codes and sizes travel as single strings rather than lists, and their format is not
     * interpreted here. Send failures propagate through the throws clause, while a
     * MessageException while parsing the reply is only printed.
     */
    public FXResultSet getMarketOrderBatch(String sSessionID,
                                                                int nBranchCode, 
                                                                int nMarketCode, 
                                                                int nSide, 
                                                                BigDecimal numOrderPrice, 
                                                                String sClientCodes, 
                                                                String sSizes, 
                                                                ControlManager controlMgr) 
                                                    throws IOException, FXException{
        CommandBuilder  cmd = new CommandBuilder(
            "GET_MARKET_ORDER_BATCH", (byte) 2);
        cmd.add(sSessionID);
        cmd.add(nBranchCode);
        cmd.add(nMarketCode);
        cmd.add(nSide);
        cmd.add(numOrderPrice);
        cmd.add(sClientCodes);
        cmd.add(sSizes);
        
        GMessage reply = controlMgr.sendRequestReply(cmd);
        // Stays null if parsing the reply fails, so callers receive null rather than an exception
        // in that case.
        FXResultSet fxRS = null;
        try {
            fxRS = ModelHelper.getFXResultSetResult(reply);
        }
        catch (MessageException e) {
            e.printStackTrace();
        }
        return fxRS;
        
    }
    
    /**
     * 
     * @param controlMgr
     * @param sSessionID
     * @return <br>Daily Today Order Set property list
     * @throws IOException
     * @throws FXException
     * @throws MessageException
     * @throws FXSessionException
     * @throws FXConnectionException
     * @throws FXProcessException
     */
    public static ArrayList refreshDailyOrderList(ControlManager controlMgr, 
            String sSessionID, boolean bAgent)
    throws IOException,
            FXException,
            MessageException, 
            FXSessionException, 
            FXConnectionException, 
            FXProcessException{
        
        // Unlike the record-returning methods, the reply is read as an NResultSet and flattened
        // into an ArrayList. refreshDailySettleList does the same with a different command name.
        CommandBuilder cmd = new CommandBuilder(
            "GET_DAILY_OPEN_ORDER_LIST_EX", (byte) 2);
        cmd.add(sSessionID);
        cmd.add(bAgent);
        
        GMessage reply = controlMgr.sendRequestReply(cmd);
        
        NResultSet rs = ModelHelper.getNResultSetResult(reply);
        ArrayList props = ModelHelper.nResultSetToArrayList(rs);
      
        return props;
    }
    
    /**
     * 
     * @param controlMgr
     * @param sSessionID
     * @return <br>Daily Settle Order Set property list
     * @throws IOException
     * @throws FXException
     * @throws MessageException
     * @throws FXSessionException
     * @throws FXConnectionException
     * @throws FXProcessException
     */
    public static ArrayList refreshDailySettleList(ControlManager controlMgr, 
            String sSessionID, boolean bAgent)
    throws IOException,
            FXException,
            MessageException, 
            FXSessionException, 
            FXConnectionException, 
            FXProcessException{
        
        // Same request layout and conversion as refreshDailyOrderList, sent under the settle-order
        // command.
        CommandBuilder cmd = new CommandBuilder(
            "GET_DAILY_SETTLE_ORDER_LIST_EX", (byte) 2);
        cmd.add(sSessionID);
        cmd.add(bAgent);
        
        GMessage reply = controlMgr.sendRequestReply(cmd);
        
        NResultSet rs = ModelHelper.getNResultSetResult(reply);
        ArrayList props = ModelHelper.nResultSetToArrayList(rs);
      
        return props;
    }
    
    public static void refreshSecuritySetting(ControlManager controlMgr, 
            int nBranchCode, String sType)
    throws FXProcessException, FXConnectionException, FXSessionException,
            MessageException 
    {
        // Arguments are branch code and setting type. Nothing is returned; the outcome is stored
        // on controlMgr at the end.
        CommandBuilder cmd = new CommandBuilder("GET_SECURITY_SETTING",
            (byte) 2);
        cmd.add(nBranchCode);
        cmd.add(sType);
        
        GMessage msgReply = controlMgr.sendRequestReply(cmd);
        FXResultSet fxRS = ModelHelper.getFXResultSetResult(msgReply);
        // Advances to the first row so that rec() reads it. Its return value is not checked, and
        // only that first row is used.
        fxRS.next();
        
        // Build a new security setting from the returned record
        FXSecuritySetting securitySetting = new FXSecuritySetting();
        // Branch code and type come from the arguments, not from the reply.
        securitySetting.setBranchCode(nBranchCode);
        securitySetting.setType(sType);
        // Logged before any reply field is applied, so the text reflects only the branch code,
        // type and whatever the new object holds by default.
        controlMgr.onEventLog(1, "Refresh Security Setting: " + securitySetting.toString());
        NRecord rec = fxRS.rec();
        
        // This and the next four fields follow one rule: a missing tag or null value leaves the
        // setter uncalled, so the value FXSecuritySetting starts with is kept.
        if (rec.containsTag("nLoginFailLock")){
            Object obj = rec.getValueByTag("nLoginFailLock"); 
            if (obj != null){
                securitySetting.setLoginFailLock(((Integer)obj).intValue());
            }
        }
        
        if (rec.containsTag("nPasswordAgeDay")){
            Object obj = rec.getValueByTag("nPasswordAgeDay"); 
            if (obj != null){
                securitySetting.setPasswordAgeDay(((Integer)obj).intValue());
            }
        }
        
        if (rec.containsTag("nPasswordRemindDay")){
            Object obj = rec.getValueByTag("nPasswordRemindDay"); 
            if (obj != null){
                securitySetting.setPasswordRemindDay(((Integer)obj).intValue());
            }
        }
        
        if (rec.containsTag("nPasswordMinLength")){
            Object obj = rec.getValueByTag("nPasswordMinLength"); 
            if (obj != null){
                securitySetting.setPasswordMinLength(((Integer)obj).intValue());
            }
        }
        
        if (rec.containsTag("nPasswordKeep")){
            Object obj = rec.getValueByTag("nPasswordKeep"); 
            if (obj != null){
                securitySetting.setPasswordKeep(((Integer)obj).intValue());
            }
        }

        // The only field given an explicit value when absent: a missing tag or a null value both
        // set it to 0.
        if (rec.containsTag("nPasswordDisabled")){
            Object obj = rec.getValueByTag("nPasswordDisabled"); 
            if (obj != null){
                securitySetting.setPasswordDisabled(((Integer)obj).intValue());
            }else{
                securitySetting.setPasswordDisabled(0);
            }
        }else{
            securitySetting.setPasswordDisabled(0);
        }
        // The setting is handed to controlMgr only after every field has been applied, so the
        // manager never holds a half-filled object from this call.
        controlMgr.setSecuritySetting(securitySetting);
    }
}
