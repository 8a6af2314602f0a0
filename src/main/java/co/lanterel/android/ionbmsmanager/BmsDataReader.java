/*
 * Decodes data from a battery management system and applies it to a Battery object. The
 * constructor loads a variable specification from a JSON asset. treatSdCardData then walks an
 * ISO-8859-1 byte string with the shared cursorIndexPosition field, which getNextValue also
 * advances, and builds BmsRecord objects whose variables are typed by that specification. One
 * updateBatteryValues overload applies such a record by variable id. The other parses a text
 * message whose fields are separated by 0xFF characters. convertBmsRawConfiguration turns a '*'
 * and '#' delimited configuration reply into ConfigurationValue objects. The cursor and the
 * Calendar are instance fields reused by every call, so a parse must finish before another starts
 * on the same instance.
 */
package co.lanterel.android.ionbmsmanager;

import android.content.Context;

import co.lanterel.android.ionbmsmanager.data.model.BmsRecord;
import co.lanterel.android.ionbmsmanager.data.model.BmsVariable;
import co.lanterel.android.ionbmsmanager.data.model.component.ConfigurationValue;
import co.lanterel.android.ionbmsmanager.data.model.component.ConfigurationVariable;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class stays package-private, so only code in this package can create a reader; the
 * annotation only silences the lint hint about narrowing access.
 */
@SuppressWarnings("WeakerAccess")
class BmsDataReader {

    // Properties
    private static final String LOG_TAG_BMS_DATA_READER = "BmsDataReader";
    /**
     * Asset read once by loadVariableMap; each array entry must carry realId, name and type keys.
     */
    private static final String BMS_SPECIFICATION_MAP_JSON = "bmsLoggedVariablesMap.json";
    // Data types read in a message
    private static final String DATA_TYPE_BOOLEAN = "bool";
    private static final String DATA_TYPE_FLOAT = "float";
    private static final String DATA_TYPE_LONG = "long";
    private static final String DATA_TYPE_INT = "int";
    private static final String DATA_TYPE_SHORT = "short";
    /**
     * Also matches "arrayExtended" through contains, so the array branch covers both kinds and a
     * separate "Extended" check picks the count width.
     */
    private static final String DATA_TYPE_ARRAY = "array";
    private static final String DATA_TYPE_ARRAY_EXTENDED = "arrayExtended";
    // Retrieved specification
    private List<BmsVariable> readerVariableSpecificationList;
    private JSONArray bmsConfSpecificationList;
    // Local Configuration
    private Context context;
    /**
     * Byte index into the list being decoded; reset at the start of each treatSdCardData call and
     * advanced both by the parse loop and by getNextValue.
     */
    private int cursorIndexPosition = 0;
    // Date management
    private Calendar cal;

    // Constructor
    public BmsDataReader(Context context) {
        this.context = context;
        // Reused by getRecordTimestamp, which clears it before every conversion.
        this.cal = Calendar.getInstance();
        // If the asset cannot be read the list stays empty, and every id lookup then falls back to
        // "No variable found".
        loadVariableMap();
    }

