package net.elrivex.mysos.dto;

/**
 * One row of the health data list: type 0 steps, 1 blood pressure, 2 weight, 3 footer, 4 body
 * temperature, with up to three values, the date and the graph URL. The graph starts as "".
 */
public class HealthHistory {

    private int type;
    private String value1;
    private String value2;
    private String value3;
    private String date;
    private String graph = "";

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getValue1() {
        return value1;
    }

    public void setValue1(String value1) {
        this.value1 = value1;
    }

    public String getValue2() {
        return value2;
    }

    public void setValue2(String value2) {
        this.value2 = value2;
    }

    public String getValue3() {
        return value3;
    }

    public void setValue3(String value3) {
        this.value3 = value3;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getGraph() {
        return graph;
    }

    public void setGraph(String graph) {
        this.graph = graph;
    }
}
