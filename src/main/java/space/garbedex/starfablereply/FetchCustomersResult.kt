/*
 * A thin suspend wrapper that returns StarFableApi's customer-list Result unchanged.
 */
package space.garbedex.starfablereply

suspend fun fetchCustomersResult(deviceId: String, recoverCode: String): Result<List<CustomerItem>> =
        StarFableApi.fetchCustomers(deviceId, recoverCode)