    // Methods
    public List<BmsRecord> treatSdCardData(String data) {
        // Layout per record: a 4-byte big-endian packed timestamp, a 1-byte variable count, then
        // for each variable a 2-byte big-endian id followed by a payload whose shape depends on
        // the type string looked up for that id. Records are parsed back to back until the bytes
        // run out.
        List<BmsRecord> res = new ArrayList<>();
        List<Integer> sdCardData;
        // Start of the current record. Because ISO-8859-1 turns each char into exactly one byte,
        // byte positions equal char positions, and the rawData substring covers exactly this
        // record's bytes.
        int oldCursorIndex = 0;
        // Transfer raw data to list of integers
        try {
            sdCardData = getUnsignedBytes(data);
            // Reset only after conversion succeeds, so each call decodes from the first byte.
            cursorIndexPosition = 0;
        } catch (UnsupportedEncodingException | IndexOutOfBoundsException e) {
            // An encoding failure yields an empty list rather than an exception.
            return res;
        }
        // Treat the updated data
        try {
            // All records loop treatment
            while (cursorIndexPosition < sdCardData.size()) {
                BmsRecord newRecord = new BmsRecord();
                // Record timestamp
                int timestampInt = sdCardData.get(cursorIndexPosition + 3)
                        | (sdCardData.get(cursorIndexPosition + 2) << 8)
                        | (sdCardData.get(cursorIndexPosition + 1) << 16)
                        | (sdCardData.get(cursorIndexPosition) << 24);
                // The four bytes are assembled big-endian; for example, bytes 0x01 0x02 0x03 0x04
                // give 0x01020304 before getRecordTimestamp unpacks the bit fields.
                newRecord.setTimestamp(getRecordTimestamp(timestampInt));
                cursorIndexPosition += 4;
                // Variables loop
                int variablesInRecord = sdCardData.get(cursorIndexPosition);
                cursorIndexPosition++;
                for (int i = 0; i < variablesInRecord; i++) {
                    BmsVariable newVariable = new BmsVariable();
                    // Extract the Id and Specification to this variable
                    int varId = (sdCardData.get(cursorIndexPosition + 1) | (sdCardData.get(cursorIndexPosition) << 8));
                    newVariable.setId(varId);
                    // Lookup only, no bytes consumed, which is why the cursor moves past the id on
                    // the next line.
                    loadVariableSpectifications(newVariable);
                    cursorIndexPosition += 2;
                    // If this variable is an array type
                    if (newVariable.getType().split(":")[0].contains(DATA_TYPE_ARRAY)) {
                        String variableDataType = newVariable.getType().split(":")[1];
                        // Number of item in the array
                        int arrayNb;
                        // Extended arrays carry a 2-byte big-endian count (0x01 0x2C gives 300);
                        // plain arrays carry a 1-byte count, so at most 255 items.
                        if (newVariable.getType().split(":")[0].contains("Extended")) {
                            arrayNb = sdCardData.get(cursorIndexPosition + 1) | (sdCardData.get(cursorIndexPosition) << 8);
                            cursorIndexPosition += 2;
                        } else {
                            arrayNb = sdCardData.get(cursorIndexPosition);
                            cursorIndexPosition++;
                        }
                        newVariable.setArraySize(arrayNb);
                        // If this array is an array of array one dimension more is necessary to deserialize the data
                        if (!variableDataType.contains(DATA_TYPE_ARRAY)) {
                            // Data associated to this variableId
                            List<Integer> dataVariationMap = new ArrayList<>();
                            List<String> newValues = new ArrayList<>();
                            // One presence bit per item, rounded up to whole bytes; 10 items need
                            // 2 bytes.
                            int nbRecordCharBloc = divideRoundUp(arrayNb, 8);
                            // Add field measurement record
                            if (!variableDataType.equals(DATA_TYPE_BOOLEAN)) {
                                // Order bytes considering Little endian convention
                                for (int k = nbRecordCharBloc - 1; k >= 0; k--) {
                                    int byteToAnalise = sdCardData.get(cursorIndexPosition + k);
                                    for (int j = 0; j < 8; j++) {
                                        if (((byteToAnalise >> j) & 0x01) == 1) {
                                            dataVariationMap.add(nbRecordCharBloc * 8 - 8 * k - (8 - j));
                                        }
                                    }
                                }
                                // The cursor moves past the bitmap only after both loops, because
                                // the bytes are addressed relative to its start.
                                cursorIndexPosition += nbRecordCharBloc;
                                // Loop values
                                for (int k = 0; k < dataVariationMap.size(); k++) {
                                    // Exactly one value follows per set bit, in ascending index
                                    // order, so values.get(n) belongs to item variationMap.get(n).
                                    newValues.add(getNextValue(sdCardData, variableDataType));
                                }
                            } else {
                                // Order bytes considering Little endian convention
                                for (int k = nbRecordCharBloc - 1; k >= 0; k--) {
                                    int byteToAnalise = sdCardData.get(cursorIndexPosition + k);
                                    for (int j = 0; j < 8; j++) {
                                        newValues.add("" + ((byteToAnalise >> j) & 0x01));
                                    }
                                }
                                cursorIndexPosition += nbRecordCharBloc;
                            }
                            // For boolean arrays the variation map is set empty, since values
                            // already cover every index.
                            newVariable.setVariationMap(dataVariationMap);
                            newVariable.setValues(newValues);
                        } else {
                            // Loop over the whole list
                            for (int j = 0; j < arrayNb; j++) {
                                int itemNb;
                                // The third type part serves both as the flag for a 2-byte inner
                                // count and as the element type passed to getNextValue.
                                String subVarType = newVariable.getType().split(":")[2];
                                if (subVarType.contains("Extended")) {
                                    itemNb = (sdCardData.get(cursorIndexPosition) << 8) | sdCardData.get(cursorIndexPosition + 1);
                                    cursorIndexPosition += 2;
                                } else {
                                    itemNb = sdCardData.get(cursorIndexPosition);
                                    cursorIndexPosition += 1;
                                }
                                // Data associated to this variableId
                                List<Integer> subDataVariationMap = new ArrayList<>();
                                List<String> subNewValues = new ArrayList<>();
                                int nbRecordCharBloc = divideRoundUp(itemNb, 8);
                                // Add field measurement record
                                if (!subVarType.equals(DATA_TYPE_BOOLEAN)) {
                                    // Order bytes considering Little endian convention
                                    for (int k = nbRecordCharBloc - 1; k >= 0; k--) {
                                        int byteToAnalise = sdCardData.get(cursorIndexPosition + k);
                                        for (int t = 0; t < 8; t++) {
                                            if (((byteToAnalise >> t) & 0x01) == 1) {
                                                // Same index mapping as the one-level case: the last
                                                // bitmap byte holds inner items 0 to 7.
                                                int offset = 8 * nbRecordCharBloc - 8 * k;
                                                subDataVariationMap.add(offset - (8 - t));
                                            }
                                        }
                                    }
                                    cursorIndexPosition += nbRecordCharBloc;
                                    for (int k = 0; k < subDataVariationMap.size(); k++) {
                                        subNewValues.add(getNextValue(sdCardData, subVarType));
                                    }
                                } else {
                                    // Order bytes considering Little endian convention
                                    for (int k = nbRecordCharBloc - 1; k >= 0; k--) {
                                        int byteToAnalise = sdCardData.get(cursorIndexPosition + k);
                                        for (int t = 0; t < 8; t++) {
                                            subNewValues.add("" + ((byteToAnalise >> t) & 0x01));
                                        }
                                    }
                                    cursorIndexPosition += nbRecordCharBloc;
                                }
                                // Inner lists are appended in read order, so position j in
                                // values2D and variationMap2D is inner array j.
                                newVariable.addValues2D(subNewValues);
                                newVariable.addVariationMap2D(subDataVariationMap);
                            }
                        }
                    } else {
                        // Scalars have no bitmap; getNextValue reads one value of the first type
                        // part and moves the cursor.
                        String value = getNextValue(sdCardData, newVariable.getType().split(":")[0]);
                        newVariable.setValue(value);
                    }
                    newRecord.getVariables().add(newVariable);
                }
                // Stored only after every variable is parsed, so a record dropped mid-way never
                // reaches the result.
                newRecord.setRawData(data.substring(oldCursorIndex, cursorIndexPosition));
                oldCursorIndex = cursorIndexPosition;
                res.add(newRecord);
            }
        } catch (IndexOutOfBoundsException e) {
            // Running out of bytes mid-record returns every record finished so far and discards
            // the partial one.
            return res;
        }
        return res;
    }

