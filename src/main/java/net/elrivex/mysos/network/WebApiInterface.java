/*
 * Declares the app's HTTP endpoints as a Retrofit service interface. Retrofit generates the
 * implementation at runtime from the annotations, so each call's verb, path and body encoding is
 * fixed here, while the host comes from the base URL of the Retrofit instance that builds it. Most
 * methods post a flat string map as an application/x-www-form-urlencoded body. A few instead post
 * a typed object or a JSON string through the registered converter, a few send multipart parts,
 * and one issues a GET with query parameters. Every method returns a cold Observable that sends
 * nothing until subscribed, and each new subscription performs the request again.
 */
package net.elrivex.mysos.network;

import io.reactivex.Observable;

import java.util.Map;

import net.elrivex.mysos.dto.BpmDto;
import net.elrivex.mysos.dto.FitnessDto;
import net.elrivex.mysos.dto.WeightDto;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Query;

/**
 * Method names are no guide to the HTTP verb: methods whose names start with get, such as
 * getCallStart or getRescueAccept, still issue POST requests, and only getMapLocation uses GET.
 * Because each result wraps the body in Response, HTTP error statuses arrive as ordinary onNext
 * emissions that the subscriber must check through the status code. Only transport failures and
 * errors raised while building the request reach onError. The raw ResponseBody holds the open
 * response stream, so the subscriber has to read or close it.
 */
public interface WebApiInterface {

    /**
     * The leading slash makes Retrofit resolve this path against the host root and drop any path
     * segments the base URL carries, unlike the neighbouring paths that start with api/. With a
     * base URL ending in /x/, this call posts to /api/add_patient_accept_dicom.aspx on that host,
     * while AgreeTextcheck posts to /x/api/agreetextcheck.aspx.
     */
    @FormUrlEncoded
    @POST("/api/add_patient_accept_dicom.aspx")
    Observable<Response<ResponseBody>> AddPatientAcceptDICOM(@FieldMap Map<String, String> param);

