/*
 * Plain holder for one AR entry, filled through setters and read through getters; nothing is
 * checked or defaulted, so unset fields stay null and the id stays 0.
 */
package ru.garreza.bayerconferenceprague2018.datastore.model;

/**
 * One AR entry: the target to recognise, the object shown on it and its title.
 */
public class ArVariable {
    /**
     * The kind of content shown on the target; EventArActivity acts only on Video.
     */
    public enum ArType {
        Image,
        Video,
        Object
    }

    /**
     * Set through setId but never read back, since this class has no getter for it.
     */
    private int id;
    private String title;
    private ArType type;
    private String target;
    private String object;

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArType getType() {
        return type;
    }

    public void setType(ArType type) {
        this.type = type;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getObject() {
        return object;
    }

    public void setObject(String object) {
        this.object = object;
    }
}