    /**
     * Each 0xFF-separated field ends in four trailer characters; the first of those is a numeric
     * code choosing the case below, the other three are ignored, and the text before them is the
     * value. readerVersion selects between two encodings for voltages and parameters.
     */
    public void updateBatteryValues(Battery battery, String data, int readerVersion) {
        // Data parts
        data = data.substring(0, data.length() - 1); // Remove last 255
        String[] dataSplitted = data.split("\u00ff");
        // Treat the updated data
        try {
            // Data treatment
            for (int i = 0; i < dataSplitted.length; i++) {
                // Fields of four characters or fewer hold no value and are skipped.
                if (dataSplitted[i].length() > 4) {
                    String valStr = dataSplitted[i].substring(0, dataSplitted[i].length() - 4);
                    // The char is narrowed to a byte, so a code above 127 becomes negative and
                    // falls to default.
                    byte algoStatus = (byte) dataSplitted[i].charAt(dataSplitted[i].length() - 4);
                    switch (algoStatus) {
                        case 1: // Voltages
                            if (readerVersion == 0) {
                                // Version 0 sends every cell, so the token count is the cell
                                // count; "3300 3310 3305" sets 3 cells starting at index 0. If
                                // parsing the first token fails, the outer catch stops all
                                // remaining fields.
                                String[] currentVoltages = valStr.split(" ");
                                Integer.parseInt(currentVoltages[0]); // Validates the start index
                                int oldCellNumber = battery.getCellNumber();
                                battery.setCellNumber(currentVoltages.length);
                                // Cells are re-created only when the count changes, so existing
                                // per-cell state survives ordinary updates.
                                if (oldCellNumber != battery.getCellNumber()) {
                                    battery.initializeCells(battery.getCellNumber());
                                }
                                battery.updateVoltages(currentVoltages, 0);
                                battery.updateMeanVoltage();
                            } else {
                                String[] currentVoltages = valStr.split(" ");
                                // Later versions send a slice: the first token is the start cell
                                // index and the rest are voltages. "4 3300 3310" writes cells 4
                                // and 5, and only when the battery already has more than 4 cells.
                                int cellStartIndex = Integer.parseInt(currentVoltages[0]);
                                String[] voltages = Arrays.copyOfRange(currentVoltages, 1, currentVoltages.length);
                                if (battery.getCellNumber() > cellStartIndex) {
                                    battery.updateVoltages(voltages, cellStartIndex);
                                    battery.updateMeanVoltage();
                                }
                            }
                            LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : voltages");
                            break;
                        case 2: // Balancing
                            // Only treated when the number of cells matches what balancing has
                            int lengthBalancing = valStr.length();
                            // One character per cell, '0' meaning off and any other character on;
                            // a length mismatch drops the whole update.
                            if (battery.getCellNumber() == lengthBalancing) {
                                for (int k = 0; k < valStr.length(); k++) {
                                    if (valStr.charAt(k) == '0') {
                                        battery.updateBalancingCell(k, false);
                                    } else {
                                        battery.updateBalancingCell(k, true);
                                    }
                                }
                            }
                            LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : balancing");
                            break;
                        case 3: // Current
                            battery.setCurrent(Float.parseFloat(valStr));
                            LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : current");
                            break;
                        case 4: // SOC
                            // The text may carry decimals and is rounded to a whole percent;
                            // "87.6" stores 88.
                            battery.setSoc(Math.round(Float.parseFloat(valStr)));
                            LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : soc");
                            break;
                        case 5: // SOH
                            battery.setSoh(Math.round(Float.parseFloat(valStr)));
                            LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : soh");
                            break;
                        case 6:
                            // Temperature
                            String[] currentTemps = valStr.split(" ");
                            // Case if number of temperature changed from the first message (something went wrong)
                            int nbTempMsgLength = currentTemps.length;
                            if (battery.getTemperatureNumber() != nbTempMsgLength) {
                                battery.initializeTemperatures(nbTempMsgLength);
                            }
                            for (int k = 0; k < currentTemps.length; ++k) {
                                float val = Float.parseFloat(currentTemps[k]);
                                battery.getTemperatureSensors().get(k).setTemperature(val / 10.0f);
                            }
                            LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : temperatureSensors");
                            break;
                        case 9: // Parameters
                            if (readerVersion == 0) {
                                // Version 0 sends raw bytes in the value text; ISO-8859-1 turns it
                                // back into bytes, and the first byte is dropped before the fields
                                // are read.
                                byte[] byteParam = valStr.getBytes("ISO_8859_1");
                                byteParam = Arrays.copyOfRange(byteParam, 1, byteParam.length);
                                // Big-endian pair with a signed high byte and a masked low byte;
                                // bytes 0x0F 0xA0 give 4000.
                                int d1c = (byteParam[0] << 8) + (byteParam[1] & 0xFF);
                                battery.setD1c(d1c);
                                int currentLimit = (byteParam[2] << 8) + (byteParam[3] & 0xFF);
                                battery.setMaxCurrent(currentLimit);
                                int v_fullyCharged = (byteParam[4] << 8) + (byteParam[5] & 0xFF);
                                battery.setMaxVoltage(v_fullyCharged);
                                // Slaves number on the bus
                                battery.setSlaveNumber(byteParam[10]);
                                // Equivalent Cycle nb
                                if (byteParam.length > 18) {
                                    byte[] eqCycleByte = {byteParam[11], byteParam[12], byteParam[13], byteParam[14], byteParam[15], byteParam[16], byteParam[17], byteParam[18]};
                                    String bmsEqCycle = new String(eqCycleByte, "ISO_8859_1");
                                    battery.setEqCycle(Float.parseFloat(bmsEqCycle));
                                }
                                // Bms Build Number
                                if (byteParam.length > 23) {
                                    byte[] buildNumberBytes = {byteParam[22], byteParam[23]};
                                    String bmsBuildNumber = new String(buildNumberBytes, "ISO_8859_1");
                                    battery.setBmsBuildNumber(Integer.parseInt(bmsBuildNumber));
                                }
                            } else if (readerVersion == 1) {
                                // Version 1 sends space-separated decimal tokens: positions 0, 1
                                // and 2 are the parameters above, 6 is the cell count, and 7 and 8
                                // are optional. Any other readerVersion changes nothing here but
                                // still logs.
                                String[] paramTab = valStr.split(" ");
                                int d1c = Integer.parseInt(paramTab[0]);
                                battery.setD1c(d1c);
                                int currentLimit = Integer.parseInt(paramTab[1]);
                                battery.setMaxCurrent(currentLimit);
                                int v_fullyCharged = Integer.parseInt(paramTab[2]);
                                battery.setMaxVoltage(v_fullyCharged);
                                // Cells number
                                int nbCell = battery.getCellNumber();
                                battery.setCellNumber(Integer.parseInt(paramTab[6]));
                                if (nbCell != battery.getCellNumber()) {
                                    battery.initializeCells(battery.getCellNumber());
                                }
                                // Equivalent Cycle nb
                                if (paramTab.length > 7) {
                                    battery.setEqCycle(Float.parseFloat(paramTab[7]));
                                }
                                // Bms Build Number
                                if (paramTab.length > 8) {
                                    // The build token uses '_' as its decimal mark and is
                                    // truncated to an int; "12_3" becomes 12.3 and then 12.
                                    String updatedVersion = paramTab[8].replace("_", ".");
                                    battery.setBmsBuildNumber((int) Float.parseFloat(updatedVersion));
                                }
                            }
                            LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : params");
                            break;
                        case 23: // Power output
                            // Four flag characters in fixed order; '0' means inactive. A shorter
                            // value throws, and the outer catch stops the remaining fields.
                            battery.setPrechargeRelayActive(valStr.charAt(0) != '0');
                            battery.setDischargeRelayActive(valStr.charAt(1) != '0');
                            battery.setChargeRelayActive(valStr.charAt(2) != '0');
                            battery.setFanActive(valStr.charAt(3) != '0');
                            LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : power output");
                            break;
                        case 26: // SOP
                            battery.setSop(Math.round(Float.parseFloat(valStr)));
                            LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : sop");
                            break;
                        case 28: // Temperature mask
                            String[] temps = valStr.split(";");
                            for (int j = 0; j < temps.length; j++) {
                                Integer.parseInt(temps[j]);
                            }
                            battery.getTemperatureSensors().size();
                            LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : temperature mask");
                            break;
                        case 22: // Errors
                            // Case number of errors does not match what is stored
                            if (valStr.length() != battery.getErrors().size()) {
                                battery.getErrors().clear();
                                for (int j = 0; j < valStr.length(); j++) {
                                    battery.getErrors().add(0);
                                }
                            }
                            for (int j = 0; j < battery.getErrors().size(); j++) {
                                // Only the characters '0' to '3' are stored; any other character
                                // leaves the previous entry, which is 0 right after a resize.
                                if (valStr.charAt(j) == '0') {
                                    battery.getErrors().set(j, 0);
                                } else if (valStr.charAt(j) == '1') {
                                    battery.getErrors().set(j, 1);
                                } else if (valStr.charAt(j) == '2') {
                                    battery.getErrors().set(j, 2);
                                } else if (valStr.charAt(j) == '3') {
                                    battery.getErrors().set(j, 3);
                                }
                            }
                            LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : errors");
                            break;
                        case 32: // Debug algo SOC
                            String[] dataList = valStr.split(";");
                            String debugMessage = "";
                            for (int j = 0; j < dataList.length; j++) {
                                if (j == 0) {
                                    debugMessage += "SOC_V_CellMin_h : " + dataList[j] + "\n";
                                } else if (j == 1) {
                                    debugMessage += "SOC_V_CellMin_l : " + dataList[j] + "\n";
                                } else if (j == 2) {
                                    debugMessage += "soc.value : " + dataList[j] + "\n";
                                } else if (j == 3) {
                                    debugMessage += "soc.userSOC : " + dataList[j] + "\n";
                                } else if (j == 4) {
                                    debugMessage += "voltageDynamiqueReal : " + dataList[j] + "\n";
                                } else if (j == 5) {
                                    debugMessage += "voltageMin : " + dataList[j] + "\n";
                                } else if (j == 6) {
                                    debugMessage += "voltageMax : " + dataList[j] + "\n";
                                }
                            }
                            LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : debug algo soc");
                            break;

                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception stops the loop; fields already applied stay on the battery, since
            // nothing is rolled back.
            e.printStackTrace();
        }
    }

    /**
     * Applies each variable of a decoded record according to its id; paired ids such as 0 and 1
     * share one handler. Array handlers rely on the arraySize, values and variationMap filled in
     * by treatSdCardData.
     */
    public void updateBatteryValues(Battery battery, BmsRecord newRecord) {
        LogUtils.logD(LOG_TAG_BMS_DATA_READER, "RECORD TREATMENT --------------------------");
        // Data treatment
        try {
            // The record is attached before any variable is applied, so it is kept even if a later
            // variable fails to parse.
            battery.setRecord(newRecord);
            // A local Calendar only turns the record Date into epoch milliseconds; the shared cal
            // field is not touched.
            Calendar c = Calendar.getInstance();
            c.setTime(newRecord.getTimestamp());
            battery.setTimestamp(c.getTimeInMillis());
            // For each received Variable
            for (int i = 0; i < newRecord.getVariables().size(); i++) {
                BmsVariable currentReceivedVariable = newRecord.getVariables().get(i);
                switch (currentReceivedVariable.getId()) {
                    case 0:
                    case 1: // Voltages
                        // Cells are resized to the array size and then updated only at the indices
                        // in the variation map, so unchanged cells keep their previous voltages.
                        if (battery.getCells().size() != currentReceivedVariable.getArraySize()) {
                            battery.initializeCells(currentReceivedVariable.getArraySize());
                        }
                        // All Voltages are updated at once
                        List<Integer> voltages = new ArrayList<>();
                        for (int j = 0; j < currentReceivedVariable.getValues().size(); j++) {
                            voltages.add(Integer.parseInt(currentReceivedVariable.getValues().get(j)));
                        }
                        battery.updateVoltages(currentReceivedVariable.getVariationMap(), voltages);
                        battery.updateMeanVoltage();
                        LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : voltages -- " + currentReceivedVariable.getValues().toString() + " -- " + currentReceivedVariable.getVariationMap().toString());
                        break;

                    case 2:
                    case 3: // Temperatures
                        int expectedTemperatureNumber = currentReceivedVariable.getArraySize();
                        // The array size sets the sensor count; temperatures are then written only
                        // at the indices the variation map lists.
                        if (battery.getTemperatureNumber() != currentReceivedVariable.getArraySize()) {
                            battery.initializeTemperatures(expectedTemperatureNumber);
                        }
                        List<Float> temperatures = new ArrayList<>();
                        for (int j = 0; j < currentReceivedVariable.getValues().size(); j++) {
                            temperatures.add(Float.parseFloat(currentReceivedVariable.getValues().get(j)));
                        }
                        battery.updateTemperatures(currentReceivedVariable.getVariationMap(), temperatures);
                        LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : temperatureSensors -- " + currentReceivedVariable.getValues().toString());
                        break;
                    case 4: // Current
                        battery.setCurrent(Float.parseFloat(currentReceivedVariable.getValue()));
                        LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : current -- " + currentReceivedVariable.getValue());
                        break;
                    case 5: // SOC
                        // Values are sent multiplied by 100
                        battery.setSoc(Math.round(Integer.parseInt(currentReceivedVariable.getValue()) / 100f));
                        LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : soc -- " + currentReceivedVariable.getValue());
                        break;
                    case 6: // SOH
                        // Values are sent multiplied by 100
                        battery.setSoh(Math.round(Integer.parseInt(currentReceivedVariable.getValue()) / 100f));
                        LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : soh -- " + currentReceivedVariable.getValue());
                        break;
                    case 7:
                    case 8: // Events
                        // The events list is resized to the array size with zeros, then every
                        // index is overwritten from values in order.
                        if (currentReceivedVariable.getArraySize() != battery.getEvents().size()) {
                            battery.getEvents().clear();
                            for (int j = 0; j < currentReceivedVariable.getArraySize(); j++) {
                                battery.getEvents().add(0);
                            }
                        }
                        for (int j = 0; j < currentReceivedVariable.getArraySize(); j++) {
                            battery.getEvents().set(j, Integer.parseInt(currentReceivedVariable.getValues().get(j)));
                        }
                        // Called after the events are stored, so it works on the new list.
                        battery.updatePowerOutputsEvents();
                        LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : events -- " + currentReceivedVariable.getValues().toString());
                        break;
                    case 9:
                    case 10: // Errors
                        if (currentReceivedVariable.getArraySize() != battery.getErrors().size()) {
                            battery.getErrors().clear();
                            for (int j = 0; j < currentReceivedVariable.getArraySize(); j++) {
                                battery.getErrors().add(0);
                            }
                        }
                        for (int j = 0; j < currentReceivedVariable.getArraySize(); j++) {
                            battery.getErrors().set(j, Integer.parseInt(currentReceivedVariable.getValues().get(j)));
                        }
                        LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : errors -- " + currentReceivedVariable.getValues().toString());
                        break;
                    case 15:
                    case 16: // Balancing
                        // Cells are resized before the per-cell flags are set, so every index up
                        // to arraySize exists; "0" means not balancing.
                        if (battery.getCells().size() != currentReceivedVariable.getArraySize()) {
                            battery.initializeCells(currentReceivedVariable.getArraySize());
                        }
                        // All Values are updated in this variable
                        for (int k = 0; k < currentReceivedVariable.getArraySize(); k++) {
                            if (currentReceivedVariable.getValues().get(k).equals("0")) {
                                battery.updateBalancingCell(k, false);
                            } else {
                                battery.updateBalancingCell(k, true);
                            }
                        }
                        LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : balancing -- " + currentReceivedVariable.getValues().toString());
                        break;
                    case 17: // SOP
                        battery.setSop(Math.round(Integer.parseInt(currentReceivedVariable.getValue())));
                        LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : sop -- " + currentReceivedVariable.getValue());
                        break;
                    case 18: // Equivalent cycles
                        battery.setEqCycle(Float.parseFloat(currentReceivedVariable.getValue()));
                        LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : eqCycle -- " + currentReceivedVariable.getValue());
                        break;
                    case 19: // Build number
                        battery.setBmsBuildNumber(Integer.parseInt(currentReceivedVariable.getValue()));
                        LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : revisionNumber -- " + currentReceivedVariable.getValue());
                        break;
                    case 20: // Chemistry
                        battery.updateChemistry(Integer.parseInt(currentReceivedVariable.getValue()));
                        LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : chemistryName -- " + currentReceivedVariable.getValue());
                        break;
                    case 21:
                    case 22: // Temperature mask
                        if (battery.getTemperatureNumber() != currentReceivedVariable.getArraySize()) {
                            battery.initializeTemperatures(currentReceivedVariable.getArraySize());
                        }
                        List<Integer> tempMask = new ArrayList<>();
                        for (int j = 0; j < currentReceivedVariable.getValues().size(); j++) {
                            tempMask.add(Integer.parseInt(currentReceivedVariable.getValues().get(j)));
                        }
                        battery.organizeTemperatures(currentReceivedVariable.getVariationMap(), tempMask);
                        LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : temperature mask -- " + currentReceivedVariable.getValues().toString() + " -- " + currentReceivedVariable.getVariationMap().toString());
                        break;

                    case 23: // Max current
                        battery.setMaxCurrent(Integer.parseInt(currentReceivedVariable.getValue()));
                        LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : max current -- " + currentReceivedVariable.getValue());
                        break;
                    case 24: // Max voltage
                        battery.setMaxVoltage(Integer.parseInt(currentReceivedVariable.getValue()));
                        LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : max voltage -- " + currentReceivedVariable.getValue());
                        break;
                    case 51: // Cells in serie
                        battery.setNbCellInSerie(Integer.parseInt(currentReceivedVariable.getValue()));
                        // The cell map and mean voltage are recomputed after each series or
                        // parallel count, so they stay consistent whichever of the two arrives
                        // first.
                        battery.updateCellMap();
                        battery.updateMeanVoltage();
                        LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : setNbCellInSerie -- " + currentReceivedVariable.getValue());
                        break;
                    case 52: // Cells in parallel
                        battery.setNbCellInParallel(Integer.parseInt(currentReceivedVariable.getValue()));
                        battery.updateCellMap();
                        battery.updateMeanVoltage();
                        LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : setNbCellInParallel -- " + currentReceivedVariable.getValue());
                        break;
                    case 900: // Capacity
                        battery.setCapacity(Float.parseFloat(currentReceivedVariable.getValue()));
                        LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : capacity -- " + currentReceivedVariable.getValue());
                        break;
                    case 1200: // Git branch name
                        String branchName = "";
                        // Each value is a character code; zero codes are skipped, so codes 77, 65,
                        // 0, 0 give "MA".
                        for (int j = 0; j < currentReceivedVariable.getValues().size(); j++) {
                            int value = Integer.parseInt(currentReceivedVariable.getValues().get(j));
                            if (value != 0) {
                                char myChar = (char) value;
                                branchName += myChar;
                            }
                        }
                        battery.setGitBranchName(branchName);
                        LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : branchName -- " + currentReceivedVariable.getValues().toString() + " -- " + currentReceivedVariable.getVariationMap().toString());
                        break;
                    case 1202: // BMS serial number
                        String bmsSerialNumber = "";
                        for (int j = 0; j < currentReceivedVariable.getValues().size(); j++) {
                            int value = Integer.parseInt(currentReceivedVariable.getValues().get(j));
                            if (value != 0) {
                                char myChar = (char) value;
                                bmsSerialNumber += myChar;
                            }
                        }
                        battery.setBmsSerialNumber(bmsSerialNumber);
                        LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : bms Serial number -- " + currentReceivedVariable.getValues().toString() + " -- " + currentReceivedVariable.getVariationMap().toString());
                        break;
                    case 1201: // Battery serial number
                        String batterySerialNumber = "";
                        for (int j = 0; j < currentReceivedVariable.getValues().size(); j++) {
                            int value = Integer.parseInt(currentReceivedVariable.getValues().get(j));
                            if (value != 0) {
                                char myChar = (char) value;
                                batterySerialNumber += myChar;
                            }
                        }
                        battery.setBatterySerialNumber(batterySerialNumber);
                        LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : battery Serial number -- " + currentReceivedVariable.getValues().toString() + " -- " + currentReceivedVariable.getVariationMap().toString());
                        break;
                    case 27: // Traveled distance
                        battery.setTraveledDistance(Long.parseLong(currentReceivedVariable.getValue()));
                        LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : distance traveled -- " + currentReceivedVariable.getValue());
                        break;
                    case 704: // BMS total voltage
                        battery.setBmsTotalVoltage(Long.parseLong(currentReceivedVariable.getValue()));
                        LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : bms totalVoltage -- " + currentReceivedVariable.getValue());
                        break;
                    case 33: // Battery network mode
                        int intNetworkMode = Integer.parseInt(currentReceivedVariable.getValue());
                        // The number is used as an enum ordinal; a value outside the enum throws
                        // and ends this record's processing in the catch below.
                        battery.setBatteryNetworkMode(Battery.BatteryNetworkMode.values()[intNetworkMode]);
                        LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : paralleling network MODE -- " + currentReceivedVariable.getValue());
                        // Each network handler sets this flag so the change can be noticed after
                        // the record is applied.
                        battery.setHasBatteryNetworkChanged(true);
                        break;
                    case 34: // Battery network size
                        battery.setBatteryNetworkSize(Integer.parseInt(currentReceivedVariable.getValue()));
                        LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : paralleling network SIZE -- " + currentReceivedVariable.getValue());
                        battery.setHasBatteryNetworkChanged(true);
                        break;
                    case 35: // Battery network index
                        battery.setBatteryNetworkIndex(Integer.parseInt(currentReceivedVariable.getValue()));
                        LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : paralleling network INDEX -- " + currentReceivedVariable.getValue());
                        battery.setHasBatteryNetworkChanged(true);
                        break;
                    case 36: // Battery network currents
                        if (battery.getBatteryNetworkCurrents().size() != currentReceivedVariable.getArraySize()) {
                            battery.initializeBatteryNetworkCurrents(currentReceivedVariable.getArraySize());
                        }
                        // All currents are updated at once
                        List<Float> batteryNetworkCurrents = new ArrayList<>();
                        for (int j = 0; j < currentReceivedVariable.getValues().size(); j++) {
                            // Currents arrive in tenths; 125 becomes 12.5.
                            batteryNetworkCurrents.add(Integer.parseInt(currentReceivedVariable.getValues().get(j)) / 10.0f);
                        }
                        battery.updateBatteryNetworkCurrents(currentReceivedVariable.getVariationMap(), batteryNetworkCurrents);
                        LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : paralleling network CURRENTS -- " + currentReceivedVariable.getValues().toString() + " -- " + currentReceivedVariable.getVariationMap().toString());
                        battery.setHasBatteryNetworkChanged(true);
                        break;
                    case 37: // Battery network min cell voltages
                        if (battery.getBatteryNetworkMinCellVoltages().size() != currentReceivedVariable.getArraySize()) {
                            battery.initializeBatteryNetworkMinCellVoltages(currentReceivedVariable.getArraySize());
                        }
                        // All Voltages are updated at once
                        List<Integer> batteryNetworkMinCellVoltages = new ArrayList<>();
                        for (int j = 0; j < currentReceivedVariable.getValues().size(); j++) {
                            batteryNetworkMinCellVoltages.add(Integer.parseInt(currentReceivedVariable.getValues().get(j)));
                        }
                        battery.updateBatteryNetworkMinCellVoltages(currentReceivedVariable.getVariationMap(), batteryNetworkMinCellVoltages);
                        LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : paralleling network MIN CELL VOTLAGES -- " + currentReceivedVariable.getValues().toString() + " -- " + currentReceivedVariable.getVariationMap().toString());
                        battery.setHasBatteryNetworkChanged(true);
                        break;
                    case 38: // Battery network open circuit voltages
                        if (battery.getBatteryNetworkOcVoltages().size() != currentReceivedVariable.getArraySize()) {
                            battery.initializeBatteryNetworkOcVoltages(currentReceivedVariable.getArraySize());
                        }
                        // All Voltages are updated at once
                        List<Integer> batteryNetworkOcVoltages = new ArrayList<>();
                        for (int j = 0; j < currentReceivedVariable.getValues().size(); j++) {
                            batteryNetworkOcVoltages.add(Integer.parseInt(currentReceivedVariable.getValues().get(j)));
                        }
                        battery.updateBatteryNetworkOcVoltages(currentReceivedVariable.getVariationMap(), batteryNetworkOcVoltages);
                        LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : paralleling network OC VOLTAGES -- " + currentReceivedVariable.getValues().toString() + " -- " + currentReceivedVariable.getVariationMap().toString());
                        battery.setHasBatteryNetworkChanged(true);
                        break;
                    case 39: // Battery network events
                        // One Boolean list per inner array of the 2D variable, "0" meaning false;
                        // the whole list replaces what the battery held.
                        List<List<Boolean>> batteryNetworkEvents = new ArrayList<>();
                        for (int k = 0; k < currentReceivedVariable.getArraySize(); k++) {
                            List<Boolean> batteryNetworkEvent = new ArrayList<>();
                            for (int j = 0; j < currentReceivedVariable.getValues2D().get(k).size(); j++) {
                                if (currentReceivedVariable.getValues2D().get(k).get(j).equals("0")) {
                                    batteryNetworkEvent.add(false);
                                } else {
                                    batteryNetworkEvent.add(true);
                                }
                            }
                            batteryNetworkEvents.add(batteryNetworkEvent);
                        }
                        battery.setBatteryNetworkEvents(batteryNetworkEvents);
                        LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : paralleling network EVENTS -- " + currentReceivedVariable.getValues2D().toString() + " -- " + currentReceivedVariable.getValues2D().toString());
                        battery.setHasBatteryNetworkChanged(true);
                        break;
                    case 40: // Battery network SOCs
                        if (battery.getBatteryNetworkSocs().size() != currentReceivedVariable.getArraySize()) {
                            battery.initializeBatteryNetworkSocs(currentReceivedVariable.getArraySize());
                        }
                        // All SOCs are updated at once
                        List<Integer> batteryNetworkSocs = new ArrayList<>();
                        for (int j = 0; j < currentReceivedVariable.getValues().size(); j++) {
                            // Each SOC arrives in hundredths and is rounded to a whole percent, as
                            // for the battery's own SOC.
                            batteryNetworkSocs.add(Math.round(Integer.parseInt(currentReceivedVariable.getValues().get(j)) / 100f));
                        }
                        battery.updateBatteryNetworkSocs(currentReceivedVariable.getVariationMap(), batteryNetworkSocs);
                        LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : paralleling network SOCS -- " + currentReceivedVariable.getValues().toString() + " -- " + currentReceivedVariable.getVariationMap().toString());
                        battery.setHasBatteryNetworkChanged(true);
                        break;
                    case 41: // Battery network high MAC address parts
                        if (battery.getBatteryNetworkHMacAddresses().size() != currentReceivedVariable.getArraySize()) {
                            battery.initializeBatteryNetworkHMacAddresses(currentReceivedVariable.getArraySize());
                        }
                        // All addresses are updated at once
                        List<Integer> batteryNetworkHMacAddresses = new ArrayList<>();
                        for (int j = 0; j < currentReceivedVariable.getValues().size(); j++) {
                            batteryNetworkHMacAddresses.add(Integer.parseInt(currentReceivedVariable.getValues().get(j)));
                        }
                        battery.updateBatteryNetworkHMacAddresses(currentReceivedVariable.getVariationMap(), batteryNetworkHMacAddresses);
                        LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : paralleling network H MAC ADDRESS -- " + currentReceivedVariable.getValues().toString() + " -- " + currentReceivedVariable.getVariationMap().toString());
                        battery.setHasBatteryNetworkChanged(true);
                        break;
                    case 42: // Battery network low MAC address parts
                        if (battery.getBatteryNetworkLMacAddresses().size() != currentReceivedVariable.getArraySize()) {
                            battery.initializeBatteryNetworkLMacAddresses(currentReceivedVariable.getArraySize());
                        }
                        // All addresses are updated at once
                        List<Integer> batteryNetworkLMacAddresses = new ArrayList<>();
                        for (int j = 0; j < currentReceivedVariable.getValues().size(); j++) {
                            batteryNetworkLMacAddresses.add(Integer.parseInt(currentReceivedVariable.getValues().get(j)));
                        }
                        battery.updateBatteryNetworkLMacAddresses(currentReceivedVariable.getVariationMap(), batteryNetworkLMacAddresses);
                        LogUtils.logD(LOG_TAG_BMS_DATA_READER, "Treated : paralleling network L MAC ADDRESS -- " + currentReceivedVariable.getValues().toString() + " -- " + currentReceivedVariable.getVariationMap().toString());
                        battery.setHasBatteryNetworkChanged(true);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // An exception ends handling of the remaining variables; those already applied, and
            // the attached record, stay on the battery.
            LogUtils.logD(LOG_TAG_BMS_DATA_READER, "ERROR PARSING RECORD");
            e.printStackTrace();
        }
    }

    /**
     * Reads the next value in the sdCardData. The cursor position is updated.
     */
    private String getNextValue(List<Integer> sdCardData, String dataType) {
        // Returned unchanged, with the cursor not moved, when the type matches none of the tags
        // below.
        String res = "Unknown";
        // Tags are tested in this order with contains, so a type string holding several tags is
        // decoded as the first one matched.
        if (dataType.contains(DATA_TYPE_BOOLEAN)) {
            res = "" + sdCardData.get(cursorIndexPosition);
            cursorIndexPosition++;
        } else if (dataType.contains(DATA_TYPE_FLOAT)) {
            // Four big-endian bytes reinterpreted as IEEE-754 bits; bytes 0x3F 0x80 0x00 0x00 give
            // 1.0.
            int intBound = sdCardData.get(cursorIndexPosition + 3)
                    | (sdCardData.get(cursorIndexPosition + 2) << 8)
                    | (sdCardData.get(cursorIndexPosition + 1) << 16)
                    | (sdCardData.get(cursorIndexPosition) << 24);
            res = "" + Float.intBitsToFloat(intBound);
            cursorIndexPosition += 4;
        } else if (dataType.contains(DATA_TYPE_LONG)) {
            // Four big-endian bytes as a signed 32-bit value, so 0xFF 0xFF 0xFF 0xFF reads as -1.
            int intBound = sdCardData.get(cursorIndexPosition + 3)
                    | (sdCardData.get(cursorIndexPosition + 2) << 8)
                    | (sdCardData.get(cursorIndexPosition + 1) << 16)
                    | (sdCardData.get(cursorIndexPosition) << 24);
            res = "" + intBound;
            cursorIndexPosition += 4;
        } else if (dataType.contains(DATA_TYPE_INT)) {
            // Two big-endian bytes cast to short for a signed result; 0xFF 0xFE gives -2.
            short value = (short) (sdCardData.get(cursorIndexPosition + 1)
                    | (sdCardData.get(cursorIndexPosition) << 8));
            res = "" + value;
            cursorIndexPosition += 2;
        } else if (dataType.contains(DATA_TYPE_SHORT)) {
            // One byte as read, so the value is unsigned, 0 to 255.
            res = "" + sdCardData.get(cursorIndexPosition);
            cursorIndexPosition++;
        }
        return res;
    }

    /**
     * Converts binary date read from the SD card
     */
    private Date getRecordTimestamp(int data) {
        // Clearing first makes fields not set below, such as milliseconds, start from zero rather
        // than from the previous conversion. From the low bit upward the layout is seconds (6
        // bits), minutes (6), hour (5), day (5), month (4, stored one-based) and a year offset
        // (6). For example, a value with month bits 3, day 14, hour 10, minute 30 and second 15
        // sets month index 2, day 14, hour 10, minute 30, second 15.
        cal.clear();
        cal.set(Calendar.SECOND, data & 0x3F);  // 6 bits for seconds
        cal.set(Calendar.MINUTE, (data >> 6) & 0x3F);  // The next 6 bits are for minutes
        cal.set(Calendar.HOUR, (data >> 12) & 0x1F);  // 5 bits for hours
        cal.set(Calendar.DATE, (data >> 17) & 0x1F);  // 5 bits for days
        // Calendar months start at zero, so stored month 3 becomes index 2.
        cal.set(Calendar.MONTH, ((data >> 22) & 0x0F) - 1);  // 4 bits for months
        cal.set(Calendar.YEAR, ((data >> 26) & 0x3F) + 2011);  // 6 bits for years since 2011
        // getTime returns a new Date, so reusing cal does not alter timestamps already given to
        // earlier records.
        return cal.getTime();
    }

    private void loadVariableSpectifications(BmsVariable bmsVariable) {
        // Two linear scans of the specification, one for the name and one for the type.
        bmsVariable.setName(getNameFromVariableId(bmsVariable.getId()));
        bmsVariable.setType(getTypeFromVariableId(bmsVariable.getId()));
    }

    private String getNameFromVariableId(int varId) {
        // First entry with a matching id wins if the map holds duplicates.
        for (int i = 0; i < readerVariableSpecificationList.size(); i++) {
            if (readerVariableSpecificationList.get(i).getId() == varId) {
                return readerVariableSpecificationList.get(i).getName();
            }
        }
        // Fallback for ids not in the map.
        return "No variable found";
    }

    private String getTypeFromVariableId(int varId) {
        for (int i = 0; i < readerVariableSpecificationList.size(); i++) {
            if (readerVariableSpecificationList.get(i).getId() == varId) {
                return readerVariableSpecificationList.get(i).getType();
            }
        }
        // This fallback contains no type tag, so such a variable is decoded as a scalar that reads
        // no bytes.
        return "No variable found";
    }

    public static List<Integer> getUnsignedBytes(String value) throws UnsupportedEncodingException {
        // ISO-8859-1 maps chars 0 to 255 one-to-one to bytes, which lets the String carry binary
        // data unchanged.
        byte[] byteValue = value.getBytes("ISO_8859_1");
        List<Integer> res = new ArrayList<>();
        for (int i = 0; i < byteValue.length; i++) {
            if (byteValue[i] < 0) {
                // Java bytes are signed; adding 256 restores the unsigned value, so -1 becomes
                // 255.
                res.add(byteValue[i] + 256);
            } else {
                res.add((int) byteValue[i]);
            }
        }
        return res;
    }

    public static int divideRoundUp(int a, int b) {
        // Ceiling division for non-negative a and positive b: 10 and 8 give 2, 16 and 8 give 2, 0
        // gives 0.
        return (a + b - 1) / b;
    }

    /**
     * Load the variable map with the associated JSON file
     */
    private void loadVariableMap() {
        // Re-created on every load. If parsing fails part-way, entries added before the failure
        // stay in the list.
        readerVariableSpecificationList = new ArrayList<>();
        try {
            InputStream is = context.getAssets().open(BMS_SPECIFICATION_MAP_JSON);
            // The buffer is sized from available() and filled with a single read call.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            // The asset is decoded as UTF-8, unlike the BMS data, which uses ISO-8859-1.
            String loadedJsonFile = new String(buffer, "UTF-8");
            JSONArray rootArray = new JSONArray(loadedJsonFile);
            for (int i = 0; i < rootArray.length(); i++) {
                // Array include every object defined
                JSONObject variableJson = rootArray.getJSONObject(i);
                // Object children : includes the name, type and realId
                BmsVariable newVar = new BmsVariable();
                // A missing key throws JSONException, ending the load at this entry.
                newVar.setId(variableJson.getInt("realId"));
                newVar.setName(variableJson.getString("name"));
                newVar.setType(variableJson.getString("type"));
                // Add the newly defined variable to the specification list
                readerVariableSpecificationList.add(newVar);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts data communicated by the BMS when asking for configuration into workable variable
     */
    public ArrayList<ConfigurationValue> convertBmsRawConfiguration(List<ConfigurationVariable> configurationSpecification, String rawConfiguration) {
        // Expects chunks "id#type#value" joined by '*'. Chunks repeating an id have their values
        // concatenated in order, so "5#2#ab*5#2#cd*7#1#x" yields id 5 with "abcd" and id 7 with
        // "x". Type and name come from the first chunk of each id.
        ArrayList<ConfigurationValue> configurationValueList = new ArrayList<>();
        try {
            // split drops trailing empty strings, so a chunk "5#2#" splits to two parts and gets
            // an empty value.
            String[] confString = rawConfiguration.split("\\*");
            for (int i = 0; i < confString.length; i++) {
                String[] confTerm = confString[i].split("#");
                // An empty or non-numeric id or type throws; the catch then clears the whole list,
                // so the result holds either every term or none.
                int termId = Integer.parseInt(confTerm[0]);
                int termType = Integer.parseInt(confTerm[1]);
                String termValue = "";
                if (confTerm.length > 2) {
                    termValue = confTerm[2];
                }
                boolean hasAleadyBeenUpdated = false;
                // Linear search through the values built so far, so the cost grows with the square
                // of the number of distinct ids.
                for (ConfigurationValue value : configurationValueList) {
                    // Case already read, update value
                    if (value.getConfigurationVariable().getConfId() == termId) {
                        value.setValue(value.getValue() + termValue);
                        hasAleadyBeenUpdated = true;
                        break;
                    }
                }
                // Otherwise add a new configuration variable
                if (!hasAleadyBeenUpdated) {
                    ConfigurationValue newConf = new ConfigurationValue();
                    ConfigurationVariable newConfVar = new ConfigurationVariable();
                    newConfVar.setConfId(termId);
                    newConfVar.setName(getVariableNameFromConfigurationMap(configurationSpecification, termId));
                    newConfVar.setType(termType);
                    newConf.setValue(termValue);
                    newConf.setConfigurationVariable(newConfVar);
                    configurationValueList.add(newConf);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // All-or-nothing: one bad chunk empties the list, and that empty list is returned.
            configurationValueList.clear();
        }
        return configurationValueList;
    }

    /**
     * Retrieve the name in the configuration specification list
     *
     * @param configurationSpecification List of configuration variable specification
     * @param configId                   Wanted variableId
     * @return Wanted name
     */
    private String getVariableNameFromConfigurationMap(List<ConfigurationVariable> configurationSpecification, int configId) {
        // Linear scan; the first match wins, and "Unknown" is returned when no specification entry
        // has this id.
        for (int i = 0; i < configurationSpecification.size(); i++) {
            if (configurationSpecification.get(i).getConfId() == configId) {
                return configurationSpecification.get(i).getName();
            }
        }
        return "Unknown";
    }
}
