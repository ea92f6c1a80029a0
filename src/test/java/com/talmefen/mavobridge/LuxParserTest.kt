/*
 * Checks that parseLux takes dot or comma decimals, with or without an exponent and a trailing
 * unit or line end, and gives null when there are no digits.
 */
package com.talmefen.mavobridge

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LuxParserTest {
    @Test
    fun readsTheAnswerFormsOfMea() {
        assertEquals(250.0, LuxParser.parseLux("2.500E+02 lx")!!, 1e-9)
        // 1,5 becomes 1.5, times 10^-1.
        assertEquals(0.15, LuxParser.parseLux("1,5e-1")!!, 1e-9)
        assertEquals(12.5, LuxParser.parseLux("12,5 lx")!!, 1e-9)
        assertEquals(315.0, LuxParser.parseLux("315\r\n")!!, 1e-9)
    }

    @Test
    fun givesNullWhenTheTextHoldsNoNumber() {
        assertNull(LuxParser.parseLux("ERR lx"))
        assertNull(LuxParser.parseLux(""))
    }
}
