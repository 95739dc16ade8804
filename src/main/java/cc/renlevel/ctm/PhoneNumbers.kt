package cc.renlevel.ctm

/**
 * Number normalising and display. A stored number is international digits with no leading plus,
 * and two numbers are the same caller when their last nine digits agree.
 */
object PhoneNumbers {

    /** E.164 holds at most 15 digits. */
    private const val MAX_DIGITS = 15

    /** National numbers are at most this long; longer plain digits already carry a country code. */
    private const val MAX_NATIONAL_DIGITS = 10

    /**
     * International digits for [raw], or null when it does not look like a phone number.
     * "+90 532 123 45 67", "0532 123 45 67" and "0090 532 123 4567" all give "905321234567" with
     * country code "90". Spaces, dashes, dots and brackets are ignored.
     */
    fun toE164(raw: String?, countryCode: String): String? {
        val text = raw?.trim() ?: return null
        if (text.isEmpty() || text.any { !it.isDigit() && it !in " -.()+" }) return null
        val digits = text.filter { it.isDigit() }
        val e164 = when {
            digits.isEmpty() -> return null
            text.startsWith("+") -> digits
            digits.startsWith("00") -> digits.drop(2)
            digits.startsWith("0") -> countryCode + digits.drop(1)
            digits.length > MAX_NATIONAL_DIGITS -> digits
            else -> countryCode + digits
        }
        return e164.takeIf { it.isNotEmpty() && it.length <= MAX_DIGITS }
    }

    /** The same caller, compared on the last nine digits as the SQL does. */
    fun sameNumber(a: String, b: String): Boolean = a.takeLast(9) == b.takeLast(9)

    /** "+" and the digits, or a plain word for a withheld number. */
    fun pretty(e164: String?): String = if (e164.isNullOrBlank()) "Withheld number" else "+$e164"
}