    /**
     * Each map entry becomes one form field, with key and value URL-encoded by Retrofit in the
     * map's iteration order; a map holding id=7 then type=a is sent as id=7&type=a. A null key or
     * null value makes Retrofit throw IllegalArgumentException when the request is built on
     * subscription. That error therefore arrives through onError rather than at the call site.
     */
    @FormUrlEncoded
    @POST("api/agreetextcheck.aspx")
    Observable<Response<ResponseBody>> AgreeTextcheck(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/app_init.aspx")
    Observable<Response<ResponseBody>> AppInit(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/app_init_first.aspx")
    Observable<Response<ResponseBody>> AppInitFirst(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/sms_check.aspx")
    Observable<Response<ResponseBody>> CheckSMS(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/del_ages.aspx")
    Observable<Response<ResponseBody>> DelAges(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/del_attend_hospital.aspx")
    Observable<Response<ResponseBody>> DelAttendHospital(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/del_bp_measure.aspx")
    Observable<Response<ResponseBody>> DelBPMeasure(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/del_prescription.aspx")
    Observable<Response<ResponseBody>> DelPrescription(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/del_primarydoctor.aspx")
    Observable<Response<ResponseBody>> DelPrimaryDoctor(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/del_weight.aspx")
    Observable<Response<ResponseBody>> DelWeight(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_ages.aspx")
    Observable<Response<ResponseBody>> GetAges(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_attend_hospital.aspx")
    Observable<Response<ResponseBody>> GetAttendHospital(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_bp_measure.aspx")
    Observable<Response<ResponseBody>> GetBPMeasure(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_bp_measure_year.aspx")
    Observable<Response<ResponseBody>> GetBPMeasureYear(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_bodytemperature.aspx")
    Observable<Response<ResponseBody>> GetBodyTemperature(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_bodytemperature_year.aspx")
    Observable<Response<ResponseBody>> GetBodyTemperatureYear(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_calorie.aspx")
    Observable<Response<ResponseBody>> GetCalorie(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_calorie_year.aspx")
    Observable<Response<ResponseBody>> GetCalorieYear(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_connectservice.aspx")
    Observable<Response<ResponseBody>> GetConnectService(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_dicom_key.aspx")
    Observable<Response<ResponseBody>> GetDICOMKey(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_dialysis.aspx")
    Observable<Response<ResponseBody>> GetDialysis(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_emergencycall_status.aspx")
    Observable<Response<ResponseBody>> GetEmergencyCallStatus(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_grading.aspx")
    Observable<Response<ResponseBody>> GetGrading(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_group_user_list.aspx")
    Observable<Response<ResponseBody>> GetGroupUserList(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_healthdata.aspx")
    Observable<Response<ResponseBody>> GetHealthdata(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_healthdata_setting.aspx")
    Observable<Response<ResponseBody>> GetHealthdataSetting(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_message_list.aspx")
    Observable<Response<ResponseBody>> GetMessageList(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_physical_activity.aspx")
    Observable<Response<ResponseBody>> GetPhysicalActivity(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_prescription.aspx")
    Observable<Response<ResponseBody>> GetPrescription(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_primarydoctor.aspx")
    Observable<Response<ResponseBody>> GetPrimaryDoctor(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_rescuer_type.aspx")
    Observable<Response<ResponseBody>> GetRescuerType(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_sos_map.aspx")
    Observable<Response<ResponseBody>> GetSosMap(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_sos_map_enable.aspx")
    Observable<Response<ResponseBody>> GetSosMapEnable(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_step.aspx")
    Observable<Response<ResponseBody>> GetStep(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_step_year.aspx")
    Observable<Response<ResponseBody>> GetStepYear(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_user.aspx")
    Observable<Response<ResponseBody>> GetUser(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_weight.aspx")
    Observable<Response<ResponseBody>> GetWeight(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_weight_year.aspx")
    Observable<Response<ResponseBody>> GetWeightYear(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/hcw_joint.aspx")
    Observable<Response<ResponseBody>> HCWJoint(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/hcw_joint_team.aspx")
    Observable<Response<ResponseBody>> HCWJointTeam(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/login.aspx")
    Observable<Response<ResponseBody>> Login(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/login2.aspx")
    Observable<Response<ResponseBody>> Login2(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/password_change.aspx")
    Observable<Response<ResponseBody>> PasswordChange(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/password_reset.aspx")
    Observable<Response<ResponseBody>> PasswordReset(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/push_test.aspx")
    Observable<Response<ResponseBody>> PushTest(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/qrcheck.aspx")
    Observable<Response<ResponseBody>> QRCheck(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/regist.aspx")
    Observable<Response<ResponseBody>> Regist(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/shg_joint.aspx")
    Observable<Response<ResponseBody>> SHGJoint(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/sms_send.aspx")
    Observable<Response<ResponseBody>> SendSMS(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/set_ages.aspx")
    Observable<Response<ResponseBody>> SetAges(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/set_attend_hospital.aspx")
    Observable<Response<ResponseBody>> SetAttendHospital(@FieldMap Map<String, String> param);

    @POST("api/set_bp_measure.aspx")
    Observable<Response<ResponseBody>> SetBPMeasure(@Body BpmDto bpm);

    /**
     * Uses a separate path from SetBPMeasure and sends flat string form fields instead of a
     * converted BpmDto; SetWeightMan and SetWeight below are split the same way.
     */
    @FormUrlEncoded
    @POST("api/set_bp_measure_man.aspx")
    Observable<Response<ResponseBody>> SetBPMeasureMan(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/set_emergencycall_status.aspx")
    Observable<Response<ResponseBody>> SetEmergencyCallStatus(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/set_healthdata_setting.aspx")
    Observable<Response<ResponseBody>> SetHealthdataSetting(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/set_omron_login.aspx")
    Observable<Response<ResponseBody>> SetOmronLogin(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/set_prescription.aspx")
    Observable<Response<ResponseBody>> SetPrescription(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/set_primarydoctor.aspx")
    Observable<Response<ResponseBody>> SetPrimaryDoctor(@FieldMap Map<String, String> param);

    /**
     * SetStep and SetWeight follow the SetBPMeasure pattern, so changing FitnessDto or WeightDto
     * changes what the converter writes to these paths.
     */
    @POST("api/set_step.aspx")
    Observable<Response<ResponseBody>> SetStep(@Body FitnessDto fitness);

    @POST("api/set_weight.aspx")
    Observable<Response<ResponseBody>> SetWeight(@Body WeightDto weight);

    @FormUrlEncoded
    @POST("api/set_weight_man.aspx")
    Observable<Response<ResponseBody>> SetWeightMan(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/tenant_code_check.aspx")
    Observable<Response<ResponseBody>> TenantCodeCheck(@FieldMap Map<String, String> param);

    /**
     * Like every call here, TokenGenerate and TokenRefresh hand back only the raw body, so the
     * subscriber must parse out whatever the server returns.
     */
    @FormUrlEncoded
    @POST("api/token_generate.aspx")
    Observable<Response<ResponseBody>> TokenGenerate(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/token_refresh.aspx")
    Observable<Response<ResponseBody>> TokenRefresh(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/update_teamid.aspx")
    Observable<Response<ResponseBody>> UpdateTeamId(@FieldMap Map<String, String> param);

    /**
     * Sends a multipart/form-data body in which each map key becomes a part's form name. Each
     * RequestBody supplies that part's bytes and media type, so plain text values must be wrapped
     * as RequestBody by the caller. Retrofit adds a Content-Transfer-Encoding header of binary to
     * each part and rejects null keys or values in the map.
     */
    @Multipart
    @POST("api/user.aspx")
    Observable<Response<ResponseBody>> User(@PartMap Map<String, RequestBody> param);

    /**
     * Targets the same api/user.aspx path as User but encodes its fields as a URL-encoded form
     * rather than multipart. The server receives the same path with a different content type, and
     * only the multipart variant can carry binary parts.
     */
    @FormUrlEncoded
    @POST("api/user.aspx")
    Observable<Response<ResponseBody>> UserOld(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/del_bodytemperature.aspx")
    Observable<Response<ResponseBody>> delBodyTemperature(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/del_examination_forme.aspx")
    Observable<Response<ResponseBody>> delExamination(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/del_illness.aspx")
    Observable<Response<ResponseBody>> delIllness(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/del_medicine.aspx")
    Observable<Response<ResponseBody>> delMedicine(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/del_picture.aspx")
    Observable<Response<ResponseBody>> delPicture(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/del_picture_item.aspx")
    Observable<Response<ResponseBody>> delPictureItem(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/aed_view.aspx")
    Observable<Response<ResponseBody>> getAedView(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/app_foreground.aspx")
    Observable<Response<ResponseBody>> getAppForeground(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/call_cancel.aspx")
    Observable<Response<ResponseBody>> getCallCancel(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/call_decline.aspx")
    Observable<Response<ResponseBody>> getCallDecline(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/call_end.aspx")
    Observable<Response<ResponseBody>> getCallEnd(@FieldMap Map<String, String> param);

    /**
     * Since the Observable is cold, sending this call repeatedly means subscribing to it (or to a
     * freshly obtained Observable) each time; a single subscription emits one response and
     * completes.
     */
    @FormUrlEncoded
    @POST("api/call_keep_alive.aspx")
    Observable<Response<ResponseBody>> getCallKeepAlive(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/call_response.aspx")
    Observable<Response<ResponseBody>> getCallResponse(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/call_start.aspx")
    Observable<Response<ResponseBody>> getCallStart(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/call_start_userid.aspx")
    Observable<Response<ResponseBody>> getCallStartUserId(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_clinic_list.aspx")
    Observable<Response<ResponseBody>> getClinicList(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/clinic_register.aspx")
    Observable<Response<ResponseBody>> getClinicRegister(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_dept.aspx")
    Observable<Response<ResponseBody>> getDept(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/emergency_call.aspx")
    Observable<Response<ResponseBody>> getEmergencyCall(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_examination.aspx")
    Observable<Response<ResponseBody>> getExamination(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_examination2_forme.aspx")
    Observable<Response<ResponseBody>> getExamination2ForMe(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_dicom_list.aspx")
    Observable<Response<ResponseBody>> getGetDICOMList(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_dicom_list2.aspx")
    Observable<Response<ResponseBody>> getGetDICOMList2(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/group.aspx")
    Observable<Response<ResponseBody>> getGroup(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/hosp_view.aspx")
    Observable<Response<ResponseBody>> getHospView(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_illness.aspx")
    Observable<Response<ResponseBody>> getIllness(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/language.aspx")
    Observable<Response<ResponseBody>> getLanguage(@FieldMap Map<String, String> param);

    /**
     * The only GET here: each argument becomes a query parameter in the declared order and is
     * URL-encoded by Retrofit. A null argument drops that parameter entirely instead of sending an
     * empty value. For example, origin a, destination b, sensor null and the rest set yields
     * ?origin=a&destination=b&units=...&key=..., with no sensor entry. The leading slash resolves
     * the path against the root of the host of this Retrofit instance's base URL.
     */
    @GET("/maps/api/directions/json")
    Observable<Response<ResponseBody>> getMapLocation(@Query("origin") String origin,
                                                      @Query("destination") String destination,
                                                      @Query("sensor") String sensor,
                                                      @Query("units") String units,
                                                      @Query("language") String language,
                                                      @Query("region") String region,
                                                      @Query("mode") String mode,
                                                      @Query("key") String key);

    @FormUrlEncoded
    @POST("api/get_medical_check_result.aspx")
    Observable<Response<ResponseBody>> getMedicalCheckResult(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_medicine.aspx")
    Observable<Response<ResponseBody>> getMedicine(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/pharmacy_view.aspx")
    Observable<Response<ResponseBody>> getPharmacyView(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_picture.aspx")
    Observable<Response<ResponseBody>> getPicture(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_picture_item.aspx")
    Observable<Response<ResponseBody>> getPictureItem(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/get_picture_list.aspx")
    Observable<Response<ResponseBody>> getPictureList(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/rescue_accept.aspx")
    Observable<Response<ResponseBody>> getRescueAccept(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/rescue_call.aspx")
    Observable<Response<ResponseBody>> getRescueCall(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/rescuer.aspx")
    Observable<Response<ResponseBody>> getRescuer(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/rescuer_geo_point.aspx")
    Observable<Response<ResponseBody>> getRescuerGeoPoint(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/illness.aspx")
    Observable<Response<ResponseBody>> illness(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/medical_check_result.aspx")
    Observable<Response<ResponseBody>> medicalCheckResult(@FieldMap Map<String, String> param);

    /**
     * Uses the same multipart encoding as User, posting to api/medicine.aspx; which parts are sent
     * depends entirely on the keys the caller puts in the map.
     */
    @Multipart
    @POST("api/medicine.aspx")
    Observable<Response<ResponseBody>> medicine(@PartMap Map<String, RequestBody> param);

    /**
     * The caller passes text already formatted as JSON. The registered converter turns that String
     * into bytes, while the declared Content-Type header sets the request's media type to
     * application/json regardless of the type the converter reports.
     */
    @Headers("Content-Type: application/json")
    @POST("api/medicine_qr.aspx")
    Observable<Response<ResponseBody>> medicineQr(@Body String jsonRequestBody);

    /**
     * Form-encoded like SetBPMeasureMan and SetWeightMan, so the entry for a manually entered
     * temperature travels as plain string fields.
     */
    @FormUrlEncoded
    @POST("api/set_body_temp_man.aspx")
    Observable<Response<ResponseBody>> setBodyTempMan(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("api/set_examination_forme.aspx")
    Observable<Response<ResponseBody>> setExaminationForMe(@FieldMap Map<String, String> param);

    /**
     * Multipart like User and medicine. Retrofit builds each part's Content-Disposition as
     * form-data with only a name attribute taken from the map key, so no filename attribute is
     * sent unless the key itself contains one.
     */
    @Multipart
    @POST("api/set_picture.aspx")
    Observable<Response<ResponseBody>> setPicture(@PartMap Map<String, RequestBody> param);

}
