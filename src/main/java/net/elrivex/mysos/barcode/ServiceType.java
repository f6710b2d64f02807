/*
 * Enumerates the QR code service kinds, each paired with the fixed string code that getServiceType
 * returns.
 */
package net.elrivex.mysos.barcode;

/**
 * QRコードのサービス種別
 */
public enum ServiceType {

    /**
     * 医療機関連携
     */
    CLINIC_REGISTRATION("0"),

    /**
     * 特定保健指導
     */
    SPECIFIC_HEALTH_GUIDANCE("1"),

    /**
     * 医療福祉連携
     */
    HEALTH_CARE_WORKERS("2");

    private final String type;

    ServiceType(String type) {
        this.type = type;
    }

    /**
     * Returns the constructor code, for example "1" for SPECIFIC_HEALTH_GUIDANCE.
     */
    public String getServiceType() {
        return type;
    }

}
