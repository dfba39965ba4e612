/*
 * Holds per-customer profile text, all blank by default except intent grade "B".
 */
package space.garbedex.starfablereply

data class CustomerSummary(val budget: String = "", val prefs: String = "", val stage: String = "", val intentGrade: String = "B", val notes: String = "", val riskLevel: String = "")
