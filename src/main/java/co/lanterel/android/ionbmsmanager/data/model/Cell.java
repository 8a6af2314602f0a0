/*
 * Mutable holder for one battery cell: title, integer voltage, position index and balancing flag.
 * Until a setter runs, each field holds its Java default (null, 0 or false).
 */
package co.lanterel.android.ionbmsmanager.data.model;

public class Cell {

    private String title;
    private int voltage;
    private int index;
    private boolean balancing;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getVoltage() {
        return voltage;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isBalancing() {
        return balancing;
    }

    public void setBalancing(boolean balancing) {
        this.balancing = balancing;
    }
}
