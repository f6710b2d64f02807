/*
 * Holds one int id per binding name, numbered 1 to 32 with no gaps in alphabetical order of the
 * names, and no two names share an id; binding code passes these numbers instead of strings.
 */
package net.elrivex.mysos;

/**
 * Ids of the data-binding variables and bindable properties of this module, numbered as
 * DataBinderMapperImpl names them. 0 (_all) stands for every property of an object.
 */
public class BR {
  /**
   * Being 0, it sorts before every named id and is never the id of a single property.
   */
  public static final int _all = 0;

  public static final int address = 1;

  public static final int agreementDate = 2;

  public static final int clinicName = 3;

  public static final int dataTakeEnd = 4;

  public static final int dataTakeStart = 5;

  public static final int department = 6;

  public static final int dialysisHistory = 7;

  public static final int doctor = 8;

  public static final int doctorName = 9;

  public static final int history = 10;

  public static final int hospital = 11;

  /**
   * Comes right after hospital because the names are ordered as plain strings, where a shorter
   * prefix sorts first.
   */
  public static final int hospitalhistory = 12;

  public static final int illness = 13;

  public static final int illnessName = 14;

  public static final int inspectionResult = 15;

  public static final int instituteName = 16;

  public static final int item = 17;

  public static final int medicalInstitutionName = 18;

  public static final int medicine = 19;

  public static final int medicineName = 20;

  public static final int name = 21;

  public static final int pharmacist = 22;

  public static final int pharmacy = 23;

  public static final int prescription = 24;

  public static final int primary = 25;

  public static final int relationStr = 26;

  public static final int selectItem = 27;

  public static final int sharedInfoImage = 28;

  public static final int sharing = 29;

  public static final int singleSelectItem = 30;

  public static final int takecomment = 31;

  /**
   * The last and highest id, so all ids, _all included, fit in 0 to 32.
   */
  public static final int tel = 32;
}
