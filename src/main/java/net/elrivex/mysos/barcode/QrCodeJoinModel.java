package net.elrivex.mysos.barcode;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of a join QR code, a JSON array of [token, tenant name, locale], as Gson reads it.
 */
public class QrCodeJoinModel {

    public List list;

    public QrCodeJoinModel() {
        clear();
    }

    public void clear() {
        list = new ArrayList();
    }

    /**
     * Replaces null entries with "" so later toString calls on each position cannot throw.
     */
    @SuppressWarnings("unchecked")
    public void nullConv() {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) == null) {
                    list.set(i, "");
                }
            }
        }
    }
}
