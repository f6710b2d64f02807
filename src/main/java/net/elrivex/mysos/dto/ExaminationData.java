/*
 * Plain mutable holder with one getter and setter per field and no logic or checks. Every field is
 * a String, including value, level and sort, so callers parse them as needed; each field stays
 * null until it is set.
 */
package net.elrivex.mysos.dto;

/**
 * One item of a checkup result as the result screen lists it: code, names, unit, value, reference
 * range and level, with the graph type and sort order of the item.
 */
public class ExaminationData {

    private String code;
    private String name;
    private String title;
    private String unit;
    private String description;
    private String graphtype;
    private String value;
    /**
     * Kept as given; nothing here compares value against it.
     */
    private String reference;
    /**
     * Stored as text; no range or allowed values are enforced here.
     */
    private String level;
    /**
     * Text, so a string comparison puts "10" before "9"; numeric ordering needs a conversion
     * first.
     */
    private String sort;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getGraphtype() {
        return graphtype;
    }

    public void setGraphtype(String graphtype) {
        this.graphtype = graphtype;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }
}
