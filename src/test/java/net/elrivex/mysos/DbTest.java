/*
 * Checks MySosDb against real SQLite files opened through the app context. One test writes
 * contacts, a prescription with its medicines and a picture record into a fresh database, then
 * reads each back through the query methods. The other builds the version 11 tables by hand and
 * closes that file. A new MySosDb then upgrades it, and the test checks that the version is 14 and
 * that the old medicine and contact rows survive. The medicine helper fills a MedicineDto with
 * fixed values so each insert gets a complete row.
 */
package net.elrivex.mysos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dto.MedicineDto;
import net.elrivex.mysos.dto.PictureInfoDto;
import net.elrivex.mysos.dto.PrescriptionHistoryDto;

import org.junit.Test;

/** The app's database: rows as the app writes them, and the upgrade of an old database to version 14. */
public class DbTest extends AppTestBase {

    /**
     * The QR flag follows the prescription id: an id of 0 gives flag 0 and any other id gives 1.
     * So medicine(3, 0, "Cold syrup") gets 0 and medicine(1, 7, "Amlodipine") gets 1.
     */
    private static MedicineDto medicine(int id, int prescriptionId, String name) {
        MedicineDto m = new MedicineDto();
        m.setUserId("u1");
        m.setId(id);
        m.setPrescriptionId(prescriptionId);
        m.setQrFlg(prescriptionId == 0 ? 0 : 1);
        m.setMedicineName(name);
        m.setDose("1");
        m.setDoseUnit("tablet");
        m.setUsage("after meals");
        // The optional text fields get empty strings rather than being left unset.
        m.setUsageInfo("");
        m.setMedicinecomment("");
        m.setDispense("14");
        m.setDispenseUnit("days");
        m.setComment("");
        m.setImageData("");
        return m;
    }

    @Test
    public void newDatabaseKeepsWhatTheAppWrites() {
        MySosDb db = new MySosDb(app);

        // The two arrays are read pairwise: contact 31 gets type tel and contact 32 gets mail, so
        // the contact list then holds those two rows.
        db.importContactList(new String[] {"31", "32"}, new String[] {"tel", "mail"});
        // Checking contact 32 alone is enough for hasCheckedContact to report true below.
        db.updateContactChecked(32, true);
        // try-with-resources closes the cursor once it has been counted.
        try (Cursor c = db.getContactCursor()) {
            assertEquals(2, c.getCount());
        }
        assertTrue(db.hasCheckedContact());

        PrescriptionHistoryDto p = new PrescriptionHistoryDto();
        p.setPrescriptionId(7);
        p.setUserId("u1");
        p.setDate("2026/12/01");
        p.setHospital("Marunouchi Clinic");
        p.setDepartment("Internal medicine");
        p.setDataTakeStart("2026/12/01");
        p.setDataTakeEnd("2026/12/14");
        // The return value is expected to be 1 for the single prescription in the list.
        assertEquals(1, db.insertPrescriptionHistory(Collections.singletonList(p)));
        // Two medicines belong to prescription 7 and one has prescription id 0, so the lookup by
        // prescription 7 must find 2 and leave out Cold syrup.
        db.insertMedicine(Arrays.asList(medicine(1, 7, "Amlodipine"), medicine(2, 7, "Losartan"), medicine(3, 0, "Cold syrup")));

        List<PrescriptionHistoryDto> prescriptions = db.selectPrescriptionList();
        assertEquals(1, prescriptions.size());
        assertEquals("Marunouchi Clinic", prescriptions.get(0).getHospital());
        List<MedicineDto> ofPrescription = db.selectMedicineWithPreId(7);
        assertEquals(2, ofPrescription.size());
        // The lookup by medicine id also reaches the medicine that has no prescription.
        assertEquals("Cold syrup", db.selectMedicineWithMedId(3).getMedicineName());

        PictureInfoDto picture = new PictureInfoDto();
        picture.setId("11");
        picture.setUserId("u1");
        picture.setPictureInfoType("0");
        // The date is held as a string of epoch milliseconds.
        picture.setDate("1796112000000");
        picture.setCategory("1");
        picture.setHospitalName("Marunouchi Clinic");
        picture.setPictureId_1("21");
        picture.setComment_1("X-ray");
        // insertPictureInfo is expected to return 1 for the one record, which is then read back by
        // the same id string "11".
        assertEquals(1, db.insertPictureInfo(picture));
        PictureInfoDto read = db.selectPictureInfo("11");
        assertEquals("Marunouchi Clinic", read.getHospitalName());
        assertEquals("X-ray", read.getComment_1());
    }

