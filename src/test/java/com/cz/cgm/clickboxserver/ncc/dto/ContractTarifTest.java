/*
 * Checks ContractTarif.getTarif against fixed contract ids, including that a non-numeric id throws
 * NumberFormatException.
 */
package com.cz.cgm.clickboxserver.ncc.dto;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ContractTarifTest {
    @Test
    void tarifFollowsTheContractId() {
        assertEquals("PRO", ContractTarif.getTarif("12"));
        assertEquals("BASIC", ContractTarif.getTarif("10"));
        assertEquals("PLUS", ContractTarif.getTarif("1"));
        // "01" gives BASIC while "1" gives PLUS, so the result depends on the exact string and not
        // only on its numeric value.
        assertEquals("BASIC", ContractTarif.getTarif("01"));
        assertThrows(NumberFormatException.class, () -> ContractTarif.getTarif("abc"));
    }
}
