/*
 * Holds the last known state of one battery and its management system: pack readings, per-cell
 * voltages and balancing flags, temperature sensors, relay and fan flags decoded from the event
 * list, chemistry, and per-member readings for a battery network. Callers first size the lists
 * with initializeCells, initializeTemperatures, initializeEvents and the initializeBatteryNetwork*
 * methods. They then pass index/value pairs to the update* methods, which write by position and so
 * need the list already sized. Derived values are computed on request from this shared state: pack
 * voltage from the cells, power from current and voltage, and network current, open-circuit
 * voltage, SoC and maximum current from the network mode. Getters return the live lists, so
 * changes made through them change this object.
 */
package co.lanterel.android.ionbmsmanager;

import android.location.Location;

import co.lanterel.android.ionbmsmanager.data.model.BmsRecord;
import co.lanterel.android.ionbmsmanager.data.model.Cell;
import co.lanterel.android.ionbmsmanager.data.model.TemperatureSensor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Battery {

    /**
     * updateChemistry maps ids 0 to 8 onto these nine names in the order they are declared here;
     * it stores any other id as "Unknown".
     */
    public static final String CHEMISTRY_LIFEPO4 = "LiFePO4";
    public static final String CHEMISTRY_NMC = "NMC";
    public static final String CHEMISTRY_NMC_MH1 = "NMC-LGM-H1";
    public static final String CHEMISTRY_CUSTOM = "Custom";
    public static final String CHEMISTRY_NCR = "NCR";
    public static final String CHEMISTRY_LTO = "LTO";
    public static final String CHEMISTRY_NMC_LG_M29 = "NMC-LG-M29";
    public static final String CHEMISTRY_LMO = "LMO";
    public static final String CHEMISTRY_NMC_SAMSUNG_30Q = "NMC_SAMSUNG_30Q";

    /**
     * Chooses how the network aggregate getters combine per-member values: the three parallel
     * modes sum or average, DYNAMIC_SERIALIZATION sums, averages or takes the minimum, and
     * NO_BATTERY_NETWORK makes current, OC voltage and SoC return 0 (when their list is non-empty)
     * and max current return 0.
     */
    public enum BatteryNetworkMode {
        NO_BATTERY_NETWORK, CO_DEP_DUAL_PARA, FLEXIBLE_DUAL_PARA, EXTENDED_PARA, DYNAMIC_SERIALIZATION
    }

    private Location location;
    private String accessPointName = "";
    private long timestamp;
    private String macAddress = "";
    private String gitBranchName;
    private String chemistryName;
    private int chemistryId;
    private float eqCycle;
    private float current;
    private float power;
    private float capacity;
    /**
     * getBatteryNetworkMaxCurrent doubles this in the three parallel modes and returns it
     * unchanged in DYNAMIC_SERIALIZATION.
     */
    private int maxCurrent;
    private int maxVoltage;
    private float soc;
    private float soh;
    private float sop;
    /**
     * updateMeanVoltage reads this many cells by list position, so it must not exceed
     * cells.size(); setCellNumber changes it without resizing the list.
     */
    private int cellNumber;
    /**
     * Sum of cell voltages divided by the parallel count, from updateMeanVoltage or
     * setTotalVoltage; getTotalVoltage returns it only while bmsTotalVoltage is 0.
     */
    private int totalVoltage;
    /**
     * When nonzero this value overrides totalVoltage in getTotalVoltage, and so also in the power
     * computed by setCurrent.
     */
    private long bmsTotalVoltage;
    private boolean isDischargeRelayActive;
    private boolean isChargeRelayActive;
    private boolean isPrechargeRelayActive;
    private boolean isFanActive;
    private int d1c;
    private int temperatureNumber;
    private int slaveNumber;
    /**
     * The series count sets the cell numbering in updateCellMap; the parallel count divides the
     * summed voltage in updateMeanVoltage and decides whether updateCellMap adds a group prefix.
     */
    private int nbCellInSerie;
    private int nbCellInParallel;
    private long traveledDistance;
    private String batterySerialNumber;
    private String bmsSerialNumber;
    /**
     * Read by the network aggregate getters and getBatteryNetworkMaxCurrent; resetBat and both
     * constructors set it to NO_BATTERY_NETWORK.
     */
    private BatteryNetworkMode batteryNetworkMode;
    private int batteryNetworkSize;
    private int batteryNetworkIndex;
    private boolean isConnected;
    private int bmsBuildNumber;
    private boolean isBluetoothAvailable;
    private boolean isBluetoothScanning;
    private boolean hasBatteryNetworkChanged;

    /**
     * Each Cell carries its own index, and getCellByIndex matches on that index rather than on
     * list position.
     */
    private List<Cell> cells;
    private List<TemperatureSensor> temperatureSensors;
    /**
     * Kept parallel to temperatureSensors: 0 marks an external sensor and 1 an internal one, as
     * written by initializeTemperatures and organizeTemperatures.
     */
    private List<Integer> temperatureSensorsType;
    /**
     * initializeErrors fills this with 23 zero entries.
     */
    private List<Integer> errors;
    /**
     * initializeEvents fills this with 40 zero entries; updatePowerOutputsEvents reads the first
     * four as relay and fan flags.
     */
    private List<Integer> events;

    private List<Boolean> localBatteryNetworkEvents;
    /**
     * The per-member network lists are indexed by member position. Each initialize* method fills
     * its list with zeros for the network size, and the matching update* method overwrites entries
     * in place.
     */
    private List<Float> batteryNetworkCurrents;
    private List<List<Boolean>> batteryNetworkEvents;
    private List<Integer> batteryNetworkMinCellVoltages;
    private List<Integer> batteryNetworkOcVoltages;
    private List<Integer> batteryNetworkSocs;
    /**
     * High and low words of each member's MAC address, paired by position;
     * getBatteryNetworkMacAddresses joins them into text.
     */
    private List<Integer> batteryNetworkHMacAddresses;
    private List<Integer> batteryNetworkLMacAddresses;

    private BmsRecord record;

    /**
     * Leaves every list empty, with no cells or sensors, and sets chemistryName to "Unknown" and
     * chemistryId to 0, so getActiveTemperature would throw until sensors are added.
     */
    public Battery(){
        accessPointName = "";
        macAddress = "";
        bmsBuildNumber = 0;
        gitBranchName = "";
        timestamp = 0;
        chemistryName = "Unknown";
        chemistryId = 0;
        eqCycle = 0;
        current = 0;
        power = 0;
        capacity = 0;
        maxCurrent = 0;
        maxVoltage = 0;
        soc = 0;
        soh = 0;
        sop = 0;
        cellNumber = 0;
        totalVoltage = 0;
        bmsTotalVoltage = 0;
        isDischargeRelayActive = false;
        isChargeRelayActive = false;
        isPrechargeRelayActive = false;
        isFanActive = false;
        d1c = 0;
        temperatureNumber = 0;
        slaveNumber = 0;
        nbCellInSerie = 0;
        nbCellInParallel = 0;
        traveledDistance = 0;
        batterySerialNumber = "";
        bmsSerialNumber = "";
        batteryNetworkMode = BatteryNetworkMode.NO_BATTERY_NETWORK;
        batteryNetworkSize = 0;
        batteryNetworkIndex = 0;
        isConnected = false;
        isBluetoothAvailable = false;
        isBluetoothScanning = false;
        hasBatteryNetworkChanged = false;
        cells = new ArrayList<>();
        temperatureSensors = new ArrayList<>();
        temperatureSensorsType = new ArrayList<>();
        errors = new ArrayList<>();
        events = new ArrayList<>();
        localBatteryNetworkEvents = new ArrayList<>();
        batteryNetworkCurrents = new ArrayList<>();
        batteryNetworkMinCellVoltages = new ArrayList<>();
        batteryNetworkOcVoltages = new ArrayList<>();
        batteryNetworkSocs = new ArrayList<>();
        batteryNetworkEvents = new ArrayList<>();
        batteryNetworkHMacAddresses = new ArrayList<>();
        batteryNetworkLMacAddresses = new ArrayList<>();
    }

    /**
     * Builds a battery with cellNumber labelled cells and a single temperature sensor. maxCurrent
     * (150) and d1c (1) get nonzero defaults only in this constructor.
     */
    public Battery(int cellNumber){
        this.cellNumber = 0;
        accessPointName = "";
        macAddress = "";
        bmsBuildNumber = 0;
        gitBranchName = "";
        timestamp = 0;
        chemistryName = "Unknown";
        chemistryId = 0;
        eqCycle = 0;
        current = 0;
        power = 0;
        capacity = 0;
        maxCurrent = 0;
        maxVoltage = 0;
        soc = 0;
        soh = 0;
        sop = 0;
        totalVoltage = 0;
        bmsTotalVoltage = 0;
        isDischargeRelayActive = false;
        isChargeRelayActive = false;
        isPrechargeRelayActive = false;
        isFanActive = false;
        d1c = 0;
        temperatureNumber = 0;
        slaveNumber = 0;
        nbCellInSerie = 0;
        nbCellInParallel = 0;
        traveledDistance = 0;
        batterySerialNumber = "";
        bmsSerialNumber = "";
        batteryNetworkMode = BatteryNetworkMode.NO_BATTERY_NETWORK;
        batteryNetworkSize = 0;
        batteryNetworkIndex = 0;
        localBatteryNetworkEvents = new ArrayList<>();
        batteryNetworkCurrents = new ArrayList<>();
        batteryNetworkMinCellVoltages = new ArrayList<>();
        batteryNetworkOcVoltages = new ArrayList<>();
        batteryNetworkSocs = new ArrayList<>();
        batteryNetworkEvents = new ArrayList<>();
        batteryNetworkHMacAddresses = new ArrayList<>();
        batteryNetworkLMacAddresses = new ArrayList<>();
        isConnected = false;
        isBluetoothAvailable = false;
        isBluetoothScanning = false;
        hasBatteryNetworkChanged = false;
        this.cellNumber = cellNumber;
        cells = new ArrayList<>();
        // Only this constructor sets these defaults; the no-argument constructor and resetBat
        // leave both at 0.
        this.maxCurrent = 150;
        this.d1c = 1;
        for (int i = 0; i < this.cellNumber; i++) cells.add(new Cell());
        temperatureNumber = 1;
        temperatureSensors = new ArrayList<>();
        for (int i = 0; i < this.temperatureNumber; i++) temperatureSensors.add(new TemperatureSensor());
        temperatureSensorsType = new ArrayList<>();
        errors = new ArrayList<>();
        events = new ArrayList<>();
        // Both calls clear and rebuild their lists, so the final cells and sensors are the
        // labelled ones they create, each cell with voltage -1 and sensor 0 active.
        initializeCells(cellNumber);
        initializeTemperatures(temperatureNumber);
    }

    /**
     * Replaces every cell with a fresh one whose index equals its list position and whose title
     * counts from 1. For example, cellNumber 3 gives "Cell 1" to "Cell 3" with indexes 0 to 2.
     * Cells no longer carry any earlier voltage or balancing state.
     */
    public void initializeCells(int cellNumber){
        this.cellNumber = cellNumber;
        cells.clear();
        for (int i = 0; i < this.cellNumber; i++){
            cells.add(new Cell());
            cells.get(i).setTitle("Cell " + (i+1));
            // -1 marks a cell that has not yet been given a reading by updateVoltages.
            cells.get(i).setVoltage(-1);
            cells.get(i).setIndex(i);
        }
    }

    /**
     * Returns the battery to an empty state. It clears the cell, sensor, error, event and
     * per-member network lists, so the network aggregate getters return -1 until those lists are
     * sized again.
     */
    public void resetBat(){
        location = null;
        accessPointName = "" ;
        timestamp = 0;
        macAddress = "";
        bmsBuildNumber = 0;
        gitBranchName = "";
        chemistryName = "" ;
        // The no-argument constructor uses 0 with "Unknown"; this reset uses -1 with an empty
        // name.
        chemistryId = -1;
        cellNumber = 0;
        temperatureNumber = 0;
        cells.clear();
        temperatureSensors.clear();
        temperatureSensorsType.clear();
        errors.clear();
        events.clear();
        eqCycle = 0;
        current = 0;
        power = 0;
        capacity = 0;
        maxCurrent = 0;
        maxVoltage = 0;
        soc = 0;
        soh = 0;
        sop = 0;
        cellNumber = 0;
        totalVoltage = 0;
        bmsTotalVoltage = 0;
        isDischargeRelayActive = false;
        isChargeRelayActive = false;
        isPrechargeRelayActive = false;
        isFanActive = false;
        batteryNetworkCurrents.clear();
        batteryNetworkEvents.clear();
        batteryNetworkHMacAddresses.clear();
        batteryNetworkLMacAddresses.clear();
        batteryNetworkMinCellVoltages.clear();
        batteryNetworkOcVoltages.clear();
        batteryNetworkSocs.clear();
        batteryNetworkIndex = 0;
        batteryNetworkMode = BatteryNetworkMode.NO_BATTERY_NETWORK;
        batteryNetworkSize = 0;
        batterySerialNumber = "";
        hasBatteryNetworkChanged = false;
    }

    public void initializeErrors(){
        errors.clear();
        // Holds 23 zero slots, so any error index below 23 can be written through the live list
        // from getErrors.
        for (int i = 0; i < 23; i++) errors.add(0);
    }

    public void initializeEvents(){
        events.clear();
        // With 40 entries the size check in updatePowerOutputsEvents passes, so the relay and fan
        // flags can be decoded.
        for (int i = 0; i < 40; i++) events.add(0);
    }

    /**
     * Rebuilds sensors and their type list together so the two lists keep the same length. Every
     * third sensor (i % 3 == 2) is marked internal, type 1, and the rest are external, type 0.
     * With 6 sensors, positions 2 and 5 become "BMS Internal 0" and "BMS Internal 1"; the others
     * become "Sensor 1", "Sensor 2", "Sensor 4" and "Sensor 5".
     */
    public void initializeTemperatures(int temperatureNumber){
        this.temperatureNumber = temperatureNumber;
        temperatureSensors.clear();
        temperatureSensorsType.clear();
        for (int i = 0; i < this.temperatureNumber; i++){
            temperatureSensorsType.add(0);
            temperatureSensors.add(new TemperatureSensor());
            temperatureSensors.get(i).setTitle("Sensor " + (i + 1));
            temperatureSensors.get(i).setType(0);
            if (i % 3 == 2){
                temperatureSensors.get(i).setTitle("BMS Internal " + i / 3);
                temperatureSensors.get(i).setType(1);
            }
            // Only the first sensor starts active; getActiveTemperature falls back to position 0
            // anyway when none is active.
            if (i == 0) temperatureSensors.get(i).setActive(true);
        }
    }

    /**
     * Applies reported sensor types in list order and renames the sensors into groups, where each
     * internal sensor closes a group. For types [0,0,1,0,0,1] at indexes 0 to 5 the titles are
     * "(1) BMS External 1", "(1) BMS External 2", "(1) BMS Internal", "(2) BMS External 1", "(2)
     * BMS External 2", "(2) BMS Internal". Each index must already exist in both sensor lists.
     */
    public void organizeTemperatures(List<Integer> indexes, List<Integer> types){
        // slaveNumber becomes the count of internal sensors (type 1), 2 in the example above; it
        // is left unchanged when the two lists differ in length.
        if (indexes.size() == types.size()) slaveNumber = Collections.frequency(types, 1);
        int internalCount = 0;
        int externalCount = 0;
        for (int i = 0; i < indexes.size(); i++){
            int index = indexes.get(i);
            temperatureSensorsType.set(index, types.get(i));
            // Type values other than 0 and 1 are stored but change neither the title nor the
            // counters.
            if (temperatureSensorsType.get(index) == 0) {
                // External sensors take the group number internalCount+1, the internal sensor that
                // will close their group.
                temperatureSensors.get(index).setTitle("(" + (internalCount+1) + ") BMS External " + (++externalCount));
                temperatureSensors.get(index).setType(0);
            } else if (temperatureSensorsType.get(index) == 1) {
                temperatureSensors.get(index).setTitle("(" + (++internalCount) + ") BMS Internal");
                temperatureSensors.get(index).setType(1);
                // Restarts the external numbering so that each group counts its external sensors
                // from 1.
                externalCount = 0;
            }
        }
    }

    /**
     * Events 0 to 3 hold precharge relay, discharge relay, charge relay and fan, and only a value
     * of 1 counts as active. Unless the list has more than four entries, all four flags keep their
     * previous values.
     */
    public void updatePowerOutputsEvents(){
        if (events.size() > 4){
            isPrechargeRelayActive = events.get(0) == 1;
            isDischargeRelayActive = events.get(1) == 1;
            isChargeRelayActive = events.get(2) == 1;
            isFanActive = events.get(3) == 1;
        }
    }

    /**
     * An index with no matching cell updates a detached Cell from getCellByIndex, so the change
     * has no effect on this battery.
     */
    public void updateBalancingCell(int index, boolean balancing){
        Cell cell = getCellByIndex(index);
        cell.setBalancing(balancing);
    }

    /**
     * Parses decimal voltage strings into the cells whose indexes start at start. For example,
     * start 4 with three strings sets cells 4, 5 and 6. A string that is not an integer makes
     * parseInt throw NumberFormatException, and cells already written keep their new values.
     */
    public void updateVoltages(String[] volt_list, int start){
        int minVoltage = 9999;
        for (int i = start; i < volt_list.length + start; i++){
            Cell cell = getCellByIndex(i);
            cell.setVoltage(Integer.parseInt(volt_list[i-start]));
            if (minVoltage > cell.getVoltage()) minVoltage = cell.getVoltage();
        }
    }

    /**
     * indexes and voltages are paired by position, and voltages must be at least as long as
     * indexes. Unknown indexes fall on detached cells and are dropped.
     */
    public void updateVoltages(List<Integer> indexes, List<Integer> voltages) {
        for (int i = 0; i < indexes.size(); i++){
            Cell cell = getCellByIndex(indexes.get(i));
            cell.setVoltage(voltages.get(i));
        }
    }

    /**
     * Indexes here are list positions in temperatureSensors, not a stored index field, so each one
     * must be in range.
     */
    public void updateTemperatures(List<Integer> indexes, List<Float> temperatures) {
        for (int i = 0; i < indexes.size(); i++){
            TemperatureSensor sensor = temperatureSensors.get(indexes.get(i));
            // Raw readings are in tenths: a reading of 235 is stored as 23.5.
            sensor.setTemperature(temperatures.get(i)/10);
        }
    }

    /**
     * Searches linearly by each cell's stored index. When nothing matches it returns a new Cell
     * that is not in the list, never null, so callers do not need a null check but their writes
     * are lost.
     */
    public Cell getCellByIndex(int index){
        for (int i = 0; i < cells.size(); i++){
            if (cells.get(i).getIndex() == index){
                return cells.get(i);
            }
        }
        return new Cell();
    }

    /**
     * Sums the first cellNumber cells by list position, then divides by the parallel count with
     * integer division. For example, 4 cells at 3300 with nbCellInParallel 2 give 13200 / 2 =
     * 6600. Cells still at the initial -1 reduce the sum.
     */
    public void updateMeanVoltage(){
        totalVoltage = 0;
        for (int i = 0; i < cellNumber; i++){
            Cell cell = cells.get(i);
            totalVoltage += cell.getVoltage();
        }
        // When the parallel count is 0 the plain sum is kept rather than dividing by zero.
        if (nbCellInParallel != 0) totalVoltage /= nbCellInParallel;
    }

    /**
     * Sets the id and its display name together; setChemistryId alone leaves chemistryName as it
     * was.
     */
    public void updateChemistry(int chemistryId) {
        this.chemistryId = chemistryId;
        switch (chemistryId){
            case 0:
                chemistryName = CHEMISTRY_LIFEPO4;
                break;
            case 1:
                chemistryName = CHEMISTRY_NMC;
                break;
            case 2:
                chemistryName = CHEMISTRY_NMC_MH1;
                break;
            case 3:
                chemistryName = CHEMISTRY_CUSTOM;
                break;
            case 4:
                chemistryName = CHEMISTRY_NCR;
                break;
            case 5:
                chemistryName = CHEMISTRY_LTO;
                break;
            case 6:
                chemistryName = CHEMISTRY_NMC_LG_M29;
                break;
            case 7:
                chemistryName = CHEMISTRY_LMO;
                break;
            case 8:
                chemistryName = CHEMISTRY_NMC_SAMSUNG_30Q;
                break;
            default:
                chemistryName = "Unknown";
        }
    }

    public int getBuildNumber() {
        return bmsBuildNumber;
    }

    public List<Integer> getEvents() {
        return events;
    }

    /**
     * Replaces the list reference; the caller's list becomes the live event list.
     */
    public void setEvents(ArrayList<Integer> events) {
        this.events = events;
    }

    public BmsRecord getRecord() {
        return record;
    }

    public void setRecord(BmsRecord record) {
        this.record = record;
    }

    /**
     * True if any cell is balancing; an empty cell list gives false.
     */
    public boolean isBalancing() {
        for (Cell cell : cells) {
            if (cell.isBalancing()) return true;
        }
        return false;
    }

    /**
     * Returns the first active sensor, or the one at position 0 if none is active. An empty sensor
     * list makes the final get throw IndexOutOfBoundsException.
     */
    public TemperatureSensor getActiveTemperature(){
        int activeIndex = 0;
        for (int i = 0; i < temperatureSensors.size(); i++){
            if (temperatureSensors.get(i).isActive()) {
                activeIndex = i;
                break;
            }
        }
        return temperatureSensors.get(activeIndex);
    }

    public BatteryNetworkMode getBatteryNetworkMode() {
        return batteryNetworkMode;
    }

    public void setBatteryNetworkMode(BatteryNetworkMode batteryNetworkMode) {
        this.batteryNetworkMode = batteryNetworkMode;
    }

    public int getBatteryNetworkSize() {
        return batteryNetworkSize;
    }

    public void setBatteryNetworkSize(int batteryNetworkSize) {
        this.batteryNetworkSize = batteryNetworkSize;
    }

    public int getBatteryNetworkIndex() {
        return batteryNetworkIndex;
    }

    public void setBatteryNetworkIndex(int batteryNetworkIndex) {
        this.batteryNetworkIndex = batteryNetworkIndex;
    }

    /**
     * The live list, so callers that change it change the value getBatteryNetworkCurrent reads.
     */
    public List<Float> getBatteryNetworkCurrents() {
        return batteryNetworkCurrents;
    }

    /**
     * Parallel modes add the member currents together; DYNAMIC_SERIALIZATION averages them. For
     * example, currents 10 and 12 give 22 in parallel and 11 in serialization. An empty list
     * returns -1, and NO_BATTERY_NETWORK with a non-empty list returns 0.
     */
    public float getBatteryNetworkCurrent() {
        if (batteryNetworkCurrents.size() > 0){
            float batteryNetworkCurrent = 0;
            switch (batteryNetworkMode){
                case CO_DEP_DUAL_PARA:
                case FLEXIBLE_DUAL_PARA:
                case EXTENDED_PARA:
                    for (int i = 0; i < batteryNetworkCurrents.size(); i++){
                        batteryNetworkCurrent += batteryNetworkCurrents.get(i);
                    }
                    break;
                case DYNAMIC_SERIALIZATION:
                    for (int i = 0; i < batteryNetworkCurrents.size(); i++){
                        batteryNetworkCurrent += batteryNetworkCurrents.get(i);
                    }

                    batteryNetworkCurrent = batteryNetworkCurrent / batteryNetworkCurrents.size();
                    break;
                case NO_BATTERY_NETWORK:
                    break;
            }
            return batteryNetworkCurrent;
        }

        return -1;
    }

    /**
     * Must be called before updateBatteryNetworkCurrents, which uses set and so throws on
     * positions the list does not yet hold.
     */
    public void initializeBatteryNetworkCurrents(int batteryNetworkSize){
        batteryNetworkCurrents.clear();
        for (int i = 0; i < batteryNetworkSize; i++) batteryNetworkCurrents.add(0f);
    }

    /**
     * Overwrites entries in place; each index must be below the size given to
     * initializeBatteryNetworkCurrents.
     */
    public void updateBatteryNetworkCurrents(List<Integer> indexes, List<Float> currents) {
        for (int i = 0; i < indexes.size(); i++){
            batteryNetworkCurrents.set(indexes.get(i), currents.get(i));
        }
    }

    public void setBatteryNetworkCurrents(List<Float> batteryNetworkCurrents) {
        this.batteryNetworkCurrents = batteryNetworkCurrents;
    }

    public List<Integer> getBatteryNetworkMinCellVoltages() {
        return batteryNetworkMinCellVoltages;
    }

    /**
     * Sizes the list so that updateBatteryNetworkMinCellVoltages can set entries by member
     * position.
     */
    public void initializeBatteryNetworkMinCellVoltages(int batteryNetworkSize){
        batteryNetworkMinCellVoltages.clear();
        for (int i = 0; i < batteryNetworkSize; i++) batteryNetworkMinCellVoltages.add(0);
    }

    /**
     * Each index must fall inside the list sized by initializeBatteryNetworkMinCellVoltages, or
     * set throws.
     */
    public void updateBatteryNetworkMinCellVoltages(List<Integer> indexes, List<Integer> voltages) {
        for (int i = 0; i < indexes.size(); i++){
            batteryNetworkMinCellVoltages.set(indexes.get(i), voltages.get(i));
        }
    }

    public void setBatteryNetworkMinCellVoltages(List<Integer> batteryNetworkMinCellVoltages) {
        this.batteryNetworkMinCellVoltages = batteryNetworkMinCellVoltages;
    }

    public List<Integer> getBatteryNetworkOcVoltages() {
        return batteryNetworkOcVoltages;
    }

    /**
     * The reverse of the current rule: parallel modes average the member voltages with integer
     * division, and DYNAMIC_SERIALIZATION sums them. For example, 48000 and 48100 give 48050 in
     * parallel and 96100 in serialization. An empty list returns -1.
     */
    public int getBatteryNetworkOcVoltage() {
        if (batteryNetworkOcVoltages.size() > 0){
            int batteryNetworkOcVoltage = 0;
            switch (batteryNetworkMode){
                case CO_DEP_DUAL_PARA:
                case FLEXIBLE_DUAL_PARA:
                case EXTENDED_PARA:
                    for (int i = 0; i < batteryNetworkOcVoltages.size(); i++){
                        batteryNetworkOcVoltage += batteryNetworkOcVoltages.get(i);
                    }
                    batteryNetworkOcVoltage = batteryNetworkOcVoltage / batteryNetworkOcVoltages.size();
                    break;
                case DYNAMIC_SERIALIZATION:
                    for (int i = 0; i < batteryNetworkOcVoltages.size(); i++){
                        batteryNetworkOcVoltage += batteryNetworkOcVoltages.get(i);
                    }
                    break;
                case NO_BATTERY_NETWORK:
                    break;
            }
            return batteryNetworkOcVoltage;
        }

        return -1;
    }

    /**
     * Sizes the list so that updateBatteryNetworkOcVoltages can set entries by member position.
     */
    public void initializeBatteryNetworkOcVoltages(int batteryNetworkSize){
        batteryNetworkOcVoltages.clear();
        for (int i = 0; i < batteryNetworkSize; i++) batteryNetworkOcVoltages.add(0);
    }

    public void updateBatteryNetworkOcVoltages(List<Integer> indexes, List<Integer> voltages) {
        for (int i = 0; i < indexes.size(); i++){
            batteryNetworkOcVoltages.set(indexes.get(i), voltages.get(i));
        }
    }

    public void setBatteryNetworkOcVoltages(List<Integer> batteryNetworkOcVoltages) {
        this.batteryNetworkOcVoltages = batteryNetworkOcVoltages;
    }

    public List<Integer> getBatteryNetworkSocs() {
        return batteryNetworkSocs;
    }

    /**
     * Parallel modes take the integer average of member SoCs, while DYNAMIC_SERIALIZATION takes
     * the lowest one. For example, 80 and 65 give 72 in parallel (145 / 2) and 65 in
     * serialization. An empty list returns -1.
     */
    public int getBatteryNetworkSoc() {
        if (batteryNetworkSocs.size() > 0){
            int batteryNetworkSoc = 0;
            switch (batteryNetworkMode){
                case CO_DEP_DUAL_PARA:
                case FLEXIBLE_DUAL_PARA:
                case EXTENDED_PARA:
                    for (int i = 0; i < batteryNetworkSocs.size(); i++){
                        batteryNetworkSoc += batteryNetworkSocs.get(i);
                    }
                    batteryNetworkSoc = batteryNetworkSoc / batteryNetworkSocs.size();
                    break;
                case DYNAMIC_SERIALIZATION:
                    batteryNetworkSoc = Collections.min(batteryNetworkSocs);
                    break;
                case NO_BATTERY_NETWORK:
                    break;
            }
            return batteryNetworkSoc;
        }

        return -1;
    }

    /**
     * Sizes the list so that updateBatteryNetworkSocs can set entries by member position.
     */
    public void initializeBatteryNetworkSocs(int batteryNetworkSize){
        batteryNetworkSocs.clear();
        for (int i = 0; i < batteryNetworkSize; i++) batteryNetworkSocs.add(0);
    }

    public void updateBatteryNetworkSocs(List<Integer> indexes, List<Integer> socs) {
        for (int i = 0; i < indexes.size(); i++){
            batteryNetworkSocs.set(indexes.get(i), socs.get(i));
        }
    }

    public void setBatteryNetworkSocs(List<Integer> batteryNetworkSocs) {
        this.batteryNetworkSocs = batteryNetworkSocs;
    }

    public List<Integer> getBatteryNetworkHMacAddresses() {
        return batteryNetworkHMacAddresses;
    }

    /**
     * This list and the low-word list are filled the same way; getBatteryNetworkMacAddresses
     * returns nothing unless both have the same size.
     */
    public void initializeBatteryNetworkHMacAddresses(int batteryNetworkSize){
        batteryNetworkHMacAddresses.clear();
        for (int i = 0; i < batteryNetworkSize; i++) batteryNetworkHMacAddresses.add(0);
    }

    public void updateBatteryNetworkHMacAddresses(List<Integer> indexes, List<Integer> addresses) {
        for (int i = 0; i < indexes.size(); i++){
            batteryNetworkHMacAddresses.set(indexes.get(i), addresses.get(i));
        }
    }

    public void setBatteryNetworkHMacAddresses(List<Integer> batteryNetworkHMacAddresses) {
        this.batteryNetworkHMacAddresses = batteryNetworkHMacAddresses;
    }

    public List<Integer> getBatteryNetworkLMacAddresses() {
        return batteryNetworkLMacAddresses;
    }

    public void initializeBatteryNetworkLMacAddresses(int batteryNetworkSize){
        batteryNetworkLMacAddresses.clear();
        for (int i = 0; i < batteryNetworkSize; i++) batteryNetworkLMacAddresses.add(0);
    }

    public void updateBatteryNetworkLMacAddresses(List<Integer> indexes, List<Integer> addresses) {
        for (int i = 0; i < indexes.size(); i++){
            batteryNetworkLMacAddresses.set(indexes.get(i), addresses.get(i));
        }
    }

    /**
     * Builds one colon-separated address per member from the high and low words. For example, high
     * 0x0A1B2C3D and low 0x4E5F0000 give "0A1B2C3D4E5F", then "0A:1B:2C:3D:4E:5F". The result is a
     * new list; when the two word lists differ in size it is empty.
     */
    public List<String> getBatteryNetworkMacAddresses(){
        List<String> batteryNetworkMacAddresses = new ArrayList<>();
        if (batteryNetworkHMacAddresses.size() == batteryNetworkLMacAddresses.size()){
            for (int i = 0; i < batteryNetworkHMacAddresses.size(); i++){
                // 8 hex digits of the high word plus the first 4 of the low word, split into colon-separated pairs
                String macHex = String.format("%08X", batteryNetworkHMacAddresses.get(i)) + String.format("%08X", batteryNetworkLMacAddresses.get(i)).substring(0, 4);
                // Each insert point moves by 3 because every earlier colon shifts the later pairs
                // one place to the right.
                String mac = new StringBuilder(macHex.toUpperCase()).insert(2, ":").toString();
                mac = new StringBuilder(mac).insert(5, ":").toString();
                mac = new StringBuilder(mac).insert(8, ":").toString();
                mac = new StringBuilder(mac).insert(11, ":").toString();
                mac = new StringBuilder(mac).insert(14, ":").toString();
                batteryNetworkMacAddresses.add(mac);
            }
        }

        return batteryNetworkMacAddresses;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    public List<Boolean> getLocalBatteryNetworkEvents() {
        return localBatteryNetworkEvents;
    }

    public void setLocalBatteryNetworkEvents(List<Boolean> localBatteryNetworkEvents) {
        this.localBatteryNetworkEvents = localBatteryNetworkEvents;
    }

    public List<List<Boolean>> getBatteryNetworkEvents() {
        return batteryNetworkEvents;
    }

    public void setBatteryNetworkEvents(List<List<Boolean>> batteryNetworkEvents) {
        this.batteryNetworkEvents = batteryNetworkEvents;
    }

    /**
     * Parallel modes double the single-battery limit: maxCurrent 150 gives 300.
     * DYNAMIC_SERIALIZATION returns it unchanged, and NO_BATTERY_NETWORK returns 0.
     */
    public int getBatteryNetworkMaxCurrent() {
        switch (batteryNetworkMode) {
            case CO_DEP_DUAL_PARA:
            case FLEXIBLE_DUAL_PARA:
            case EXTENDED_PARA:
                return maxCurrent * 2;

            case DYNAMIC_SERIALIZATION:
                return maxCurrent;

            case NO_BATTERY_NETWORK:
                break;
        }

        return 0;
    }

    public boolean isBluetoothAvailable() {
        return isBluetoothAvailable;
    }

    public void setBluetoothAvailable(boolean bluetoothAvailable) {
        isBluetoothAvailable = bluetoothAvailable;
    }

    public boolean isBluetoothScanning() {
        return isBluetoothScanning;
    }

    public void setBluetoothScanning(boolean bluetoothScanning) {
        isBluetoothScanning = bluetoothScanning;
    }

    public boolean hasBatteryNetworkChanged() {
        return hasBatteryNetworkChanged;
    }

    public void setHasBatteryNetworkChanged(boolean hasBatteryNetworkChanged) {
        this.hasBatteryNetworkChanged = hasBatteryNetworkChanged;
    }

    public int getNbCellInSerie() {
        return nbCellInSerie;
    }

    public void setNbCellInSerie(int nbCellInSerie) {
        this.nbCellInSerie = nbCellInSerie;
    }

    public int getNbCellInParallel() {
        return nbCellInParallel;
    }

    public void setNbCellInParallel(int nbCellInParallel) {
        this.nbCellInParallel = nbCellInParallel;
    }

    /**
     * Retitles cells by list position. Positions are grouped into blocks of nbCellInSerie; a
     * "(group) " prefix is added only when nbCellInParallel is nonzero. With 3 in series and 2 in
     * parallel, position 4 becomes "(2) Cell 2". nbCellInSerie must be nonzero, or the division
     * and modulo throw ArithmeticException.
     */
    public void updateCellMap(){
        for (int i = 0; i < cells.size(); i++){
            cells.get(i).setTitle(nbCellInParallel != 0 ? "(" + ((i / nbCellInSerie) + 1) + ") " : "");
            String title = cells.get(i).getTitle() + "Cell " + ((i % nbCellInSerie) + 1);
            cells.get(i).setTitle(title);
        }
    }

    public long getTraveledDistance() {
        return traveledDistance;
    }

    public void setTraveledDistance(long traveledDistance) {
        this.traveledDistance = traveledDistance;
    }

    public float getCapacity() {
        return capacity;
    }

    public void setCapacity(float capacity) {
        this.capacity = capacity;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getBatterySerialNumber() {
        return batterySerialNumber;
    }

    public void setBatterySerialNumber(String batterySerialNumber) {
        this.batterySerialNumber = batterySerialNumber;
    }

    public String getBmsSerialNumber() {
        return bmsSerialNumber;
    }

    public void setBmsSerialNumber(String bmsSerialNumber) {
        this.bmsSerialNumber = bmsSerialNumber;
    }

    public String getAccessPointName() {
        return accessPointName;
    }

    public void setAccessPointName(String accessPointName) {
        this.accessPointName = accessPointName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public int getBmsBuildNumber() {
        return bmsBuildNumber;
    }

    public void setBmsBuildNumber(int bmsBuildNumber) {
        this.bmsBuildNumber = bmsBuildNumber;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getChemistryName() {
        return chemistryName;
    }

    public void setChemistryName(String chemistryName) {
        this.chemistryName = chemistryName;
    }

    public int getChemistryId() {
        return chemistryId;
    }

    public void setChemistryId(int chemistryId) {
        this.chemistryId = chemistryId;
    }

    public float getEqCycle() {
        return eqCycle;
    }

    public void setEqCycle(float eqCycle) {
        this.eqCycle = eqCycle;
    }

    public float getCurrent() {
        return current;
    }

    /**
     * Also recomputes power, so setPower must come after setCurrent for its value to remain.
     */
    public void setCurrent(float current) {
        this.current = current;
        // Uses getTotalVoltage, so set the voltage first. For example, current 10 with a total
        // voltage of 48000 gives power 480.
        this.power = current * getTotalVoltage() / 1000f;
    }

    public float getPower() {
        return power;
    }

    public void setPower(float power) {
        this.power = power;
    }

    public float getSoc() {
        return soc;
    }

    public void setSoc(float soc) {
        this.soc = soc;
    }

    public float getSoh() {
        return soh;
    }

    public void setSoh(float soh) {
        this.soh = soh;
    }

    public float getSop() {
        return sop;
    }

    public void setSop(float sop) {
        this.sop = sop;
    }

    public int getCellNumber() {
        return cellNumber;
    }

    /**
     * Changes only the count; the cell list keeps its current size until initializeCells is
     * called.
     */
    public void setCellNumber(int cellNumber) {
        this.cellNumber = cellNumber;
    }

    /**
     * Prefers the BMS-reported total whenever it is nonzero, casting the long down to int;
     * otherwise returns the sum kept by updateMeanVoltage or setTotalVoltage.
     */
    public int getTotalVoltage() {
        return (int) (bmsTotalVoltage != 0 ? bmsTotalVoltage : totalVoltage);
    }

    public void setTotalVoltage(int totalVoltage) {
        this.totalVoltage = totalVoltage;
    }

    public boolean isDischargeRelayActive() {
        return isDischargeRelayActive;
    }

    public void setDischargeRelayActive(boolean dischargeRelayActive) {
        isDischargeRelayActive = dischargeRelayActive;
    }

    public boolean isChargeRelayActive() {
        return isChargeRelayActive;
    }

    public void setChargeRelayActive(boolean chargeRelayActive) {
        isChargeRelayActive = chargeRelayActive;
    }

    public boolean isPrechargeRelayActive() {
        return isPrechargeRelayActive;
    }

    public void setPrechargeRelayActive(boolean prechargeRelayActive) {
        isPrechargeRelayActive = prechargeRelayActive;
    }

    public boolean isFanActive() {
        return isFanActive;
    }

    public void setFanActive(boolean fanActive) {
        isFanActive = fanActive;
    }

    public int getD1c() {
        return d1c;
    }

    public void setD1c(int d1c) {
        this.d1c = d1c;
    }

    public int getMaxCurrent() {
        return maxCurrent;
    }

    public void setMaxCurrent(int maxCurrent) {
        this.maxCurrent = maxCurrent;
    }

    public int getMaxVoltage() {
        return maxVoltage;
    }

    public void setMaxVoltage(int maxVoltage) {
        this.maxVoltage = maxVoltage;
    }

    public int getTemperatureNumber() {
        return temperatureNumber;
    }

    public void setTemperatureNumber(int temperatureNumber) {
        this.temperatureNumber = temperatureNumber;
    }

    public int getSlaveNumber() {
        return slaveNumber;
    }

    public void setSlaveNumber(int slaveNumber) {
        this.slaveNumber = slaveNumber;
    }

    public List<Cell> getCells() {
        return cells;
    }

    /**
     * Replaces the list reference; getCellByIndex and updateMeanVoltage then work on the caller's
     * list.
     */
    public void setCells(List<Cell> cells) {
        this.cells = cells;
    }

    public List<TemperatureSensor> getTemperatureSensors() {
        return temperatureSensors;
    }

    public void setTemperatureSensors(List<TemperatureSensor> temperatureSensors) {
        this.temperatureSensors = temperatureSensors;
    }

    public List<Integer> getTemperatureSensorsType() {
        return temperatureSensorsType;
    }

    public void setTemperatureSensorsType(List<Integer> temperatureSensorsType) {
        this.temperatureSensorsType = temperatureSensorsType;
    }

    public List<Integer> getErrors() {
        return errors;
    }

    public void setErrors(List<Integer> errors) {
        this.errors = errors;
    }

    public String getGitBranchName() {
        return gitBranchName;
    }

    public void setGitBranchName(String gitBranchName) {
        this.gitBranchName = gitBranchName;
    }

    public long getBmsTotalVoltage() {
        return bmsTotalVoltage;
    }

    public void setBmsTotalVoltage(long bmsTotalVoltage) {
        this.bmsTotalVoltage = bmsTotalVoltage;
    }
}