    @Test
    public void oldDatabaseIsUpgradedWithItsMedicinesCarriedOver() {
        // Creates the file under the name MyMedicineDb in the app's database directory before any
        // MySosDb exists. The MySosDb below therefore meets an existing database and upgrades it
        // instead of creating a new one.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("MyMedicineDb"), null);
        // The tables as version 11 of the app left them, with the medicine table of before version 12.
        old.execSQL("create table medicine (_id integer primary key, mediid text, name text, path1 text, path2 text, sortnumber text)");
        // The other version 11 tables are left empty, except contact, which gets one row below.
        old.execSQL("create table contact (_id integer primary key, sortnumber integer not null, contactid integer not null, type text not null, checked integer default 0)");
        old.execSQL("create table sickness (_id text primary key, user_id text, illid integer not null default 0, genre integer not null default 0, name text)");
        old.execSQL("create table rescue (_id integer primary key, ecode text not null, latitude real not null, longitude real not null, name text, address text, dateregistered integer not null, userstatus text, principal tex, callcount integer not null default 1, message text, emergencycallid integer not null default 0, manualcall text, confirm text, accepted integer not null default 0)");
        old.execSQL("create table rescue_facility (_id integer primary key, ecode text not null, latitude real not null, longitude real not null, no integer not null, type integer not null, name text, area text, address text, tel text, url text, detail text, opentime text, closetime text, holidaydetail text, facilitytype integer not null, odflg text, src text, chd text, updated text)");
        old.execSQL("create table receivehistory(_id integer primary key, messageid integer not null default 0, messagesenddate integer  not null, message text not null, htmltext text not null, alreadyreadflag integer not null default 0, message_type integer not null default 0)");
        old.execSQL("create table primaryCareDoctor(_id integer primary key, user_id text, primary_doctor_id integer not null default 0, institute_name text, department text, doctor_name text, address text, tel text, message text)");
        // Old medicine rows keep their id in the text column mediid; after the upgrade, mediid '5'
        // must be found as medicine id 5.
        old.execSQL("insert into medicine (mediid, name, path1, path2, sortnumber) values ('5', 'Aspirin', '', '', '0')");
        old.execSQL("insert into medicine (mediid, name, path1, path2, sortnumber) values ('6', 'Insulin', '', '', '1')");
        // This single contact row must still be there after the upgrade.
        old.execSQL("insert into contact (sortnumber, contactid, type) values (0, 41, 'tel')");
        // Marking the file as version 11 makes the open at version 14 run the upgrade from 11.
        old.setVersion(11);
        // Closing releases the file before MySosDb opens it.
        old.close();

        MySosDb db = new MySosDb(app);
        // Getting a readable database triggers the open, and with it the upgrade; the version must
        // then read 14.
        assertEquals(14, db.getReadableDatabase().getVersion());
        List<MedicineDto> medicines = db.selectMedicineList();
        assertEquals(2, medicines.size());
        // The names are compared as a set, so the order of the returned list does not matter here.
        assertEquals(new HashSet<>(Arrays.asList("Aspirin", "Insulin")),
                new HashSet<>(Arrays.asList(medicines.get(0).getMedicineName(), medicines.get(1).getMedicineName())));
        // The old text mediid '5' is carried over into the integer id 5.
        assertEquals(5, db.selectMedicineWithMedId(5).getId());
        try (Cursor c = db.getContactCursor()) {
            assertEquals(1, c.getCount());
        }
    }
}
