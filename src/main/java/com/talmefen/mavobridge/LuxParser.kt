package com.talmefen.mavobridge

object LuxParser {
    private val number = Regex("([-+]?\\d+(?:[.,]\\d+)?)(?:\\s*[eE]\\s*([-+]?\\d+))?")

    /** Převede odpověď Mavoprobe na „mea?“ na lux: desetinná tečka či čárka, volitelný exponent, např. "2.500E+02 lx" → 250.0. */
    fun parseLux(raw: String): Double? {
        val m = number.find(raw) ?: return null
        val mantissa = m.groupValues[1].replace(',', '.').toDoubleOrNull() ?: return null
        val exp = m.groupValues[2].ifEmpty { "0" }.toIntOrNull() ?: return null
        return mantissa * Math.pow(10.0, exp.toDouble())
    }
}
