package net.elrivex.mysos.dto;

/**
 * One DICOM study (an examination image) offered by a clinic (Gson, "study" array); studyDate is
 * "date time".
 */
public class DicomDto {

    private String studyDate;
    private String modality;
    private String clinicid;
    private String clinicname;
    private String studyInstanceUID;

    public String getStudyDate() {
        return studyDate;
    }

    public String getModality() {
        return modality;
    }

    public String getClinicid() {
        return clinicid;
    }

    public String getClinicname() {
        return clinicname;
    }

    public String getStudyInstanceUID() {
        return studyInstanceUID;
    }
}
