package net.elrivex.mysos.network.data;

import java.util.List;

/**
 * One family member of the connect service reply (Gson, "family" array) with the services that
 * member is connected to.
 */
public class FamilyConnectServiceData {

    public List<GetConnectServiceData> connectservice;
}
