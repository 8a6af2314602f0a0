/*
 * Holds one battery snapshot as a Gson-mapped JSON object, with each field's JSON key given by
 * @SerializedName. The Battery constructor fills every field in one pass. It copies the identity
 * and limits, turns the per-cell and per-sensor readings into parallel lists, and scales some
 * readings to integers. It also sets fixed values for the fields it cannot take from the battery.
 * The plain getters and setters then let Gson or callers read and replace each field, with no
 * checks.
 */
package co.lanterel.android.ionbmsmanager.data.model;

import co.lanterel.android.ionbmsmanager.Battery;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class BatteryEvent {

    @SerializedName("version")
    @Expose
    private String version;
    @SerializedName("clientId")
    @Expose
    private Object clientId;
    @SerializedName("batteryId")
    @Expose
    private String batteryId;
    @SerializedName("timestamp")
    @Expose
    private Long timestamp;
    @SerializedName("connectedEndUser")
    @Expose
    private Object connectedEndUser;
    @SerializedName("chemistry")
    @Expose
    private Integer chemistry;
    @SerializedName("buildNumber")
    @Expose
    private Integer buildNumber;
    @SerializedName("maxCurrent")
    @Expose
    private Integer maxCurrent;
    @SerializedName("maxVoltage")
    @Expose
    private Integer maxVoltage;
    /**
     * One entry per cell, in the battery's cell order, so index i here and in balancing describe
     * the same cell.
     */
    @SerializedName("voltage")
    @Expose
    private List<Integer> voltage = null;
    @SerializedName("balancing")
    @Expose
    private List<Boolean> balancing = null;
    /**
     * Temperatures are stored as integer tenths of a degree Celsius, one entry per sensor.
     */
    @SerializedName("temperature")
    @Expose
    private List<Integer> temperature = null;
    @SerializedName("temperatureType")
    @Expose
    private List<Integer> temperatureType = null;
    @SerializedName("event")
    @Expose
    private List<Integer> event = null;
    @SerializedName("error")
    @Expose
    private List<Integer> error = null;
    @SerializedName("current")
    @Expose
    private Float current;
    @SerializedName("soh")
    @Expose
    private Integer soh;
    @SerializedName("soc")
    @Expose
    private Integer soc;
    @SerializedName("sop")
    @Expose
    private Integer sop;
    @SerializedName("eqCycle")
    @Expose
    private Float eqCycle;
    @SerializedName("terrain")
    @Expose
    private Object terrain;
    @SerializedName("compass")
    @Expose
    private Object compass;
    /**
     * Holds latitude then longitude when the battery has a location, and is null otherwise.
     */
    @SerializedName("location")
    @Expose
    private List<Double> location = null;
    @SerializedName("speed")
    @Expose
    private Object speed;
    @SerializedName("isLast")
    @Expose
    private Integer isLast;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("kilometers")
    @Expose
    private Long kilometers;
    @SerializedName("capacity")
    @Expose
    private Float capacity;

    /**
     * No args constructor for use in serialization
     *
     */
    public BatteryEvent() {
    }

    /**
     * Needs a non-null battery whose cell, sensor, event and error lists are non-null, because
     * each one is read or iterated without a check. The version, client, end-user, terrain,
     * compass, speed, isLast and type values are constants, not battery data.
     */
    public BatteryEvent(Battery battery) {
        this.version = "0.2.0";
        this.clientId = 0;
        this.connectedEndUser = 0;
        this.batteryId = battery.getMacAddress();
        this.timestamp = battery.getTimestamp();
        this.chemistry = battery.getChemistryId();
        this.buildNumber = battery.getBmsBuildNumber();
        this.maxCurrent = battery.getMaxCurrent();
        this.maxVoltage = battery.getMaxVoltage();
        this.voltage = new ArrayList<>();
        this.balancing = new ArrayList<>();
        // Filling both lists in the same loop keeps them the same length and aligned by cell
        // index. An empty cell list leaves both lists empty rather than null.
        for(int i = 0; i < battery.getCells().size(); i++ ){
            this.voltage.add(battery.getCells().get(i).getVoltage());
            this.balancing.add(battery.getCells().get(i).isBalancing());
        }
        this.temperature = new ArrayList<>();
        for (int j = 0; j < battery.getTemperatureSensors().size(); j++){
            // Multiplying by 10 and casting truncates toward zero, so 23.47 °C becomes 234 and
            // -5.06 °C becomes -50.
            this.temperature.add((int) (battery.getTemperatureSensors().get(j).getTemperature("C")*10));
        }

        this.temperatureType = new ArrayList<>();
        // addAll copies the element references into a new list, so later changes to the battery's
        // list do not reach this event.
        this.temperatureType.addAll(battery.getTemperatureSensorsType());


        this.event = new ArrayList<>();
        this.event.addAll(battery.getEvents());
        this.error = new ArrayList<>();
        this.error.addAll(battery.getErrors());
        this.current = battery.getCurrent();
        // Both soh and soc are scaled by 100 and truncated, so a getSoh() of 0.857 gives 85. By
        // contrast, sop on the next lines is only cast, not scaled.
        this.soh = (int) (battery.getSoh()*100);
        this.soc = (int) (battery.getSoc()*100);
        this.sop = (int) battery.getSop();
        this.eqCycle = battery.getEqCycle();
        this.terrain = 0;
        this.compass = 0;
        this.location = new ArrayList<>();
        // The list is created first and then discarded when there is no location, which leaves the
        // field null. Gson's default settings then omit the key from the JSON.
        if(battery.getLocation()!= null) {
            this.location.add(battery.getLocation().getLatitude());
            this.location.add(battery.getLocation().getLongitude());
        }else{
            this.location = null;
        }

        this.speed = 0;
        // Every event built from a Battery is marked with isLast 1 and type "rt". Only a setter or
        // deserialization can change these values.
        this.isLast = 1;
        this.type = "rt";
        this.kilometers = battery.getTraveledDistance();
        this.capacity = battery.getCapacity();

    }
    /**
     * The getters return the stored objects themselves, so changing a returned list changes this
     * event.
     */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Object getClientId() {
        return clientId;
    }

    public void setClientId(Object clientId) {
        this.clientId = clientId;
    }

    public String getBatteryId() {
        return batteryId;
    }

    public void setBatteryId(String batteryId) {
        this.batteryId = batteryId;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Object getConnectedEndUser() {
        return connectedEndUser;
    }

    public void setConnectedEndUser(Object connectedEndUser) {
        this.connectedEndUser = connectedEndUser;
    }

    public Integer getChemistry() {
        return chemistry;
    }

    public void setChemistry(Integer chemistry) {
        this.chemistry = chemistry;
    }

    public Integer getBuildNumber() {
        return buildNumber;
    }

    public void setBuildNumber(Integer buildNumber) {
        this.buildNumber = buildNumber;
    }

    public Integer getMaxCurrent() {
        return maxCurrent;
    }

    public void setMaxCurrent(Integer maxCurrent) {
        this.maxCurrent = maxCurrent;
    }

    public Integer getMaxVoltage() {
        return maxVoltage;
    }

    public void setMaxVoltage(Integer maxVoltage) {
        this.maxVoltage = maxVoltage;
    }

    public List<Integer> getVoltage() {
        return voltage;
    }

    public void setVoltage(List<Integer> voltage) {
        this.voltage = voltage;
    }

    public List<Boolean> getBalancing() {
        return balancing;
    }

    public void setBalancing(List<Boolean> balancing) {
        this.balancing = balancing;
    }

    public List<Integer> getTemperature() {
        return temperature;
    }

    public void setTemperature(List<Integer> temperature) {
        this.temperature = temperature;
    }

    public List<Integer> getTemperatureType() {
        return temperatureType;
    }

    public void setTemperatureType(List<Integer> temperatureType) {
        this.temperatureType = temperatureType;
    }

    public List<Integer> getEvent() {
        return event;
    }

    public void setEvent(List<Integer> event) {
        this.event = event;
    }

    public List<Integer> getError() {
        return error;
    }

    public void setError(List<Integer> error) {
        this.error = error;
    }

    public Float getCurrent() {
        return current;
    }

    public void setCurrent(Float current) {
        this.current = current;
    }

    public Integer getSoc() {
        return soc;
    }

    public void setSoc(Integer soc) {
        this.soc = soc;
    }

    public Integer getSop() {
        return sop;
    }

    public void setSop(Integer sop) {
        this.sop = sop;
    }

    public Integer getSoh() {
        return soh;
    }

    public void setSoh(Integer soh) {
        this.soh = soh;
    }

    public Float getEqCycle() {
        return eqCycle;
    }

    public void setEqCycle(Float eqCycle) {
        this.eqCycle = eqCycle;
    }

    public Object getTerrain() {
        return terrain;
    }

    public void setTerrain(Object terrain) {
        this.terrain = terrain;
    }

    public Object getCompass() {
        return compass;
    }

    public void setCompass(Object compass) {
        this.compass = compass;
    }

    public List<Double> getLocation() {
        return location;
    }

    public void setLocation(List<Double> location) {
        this.location = location;
    }

    public Object getSpeed() {
        return speed;
    }

    public void setSpeed(Object speed) {
        this.speed = speed;
    }

    public Integer getIsLast() {
        return isLast;
    }

    public void setIsLast(Integer isLast) {
        this.isLast = isLast;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getKilometers() {
        return kilometers;
    }

    public void setKilometers(Long kilometers) {
        this.kilometers = kilometers;
    }

    public Float getCapacity() {
        return capacity;
    }

    public void setCapacity(Float capacity) {
        this.capacity = capacity;
    }
}
