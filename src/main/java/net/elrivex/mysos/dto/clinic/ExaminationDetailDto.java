package net.elrivex.mysos.dto.clinic;

/**
 * One stored result of an examination item: its value on one course date, with the level and the
 * sort order it was stored under.
 */
public class ExaminationDetailDto {
    private final String courseCode;
    private final String value;
    private final String courseDate;
    private final String level;
    private final String sortOrder;

    public ExaminationDetailDto(String courseCode, String value, String courseDate, String level, String sortOrder) {
        this.courseCode = courseCode;
        this.value = value;
        this.courseDate = courseDate;
        this.level = level;
        this.sortOrder = sortOrder;
    }

    /**
     * The course date of the result.
     */
    public String getDate() {
        return courseDate;
    }

    public String getValue() {
        return value;
    }
}
