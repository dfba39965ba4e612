/*
 * Holds one customer's key, display name, summary and last-update timestamp.
 */
package space.garbedex.starfablereply

data class CustomerItem(val customerKey: String, val customerName: String, val summary: CustomerSummary, val updatedAt: Long)
