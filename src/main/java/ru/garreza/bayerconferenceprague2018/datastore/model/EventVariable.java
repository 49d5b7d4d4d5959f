/*
 * Plain holder for one row of the events table: a key, a value, a prefix and the database id.
 */
package ru.garreza.bayerconferenceprague2018.datastore.model;

public class EventVariable {
    private int id;
    private String var_key;
    private String var_value;
    private String var_prefix;

    /**
     * Leaves id at 0. Only an id set with setId after reading from the database lets
     * updateEventVariable find the row.
     */
    public EventVariable(String var_key, String var_value, String var_prefix) {
        this.var_key = var_key;
        this.var_value = var_value;
        this.var_prefix = var_prefix;
    }

    public EventVariable(){}

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getVar_key() {
        return var_key;
    }

    public void setVar_key(String var_key) {
        this.var_key = var_key;
    }

    public String getVar_value() {
        return var_value;
    }

    public void setVar_value(String var_value) {
        this.var_value = var_value;
    }

    public String getVar_prefix() {
        return var_prefix;
    }

    public void setVar_prefix(String var_prefix) {
        this.var_prefix = var_prefix;
    }

}
