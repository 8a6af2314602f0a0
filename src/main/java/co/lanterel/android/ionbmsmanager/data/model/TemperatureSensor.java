/*
 * Mutable holder for one temperature sensor: title, reading, numeric type and active flag. The
 * reading is stored in Celsius and converted only when read.
 */
package co.lanterel.android.ionbmsmanager.data.model;

public class TemperatureSensor {

    private String title;
    private float temperature;
    private int type;
    private boolean active;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @param unit temperature unit, in °F when it contains "F", in °C otherwise
     */
    public float getTemperature(String unit) {
        if (unit.contains("F")) {
            // For example, a stored 25 gives 25 * 9 / 5 + 32 = 77. The math is done in float, so
            // fractions are kept. Any unit string containing "F" converts, so unit must not be
            // null.
            return temperature * 9 / 5 + 32;
        }
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
