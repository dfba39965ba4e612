/*
 * Holds one customer's key, display name, summary, last-update timestamp and the messages received
 * from the customer, oldest first.
 */
package space.garbedex.starfablereply

data class CustomerItem(val customerKey: String, val customerName: String, val summary: CustomerSummary, val updatedAt: Long, val dialogues: List<String>)
