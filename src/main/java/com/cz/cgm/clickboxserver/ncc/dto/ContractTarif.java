/*
 * Maps a numeric contract id string to the name of one of the tariff constants.
 */
package com.cz.cgm.clickboxserver.ncc.dto;

public enum ContractTarif {
    BASIC, PLUS, PRO;

    // Above 10 is PRO, exactly "1" is PLUS, anything else is BASIC
    public static String getTarif(String id) {
        // parseInt throws NumberFormatException on a non-numeric id; "01" is not above 10 and not
        // equal to "1", so it gives BASIC.
        if (Integer.parseInt(id) > 10) {
            return ContractTarif.PRO.name();
        } else if (id.equals("1")) {
            return ContractTarif.PLUS.name();
        } else
            return ContractTarif.BASIC.name();
    }
}
